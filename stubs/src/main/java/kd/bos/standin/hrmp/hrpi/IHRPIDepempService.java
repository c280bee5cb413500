// Stand-in of the person application's service (hrpi), written from the project's callers.
package kd.bos.standin.hrmp.hrpi;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

/** Position records (hrpi_depemp) and their org relations (hrpi_empposorgrel, see IHRPIPersonService). */
public class IHRPIDepempService {

    /**
     * The org relations in force of these position records, as rows of id, person_id, depemp_id,
     * company.id and adminorg.id.
     */
    public static List<DynamicObject> listEmpOrgrelDys(List<Long> depEmpIds) {
        QFilter filter = new QFilter("depemp.id", QCP.in, depEmpIds);
        filter.and("businessstatus", QCP.equals, "1");
        return Store.rows(Store.query("hrpi_empposorgrel", new QFilter[] {filter}, "id"), "id, person.id as person_id,"
                + " depemp.id as depemp_id, company.id as company.id, adminorg.id as adminorg.id");
    }
}
