// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Values for a batch of new entry rows: the field names (columns) and, per row, the values in
 * column order. A model's batchCreateNewEntryRow turns each row into an entry row.
 */
public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<List<Object>> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(Arrays.asList(fields));
    }

    /** Adds a column; the given values fill that column of rows 0, 1, ... (rows are added as needed). */
    public void addField(String field, Object... values) {
        fields.add(field);
        int column = fields.size() - 1;
        for (int i = 0; i < values.length; i++) {
            while (rows.size() <= i) {
                rows.add(new ArrayList<>());
            }
            List<Object> row = rows.get(i);
            while (row.size() <= column) {
                row.add(null);
            }
            row.set(column, values[i]);
        }
    }

    /** Adds a row whose values follow the column order. */
    public void addRow(Object... values) {
        rows.add(new ArrayList<>(Arrays.asList(values)));
    }

    public int getCount() {
        return rows.size();
    }

    List<String> getFields() {
        return fields;
    }

    /** The value of a row's column, or null when the row holds fewer values. */
    Object getValue(int row, int column) {
        List<Object> values = rows.get(row);
        return column < values.size() ? values.get(column) : null;
    }
}
