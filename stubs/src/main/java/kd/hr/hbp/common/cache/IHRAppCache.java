// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.common.cache;

/** The shared cache of one HR application: values by key, seen by all pages and services. */
public interface IHRAppCache {
    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    void remove(String key);
}
