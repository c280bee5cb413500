// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.common.model.org.staff;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * One headcount request: the team (admin org boid), the effective date and the dimensions the
 * person takes. Other holds further values by key (basicdata2, basicdata3, specialRuleSerialKey);
 * it starts as an empty map.
 */
public class StaffQueryInParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long orgTeamId;
    private Date effDate;
    private Long jobId;
    private Long dutyWorkRoleId;
    private Long laborRelTypeId;
    private Map<String, Object> other = new HashMap<>();

    public Long getOrgTeamId() {
        return orgTeamId;
    }

    public void setOrgTeamId(Long orgTeamId) {
        this.orgTeamId = orgTeamId;
    }

    public Date getEffDate() {
        return effDate;
    }

    public void setEffDate(Date effDate) {
        this.effDate = effDate;
    }

    public Long getJobId() {
        return jobId;
    }

    public void setJobId(Long jobId) {
        this.jobId = jobId;
    }

    public Long getDutyWorkRoleId() {
        return dutyWorkRoleId;
    }

    public void setDutyWorkRoleId(Long dutyWorkRoleId) {
        this.dutyWorkRoleId = dutyWorkRoleId;
    }

    public Long getLaborRelTypeId() {
        return laborRelTypeId;
    }

    public void setLaborRelTypeId(Long laborRelTypeId) {
        this.laborRelTypeId = laborRelTypeId;
    }

    public Map<String, Object> getOther() {
        return other;
    }

    public void setOther(Map<String, Object> other) {
        this.other = other;
    }
}
