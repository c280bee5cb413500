// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/** The data of an open form: its data entity, its field values and its entry rows. */
public interface IDataModel {

    DynamicObject getDataEntity();

    /** The data entity; with true, its entry rows too (the stand-in always holds them). */
    DynamicObject getDataEntity(boolean includeEntries);

    /** The type of the data entity (a BillEntityType for a bill entity). */
    MainEntityType getDataEntityType();

    Object getValue(String name);

    /** The field of the data entity with this name, or null when the form has no such field. */
    IDataEntityProperty getProperty(String name);

    /** The value of an entry field on a row of its entry. */
    Object getValue(String name, int rowIndex);

    /** Sets a field; the form's plug-ins hear of the change (propertyChanged). */
    void setValue(String name, Object value);

    /** Sets an entry field on a row of its entry. */
    void setValue(String name, Object value, int rowIndex);

    DynamicObjectCollection getEntryEntity(String entryName);

    DynamicObject getEntryRowEntity(String entryName, int rowIndex);

    /** A row of a nested entry, under the given row of its parent entry. */
    DynamicObject getEntryRowEntity(String entryName, int rowIndex, int parentRowIndex);

    /** Sets a field of a nested entry's row, under the given row of its parent entry. */
    void setValue(String name, Object value, int rowIndex, int parentRowIndex);

    int createNewEntryRow(String entryName);

    int[] batchCreateNewEntryRow(String entryName, int rowCount);

    int[] batchCreateNewEntryRow(String entryName, TableValueSetter valueSetter);

    void deleteEntryRow(String entryName, int rowIndex);

    void deleteEntryRows(String entryName, int[] rowIndexes);

    /** Removes every row of the entry. */
    void deleteEntryData(String entryName);

    void updateEntryCache(DynamicObjectCollection rows);

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    /** What the user changed since the data was last saved or marked clean: the changed fields' names. */
    String getChangeDesc();

    boolean isInitialized();

    /** Starts a block of changes that fire no change events; endInit closes it. */
    void beginInit();

    void endInit();
}
