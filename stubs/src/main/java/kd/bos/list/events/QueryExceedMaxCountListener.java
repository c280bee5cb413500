// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.list.events;

/** Hears when a list's count query finds more rows than it counts. */
public interface QueryExceedMaxCountListener {
    void queryExceedMaxCount(QueryExceedMaxCountEvent event);
}
