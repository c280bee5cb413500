// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.entity.list.column;

/** A column of a list: its key and the field (path) it shows. */
public abstract class AbstractColumnDesc {
    private final String key;
    private final String fieldKey;

    protected AbstractColumnDesc(String key, String fieldKey) {
        this.key = key;
        this.fieldKey = fieldKey;
    }

    public String getKey() {
        return key;
    }

    /** The field path the column shows, such as "parentorg.name". */
    public String getFieldKey() {
        return fieldKey;
    }
}
