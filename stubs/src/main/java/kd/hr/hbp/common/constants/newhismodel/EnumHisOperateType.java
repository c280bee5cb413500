// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.common.constants.newhismodel;

/** The operations that a history-model request names. */
public enum EnumHisOperateType {
    SAVE_VERSION("save_version");

    private final String type;

    EnumHisOperateType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
