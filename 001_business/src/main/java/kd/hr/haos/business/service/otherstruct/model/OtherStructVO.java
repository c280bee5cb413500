/*
 * Plain mutable bean for one change, in which every field is optional and permFlag starts as true.
 */
package kd.hr.haos.business.service.otherstruct.model;

import java.util.Date;

/**
 * 组织在结构方案中的一项变动：组织id、变动类型（ChangeTransactionConstants：新增、调整上级、信息变更、停用）、
 * 上级组织id（根组织为 null 或 0）。也用作树节点在页面缓存中的形态（permFlag 为当前用户可变更该组织）。
 */
public class OtherStructVO {

    /**
     * A null orgId makes the service skip the change.
     */
    private Long orgId;

    private Long changeTypeId;

    /**
     * The service treats null and 0 alike and stores no parent.
     */
    private Long parentId;

    /**
     * Defaults to true, so changes built without the flag are allowed.
     */
    private boolean permFlag = true;

    /** 变动生效日期，为 null 时取整次保存的生效日期 */
    private Date startDate;

    public OtherStructVO() {
    }

    /**
     * permFlag keeps its default value of true.
     */
    public OtherStructVO(Long orgId, Long changeTypeId, Long parentId) {
        this.orgId = orgId;
        this.changeTypeId = changeTypeId;
        this.parentId = parentId;
    }

    public OtherStructVO(Long orgId, Long changeTypeId, Long parentId, boolean permFlag) {
        this(orgId, changeTypeId, parentId);
        this.permFlag = permFlag;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getChangeTypeId() {
        return changeTypeId;
    }

    public void setChangeTypeId(Long changeTypeId) {
        this.changeTypeId = changeTypeId;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public boolean isPermFlag() {
        return permFlag;
    }

    public void setPermFlag(boolean permFlag) {
        this.permFlag = permFlag;
    }

    public Date getStartDate() {
        return startDate;
    }

    /**
     * The service truncates this date to the day before using it.
     */
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }
}
