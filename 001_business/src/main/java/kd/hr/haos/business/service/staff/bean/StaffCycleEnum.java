/*
 * Wraps the two staff-cycle ids from OrgStaffConstants as enum constants, so callers can branch on
 * MONTH or YEAR instead of raw ids; getInstance turns a stored id back into a constant.
 */
package kd.hr.haos.business.service.staff.bean;

import kd.hr.haos.common.constants.staff.OrgStaffConstants;

/**
 * 编制周期：按月（haos_staffcycle 1010，编码 1010_S）或按年（1020，编码 1020_S）
 */
public enum StaffCycleEnum {
    MONTH(OrgStaffConstants.STAFF_CYCLE_MONTH),
    YEAR(OrgStaffConstants.STAFF_CYCLE_YEAR);

    private final Long id;

    StaffCycleEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    /**
     * 编制周期id对应的周期；按月以外的周期（含未设置）按年
     */
    public static StaffCycleEnum getInstance(long staffCycleId) {
        return MONTH.id == staffCycleId ? MONTH : YEAR;
    }
}
