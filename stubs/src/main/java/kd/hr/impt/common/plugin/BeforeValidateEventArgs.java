// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.impt.common.plugin;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;

/** The parsed rows are about to be checked and converted; the custom params are the context's. */
public class BeforeValidateEventArgs {
    private final ImportContext context;
    private final List<ImportBillData> billDatas;
    private final String extParams;

    public BeforeValidateEventArgs(ImportContext context, List<ImportBillData> billDatas, String extParams) {
        this.context = context;
        this.billDatas = billDatas;
        this.extParams = extParams;
    }

    public ImportContext getContext() {
        return context;
    }

    public List<ImportBillData> getBillDatas() {
        return billDatas;
    }

    public String getExtParams() {
        return extParams;
    }

    public ConcurrentHashMap<String, Object> getCustomParams() {
        return context.getCustomParams();
    }

    public void setCustomParams(ConcurrentHashMap<String, Object> customParams) {
        context.setCustomParams(customParams);
    }
}
