// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.common.util;

/** Array checks of the HR layer. */
public final class HRArrayUtils {
    private HRArrayUtils() {
    }

    /** True for a null or empty array. */
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
