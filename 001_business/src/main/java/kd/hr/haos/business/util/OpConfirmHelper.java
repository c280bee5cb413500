/*
 * Handles one round of operation confirmation. On the first pass it records the sponsor and asks
 * ProjectGroupServiceHelper to raise the confirm window; on the second pass the confirm result
 * variable is present and the call returns true.
 */
package kd.hr.haos.business.util;

import kd.bos.dataentity.OperateOption;
import kd.hr.haos.business.servicehelper.ProjectGroupServiceHelper;

/**
 * 操作中的交互确认：用户确认后操作参数中带有 interactionconfirmresult，确认前把提示写入操作参数
 */
public class OpConfirmHelper {

    /** 需要确认时，发起确认的插件写入操作参数的变量 */
    public static final String CONFIRM_SPONSOR = "interactionconfirmsponsor";

    private OpConfirmHelper() {
    }

    /**
     * 显示确认信息
     *
     * @param option 操作参数
     * @param sponsor 发起确认的插件（类名）
     * @param message 确认提示信息
     * @return 用户已确认时返回 true；否则写入提示信息（interactionconfirmmessage）及发起者后返回 false，由调用方取消操作
     */
    public static boolean showConfirmMessage(OperateOption option, String sponsor, String message) {
        // Only the presence of the result variable is checked, not its value, so any recorded
        // answer counts as confirmed.
        if (option.containsVariable(ProjectGroupServiceHelper.CONFIRM_RESULT)) {
            return true;
        }
        // The sponsor is written before the window is requested, so it is already in the options
        // when the confirmation round trip happens.
        option.setVariableValue(CONFIRM_SPONSOR, sponsor);
        return ProjectGroupServiceHelper.alterConfigWindow(option, true, message);
    }
}
