// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;

/**
 * A condition on a field path (comparison and value), with conditions joined by and/or. It is evaluated
 * against stored objects: a path through an entry matches when any row matches, a basedata field
 * compares by the referenced id, a multi-language text by its text in any language.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String property;
    private final String cp;
    private Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull);
    }

    public static QFilter and(QFilter first, QFilter second) {
        return first.copy().and(second);
    }

    public String getProperty() {
        return property;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Replaces the value compared with (as a list plug-in converts what the user typed). */
    public void __setValue(Object value) {
        this.value = value;
    }

    /**
     * The filters joined to this one (deep: and those joined to them), each as a QFilterNest: the
     * joined filter with its joining word. Reading or setting a nest's property reads or sets the
     * joined filter's.
     */
    public List<QFilterNest> getNests(boolean deep) {
        List<QFilterNest> result = new ArrayList<>();
        for (Object[] nest : nests) {
            QFilter filter = (QFilter) nest[1];
            result.add(new QFilterNest((String) nest[0], filter));
            if (deep) {
                result.addAll(filter.getNests(true));
            }
        }
        return result;
    }

    /** A filter joined to another one by "and" or "or". */
    public static class QFilterNest extends QFilter {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            super(filter.property, filter.cp, filter.value);
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }

        @Override
        public String getProperty() {
            return filter.getProperty();
        }

        @Override
        public void __setProperty(String property) {
            filter.__setProperty(property);
        }

        @Override
        public String toString() {
            return op + " " + filter;
        }
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        for (Object[] nest : nests) {
            copy.nests.add(new Object[] {nest[0], ((QFilter) nest[1]).copy()});
        }
        return copy;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String toSerializedString() {
        JSONObject json = new JSONObject();
        json.put("property", property);
        json.put("cp", cp);
        json.put("value", value instanceof Collection ? new ArrayList<>((Collection<?>) value)
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : value);
        List<Object> joined = new ArrayList<>();
        for (Object[] nest : nests) {
            joined.add(Arrays.asList(nest[0], JSON.parseObject(((QFilter) nest[1]).toSerializedString())));
        }
        json.put("nests", joined);
        return json.toJSONString();
    }

    public static QFilter fromSerializedString(String text) {
        JSONObject json = JSON.parseObject(text);
        QFilter filter = new QFilter(json.getString("property"), json.getString("cp"), json.get("value"));
        for (Object nest : json.getJSONArray("nests")) {
            List<?> pair = (List<?>) nest;
            filter.nests.add(new Object[] {pair.get(0), fromSerializedString(JSON.toJSONString(pair.get(1)))});
        }
        return filter;
    }

    /**
     * These filters are tested in memory against one object, while the platform's ORM turns
     * QFilters into a database query. Blank values, text compared with numbers and multi-language
     * fields therefore follow this stub's rules below, not the database's.
     */
    public static boolean matchesAll(QFilter[] filters, DynamicObject object) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.matches(object)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** This condition, then the joined ones left to right, "and" binding before "or". */
    public boolean matches(DynamicObject object) {
        boolean result = matchesOwn(object);
        boolean pending = result;
        boolean any = false;
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).matches(object);
            if ("and".equals(nest[0])) {
                pending = pending && next;
            } else {
                any = any || pending;
                pending = next;
            }
        }
        return any || pending;
    }

    private boolean matchesOwn(DynamicObject object) {
        if (property.trim().matches("\\d+")) {
            return test(Long.valueOf(property.trim()));
        }
        for (Object candidate : values(object, property)) {
            if (test(candidate)) {
                return true;
            }
        }
        return false;
    }

    /** The value of a path on an object, as a number, text, date or boolean; a list where it passes entry rows. */
    public static Object valueOf(DynamicObject object, String path) {
        List<Object> values = values(object, path);
        return values.isEmpty() ? null : values.get(0);
    }

    private static List<Object> values(DynamicObject object, String path) {
        if (object.containsProperty(path) || path.indexOf('.') < 0) {
            return Collections.singletonList(plain(object.get(path)));
        }
        int dot = path.indexOf('.');
        Object head = object.get(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        List<Object> result = new ArrayList<>();
        if (head instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) head) {
                result.addAll(values(row, rest));
            }
            if (((DynamicObjectCollection) head).isEmpty()) {
                result.add(null);
            }
        } else if (head instanceof DynamicObject) {
            result.addAll(values((DynamicObject) head, rest));
        } else {
            result.add(null);
        }
        return result;
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value;
    }

    private boolean test(Object actual) {
        switch (cp) {
            case QCP.is_null:
                return isBlank(actual);
            case QCP.is_notnull:
                return !isBlank(actual);
            case QCP.in:
                return inValues(actual);
            case QCP.not_in:
                return !inValues(actual);
            case QCP.like:
            case QCP.ftlike:
                return like(actual);
            case QCP.not_equals:
            case "<>":
                return !same(actual, value);
            case QCP.equals:
                return same(actual, value);
            default:
                if (actual == null || value == null) {
                    return false;
                }
                int order = compare(actual, value);
                switch (cp) {
                    case QCP.large_than:
                        return order > 0;
                    case QCP.less_than:
                        return order < 0;
                    case QCP.large_equals:
                        return order >= 0;
                    case QCP.less_equals:
                        return order <= 0;
                    default:
                        throw new IllegalArgumentException("unknown comparison " + cp);
                }
        }
    }

    private static boolean isBlank(Object actual) {
        return actual == null || actual.toString().isEmpty() || Long.valueOf(0L).equals(actual);
    }

    private boolean inValues(Object actual) {
        Collection<?> candidates;
        if (value instanceof Collection) {
            candidates = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            candidates = Arrays.asList((Object[]) value);
        } else if (value instanceof long[]) {
            candidates = Arrays.stream((long[]) value).boxed().collect(java.util.stream.Collectors.toList());
        } else {
            candidates = Collections.singletonList(value);
        }
        for (Object candidate : candidates) {
            if (same(actual, candidate)) {
                return true;
            }
        }
        return false;
    }

    private boolean like(Object actual) {
        if (actual == null || value == null) {
            return false;
        }
        String pattern = QCP.ftlike.equals(cp) ? "%" + value + "%" : value.toString();
        String regex = Pattern.quote(pattern).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
        if (actual instanceof LocaleString) {
            for (String text : ((LocaleString) actual).values()) {
                if (text != null && Pattern.matches(regex, text)) {
                    return true;
                }
            }
            return false;
        }
        return Pattern.matches(regex, actual.toString());
    }

    private static boolean same(Object actual, Object expected) {
        if (expected instanceof DynamicObject) {
            expected = ((DynamicObject) expected).getPkValue();
        }
        if (actual instanceof LocaleString) {
            return ((LocaleString) actual).containsValue(expected == null ? null : expected.toString());
        }
        if (actual == null || expected == null) {
            return actual == expected || isBlank(actual) && isBlank(expected);
        }
        return compare(actual, expected) == 0;
    }

    /** Orders numbers by value, dates by time, booleans as 1 and 0, and the rest as text. */
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Boolean) {
            a = (Boolean) a ? "1" : "0";
        }
        if (b instanceof Boolean) {
            b = (Boolean) b ? "1" : "0";
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String && ((String) value).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) value);
        }
        return null;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + getNests(false));
    }
}
