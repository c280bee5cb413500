// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** Date helpers; the day comparisons look at the calendar day alone. */
public class HRDateTimeUtils {
    public static final String YYYY_MM_DD = "yyyy-MM-dd";

    private static Calendar calendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    public static int getYear(Date date) {
        return calendar(date).get(Calendar.YEAR);
    }

    /** The month, 1 to 12. */
    public static int getMonth(Date date) {
        return calendar(date).get(Calendar.MONTH) + 1;
    }

    public static Date truncateDate(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = calendar(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** The start of the given day in the default time zone; null stays null. */
    public static Date localDate2Date(java.time.LocalDate localDate) {
        return localDate == null ? null
                : Date.from(localDate.atStartOfDay(java.time.ZoneId.systemDefault()).toInstant());
    }

    public static Date getNowDate() {
        return truncateDate(new Date());
    }

    /** True when the first date's day lies before the second's. */
    public static boolean dayBefore(Date first, Date second) {
        return truncateDate(first).before(truncateDate(second));
    }

    public static boolean dayAfter(Date first, Date second) {
        return truncateDate(first).after(truncateDate(second));
    }

    public static boolean dayEquals(Date first, Date second) {
        return truncateDate(first).equals(truncateDate(second));
    }

    public static String formatDate(Date date) {
        return format(date, YYYY_MM_DD);
    }

    public static String format(Date date, String pattern) {
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }

    /** A "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss" text; any other throws ParseException (its callers catch it). */
    public static Date parseDate(String text) throws ParseException {
        return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : YYYY_MM_DD).parse(text);
    }
}
