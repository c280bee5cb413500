/*
 * Builds the reply for a custom control. success() sets the flag and the data, the two setters add
 * the event name and update mode, and toMap() flattens all four into the map handed to the
 * control.
 */
package kd.hr.haos.common.model.customap;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * 发给自定义控件的应答：是否成功、所应答的事件名称 eventName、更新方式 eventStatus（如 showlist 整体展示、
 * update 局部更新）及数据 data
 */
public class ResponseData<T extends AbstractCustomApVO> {

    /**
     * Only success() sets this to true, so an instance made with the default constructor reports
     * failure.
     */
    private boolean success;

    private String eventName;

    private String eventStatus;

    private T data;

    /**
     * 成功的应答
     */
    public static <T extends AbstractCustomApVO> ResponseData<T> success(T data) {
        ResponseData<T> responseData = new ResponseData<>();
        responseData.success = true;
        responseData.data = data;
        return responseData;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setEventStatus(String eventStatus) {
        this.eventStatus = eventStatus;
    }

    /**
     * 控件数据：success、eventName、eventStatus 及 data（数据对象按属性名转成的 Map）
     */
    public Map<String, Object> toMap() {
        // LinkedHashMap keeps the four keys in insertion order, so the map always has the same
        // layout.
        Map<String, Object> map = new LinkedHashMap<>(8);
        map.put("success", success);
        map.put("eventName", eventName);
        map.put("eventStatus", eventStatus);
        // A JSON round trip turns the data bean into a plain map keyed by its property names,
        // including any nested OrgModel lists; null data stays null.
        map.put("data", data == null ? null : SerializationUtils.fromJsonString(SerializationUtils.toJsonString(data), Map.class));
        return map;
    }
}
