/*
 * Static date helpers for org data. They find the start of a year, turn the searchdate page
 * parameter or a yyyy-MM-dd string into a query date with today as the fallback, measure the
 * years, months and days between two dates, and render a duration as localized text. Every
 * conversion between Date and LocalDate uses the system default time zone.
 */
package kd.hr.haos.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;

/**
 * 组织日期工具：年初日期、查询日期、时长计算及展示
 */
public class OrgDateTimeUtil {
    /** 历史数据的失效日期（最大失效日期 2999-12-31） */
    public static final Date BSLED = toDate(LocalDate.of(2999, 12, 31));

    private static final String DATE_PATTERN = "yyyy-MM-dd";
    private static final String SEARCH_DATE = "searchdate";

    private OrgDateTimeUtil() {
    }

    /**
     * 当前年份的第一天 00:00:00
     */
    public static Date getFirstDayOfCurYear() {
        return getFirstDateOfYear(new Date());
    }

    /**
     * 日期所在年份的第一天 00:00:00，例如 2023-06-15 得到 2023-01-01
     */
    public static Date getFirstDateOfYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        // clear() wipes the hour, minute, second and millisecond taken from date, so set() gives
        // midnight on January 1; without it the time of day of date would remain.
        calendar.clear();
        calendar.set(year, Calendar.JANUARY, 1);
        return calendar.getTime();
    }

    /**
     * 将 yyyy-MM-dd 格式的日期字符串转为日期，为空或无法解析时取当天；onlyDate 为 true 时当天只取日期部分
     */
    public static Date str2DateIfNullToday(String dateString, boolean onlyDate) {
        if (dateString != null && !dateString.trim().isEmpty()) {
            try {
                // A new formatter on each call, because SimpleDateFormat is not thread-safe.
                // Parsing is lenient by default, so 2023-02-30 becomes 2023-03-02 instead of
                // falling back to today.
                return new SimpleDateFormat(DATE_PATTERN).parse(dateString.trim());
            } catch (ParseException e) {
                // 无法解析时取当天
            }
        }
        // The two fallbacks differ: true gives today at 00:00 in the default zone, false gives the
        // current instant with its time of day.
        return onlyDate ? toDate(LocalDate.now()) : new Date();
    }

    /**
     * 页面参数 searchdate 指定的查询日期（日期或 yyyy-MM-dd 字符串），未指定或无法解析时取当天
     */
    public static Date getSearchDate(FormShowParameter formShowParameter) {
        Object searchDate = formShowParameter.getCustomParam(SEARCH_DATE);
        // A Date parameter is returned as it is. Any other value goes through toString, so text
        // that is not yyyy-MM-dd falls back to today's date.
        if (searchDate instanceof Date) {
            return (Date) searchDate;
        }
        return str2DateIfNullToday(searchDate == null ? null : searchDate.toString(), true);
    }

    /**
     * 两个日期之间的年、月、日数（键 years、months、days）；开始日期为空时均为 0
     */
    public static Map<String, Integer> calculatePreciseDuration(Date startDate, Date endDate) {
        Period period = Period.ZERO;
        if (startDate != null) {
            // A null end means today, so an open interval is measured up to now.
            LocalDate end = endDate == null ? LocalDate.now() : toLocalDate(endDate);
            LocalDate start = toLocalDate(startDate);
            // A start after the end yields all zeros instead of a negative period. Example:
            // 2020-01-15 to 2021-03-20 gives years 1, months 2, days 5.
            period = start.isAfter(end) ? Period.ZERO : Period.between(start, end);
        }
        // All three keys are present in every result, including the zero case.
        Map<String, Integer> duration = new HashMap<>(4);
        duration.put("years", period.getYears());
        duration.put("months", period.getMonths());
        duration.put("days", period.getDays());
        return duration;
    }

    /**
     * 时长的展示文字，例如 1、2、3 得到 1年2个月3天；为 0 的部分不展示，全为 0 时为 0天
     */
    public static String setYmd(int years, int months, int days) {
        StringBuilder text = new StringBuilder();
        if (years > 0) {
            // Each label is loaded from the resource bundle and then formatted, so a translated
            // pattern must keep its single %s.
            text.append(String.format(ResManager.loadKDString("%s年", "OrgDateTimeUtil_0", "hrmp-haos-business"), years));
        }
        if (months > 0) {
            text.append(String.format(ResManager.loadKDString("%s个月", "OrgDateTimeUtil_1", "hrmp-haos-business"), months));
        }
        // The empty-text test makes days the fallback part: 0, 0, 0 gives 0天, while 1, 0, 0 gives
        // only 1年.
        if (days > 0 || text.length() == 0) {
            text.append(String.format(ResManager.loadKDString("%s天", "OrgDateTimeUtil_2", "hrmp-haos-business"), days));
        }
        return text.toString();
    }

    private static LocalDate toLocalDate(Date date) {
        // Reads the instant in the system default zone, so the same Date can fall on a different
        // calendar day under another zone.
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date toDate(LocalDate date) {
        // Midnight at the start of the given day in the system default zone.
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
