/*
 * Names the dynamic dimension fields of staffing detail rows, each constant carrying its field
 * identity string.
 */
package kd.hr.haos.common.constants.staff;

/**
 * 编制多维度明细中的动态维度字段（basicdataN），其标识即编制维度的 identity 字段值
 */
public enum DynamicDimensionEnum {

    basicData2("basicdata2"),

    basicData3("basicdata3");

    /**
     * Equal to the field key, for example basicdata2.
     */
    private final String dimenSionIdentity;

    DynamicDimensionEnum(String dimenSionIdentity) {
        this.dimenSionIdentity = dimenSionIdentity;
    }

    public String getDimenSionIdentity() {
        return dimenSionIdentity;
    }
}
