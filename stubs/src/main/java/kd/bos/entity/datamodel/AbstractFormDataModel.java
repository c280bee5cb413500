// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * A form model over one data entity. A top-level entry is a field of the data entity; a nested
 * entry (declared as fields.&lt;entry&gt;.&lt;child&gt;=entry) is read from its parent entry's focus
 * row, which is row 0 until the host moves it.
 */
public abstract class AbstractFormDataModel implements IDataModel {
    private DynamicObject dataEntity;
    private int initDepth;
    private final Map<String, Integer> focusRows = new HashMap<>();

    protected AbstractFormDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    protected void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    /** Moves the focus row of an entry (the row whose nested entries are read). */
    protected void setFocusRow(String entryName, int row) {
        focusRows.put(entryName, row);
    }

    /** The focus row of an entry (the row the user is on). */
    protected int focusRow(String entryName) {
        return focusRows.getOrDefault(entryName, 0);
    }

    @Override
    public Object getValue(String name) {
        return dataEntity.get(name);
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        return dataEntity.getDataEntityType().getProperty(name);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryName) {
        DynamicProperty property = dataEntity.getDataEntityType().getProperty(entryName);
        if (property != null || dataEntity.get(entryName) instanceof DynamicObjectCollection) {
            return dataEntity.getDynamicObjectCollection(entryName);
        }
        for (DynamicProperty parent : dataEntity.getDataEntityType().getFields()) {
            if (!"entry".equals(parent.getType())) {
                continue;
            }
            DynamicObjectCollection parentRows = dataEntity.getDynamicObjectCollection(parent.getName());
            if (parentRows.getDynamicObjectType() != null
                    && parentRows.getDynamicObjectType().getProperty(entryName) != null) {
                int focus = focusRow(parent.getName());
                return focus < parentRows.size() ? parentRows.get(focus).getDynamicObjectCollection(entryName)
                        : new DynamicObjectCollection(null, null);
            }
        }
        return dataEntity.getDynamicObjectCollection(entryName);
    }

    @Override
    public void deleteEntryData(String entryName) {
        getEntryEntity(entryName).clear();
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        if (initDepth > 0) {
            initDepth--;
        }
    }

    /** Appends one entry row per row of the setter, each field set from its column; returns the new row indexes. */
    public int[] batchCreateNewEntryRow(String entryName, TableValueSetter valueSetter) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        int[] indexes = new int[valueSetter.getCount()];
        for (int r = 0; r < valueSetter.getCount(); r++) {
            DynamicObject row = rows.addNew();
            for (int c = 0; c < valueSetter.getFields().size(); c++) {
                Object value = valueSetter.getValue(r, c);
                if (value != null) {
                    row.set(valueSetter.getFields().get(c), value);
                }
            }
            indexes[r] = rows.size() - 1;
        }
        return indexes;
    }
}
