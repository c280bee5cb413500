// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form;

import kd.bos.standin.Store;

/** The configuration of a form, read from its metadata (app= the application the form belongs to). */
public class FormConfig {
    private final String formId;

    public FormConfig(String formId) {
        this.formId = formId;
    }

    /** The application of the form: its metadata's app=, else that of the entity it edits. */
    public String getAppId() {
        String app = Store.metadata(formId).getProperty("app");
        return app != null ? app : Store.metadata(Store.entityOf(formId)).getProperty("app");
    }
}
