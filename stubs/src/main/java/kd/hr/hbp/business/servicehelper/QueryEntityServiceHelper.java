// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.business.servicehelper;

import kd.bos.standin.Store;

/** The query entities of the HR layer (entities that read another entity's data). */
public final class QueryEntityServiceHelper {
    private QueryEntityServiceHelper() {
    }

    /**
     * The data entity that a query entity reads: its metadata's dataentity= key; an entity that is
     * no query entity is its own data entity.
     */
    public static String getDataEntityNumber(String entityNumber) {
        return Store.metadata(entityNumber).getProperty("dataentity", entityNumber);
    }
}
