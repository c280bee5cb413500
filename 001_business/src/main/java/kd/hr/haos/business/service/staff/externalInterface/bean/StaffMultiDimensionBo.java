/*
 * Serializable staff-count record for one dimension entry, such as the position, job or labor
 * entries that StaffUseOrgBo keeps in lists. It adds an entry id, an organization boId, a key
 * field id and a change type to StaffCountBo, and the change type starts as "1".
 */
package kd.hr.haos.business.service.staff.externalInterface.bean;

import java.io.Serializable;

public class StaffMultiDimensionBo extends StaffCountBo implements Serializable {
    private static final long serialVersionUID = -2635048319236898805L;

    /**职务维度对应的条目id*/
    private Long entryId;

    /**职务维度对应的组织id*/
    private Long adminOrgBoId;

    /** 可统计字段id*/
    private Long keyFieldId;

    /** 变更类型，默认为1*/
    private String changeType = "1";

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getAdminOrgBoId() {
        return adminOrgBoId;
    }

    public void setAdminOrgBoId(Long adminOrgBoId) {
        this.adminOrgBoId = adminOrgBoId;
    }

    public Long getKeyFieldId() {
        return keyFieldId;
    }

    public void setKeyFieldId(Long keyFieldId) {
        this.keyFieldId = keyFieldId;
    }

    public String getChangeType() {
        return changeType;
    }

    /**
     * Any string is accepted here, including null; the default "1" lasts only until this setter is
     * called.
     */
    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }
}
