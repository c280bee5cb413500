// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.entity.list.column;

/** A list column of an integer field. */
public class IntegerColumnDesc extends AbstractColumnDesc {
    public IntegerColumnDesc(String key, String fieldKey) {
        super(key, fieldKey);
    }
}
