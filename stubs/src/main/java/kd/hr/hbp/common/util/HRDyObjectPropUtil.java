// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/** Values of objects. */
public class HRDyObjectPropUtil {
    private HRDyObjectPropUtil() {
    }

    /** The id of the object, null for no object. */
    public static Long getId(DynamicObject object) {
        return object == null ? null : object.getLong("id");
    }
}
