// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

/** The applications' metadata: the stored applications (entity bos_devportal_bizapp, by number). */
public final class AppMetadataCache {
    private static final String APP_ENTITY = "bos_devportal_bizapp";

    private AppMetadataCache() {
    }

    /** The application with this number, or null when none is stored. */
    public static AppInfo getAppInfo(String appNumber) {
        List<DynamicObject> apps = Store.query(APP_ENTITY, new QFilter[] {new QFilter("number", QCP.equals, appNumber)}, null);
        return apps.isEmpty() ? null : new AppInfo(String.valueOf(apps.get(0).getPkValue()), appNumber);
    }
}
