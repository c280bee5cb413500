// Stand-in of the person application's charge person service (hrpi), written from the project's callers.
package kd.bos.standin.hrmp.hrpi;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

/**
 * The charge persons (leaders) of admin orgs: the current rows of hrpi_empposorgrel with ischarge,
 * in force on the date (startdate not after it, enddate, the first day after the appointment,
 * empty or after it).
 */
public class IHRPIChargeService {

    /**
     * The charge persons of these orgs on the date, by org id (an org without one is absent); each
     * as a map of person (id), name, number, headsculpture, position and postype (names),
     * adminorg (id) and adminorg.name.
     */
    public static Map<Long, List<Map<String, Object>>> queryChargePersonByOrgId(List<Long> orgIds, Date date) {
        QFilter filter = new QFilter("adminorg.id", QCP.in, orgIds);
        filter.and("ischarge", QCP.equals, Boolean.TRUE);
        filter.and("iscurrentversion", QCP.equals, "1");
        filter.and("startdate", QCP.less_equals, date);
        filter.and(new QFilter("enddate", QCP.large_than, date).or(QFilter.isNull("enddate")));
        Map<Long, List<Map<String, Object>>> result = new HashMap<>();
        for (DynamicObject relation : Store.query("hrpi_empposorgrel", new QFilter[] {filter}, "id")) {
            Map<String, Object> person = new HashMap<>(16);
            person.put("person", relation.getLong("person.id"));
            person.put("name", relation.getString("person.name"));
            person.put("number", relation.getString("person.number"));
            person.put("headsculpture", relation.getString("person.headsculpture"));
            person.put("position", relation.getString("position.name"));
            person.put("postype", relation.getString("postype.name"));
            person.put("adminorg", relation.getLong("adminorg.id"));
            person.put("adminorg.name", relation.getString("adminorg.name"));
            result.computeIfAbsent(relation.getLong("adminorg.id"), id -> new ArrayList<>()).add(person);
        }
        return result;
    }
}
