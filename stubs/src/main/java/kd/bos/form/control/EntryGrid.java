// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.mvc.form.FormDataModel;

/**
 * The grid of an entry (its key is the entry's key). It keeps the focus row and the selected rows;
 * the focus row is also the model's focus row of the entry, whose nested entries the model reads.
 */
public class EntryGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final EntryState entryState = new EntryState();

    /** The focus row and the selected rows of a grid. */
    public static class EntryState {
        private int focusRow;
        private int[] selectedRows = new int[0];

        public int getFocusRow() {
            return focusRow;
        }

        public int[] getSelectedRows() {
            return selectedRows.clone();
        }
    }

    public String getEntryKey() {
        return getKey();
    }

    /** The rows that the grid shows. */
    public static class EntryData {
        private final DynamicObject[] dataEntitys;

        EntryData(DynamicObject[] dataEntitys) {
            this.dataEntitys = dataEntitys;
        }

        /** The entry's rows in the model, in order. */
        public DynamicObject[] getDataEntitys() {
            return dataEntitys.clone();
        }
    }

    /** The rows of the model's entry that the grid shows. */
    public EntryData getEntryData() {
        return new EntryData(getView().getModel().getEntryEntity(getKey()).toArray(new DynamicObject[0]));
    }

    public EntryState getEntryState() {
        return entryState;
    }

    /** The selected rows. */
    public int[] getSelectRows() {
        return entryState.getSelectedRows();
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** The user clicks the link of a field in a row: the listeners hear it. */
    public void hyperLinkClick(String fieldName, int row) {
        HyperLinkClickEvent event = new HyperLinkClickEvent(this, fieldName, row);
        new ArrayList<>(hyperLinkListeners).forEach(listener -> listener.hyperLinkClick(event));
    }

    /** Selects these rows; the first becomes the focus row. */
    public void selectRows(int... rows) {
        entryState.selectedRows = Arrays.stream(rows).filter(row -> row >= 0).toArray();
        if (entryState.selectedRows.length > 0) {
            focus(entryState.selectedRows[0]);
        }
    }

    /** A click on a row: it becomes the focus row and the only selected row, and the listeners hear it. */
    public void entryRowClick(int row) {
        if (row >= 0) {
            entryState.selectedRows = new int[] {row};
            focus(row);
        }
        RowClickEvent event = new RowClickEvent(this, row);
        new ArrayList<>(rowClickListeners).forEach(listener -> listener.entryRowClick(event));
    }

    private void focus(int row) {
        entryState.focusRow = row;
        if (getView() != null && getView().getModel() instanceof FormDataModel) {
            ((FormDataModel) getView().getModel()).setEntryFocusRow(getKey(), row);
        }
    }
}
