// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;

/**
 * The host asks for controls built at run time before it lays the form out (its source: the form's
 * show parameter). Each item is a control's map (ControlAp.createControl); an item whose id is a
 * container of the form puts its "items" into that container.
 */
public class LoadCustomControlMetasArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<Map<String, Object>> items = new ArrayList<>();

    public LoadCustomControlMetasArgs(FormShowParameter source) {
        super(source);
    }

    /** The controls' maps, added to in place. */
    public List<Map<String, Object>> getItems() {
        return items;
    }
}
