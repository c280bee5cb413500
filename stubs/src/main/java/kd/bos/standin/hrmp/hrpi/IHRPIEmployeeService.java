// Stand-in of the person application's service (hrpi), written from the project's callers.
package kd.bos.standin.hrmp.hrpi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

/** An employee's relation with the enterprise: the record of hrpi_empentrel whose employee it is. */
public class IHRPIEmployeeService {

    /** The employee's relation as a map of its fields (description ...), or null when it has none. */
    public static Map<String, Object> getEmpentrel(Long employeeId) {
        QFilter filter = new QFilter("employee.id", QCP.equals, employeeId);
        List<DynamicObject> relations = Store.query("hrpi_empentrel", new QFilter[] {filter}, "id");
        if (relations.isEmpty()) {
            return null;
        }
        Map<String, Object> result = new HashMap<>();
        relations.get(0).keys().forEach(key -> result.put(key, relations.get(0).get(key)));
        return result;
    }
}
