// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.list;

/** A column of a list that holds operation links for its row rather than a field's value. */
public class ListOperationColumn implements IListColumn {
    private final String key;
    private boolean hyperlink;

    public ListOperationColumn(String key) {
        this.key = key;
    }

    /** The column's key. */
    @Override
    public String getListFieldKey() {
        return key;
    }

    @Override
    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    public boolean isHyperlink() {
        return hyperlink;
    }
}
