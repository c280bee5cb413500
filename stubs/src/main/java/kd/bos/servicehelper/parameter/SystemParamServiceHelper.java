// Stand-in of the host platform's parameter service: the application parameters that are set per org (a parameter form's values).
package kd.bos.servicehelper.parameter;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

/**
 * Application parameters per org, kept in the store: entity "standin_sysparam", one record per
 * parameter with fields app (application number, such as "haos"), org (org id), key (parameter
 * key) and value (the parameter's value: text, number or boolean).
 */
public final class SystemParamServiceHelper {
    public static final String ENTITY = "standin_sysparam";

    private SystemParamServiceHelper() {
    }

    /** The value of the org's parameter, or null when it has never been set. */
    public static Object get(String app, long orgId, String key) {
        List<DynamicObject> records = Store.query(ENTITY, filters(app, orgId, key), null);
        return records.isEmpty() ? null : records.get(0).get("value");
    }

    /** Sets the value of the org's parameter. */
    public static void put(String app, long orgId, String key, Object value) {
        List<DynamicObject> records = Store.query(ENTITY, filters(app, orgId, key), null);
        DynamicObject record = records.isEmpty() ? Store.newObject(ENTITY) : records.get(0);
        record.set("app", app);
        record.set("org", orgId);
        record.set("key", key);
        record.set("value", value);
        Store.save(record);
    }

    private static QFilter[] filters(String app, long orgId, String key) {
        return new QFilter[] {new QFilter("app", QCP.equals, app), new QFilter("org", QCP.equals, orgId),
                new QFilter("key", QCP.equals, key)};
    }
}
