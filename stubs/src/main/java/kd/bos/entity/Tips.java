// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/** The tip of a control: a title and a content shown as the trigger type says ("hover", ...). */
public class Tips {
    private String type;
    private LocaleString title;
    private LocaleString content;
    private boolean showIcon;
    private boolean isConfirm;
    private String triggerType;

    public void setType(String type) {
        this.type = type;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public LocaleString getTitle() {
        return title;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }

    public LocaleString getContent() {
        return content;
    }

    public void setShowIcon(boolean showIcon) {
        this.showIcon = showIcon;
    }

    public void setIsConfirm(boolean isConfirm) {
        this.isConfirm = isConfirm;
    }

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }

    /** type, title, content (their texts), showIcon, isConfirm, triggerType. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type);
        map.put("title", title == null ? null : title.getLocaleValue());
        map.put("content", content == null ? null : content.getLocaleValue());
        map.put("showIcon", showIcon);
        map.put("isConfirm", isConfirm);
        map.put("triggerType", triggerType);
        return map;
    }
}
