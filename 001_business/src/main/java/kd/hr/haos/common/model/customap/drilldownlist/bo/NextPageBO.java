/*
 * Request bean for paging. type is free text and is not checked here against the two named values.
 */
package kd.hr.haos.common.model.customap.drilldownlist.bo;

/**
 * 翻页请求：type 为 drillDown（下钻列表）或 search（搜索结果）
 */
public class NextPageBO {

    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
