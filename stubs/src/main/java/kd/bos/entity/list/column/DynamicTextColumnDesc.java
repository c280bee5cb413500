// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.entity.list.column;

/** A list column whose text a plug-in gives (packageData), not a stored field's value. */
public class DynamicTextColumnDesc extends AbstractColumnDesc {
    public DynamicTextColumnDesc(String key, String fieldKey) {
        super(key, fieldKey);
    }
}
