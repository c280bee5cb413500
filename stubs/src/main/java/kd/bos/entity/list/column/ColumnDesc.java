// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.entity.list.column;

/** A plain column of a list. */
public class ColumnDesc extends AbstractColumnDesc {

    public ColumnDesc(String key, String fieldKey) {
        super(key, fieldKey);
    }
}
