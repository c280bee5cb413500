// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.list;

/** A column of a list, known by the field it shows. */
public interface IListColumn {
    /** The field the column shows ("number", "org.name"). */
    String getListFieldKey();

    /** Whether the column's cells are links to the row's record. */
    void setHyperlink(boolean hyperlink);
}
