/*
 * Import start-page form plugin; just before its window closes, it asks the parent view, if one
 * exists, to run its refresh operation so the parent page reloads its data.
 */
package kd.hr.haos.formplugin.web.iexport;

import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 组织职能导入启动插件
 */
public class CustomOrgTeamStartPlugin extends HRDataBaseEdit {

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
    }

    /**
     * 窗口关闭之前，刷新父页面
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (this.getView().getParentView() != null) {
            this.getView().getParentView().invokeOperation("refresh");
        }
    }

}
