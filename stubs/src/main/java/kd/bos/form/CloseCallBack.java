// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form;

/** Names the plug-in that hears when a shown form closes, and the action id it is told. */
public class CloseCallBack {
    private Object plugin;
    private String actionId;
    private String controlKey;

    /** A callback whose plug-in (by class name) and action id are set afterwards. */
    public CloseCallBack() {
    }

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this((Object) className, actionId);
    }

    /** Names the plug-in that hears the close by its class name. */
    public void setClassName(String className) {
        this.plugin = className;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }

    /** The field of the parent whose selection list (F7) this is; null for other forms. */
    public String getControlKey() {
        return controlKey;
    }

    public void setControlKey(String controlKey) {
        this.controlKey = controlKey;
    }
}
