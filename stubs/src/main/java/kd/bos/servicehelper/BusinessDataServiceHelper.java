// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

/** Loads business data of an entity from the store. */
public class BusinessDataServiceHelper {
    /** A new empty record of the entity (not stored). */
    public static DynamicObject newDynamicObject(String entityName) {
        return Store.newObject(entityName);
    }

    /** The stored record of the entity with the given primary key, or null when there is none. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        long id = pk instanceof Number ? ((Number) pk).longValue() : Long.parseLong(pk.toString());
        return Store.load(entityName, id);
    }

    /** The first stored record of the entity that passes the filters (the stand-in has no cache), or null. */
    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        java.util.List<DynamicObject> records = Store.query(entityName, filters, null);
        return records.isEmpty() ? null : records.get(0);
    }
}
