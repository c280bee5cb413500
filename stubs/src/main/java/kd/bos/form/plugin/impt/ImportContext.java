// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form.plugin.impt;

import kd.bos.mvc.form.FormView;

/** What an import runs in: the import's start page (its view, the child of the page the user started it from) and the form whose records it imports. */
public class ImportContext {
    private final FormView view;
    private final String billFormId;

    public ImportContext(FormView view, String billFormId) {
        this.view = view;
        this.billFormId = billFormId;
    }

    String getBillFormId() {
        return billFormId;
    }
}
