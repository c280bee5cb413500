// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.portal.util;

import com.alibaba.fastjson.JSON;

/** JSON of the portal. */
public class SerializationUtils {
    private SerializationUtils() {
    }

    public static String toJsonString(Object object) {
        return JSON.toJSONString(object);
    }
}
