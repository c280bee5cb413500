/*
 * Describes one admin organization taken from a staff rule configuration entry, used when saving
 * or validating rule configs. The three constructors fill different subsets of fields, so which
 * getters work depends on how the object was built. getEntryId needs the save constructor and
 * getRuleConfigDataEntity the validation constructor. getRuleConfigId, getStaffProjectDyn and the
 * organization getters throw NullPointerException on the two-argument form.
 */
package kd.hr.haos.business.service.staff.bean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

/**
 * 编制规则配置分录上的一个组织（staffruleorg 中的一个行政组织）：所属规则配置、分录、是否包含下级、
 * 组织在行政组织结构中的长编码及分录引用的编制信息
 */
public class StaffRuleConfigEntryBO {
    private DynamicObject ruleConfigDyn;
    private ExtendedDataEntity ruleConfigDataEntity;
    private DynamicObject entryDyn;
    private DynamicObject adminOrgDyn;
    private Boolean includeSub;
    private String structLongNumber;
    /** 分录引用的编制信息id，未引用时为 0 */
    private Long staffId = 0L;

    /**
     * 保存规则配置时：规则配置、分录及分录上的一个组织
     */
    public StaffRuleConfigEntryBO(DynamicObject ruleConfigDyn, DynamicObject entryDyn, DynamicObject adminOrgDyn) {
        this.ruleConfigDyn = ruleConfigDyn;
        this.entryDyn = entryDyn;
        this.adminOrgDyn = adminOrgDyn;
        // includesub is read from the entry row, so in the save path the flag comes from each
        // entry, and entryDyn must not be null.
        this.includeSub = entryDyn.getBoolean("includesub");
    }

    /**
     * 校验规则配置时：规则配置数据包、分录上的一个组织、分录是否包含下级、组织的结构长编码及分录引用的编制信息id
     */
    public StaffRuleConfigEntryBO(ExtendedDataEntity ruleConfigDataEntity, DynamicObject adminOrgDyn, boolean includeSub,
            String structLongNumber, Long staffId) {
        this.ruleConfigDataEntity = ruleConfigDataEntity;
        // The rule config object is taken from the data entity, so getRuleConfigId and
        // getStaffProjectDyn also work in validation mode.
        this.ruleConfigDyn = ruleConfigDataEntity.getDataEntity();
        this.adminOrgDyn = adminOrgDyn;
        this.includeSub = includeSub;
        this.structLongNumber = structLongNumber;
        // A null staffId passed here replaces the 0 default.
        this.staffId = staffId;
    }

    /**
     * 只有是否包含下级及结构长编码的组织，例如比较时的默认值
     */
    public StaffRuleConfigEntryBO(boolean includeSub, String structLongNumber) {
        this.includeSub = includeSub;
        this.structLongNumber = structLongNumber;
    }

    public long getRuleConfigId() {
        return ruleConfigDyn.getLong("id");
    }

    public long getEntryId() {
        return entryDyn.getLong("id");
    }

    public DynamicObject getRuleConfigDyn() {
        return ruleConfigDyn;
    }

    public ExtendedDataEntity getRuleConfigDataEntity() {
        return ruleConfigDataEntity;
    }

    /**
     * 规则配置上的编制项目
     */
    public DynamicObject getStaffProjectDyn() {
        return ruleConfigDyn.getDynamicObject("staffproject");
    }

    /**
     * 组织的boid（当前版本的id）
     */
    public Long getAdminOrgId() {
        return adminOrgDyn.getLong("id");
    }

    public String getAdminOrgName() {
        return adminOrgDyn.getString("name");
    }

    /**
     * 组织的结构编码
     */
    public String getStructNumber() {
        return adminOrgDyn.getString("structnumber");
    }

    public String getStructLongNumber() {
        return structLongNumber;
    }

    public Boolean getIncludeSub() {
        return includeSub;
    }

    public Long getStaffId() {
        return staffId;
    }
}
