// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.common.model;

/** One authorized org: its id, its struct numbers, and whether its descendants are included. */
public class OrgSubInfo {
    private Long orgId;
    private boolean containsSub;
    private String structNumber;
    private String longStructNumber;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public boolean isContainsSub() {
        return containsSub;
    }

    public void setContainsSub(boolean containsSub) {
        this.containsSub = containsSub;
    }

    public String getStructNumber() {
        return structNumber;
    }

    public void setStructNumber(String structNumber) {
        this.structNumber = structNumber;
    }

    public String getLongStructNumber() {
        return longStructNumber;
    }

    public void setLongStructNumber(String longStructNumber) {
        this.longStructNumber = longStructNumber;
    }
}
