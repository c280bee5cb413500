/*
 * Renames the tab that shows a form, writing the caption onto the parent view's title when there
 * is one.
 */
package kd.hr.haos.business.util;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;

/**
 * 页签操作工具
 */
public class TabOperateUtils {

    private TabOperateUtils() {
    }

    /**
     * 刷新页面所在页签的名称：页面嵌在父页面中，页签显示的是父页面的标题；没有父页面时改本页面的标题
     */
    public static void refreshTabName(IFormView view, String caption) {
        // Only the immediate parent is used; views nested deeper do not reach the outer tab.
        IFormView tabView = view.getParentView() != null ? view.getParentView() : view;
        tabView.setFormTitle(new LocaleString(caption));
    }
}
