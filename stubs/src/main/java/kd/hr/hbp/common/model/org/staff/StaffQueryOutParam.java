// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.common.model.org.staff;

import java.io.Serializable;

/**
 * The answer to one headcount request. It starts as passed; a failed request carries the reason
 * and the dimension combination that lacks headcount. A special-rule request is exempt from the
 * count checks.
 */
public class StaffQueryOutParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean pass = true;
    private String reason;
    private String dimensionCombKey;
    private boolean specialRule;

    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getDimensionCombKey() {
        return dimensionCombKey;
    }

    public void setDimensionCombKey(String dimensionCombKey) {
        this.dimensionCombKey = dimensionCombKey;
    }

    public boolean isSpecialRule() {
        return specialRule;
    }

    public void setSpecialRule(boolean specialRule) {
        this.specialRule = specialRule;
    }
}
