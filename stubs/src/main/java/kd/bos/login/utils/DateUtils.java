// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.login.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
    /** Formats with the pattern given as the first argument, yyyy-MM-dd when none is given. */
    public static String formatDate(Date date, Object... args) {
        String pattern = args != null && args.length > 0 ? String.valueOf(args[0]) : "yyyy-MM-dd";
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }
}
