// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.inte.api;

import java.io.Serializable;

/** A language enabled in the system: its number (such as "zh_CN") and its display name. */
public class EnabledLang implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String number;
    private final String name;

    public EnabledLang(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
