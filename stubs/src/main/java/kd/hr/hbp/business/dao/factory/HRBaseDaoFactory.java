// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.business.dao.factory;

import kd.hr.hbp.business.dao.HRBaseDao;

/** The HR layer's data access objects, one per entity. */
public final class HRBaseDaoFactory {
    private HRBaseDaoFactory() {
    }

    public static HRBaseDao getInstance(String entityName) {
        return new HRBaseDao(entityName);
    }
}
