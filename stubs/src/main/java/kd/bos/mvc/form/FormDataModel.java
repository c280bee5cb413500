// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.standin.Store;

/**
 * The model of an open form. A change through setValue outside beginInit/endInit is told to the
 * view's plug-ins (propertyChanged) and marks the data changed.
 */
public class FormDataModel extends AbstractFormDataModel {
    private final Consumer<PropertyChangedArgs> changeListener;
    private boolean dataChanged;
    private final java.util.Set<String> changedFields = new java.util.LinkedHashSet<>();
    private boolean initialized;
    private int initDepth;

    public FormDataModel(DynamicObject dataEntity, Consumer<PropertyChangedArgs> changeListener) {
        super(dataEntity);
        this.changeListener = changeListener;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return getDataEntity();
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) getDataEntity().getDataEntityType();
    }

    @Override
    public void beginInit() {
        super.beginInit();
        initDepth++;
    }

    @Override
    public void endInit() {
        super.endInit();
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public void setValue(String name, Object value) {
        String entry = entryOf(name);
        if (entry != null) {
            setValue(name, value, focusRow(entry));
            return;
        }
        change(getDataEntity(), name, value, 0);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        String entry = entryOf(name);
        String[] nested = entry == null ? nestedEntryOf(name) : null;
        if (nested != null) {
            // a nested entry's field: its row under the focus row of the parent entry
            change(getEntryEntity(nested[1]).get(rowIndex), name, value, rowIndex);
            return;
        }
        change(entry == null ? getDataEntity() : getEntryEntity(entry).get(rowIndex), name, value, rowIndex);
    }

    private void change(DynamicObject target, String name, Object value, int rowIndex) {
        change(target, name, value, rowIndex, -1);
    }

    private void change(DynamicObject target, String name, Object value, int rowIndex, int parentRowIndex) {
        Object oldValue = target.get(name);
        if (oldValue instanceof kd.bos.dataentity.entity.LocaleString) {
            // a text field's value is changed in place: keep the old texts to compare with
            oldValue = kd.bos.dataentity.entity.LocaleString.fromMap((kd.bos.dataentity.entity.LocaleString) oldValue);
        }
        DynamicProperty field = target.getDataEntityType() == null ? null : target.getDataEntityType().getProperty(name);
        if (field != null && "basedata".equals(field.getType()) && field.getTarget() != null && value instanceof DynamicObject
                && !field.getTarget().equals(((DynamicObject) value).getDataEntityType().getName())) {
            // an object of another entity is taken by its id: the field holds its own entity's record
            value = ((DynamicObject) value).getPkValue();
        }
        target.set(name, value);
        Object newValue = target.get(name);
        if (initDepth > 0 || Objects.equals(oldValue, newValue)) {
            return;
        }
        dataChanged = true;
        changedFields.add(name);
        DynamicProperty property = target.getDataEntityType() == null ? null : target.getDataEntityType().getProperty(name);
        changeListener.accept(new PropertyChangedArgs(property != null ? property : new DynamicProperty(name, "", null),
                new ChangeData[] {parentRowIndex < 0 ? new ChangeData(rowIndex, target, oldValue, newValue)
                        : new ChangeData(rowIndex, parentRowIndex, target, oldValue, newValue)}));
    }

    /** Moves the focus row of an entry (as the host does when the user clicks or selects a row). */
    public void setEntryFocusRow(String entryName, int row) {
        setFocusRow(entryName, row);
    }

    /** Sets a field of a nested entry's row: the row in its entry, under the row of the parent entry. */
    @Override
    public void setValue(String name, Object value, int rowIndex, int parentRowIndex) {
        String[] nested = nestedEntryOf(name);
        if (nested == null) {
            setValue(name, value, rowIndex);
            return;
        }
        change(getEntryRowEntity(nested[1], rowIndex, parentRowIndex), name, value, rowIndex, parentRowIndex);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryName, int rowIndex, int parentRowIndex) {
        String parent = parentEntryOf(entryName);
        if (parent == null) {
            return getEntryRowEntity(entryName, rowIndex);
        }
        DynamicObjectCollection parentRows = getEntryEntity(parent);
        if (parentRowIndex < 0 || parentRowIndex >= parentRows.size()) {
            return null;
        }
        DynamicObjectCollection rows = parentRows.get(parentRowIndex).getDynamicObjectCollection(entryName);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    /** The top-level entry whose rows hold this nested entry, or null. */
    private String parentEntryOf(String entryName) {
        for (DynamicProperty property : getDataEntityType().getFields()) {
            if ("entry".equals(property.getType())) {
                DynamicProperty child = getDataEntity().getDynamicObjectCollection(property.getName())
                        .getDynamicObjectType().getProperty(entryName);
                if (child != null && "entry".equals(child.getType())) {
                    return property.getName();
                }
            }
        }
        return null;
    }

    /** The nested entry whose rows hold the field, as {parent entry, nested entry}, or null. */
    private String[] nestedEntryOf(String name) {
        for (DynamicProperty parent : getDataEntityType().getFields()) {
            if (!"entry".equals(parent.getType())) {
                continue;
            }
            DynamicObjectType parentRowType = getDataEntity().getDynamicObjectCollection(parent.getName()).getDynamicObjectType();
            for (DynamicProperty child : parentRowType.getFields()) {
                if ("entry".equals(child.getType())
                        && Store.rowType(parentRowType, child.getName()).getProperty(name) != null) {
                    return new String[] {parent.getName(), child.getName()};
                }
            }
        }
        return null;
    }

    /**
     * Fills the basedata fields of the rows whose referenced id was put under "&lt;field&gt;_id": the
     * field then holds the stored record.
     */
    public void fillReferenceData(Object[] rows, DynamicObjectType type) {
        for (Object row : rows) {
            DynamicObject object = (DynamicObject) row;
            for (DynamicProperty property : type.getFields()) {
                Object id = object.get(property.getName() + "_id");
                if ("basedata".equals(property.getType()) && id != null && object.get(property.getName()) == null) {
                    object.set(property.getName(), id);
                }
            }
        }
    }

    /** The entry whose rows hold the field, or null for a field of the data entity itself. */
    private String entryOf(String name) {
        DynamicObjectType type = getDataEntityType();
        if (type.getProperty(name) != null) {
            return null;
        }
        for (DynamicProperty property : type.getFields()) {
            if ("entry".equals(property.getType())
                    && getDataEntity().getDynamicObjectCollection(property.getName()).getDynamicObjectType().getProperty(name) != null) {
                return property.getName();
            }
        }
        return null;
    }

    /** A field of the header; an entry field is read, as setValue(name, value) sets it, on the entry's focus row. */
    @Override
    public Object getValue(String name) {
        String entry = entryOf(name);
        if (entry == null) {
            return super.getValue(name);
        }
        DynamicObject row = getEntryRowEntity(entry, focusRow(entry));
        return row == null ? null : row.get(name);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        String entry = entryOf(name);
        String[] nested = entry == null ? nestedEntryOf(name) : null;
        if (nested != null) {
            // a nested entry's field: its row under the focus row of the parent entry
            return getEntryEntity(nested[1]).get(rowIndex).get(name);
        }
        return entry == null ? getValue(name) : getEntryEntity(entry).get(rowIndex).get(name);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryName, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int createNewEntryRow(String entryName) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        rows.addNew().set("id", kd.bos.id.ID.genLongId());
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryName, int rowCount) {
        int[] indexes = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            indexes[i] = createNewEntryRow(entryName);
        }
        return indexes;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryName, TableValueSetter valueSetter) {
        return super.batchCreateNewEntryRow(entryName, valueSetter);
    }

    @Override
    public void deleteEntryRow(String entryName, int rowIndex) {
        deleteEntryRows(entryName, new int[] {rowIndex});
    }

    @Override
    public void deleteEntryRows(String entryName, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        List<DynamicObject> removed = new ArrayList<>();
        Arrays.stream(rowIndexes).filter(i -> i >= 0 && i < rows.size()).forEach(i -> removed.add(rows.get(i)));
        removed.forEach(row -> rows.removeIf(candidate -> candidate == row));
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
        if (!changed) {
            changedFields.clear();
        }
    }

    @Override
    public String getChangeDesc() {
        return String.join(", ", changedFields);
    }
}
