// Stand-in of the host platform: the shared cache that all pages and services see.
package kd.bos.standin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/** Text values by key, kept in the store (entity standin_cache: key, value), so that a cleared store clears it. */
public final class Cache {
    public static final String ENTITY = "standin_cache";

    private Cache() {
    }

    /** The value of the key, or null when none is cached. */
    public static String get(String key) {
        List<DynamicObject> records = Store.query(ENTITY, filters(key), null);
        return records.isEmpty() ? null : records.get(0).getString("value");
    }

    public static void put(String key, String value) {
        List<DynamicObject> records = Store.query(ENTITY, filters(key), null);
        DynamicObject record = records.isEmpty() ? Store.newObject(ENTITY) : records.get(0);
        record.set("key", key);
        record.set("value", value);
        Store.save(record);
    }

    public static void remove(String key) {
        for (DynamicObject record : Store.query(ENTITY, filters(key), null)) {
            Store.delete(ENTITY, record.getPkValue());
        }
    }

    private static QFilter[] filters(String key) {
        return new QFilter[] {new QFilter("key", QCP.equals, key)};
    }
}
