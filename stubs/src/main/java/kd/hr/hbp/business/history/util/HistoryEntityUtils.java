// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.business.history.util;

import kd.bos.dataentity.entity.DynamicObject;

/** Helpers for the HR layer's versioned (history) entities. */
public class HistoryEntityUtils {

    /**
     * The id held by a reference field: the referenced object's id, or the plain number stored
     * there; null when the field is empty.
     */
    public static Long getDynamicObjectFieldId(DynamicObject object, String field) {
        Object value = object == null ? null : object.get(field);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            return Long.parseLong(((String) value).trim());
        }
        return null;
    }
}
