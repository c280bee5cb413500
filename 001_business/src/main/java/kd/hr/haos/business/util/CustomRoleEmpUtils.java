/*
 * Shows result messages from the custom-role and person-role pages, sending success messages to
 * the parent page when there is one.
 */
package kd.hr.haos.business.util;

import kd.bos.form.IFormView;

/**
 * 自定义角色与人员角色页面的提示
 */
public class CustomRoleEmpUtils {

    private CustomRoleEmpUtils() {
    }

    /**
     * 显示提示。成功时在父页面显示成功提示并刷新父页面（把父页面的动作随本次请求送回），
     * 没有父页面时在本页面显示成功提示；不成功时在本页面显示提示信息。
     *
     * @param msg     提示内容
     * @param view    当前页面
     * @param success 是否为成功提示
     */
    public static void showMsg(String msg, IFormView view, boolean success) {
        if (!success) {
            view.showTipNotification(msg);
            return;
        }
        IFormView parentView = view.getParentView();
        if (parentView == null) {
            view.showSuccessNotification(msg);
            return;
        }
        parentView.showSuccessNotification(msg);
        parentView.invokeOperation("refresh");
        // The parent's notification and refresh are queued on the parent view; sending the
        // parent's action back with this response is what delivers them.
        view.sendFormAction(parentView);
    }
}
