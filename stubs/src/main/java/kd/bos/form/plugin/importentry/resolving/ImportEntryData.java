// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form.plugin.importentry.resolving;

import com.alibaba.fastjson.JSONObject;

/**
 * One row read from an entry import file. Its data holds "rowNum" (the file row) and a value per
 * column: a plain value, or for a reference column an object with "importprop" (the property the
 * file gives, such as "number") and that property's value.
 */
public class ImportEntryData {
    private final JSONObject data;

    public ImportEntryData(JSONObject data) {
        this.data = data;
    }

    public JSONObject getData() {
        return data;
    }
}
