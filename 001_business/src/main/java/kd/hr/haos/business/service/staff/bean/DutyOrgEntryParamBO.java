/*
 * Describes one admin-org staffing row with eight columns. addField declares them, and addRow or
 * addRowFromDyn then supplies eight values in the same order. addRow takes the counts from the set
 * fields, and addRowFromDyn takes them from the detail object.
 */
package kd.hr.haos.business.service.staff.bean;

import kd.bos.entity.datamodel.TableValueSetter;

/**
 * 行政组织编制分录（aentryentity）行参数：主字段为行政组织id，记录该组织的编制数（年度总编制数，含下级）及可分配数
 */
public class DutyOrgEntryParamBO extends StaffEntryParamBO {
    /** 编制数 */
    private int staffCount;
    /** 可分配数 */
    private int distributable;

    public DutyOrgEntryParamBO(String entryName, String keyFieldName, long adminOrgId) {
        super(entryName, keyFieldName, adminOrgId);
    }

    @Override
    public void addField(TableValueSetter vs) {
        String prefix = prefix();
        vs.addField(getKeyFieldName());
        vs.addField(prefix + "staffcount");
        vs.addField(prefix + "distributable");
        vs.addField(prefix + "structlongnumber");
        vs.addField(prefix + "staffdimension");
        vs.addField(prefix + "controlstrategy");
        vs.addField(prefix + "elasticcontrol");
        vs.addField(prefix + "elasticcount");
    }

    @Override
    public void addRow(TableValueSetter vs) {
        Object[] projectValues = projectValues();
        // staffCount and distributable stay 0 unless set; the staff dimension column is null when
        // there is no staff project bean, and the three project values fill the last three
        // columns.
        vs.addRow(getAdminOrgId(), staffCount, distributable, getStructLongNumber(),
                getStaffProjectBo() == null ? null : getStaffProjectBo().getStaffDimensions(),
                projectValues[0], projectValues[1], projectValues[2]);
    }

    /**
     * 编制数及可分配数取自动态对象（行政组织编制明细，字段不带前缀）
     */
    @Override
    public void addRowFromDyn(TableValueSetter vs) {
        Object[] projectValues = projectValues();
        // Only the two counts differ from addRow; the struct long number, the dimension and the
        // control values come from the same getters.
        vs.addRow(getAdminOrgId(), getDyn().get("staffcount"), getDyn().get("distributable"), getStructLongNumber(),
                getStaffProjectBo() == null ? null : getStaffProjectBo().getStaffDimensions(),
                projectValues[0], projectValues[1], projectValues[2]);
    }

    public void setStaffCount(int staffCount) {
        this.staffCount = staffCount;
    }

    public void setDistributable(int distributable) {
        this.distributable = distributable;
    }
}
