// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.business.dao;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** The HR layer's data access of one entity: the service helper's queries, plus flat collections. */
public class HRBaseDao extends HRBaseServiceHelper {

    public HRBaseDao(String entityName) {
        super(entityName);
    }

    /** Flat rows of the selected columns of the records that pass the filters (null ones are skipped), in order. */
    public DynamicObjectCollection queryColl(String selectFields, QFilter[] filters, String orderBy) {
        return queryOriginalCollection(selectFields, filters, orderBy);
    }
}
