/*
 * Holds one year's staff figures and occupancy counts for one use org or one dimension value under
 * it. getStaffNum picks the figure for a date's period and getOccupyStaffNum sums the three
 * occupancy counters; a caller compares the two to get the remaining staff.
 */
package kd.hr.haos.business.service.staff.occupy.bean;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 编制明细：一个使用组织（或其下某个维度值）在某年的编制数与占编数。
 * 编制数已按弹性控编折算；未填写的编制数为 null，表示该周期不控编。
 */
public class StaffDetailBO implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 使用组织 boId */
    private Long useOrgBOId;

    /** 维度字段 id（岗位、职位、用工关系类型或动态维度），使用组织维度为 null */
    private Long keyFieldId;

    /** 维度字段名称 */
    private String keyFieldName;

    /** 控编方式，4 为不控编 */
    private String controlStrategy;

    /** 是否按月控编 */
    private boolean monthCycle;

    /** 年编制数 */
    private Integer yearStaff;

    /** 1-12 月编制数 */
    private Integer[] monthStaff = new Integer[12];

    /** 在职占编 */
    private int holdStaff;

    /** 在途占编 */
    private int inTranHoldStaff;

    /** 在途释放 */
    private int inTranReleaseStaff;

    /**
     * 生效日期所在周期的编制数：按月控编取该月，否则取年编制数；null 表示未填写
     */
    public Integer getStaffNum(Date effDate) {
        // For a monthly cycle an effective date in March reads monthStaff[2]; otherwise the year
        // figure is used whatever the date. Either can be null when not filled.
        return monthCycle ? monthStaff[HRDateTimeUtils.getMonth(effDate) - 1] : yearStaff;
    }

    /**
     * 已占用编制数：在职占编 + 在途占编 + 在途释放
     */
    public int getOccupyStaffNum() {
        // All three states count as taken: 5 held, 2 in-transit held and 1 in-transit release give
        // 8.
        return holdStaff + inTranHoldStaff + inTranReleaseStaff;
    }

    public Long getUseOrgBOId() {
        return useOrgBOId;
    }

    public void setUseOrgBOId(Long useOrgBOId) {
        this.useOrgBOId = useOrgBOId;
    }

    public Long getKeyFieldId() {
        return keyFieldId;
    }

    public void setKeyFieldId(Long keyFieldId) {
        this.keyFieldId = keyFieldId;
    }

    public String getKeyFieldName() {
        return keyFieldName;
    }

    public void setKeyFieldName(String keyFieldName) {
        this.keyFieldName = keyFieldName;
    }

    public String getControlStrategy() {
        return controlStrategy;
    }

    public void setControlStrategy(String controlStrategy) {
        this.controlStrategy = controlStrategy;
    }

    public boolean isMonthCycle() {
        return monthCycle;
    }

    public void setMonthCycle(boolean monthCycle) {
        this.monthCycle = monthCycle;
    }

    public Integer getYearStaff() {
        return yearStaff;
    }

    /**
     * Null means the year figure is not filled; getStaffNum passes it on and the occupancy check
     * then treats the period as uncontrolled.
     */
    public void setYearStaff(Integer yearStaff) {
        this.yearStaff = yearStaff;
    }

    /**
     * @param month 1-12
     */
    public void setMonthStaff(int month, Integer staffNum) {
        // Shifts to the zero-based array, so month 12 writes index 11; a month outside 1-12 throws
        // ArrayIndexOutOfBoundsException.
        this.monthStaff[month - 1] = staffNum;
    }

    public int getHoldStaff() {
        return holdStaff;
    }

    /**
     * Counts are set, not added; the query service assigns them from person occupancy rows.
     */
    public void setHoldStaff(int holdStaff) {
        this.holdStaff = holdStaff;
    }

    public int getInTranHoldStaff() {
        return inTranHoldStaff;
    }

    public void setInTranHoldStaff(int inTranHoldStaff) {
        this.inTranHoldStaff = inTranHoldStaff;
    }

    public int getInTranReleaseStaff() {
        return inTranReleaseStaff;
    }

    public void setInTranReleaseStaff(int inTranReleaseStaff) {
        this.inTranReleaseStaff = inTranReleaseStaff;
    }

    @Override
    public String toString() {
        // Lists monthStaff element by element; keyFieldName is not included.
        return "StaffDetailBO{useOrgBOId=" + useOrgBOId + ", keyFieldId=" + keyFieldId + ", controlStrategy="
            + controlStrategy + ", monthCycle=" + monthCycle + ", yearStaff=" + yearStaff + ", monthStaff="
            + Arrays.toString(monthStaff) + ", holdStaff=" + holdStaff + ", inTranHoldStaff=" + inTranHoldStaff
            + ", inTranReleaseStaff=" + inTranReleaseStaff + "}";
    }
}
