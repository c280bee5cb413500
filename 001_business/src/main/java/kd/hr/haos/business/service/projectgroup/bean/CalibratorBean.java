/*
 * Immutable result of one check, holding a message and a pass flag that are both fixed at
 * construction.
 */
package kd.hr.haos.business.service.projectgroup.bean;

/**
 * 校准器（校验器）的一条校验结果：提示信息及是否通过
 */
public class CalibratorBean {

    /** 提示信息 */
    private final String message;

    /** 是否通过校验 */
    private final boolean success;

    public CalibratorBean(String message, boolean success) {
        this.message = message;
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return success;
    }
}
