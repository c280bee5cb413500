// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** The data of an open form: its data entity, its field values and its entry rows. */
public interface IDataModel {

    DynamicObject getDataEntity();

    Object getValue(String name);

    DynamicObjectCollection getEntryEntity(String entryName);

    /** Removes every row of the entry. */
    void deleteEntryData(String entryName);

    /** Starts a block of changes that fire no change events; endInit closes it. */
    void beginInit();

    void endInit();
}
