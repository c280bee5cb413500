// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

/** One row of an import file as it was read: field to cell (a reference cell names its record, e.g. by number). */
public class ImportBillData {
    private final JSONObject data;

    public ImportBillData(JSONObject data) {
        this.data = data;
    }

    public JSONObject getData() {
        return data;
    }
}
