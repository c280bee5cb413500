/*
 * Factory for QFilter conditions on the historical-version fields, plus a copier that renames the
 * fields inside an existing filter and its nested filters. The version filters join their
 * conditions with and, and createValidHisCurrentDataFilter builds on createHisCurrentDataFilter.
 */
package kd.hr.haos.business.domain.repository;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * 常用过滤条件；每次调用都返回新的过滤条件，调用方可以继续 and/or。
 * <p>
 * 历史模型数据：iscurrentversion 为 1 的是当前版本，为 0 的是历史版本（bsed 至 bsled 为其有效期）；
 * datastatus 为 0 暂存、1 已生效、2 已失效；initstatus 为 2 时初始化已完成。
 */
public class QFilterHelper {

    /** 已生效、已失效的数据状态 */
    private static final List<String> VALID_DATA_STATUS = Arrays.asList("1", "2");

    /** 初始化已完成 */
    private static final String INIT_FINISHED = "2";

    private QFilterHelper() {
    }

    /**
     * 恒真条件 1 = 1
     */
    public static QFilter create1Equals1Filter() {
        // The property is the literal 1, which convertProperty leaves alone because it consists
        // only of digits.
        return new QFilter("1", QCP.equals, 1);
    }

    /**
     * 恒假条件 1 != 1
     */
    public static QFilter create1NotEquals1Filter() {
        return new QFilter("1", QCP.not_equals, 1);
    }

    /**
     * 当前版本
     */
    public static QFilter createHisCurrentDataFilter() {
        return new QFilter("iscurrentversion", QCP.equals, "1");
    }

    /**
     * 有效的当前版本：当前版本，且数据状态为已生效或已失效
     */
    public static QFilter createValidHisCurrentDataFilter() {
        return createHisCurrentDataFilter().and(new QFilter("datastatus", QCP.in, VALID_DATA_STATUS));
    }

    /**
     * 初始化已完成的数据
     */
    public static QFilter createInitFinishedFilter() {
        return new QFilter("initstatus", QCP.equals, INIT_FINISHED);
    }

    /**
     * 在该日期有效的历史版本：bsed 不晚于、bsled 不早于该日期，数据状态为已生效或已失效
     */
    public static QFilter createValidHisVersionFilterByOnePoint(Date date) {
        // Both ends are inclusive, so a version whose bsed and bsled both equal the date matches;
        // only non-current versions are returned.
        return new QFilter("bsed", QCP.less_equals, date)
                .and(new QFilter("bsled", QCP.large_equals, date))
                .and(new QFilter("datastatus", QCP.in, VALID_DATA_STATUS))
                .and(new QFilter("iscurrentversion", QCP.equals, "0"));
    }

    /**
     * 复制过滤条件（含其连接的条件），按 converter 改写其中每个字段名；1 = 1 这类常量条件不改写
     */
    public static QFilter createConvertedFieldFilter(QFilter filter, Function<String, String> converter) {
        // The input filter is copied first, so renaming never changes the caller's filter.
        QFilter copy = filter.copy();
        convertProperty(copy, converter);
        // Nested filters from getNests(true) are renamed one by one; e.g. a converter that adds
        // parent. turns name = x into parent.name = x.
        for (QFilter nest : copy.getNests(true)) {
            convertProperty(nest, converter);
        }
        return copy;
    }

    private static void convertProperty(QFilter filter, Function<String, String> converter) {
        String property = filter.getProperty();
        // Null properties are skipped, and so are all-digit ones such as the 1 in 1 = 1;
        // surrounding spaces are ignored for the digit test.
        if (property != null && !property.trim().matches("\\d+")) {
            filter.__setProperty(converter.apply(property));
        }
    }

    public static QFilter[] convert2Array(List<QFilter> filters) {
        return filters.toArray(new QFilter[0]);
    }
}
