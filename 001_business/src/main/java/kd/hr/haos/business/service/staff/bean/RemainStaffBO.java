/*
 * Mutable holder for one staffing record in the remaining-staff preview. Every field has a plain
 * getter and setter, and no field is checked, derived or defaulted beyond Java's zero and null
 * values.
 */
package kd.hr.haos.business.service.staff.bean;

import java.util.Date;

/**
 * 剩余编制预览的编制信息：编制id、最后修改时间、编制周期、组织体系管理组织、年份和名称
 */
public class RemainStaffBO {
    private long staffId;
    private Date modifyTime;
    /**
     * Holding a StaffCycle instead of a bare id keeps both the cycle type and the reference date
     * with the record.
     */
    private StaffCycle staffCycle;
    private long orgId;
    private Date year;
    private String name;

    public long getStaffId() {
        return staffId;
    }

    public void setStaffId(long staffId) {
        this.staffId = staffId;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public StaffCycle getStaffCycle() {
        return staffCycle;
    }

    public void setStaffCycle(StaffCycle staffCycle) {
        this.staffCycle = staffCycle;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public Date getYear() {
        return year;
    }

    public void setYear(Date year) {
        this.year = year;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
