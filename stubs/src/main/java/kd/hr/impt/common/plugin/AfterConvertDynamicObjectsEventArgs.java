// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.impt.common.plugin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;

/**
 * The rows are converted to objects, grouped by the entity number; a plug-in may regroup them. Each
 * group left is submitted under its name (see BeforeCallOperationEventArgs).
 */
public class AfterConvertDynamicObjectsEventArgs {
    private final ImportContext context;
    private final List<ImportBillData> importBillDatas;
    private final String extParams;
    private Map<String, DynamicObject[]> dynamicObjects;

    public AfterConvertDynamicObjectsEventArgs(ImportContext context, List<ImportBillData> importBillDatas,
            Map<String, DynamicObject[]> dynamicObjects, String extParams) {
        this.context = context;
        this.importBillDatas = importBillDatas;
        this.dynamicObjects = dynamicObjects;
        this.extParams = extParams;
    }

    public ImportContext getContext() {
        return context;
    }

    public List<ImportBillData> getImportBillDatas() {
        return importBillDatas;
    }

    public String getExtParams() {
        return extParams;
    }

    public ConcurrentHashMap<String, Object> getCustomParams() {
        return context.getCustomParams();
    }

    public Map<String, DynamicObject[]> getDynamicObjects() {
        return dynamicObjects;
    }

    public void setDynamicObjects(Map<String, DynamicObject[]> dynamicObjects) {
        this.dynamicObjects = dynamicObjects;
    }
}
