/*
 * Thin static wrapper that calls the hrcs prompt service through HRMServiceHelper and never hands
 * back null.
 */
package kd.hr.haos.business.rpc;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

/**
 * 调用HR权限与配置应用（hrcs）的服务
 */
public class HRCSRPCServiceHelper {

    private HRCSRPCServiceHelper() {
    }

    /**
     * 页面上字段的提示信息（当前语言的文本），按配置顺序
     *
     * @param view       请求提示的页面
     * @param formId     配置提示的页面标识
     * @param properties 字段标识，多个以逗号分隔
     * @return 提示文本，没有配置时为空列表
     */
    @SuppressWarnings("unchecked")
    public static List<String> queryPromptForString(IFormView view, String formId, String properties) {
        // The remote result is cast unchecked, and only formId and properties are sent, in that
        // order.
        List<String> prompts = (List<String>) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSPromptService",
                "queryPromptForString", new Object[] {formId, properties});
        // A null reply becomes an empty list, so callers can iterate without a null check.
        return prompts == null ? new ArrayList<>(0) : prompts;
    }
}
