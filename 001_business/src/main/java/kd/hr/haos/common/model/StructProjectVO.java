/*
 * Immutable summary of one structure project. All four values are fixed in the constructor and
 * only read back through the getters, so a changed value needs a new instance.
 */
package kd.hr.haos.common.model;

/**
 * 结构方案的概要信息：方案id、组织体系管理组织id、启用状态（"10" 为待启用）、创建人id
 */
public class StructProjectVO {

    private final Long structProjectId;

    private final Long orgId;

    private final String enable;

    private final Long creatorId;

    public StructProjectVO(Long structProjectId, Long orgId, String enable, Long creatorId) {
        this.structProjectId = structProjectId;
        this.orgId = orgId;
        this.enable = enable;
        this.creatorId = creatorId;
    }

    public Long getStructProjectId() {
        return structProjectId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getEnable() {
        return enable;
    }

    public Long getCreatorId() {
        return creatorId;
    }
}
