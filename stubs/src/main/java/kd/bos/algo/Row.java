// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.algo;

import java.util.Map;

/** One row of a DataSet, by column name (any case). */
public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    /** The row's values by (lower-case) column name. */
    public Map<String, Object> values() {
        return values;
    }

    public Object get(String column) {
        return values.get(column.toLowerCase());
    }

    public String getString(String column) {
        Object value = get(column);
        return value == null ? null : value.toString();
    }

    public Long getLong(String column) {
        Object value = get(column);
        return value == null ? null : ((Number) value).longValue();
    }
}
