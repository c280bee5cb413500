// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

/** Queries of an entity's stored records as flat rows. */
public class QueryServiceHelper {

    /**
     * The rows of the selected columns ("id, org.name", "x as y"; a basedata column gives its id) of the
     * records that pass the filters, in the given order.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        List<Row> rows = new ArrayList<>();
        for (DynamicObject flat : Store.rows(Store.query(entityName, filters, orderBys), selectFields)) {
            Map<String, Object> values = new HashMap<>();
            flat.keys().forEach(key -> values.put(key.toLowerCase(), flat.get(key)));
            rows.add(new Row(values));
        }
        return new DataSet(rows);
    }
}
