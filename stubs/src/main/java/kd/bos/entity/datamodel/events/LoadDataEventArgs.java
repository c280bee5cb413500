// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

/** Told to the plug-ins when a form loads a stored record, before afterLoadData. */
public class LoadDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public LoadDataEventArgs(Object source) {
        super(source);
    }
}
