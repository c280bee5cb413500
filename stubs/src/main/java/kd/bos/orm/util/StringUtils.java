// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.orm.util;

/** Texts. */
public class StringUtils {
    private StringUtils() {
    }

    /** True for null or "". */
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
