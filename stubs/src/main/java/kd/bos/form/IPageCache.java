// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form;

import java.util.Map;

/** Texts that a page keeps between its requests. */
public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);

    Map<String, String> getAll();
}
