// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.business.servicehelper;

import kd.bos.standin.Store;

/** The application in which permissions on an entity are checked. */
public class AppIdServiceHelper {

    /**
     * The app a user entered through, when known, else the app that owns the entity (its
     * metadata's app=).
     */
    public static String getPermAppId(String entryAppId, String entityNumber) {
        if (entryAppId != null && !entryAppId.isEmpty()) {
            return entryAppId;
        }
        return entityNumber == null ? null : Store.metadata(entityNumber).getProperty("app");
    }
}
