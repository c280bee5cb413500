// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.impt.common.plugin;

import kd.hr.impt.common.dto.ImportContext;

/** The context of a run is made; a plug-in may ask that the rows go to the store in the file's order. */
public class AfterInitContextArgs {
    private final ImportContext context;

    public AfterInitContextArgs(ImportContext context) {
        this.context = context;
    }

    public void setEnableSequenceInstore(boolean enableSequenceInstore) {
        context.setEnableSequenceInstore(enableSequenceInstore);
    }
}
