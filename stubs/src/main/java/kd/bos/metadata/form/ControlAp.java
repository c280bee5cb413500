// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/**
 * The layout metadata of one control: its key, its name (the text it shows) and its style properties.
 * createControl gives the map that a form takes for a control built at run time.
 */
public abstract class ControlAp {
    private String key;
    private LocaleString name;
    private final Map<String, String> style = new LinkedHashMap<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /** Style properties by name, such as "margin-bottom"; changed in place. */
    public Map<String, String> getStyle() {
        return style;
    }

    /** id (the key), type (the class's simple name), name (its text), style (when set). */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", key);
        control.put("type", getClass().getSimpleName());
        if (name != null) {
            control.put("name", name.getLocaleValue());
        }
        if (!style.isEmpty()) {
            control.put("style", new LinkedHashMap<>(style));
        }
        return control;
    }
}
