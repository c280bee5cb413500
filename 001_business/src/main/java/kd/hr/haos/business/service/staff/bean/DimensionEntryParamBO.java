/*
 * Builds rows for one of the staff dimension entries. The prefix picks the dimension id, the tab
 * page and the column names. addField must be called before addRow or addRowFromDyn, because
 * values line up with columns by position.
 */
package kd.hr.haos.business.service.staff.bean;

import kd.bos.entity.datamodel.TableValueSetter;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;

/**
 * 维度分录（岗位 c、职位 d、用工关系类型 e）行参数；主字段的值为维度基础资料id
 */
public class DimensionEntryParamBO extends StaffEntryParamBO implements OrgStaffConstants {

    public DimensionEntryParamBO(String entryName, String keyFieldName, long keyFieldId) {
        super(entryName, keyFieldName, keyFieldId);
    }

    /** 编制维度id：岗位 1010、职位 1020、用工关系类型 1050 */
    public long getDimensionId() {
        // Any prefix other than c or d falls through to 1050, the same result as e.
        switch (prefix()) {
            case "c":
                return 1010L;
            case "d":
                return 1020L;
            default:
                return 1050L;
        }
    }

    /** 维度分录所在的页签 */
    public String getTabPageName() {
        switch (prefix()) {
            case "c":
                return "tabpage_position";
            case "d":
                return "tabpage_job";
            default:
                return "tabpage_laborreltype";
        }
    }

    @Override
    public void addField(TableValueSetter vs) {
        String prefix = prefix();
        vs.addField(getKeyFieldName());
        vs.addField(prefix + "controlstrategy");
        vs.addField(prefix + "elasticcontrol");
        vs.addField(prefix + "elasticcount");
        // Columns are the key, the three control columns, then one per cycle field in
        // COMMON_CYCLE_FIELD order.
        for (String cycleField : COMMON_CYCLE_FIELD) {
            vs.addField(prefix + cycleField);
        }
    }

    @Override
    public void addRow(TableValueSetter vs) {
        Object[] projectValues = projectValues();
        // Only the first four columns get values here; the three project values fill control
        // strategy, elastic control and elastic count, in that order.
        vs.addRow(getAdminOrgId(), projectValues[0], projectValues[1], projectValues[2]);
    }

    /**
     * 管控标准及各周期编制数取自动态对象（维度编制明细，字段不带前缀）
     */
    @Override
    public void addRowFromDyn(TableValueSetter vs) {
        // An array size of 4 plus the cycle count matches the columns added in addField; for
        // example, three cycle fields give seven values.
        Object[] values = new Object[4 + COMMON_CYCLE_FIELD.length];
        values[0] = getAdminOrgId();
        values[1] = getDyn().get("controlstrategy");
        values[2] = getDyn().get("elasticcontrol");
        values[3] = getDyn().get("elasticcount");
        for (int i = 0; i < COMMON_CYCLE_FIELD.length; i++) {
            values[4 + i] = getDyn().get(COMMON_CYCLE_FIELD[i]);
        }
        vs.addRow(values);
    }
}
