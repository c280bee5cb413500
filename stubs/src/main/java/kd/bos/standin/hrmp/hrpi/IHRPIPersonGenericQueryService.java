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
 * A person's information sets, each an entity of records with a person field: searchType "001" the
 * person's non-time-bound properties (hrpi_pernontsprop: gender ...), "003" the contacts
 * (hrpi_percontact: phone ...).
 */
public class IHRPIPersonGenericQueryService {
    private static final Map<String, String> SETS = Map.of("001", "hrpi_pernontsprop", "003", "hrpi_percontact");

    /**
     * The asked sets of the persons whose ids (identifyId, identifyIdType "PERID") are given: by person
     * id (as text), set entity to its records, each record a map of its fields (a basedata field as
     * &lt;field&gt;_id, its id).
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Map<String, Object>> queryEmployeeInfo(Map<String, Object> param) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        for (String personId : (List<String>) param.get("identifyId")) {
            Map<String, Object> sets = new HashMap<>();
            for (String searchType : (List<String>) param.get("searchType")) {
                String entity = SETS.get(searchType);
                if (entity == null) {
                    continue;
                }
                QFilter filter = new QFilter("person.id", QCP.equals, Long.parseLong(personId));
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject record : Store.query(entity, new QFilter[] {filter}, "id")) {
                    Map<String, Object> row = new HashMap<>();
                    for (String key : record.keys()) {
                        Object value = record.get(key);
                        row.put(value instanceof DynamicObject ? key + "_id" : key,
                                value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                    }
                    rows.add(row);
                }
                sets.put(entity, rows);
            }
            result.put(personId, sets);
        }
        return result;
    }
}
