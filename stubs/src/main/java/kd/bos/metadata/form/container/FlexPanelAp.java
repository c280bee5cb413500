// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.metadata.form.ControlAp;

/** A flex panel: a container whose items are laid out in order. */
public class FlexPanelAp extends ControlAp {
    private final List<ControlAp> items = new ArrayList<>();

    /** The controls in the panel, in order; changed in place. */
    public List<ControlAp> getItems() {
        return items;
    }

    /** As ControlAp, with "items": the maps of the controls in the panel. */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("items", items.stream().map(ControlAp::createControl).collect(Collectors.toList()));
        return control;
    }
}
