// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

/** The editor of a combo field; a plug-in may replace the items it offers. */
public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = new ArrayList<>(comboItems);
    }

    /** The items offered, as last set by a plug-in. */
    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
