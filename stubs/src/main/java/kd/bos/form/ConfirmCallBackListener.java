// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form;

/** Names the plug-in that hears the answer to a confirm, and the callback id it is told. */
public class ConfirmCallBackListener {
    private String callBackId;
    private Object plugin;
    private MessageCallBackType messageCallBackType;

    /** A listener whose callback id and plug-in (by class name) are set afterwards. */
    public ConfirmCallBackListener() {
    }

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public void setCallBackId(String callBackId) {
        this.callBackId = callBackId;
    }

    /** Names the plug-in that hears the answer by its class name. */
    public void setTypeName(String typeName) {
        this.plugin = typeName;
    }

    public void setMessageCallBackType(MessageCallBackType messageCallBackType) {
        this.messageCallBackType = messageCallBackType;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public Object getPlugin() {
        return plugin;
    }
}
