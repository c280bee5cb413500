// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.standin.Store;

/** The entities' metadata. */
public class MetadataServiceHelper {
    private MetadataServiceHelper() {
    }

    /** The type of the entity, as the store builds it from its metadata. */
    public static MainEntityType getDataEntityType(String entityNumber) {
        return (MainEntityType) Store.type(entityNumber);
    }
}
