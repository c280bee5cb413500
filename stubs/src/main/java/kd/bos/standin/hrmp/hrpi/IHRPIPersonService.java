// Stand-in of the person application's service (hrpi), written from the project's callers.
package kd.bos.standin.hrmp.hrpi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

/**
 * A person's positions are the records of hrpi_empposorgrel: person, depemp (the position record,
 * hrpi_depemp), postype (its type, by number), company and adminorg; businessstatus 1 is in force.
 */
public class IHRPIPersonService {

    /**
     * The positions in force of these persons whose type has the given number, each as a map of
     * person_id and depemp_id.
     */
    public static List<Map<String, Object>> listEmpposorgrels(String posTypeNumber, List<Long> personIds) {
        QFilter filter = new QFilter("person.id", QCP.in, personIds);
        filter.and("postype.number", QCP.equals, posTypeNumber);
        filter.and("businessstatus", QCP.equals, "1");
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject relation : Store.query("hrpi_empposorgrel", new QFilter[] {filter}, "id")) {
            Map<String, Object> row = new HashMap<>(4);
            row.put("person_id", relation.getLong("person.id"));
            row.put("depemp_id", relation.getLong("depemp.id"));
            result.add(row);
        }
        return result;
    }
}
