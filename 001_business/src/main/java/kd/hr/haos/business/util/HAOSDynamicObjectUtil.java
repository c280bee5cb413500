/*
 * Reads a long primary key from a DynamicObject, using the pk value when it is a number or a
 * signed digit string, and otherwise the id field.
 */
package kd.hr.haos.business.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 动态对象工具
 */
public class HAOSDynamicObjectUtil {

    private HAOSDynamicObjectUtil() {
    }

    /**
     * 取基础资料对象的主键：主键值为数值或数字文本时取其值，否则取 id 字段
     */
    public static Long smartGetId(DynamicObject dynamicObject) {
        Object pk = dynamicObject.getPkValue();
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        // "-42" gives -42. A key such as "abc", or a null key, falls through to the id field. A
        // digit string too long for a long still matches the regex, but then Long.valueOf throws
        // NumberFormatException.
        if (pk instanceof String && ((String) pk).matches("-?\\d+")) {
            return Long.valueOf((String) pk);
        }
        return dynamicObject.getLong("id");
    }
}
