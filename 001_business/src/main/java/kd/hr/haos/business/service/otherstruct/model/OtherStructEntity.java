/*
 * Mutable carrier read by OtherStructService: the change list is fixed at construction, everything
 * else is set afterwards, and neither list getter ever returns null.
 */
package kd.hr.haos.business.service.otherstruct.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 一次结构方案调整的内容：方案、各组织的变动、生效日期，以及方案状态决定的保存方式
 */
public class OtherStructEntity {

    /**
     * A null list is replaced by an empty one, so the service can loop without a check.
     */
    private final List<OtherStructVO> otherStructVOs;

    /**
     * Stays 0 until set; the service selects rows by this project id.
     */
    private long structProjectId;

    /** 写入组织架构的启用状态：方案已启用时为 "1"，待启用方案为 "10" */
    private String enable;

    /**
     * If left null, the service uses the current day.
     */
    private Date effectDate;

    /** 为 TRUE 时停用的组织直接删除其组织架构，不保留历史 */
    private Boolean deleteFlag;

    /** 为 TRUE 时先删除方案的全部组织架构，再按变动重建 */
    private Boolean deleteAll;

    /** 一并生效的虚拟组织（haos_virtualorg：orgid、number、name、description、org） */
    private List<DynamicObject> dyList = new ArrayList<>(0);

    public OtherStructEntity(List<OtherStructVO> otherStructVOs) {
        this.otherStructVOs = otherStructVOs == null ? new ArrayList<>(0) : otherStructVOs;
    }

    public List<OtherStructVO> getOtherStructVOs() {
        return otherStructVOs;
    }

    public long getStructProjectId() {
        return structProjectId;
    }

    public void setStructProjectId(long structProjectId) {
        this.structProjectId = structProjectId;
    }

    public String getEnable() {
        return enable;
    }

    /**
     * The service treats a null or empty value as 1.
     */
    public void setEnable(String enable) {
        this.enable = enable;
    }

    public Date getEffectDate() {
        return effectDate;
    }

    public void setEffectDate(Date effectDate) {
        this.effectDate = effectDate;
    }

    /**
     * A null flag reads as false, so history is kept unless the flag is set explicitly.
     */
    public boolean isDeleteFlag() {
        return Boolean.TRUE.equals(deleteFlag);
    }

    public void setDeleteFlag(Boolean deleteFlag) {
        this.deleteFlag = deleteFlag;
    }

    /**
     * Same rule: a null value reads as false, so nothing is deleted up front.
     */
    public boolean isDeleteAll() {
        return Boolean.TRUE.equals(deleteAll);
    }

    public void setDeleteAll(Boolean deleteAll) {
        this.deleteAll = deleteAll;
    }

    public List<DynamicObject> getDyList() {
        return dyList;
    }

    /**
     * A null argument resets the list to empty, so no virtual orgs are saved.
     */
    public void setDyList(List<DynamicObject> dyList) {
        this.dyList = dyList == null ? new ArrayList<>(0) : dyList;
    }
}
