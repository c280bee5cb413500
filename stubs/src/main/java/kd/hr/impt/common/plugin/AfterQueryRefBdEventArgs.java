// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.impt.common.plugin;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The host has queried a base data that rows refer to: during a run (import invoke) the records the
 * rows' values are matched against; otherwise the records listed in the template's reference sheet.
 * A plug-in may narrow or drop them (null: none).
 */
public class AfterQueryRefBdEventArgs {
    private final String baseDataName;
    private final boolean importInvoke;
    private final String extParams;
    private DynamicObject[] datas;

    public AfterQueryRefBdEventArgs(String baseDataName, DynamicObject[] datas, boolean importInvoke, String extParams) {
        this.baseDataName = baseDataName;
        this.datas = datas;
        this.importInvoke = importInvoke;
        this.extParams = extParams;
    }

    public String getBaseDataName() {
        return baseDataName;
    }

    public boolean isImportInvoke() {
        return importInvoke;
    }

    public String getExtParams() {
        return extParams;
    }

    public DynamicObject[] getDatas() {
        return datas;
    }

    public void setDatas(DynamicObject[] datas) {
        this.datas = datas;
    }
}
