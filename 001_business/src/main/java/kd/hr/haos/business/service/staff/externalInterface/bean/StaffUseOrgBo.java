/*
 * Serializable staff-count record for one use organization. It adds to StaffCountBo the entry and
 * parent entry ids, the org id and boId, the parent org boId, a has-sub flag that starts as FALSE,
 * and an opening-period count that includes subordinates. It also holds three
 * StaffMultiDimensionBo lists, one each for the position, job and labor dimensions. Each list
 * starts empty with room for 16 items, and its setter replaces the whole list.
 */
package kd.hr.haos.business.service.staff.externalInterface.bean;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

public class StaffUseOrgBo extends StaffCountBo implements Serializable {
    private static final long serialVersionUID = -9146418505320300748L;

    /** 使用组织维度对应的条目id*/
    private Long entryId;

    /** 使用维度父条目Id*/
    private Long parentEntryId;

    /** 标识使用组织是否有对应的下级组织*/
    private Boolean hasSub = Boolean.FALSE;

    /** 该条目所属组织id*/
    private Long adminOrgId;

    /** 该使用组织对应的组织boId*/
    private Long adminOrgBoId;

    /** 父组织的boId*/
    private Long parentOrgBoId;

    /**部门含下级分析组 期初含下级员工数*/
    private Integer yearStaffNumWithSub;

    /**岗位维度列表*/
    List<StaffMultiDimensionBo> positionDimensionBoList = Lists.newArrayListWithExpectedSize(16);

    /**职务维度列表*/
    List<StaffMultiDimensionBo> jobDimensionBoList = Lists.newArrayListWithExpectedSize(16);

    /**工时维度列表*/
    List<StaffMultiDimensionBo> laborDimensionBoList = Lists.newArrayListWithExpectedSize(16);

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getParentEntryId() {
        return parentEntryId;
    }

    public void setParentEntryId(Long parentEntryId) {
        this.parentEntryId = parentEntryId;
    }

    public Long getAdminOrgId() {
        return adminOrgId;
    }

    public void setAdminOrgId(Long adminOrgId) {
        this.adminOrgId = adminOrgId;
    }

    /**
     * This field has no default, so it is null until set, and unboxing it to int without a null
     * check would throw.
     */
    public Integer getYearStaffNumWithSub() {
        return yearStaffNumWithSub;
    }

    public void setYearStaffNumWithSub(Integer yearStaffNumWithSub) {
        this.yearStaffNumWithSub = yearStaffNumWithSub;
    }

    public List<StaffMultiDimensionBo> getPositionDimensionBoList() {
        return positionDimensionBoList;
    }

    /**
     * Stores the given list reference itself, so later changes the caller makes to that list show
     * here. Passing null drops the default empty list. The job and labor setters behave the same
     * way.
     */
    public void setPositionDimensionBoList(List<StaffMultiDimensionBo> positionDimensionBoList) {
        this.positionDimensionBoList = positionDimensionBoList;
    }

    public Long getAdminOrgBoId() {
        return adminOrgBoId;
    }

    public void setAdminOrgBoId(Long adminOrgBoId) {
        this.adminOrgBoId = adminOrgBoId;
    }

    public Long getParentOrgBoId() {
        return parentOrgBoId;
    }

    public void setParentOrgBoId(Long parentOrgBoId) {
        this.parentOrgBoId = parentOrgBoId;
    }

    public List<StaffMultiDimensionBo> getJobDimensionBoList() {
        return jobDimensionBoList;
    }

    public void setJobDimensionBoList(List<StaffMultiDimensionBo> jobDimensionBoList) {
        this.jobDimensionBoList = jobDimensionBoList;
    }

    public List<StaffMultiDimensionBo> getLaborDimensionBoList() {
        return laborDimensionBoList;
    }

    public void setLaborDimensionBoList(List<StaffMultiDimensionBo> laborDimensionBoList) {
        this.laborDimensionBoList = laborDimensionBoList;
    }

    /**
     * Returns FALSE by default, but returns null if setHasSub was given null.
     */
    public Boolean getHasSub() {
        return hasSub;
    }

    public void setHasSub(Boolean hasSub) {
        this.hasSub = hasSub;
    }
}
