// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * Base data use ranges. Stand-in convention: a base data record may be used by the org in its
 * "createorg" field, and by every org when "createorg" is empty (shared, preset data).
 */
public class BaseDataServiceHelper {

    /** The filter on the entity's records that the org may use. */
    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        QFilter filter = new QFilter("createorg", QCP.equals, orgId);
        return filter.or(new QFilter("createorg", QCP.is_null));
    }
}
