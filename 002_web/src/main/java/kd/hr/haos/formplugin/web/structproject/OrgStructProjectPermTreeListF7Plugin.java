/*
 * Subclass whose empty beforeBindData skips the parent's data-binding behavior.
 */
package kd.hr.haos.formplugin.web.structproject;

import java.util.EventObject;

/**
 * 管理架构列表插件
 */
public class OrgStructProjectPermTreeListF7Plugin extends OrgStructProjectPermTreeListPlugin {

    @Override
    public void beforeBindData(EventObject e) {

    }
}
