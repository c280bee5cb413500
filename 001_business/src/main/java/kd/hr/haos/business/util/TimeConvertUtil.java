/*
 * Converts between Date, LocalDate and ZonedDateTime using the JVM default zone as the user zone.
 * It also gives year bounds and yyyy-MM-dd text.
 */
package kd.hr.haos.business.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期转换工具；用户时区取运行环境的默认时区
 */
public class TimeConvertUtil {
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private TimeConvertUtil() {
    }

    public static int getYear(Date date) {
        return date2LocalDate(date).getYear();
    }

    /**
     * 所在年份的第一天 00:00:00.000
     */
    public static Date getMinDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        // clear resets the hour, minute, second and millisecond that getInstance fills with the
        // current time, so the result is exactly midnight.
        calendar.clear();
        calendar.set(getYear(date), Calendar.JANUARY, 1);
        return calendar.getTime();
    }

    /**
     * 所在年份的最后一天 23:59:59.999
     */
    public static Date getMaxDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(getYear(date) + 1, Calendar.JANUARY, 1);
        // Midnight on 1 January of the next year minus 1 ms gives the last millisecond of this
        // year.
        calendar.add(Calendar.MILLISECOND, -1);
        return calendar.getTime();
    }

    public static LocalDate date2LocalDate(Date date) {
        // The calendar day is taken in the user zone, so an instant near midnight can fall on a
        // different day than in UTC.
        return date.toInstant().atZone(userZone()).toLocalDate();
    }

    /**
     * 用户时区下该日期的零点
     */
    public static ZonedDateTime toUserZonedDateTimeWithoutTime(LocalDateTime dateTime) {
        // The time part is discarded and the local date is placed at the start of the day in the
        // user zone; the input carries no zone of its own.
        return dateTime.toLocalDate().atStartOfDay(userZone());
    }

    /**
     * 用户时区下今天的零点
     */
    public static ZonedDateTime nowUserZonedDateTimeWithoutTime() {
        // "Today" is read in the user zone, so it matches date2LocalDate.
        return LocalDate.now(userZone()).atStartOfDay(userZone());
    }

    /**
     * yyyy-MM-dd
     */
    public static String toDateString(ZonedDateTime dateTime) {
        return dateTime.format(DATE_FORMATTER);
    }

    private static ZoneId userZone() {
        return ZoneId.systemDefault();
    }
}
