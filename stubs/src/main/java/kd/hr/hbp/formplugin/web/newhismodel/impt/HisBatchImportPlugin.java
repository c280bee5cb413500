// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.formplugin.web.newhismodel.impt;

import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.form.plugin.impt.BatchImportPlugin;

/** The HR layer's batch import of history model data: rows are saved through the import save operation it names. */
public class HisBatchImportPlugin extends BatchImportPlugin {

    /** The operation that saves the imported rows. */
    protected String getImportSaveOpNum() {
        return "save";
    }

    @Override
    public AbstractOperateWebApi getSaveWebApi() {
        AbstractOperateWebApi api = super.getSaveWebApi();
        api.setOperationNumber(getImportSaveOpNum());
        return api;
    }
}
