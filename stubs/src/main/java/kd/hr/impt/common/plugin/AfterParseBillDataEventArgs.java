// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.impt.common.plugin;

import kd.hr.impt.common.dto.ImportBillData;

/** One row of the file is parsed; a plug-in may change its data. */
public class AfterParseBillDataEventArgs {
    private final ImportBillData data;
    private final String extParams;

    public AfterParseBillDataEventArgs(ImportBillData data, String extParams) {
        this.data = data;
        this.extParams = extParams;
    }

    public ImportBillData getData() {
        return data;
    }

    public String getExtParams() {
        return extParams;
    }
}
