// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

/** Loads business data of an entity from the store. */
public class BusinessDataServiceHelper {
    /** The stored record of the entity with the given primary key, or null when there is none. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        long id = pk instanceof Number ? ((Number) pk).longValue() : Long.parseLong(pk.toString());
        return Store.load(entityName, id);
    }
}
