// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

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

    @Override
    public void close() {
    }
}
