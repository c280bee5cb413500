/*
 * Serializable value object for one collaboration relation; the four identifying fields are final,
 * and only the effective date can change after construction.
 */
package kd.hr.haos.business.service.adminorg.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * 组织团队的一条协作关系（haos_teamcooprel）：组织团队与协作组织团队之间某一协作关系类型的关系
 */
public class TeamCoopRelBO implements Serializable {

    /**
     * Fixed serial version for Java serialization of this bean.
     */
    private static final long serialVersionUID = 1L;

    /** 组织团队（boid） */
    private final long orgTeamId;

    /** 协作关系类型id（haos_teamcoopreltype），1010 为对接部门（上级组织） */
    private final long coopRelTypeId;

    /** 协作组织团队（boid） */
    private final long coopOrgTeamId;

    /** 排序号 */
    private final int index;

    /** 生效日期，为空时取当天 */
    private Date effDate;

    /**
     * The constructor leaves effDate null; call setEffDate when a specific date is needed.
     */
    public TeamCoopRelBO(long orgTeamId, long coopRelTypeId, long coopOrgTeamId, int index) {
        this.orgTeamId = orgTeamId;
        this.coopRelTypeId = coopRelTypeId;
        this.coopOrgTeamId = coopOrgTeamId;
        this.index = index;
    }

    public long getOrgTeamId() {
        return orgTeamId;
    }

    public long getCoopRelTypeId() {
        return coopRelTypeId;
    }

    public long getCoopOrgTeamId() {
        return coopOrgTeamId;
    }

    public int getIndex() {
        return index;
    }

    public Date getEffDate() {
        return effDate;
    }

    public void setEffDate(Date effDate) {
        this.effDate = effDate;
    }
}
