// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.orm.util;

import java.lang.reflect.Field;

/** Reflection helpers. */
public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    /** Lets the field be read and written whatever its declared access. */
    public static void makeAccessible(Field field) {
        field.setAccessible(true);
    }
}
