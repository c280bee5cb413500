// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.impt.common.dto;

import com.alibaba.fastjson.JSONObject;

/**
 * One row of an import file: data holds the row's fields under the main entity number
 * ({"haos_customorole": {"number": "R01", "orgteam": {"number": "001"}}}); a reference is an object
 * naming the record by one property. The host sets the row's operation type ("new", "update" or
 * "skip") and the id of the object it became when it converts the row.
 */
public class ImportBillData {
    private final JSONObject data;
    private final String mainEntityId;
    private String opType;
    private Object pkId;

    public ImportBillData(JSONObject data, String mainEntityId) {
        this.data = data;
        this.mainEntityId = mainEntityId;
    }

    public JSONObject getData() {
        return data;
    }

    public String getMainEntityId() {
        return mainEntityId;
    }

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
