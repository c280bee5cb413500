// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.entity.filter;

/** How a list column may be sorted. */
public enum SortType {
    ASC, DESC, NotOrder
}
