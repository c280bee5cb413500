// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    IDataEntityProperty getProperty(String name);

    DataEntityPropertyCollection getProperties();
}
