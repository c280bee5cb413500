// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** The raw values of a data object: a field that was never set reads null here, whatever its default. */
public interface IDataStorage {
    Object getLocalValue(IDataEntityProperty property);
}
