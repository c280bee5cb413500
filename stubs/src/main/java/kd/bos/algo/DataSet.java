// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/** The rows of a query, read once. */
public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    /** These rows, each with one more column: a quoted text constant ("'1'") or the value of another column. */
    public DataSet addField(String expression, String alias) {
        List<Row> result = new ArrayList<>();
        String text = expression.trim();
        for (Row row : rows) {
            Map<String, Object> values = new HashMap<>(row.values());
            values.put(alias.toLowerCase(), text.startsWith("'") && text.endsWith("'") && text.length() > 1
                    ? text.substring(1, text.length() - 1) : row.get(text));
            result.add(new Row(values));
        }
        return new DataSet(result);
    }

    /** These rows followed by the other's. */
    public DataSet union(DataSet other) {
        List<Row> result = new ArrayList<>(rows);
        result.addAll(other.rows);
        return new DataSet(result);
    }

    /** The rows ordered by the columns ("name", "number desc"). */
    public DataSet orderBy(String[] fields) {
        Comparator<Row> comparator = (a, b) -> 0;
        for (String field : fields) {
            String[] words = field.trim().split("\\s+");
            Comparator<Row> one = (a, b) -> QFilter.compare(a.get(words[0]), b.get(words[0]));
            comparator = comparator.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? one.reversed() : one);
        }
        List<Row> result = new ArrayList<>(rows);
        result.sort(comparator);
        return new DataSet(result);
    }

    /** The rows from fromIndex on, at most length of them. */
    public DataSet range(int fromIndex, int length) {
        int from = Math.min(Math.max(fromIndex, 0), rows.size());
        return new DataSet(new ArrayList<>(rows.subList(from, Math.min(from + Math.max(length, 0), rows.size()))));
    }

    @Override
    public void close() {
    }
}
