// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.common.constants.newhismodel;

/** The state of a version of versioned data (field datastatus): 0 temporary, 1 effective, 2 no longer effective. */
public enum EnumHisDataVersionStatus {
    TEMP("0"), EFFECTING("1"), INVALIDED("2");

    private final String status;

    EnumHisDataVersionStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
