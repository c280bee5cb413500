// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;

/** The design metadata of a form: its number and name. */
public class FormMetadata {
    private final String number;
    private final LocaleString name;

    public FormMetadata(String number, LocaleString name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public LocaleString getName() {
        return name;
    }
}
