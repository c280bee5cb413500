// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.dataentity.entity;

/** Text per language code ("zh_CN", "en_US"); the map of its texts. */
public interface ILocaleString extends java.util.Map<String, String> {
    String getLocaleValue();

    void setLocaleValue(String value);

    String getItem(String lang);

    void setItem(String lang, String value);
}
