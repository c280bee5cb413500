// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.QueryEntityType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

/** Queries of the HR layer's query entities (see QueryEntityType), read from the store. */
public class HRQueryEntityHelper {
    private static final HRQueryEntityHelper INSTANCE = new HRQueryEntityHelper();

    public static HRQueryEntityHelper getInstance() {
        return INSTANCE;
    }

    /** The primary keys of the main records that pass the filters, in the order given. */
    public List<Object> queryAllPkByKSql(QueryEntityType type, QFilter[] filters, String orderBy) {
        return queryAllPkByKSql(type, filters, orderBy, 0, Integer.MAX_VALUE, Collections.emptyMap());
    }

    /**
     * The primary keys of one page (from start, at most limit) of the main records that pass the
     * filters, in the order given. A joined entity's rows count only where they pass its relation
     * filters (relationMap, by joined entity); a filter on a joined entity's field holds when one
     * of the record's joined rows passes it.
     */
    public List<Object> queryAllPkByKSql(QueryEntityType type, QFilter[] filters, String orderBy, int start, int limit,
            Map<String, List<QFilter>> relationMap) {
        String main = type.getMainEntity();
        List<QFilter> mainFilters = new ArrayList<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                mainFilters.add(strip(filter, main));
            }
        }
        List<DynamicObject> records = new ArrayList<>();
        for (DynamicObject record : Store.query(main, null, null)) {
            for (Map.Entry<String, String[]> join : type.getJoins().entrySet()) {
                List<QFilter> rowFilters = new ArrayList<>();
                rowFilters.add(new QFilter(join.getValue()[0], QCP.equals, record.get(join.getValue()[1])));
                for (QFilter relation : relationMap == null ? Collections.<QFilter>emptyList()
                        : relationMap.getOrDefault(join.getKey(), Collections.emptyList())) {
                    rowFilters.add(strip(relation, join.getKey()));
                }
                List<DynamicObject> rows = Store.query(join.getKey(), rowFilters.toArray(new QFilter[0]), null);
                record.set(join.getKey(), new DynamicObjectCollection(Store.type(join.getKey()), null, rows));
            }
            if (QFilter.matchesAll(mainFilters.toArray(new QFilter[0]), record)) {
                records.add(record);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            records.sort(Store.comparator(strip(orderBy, main)));
        }
        List<Object> pks = new ArrayList<>();
        for (int i = Math.max(start, 0); i < records.size() && pks.size() < limit; i++) {
            pks.add(records.get(i).getPkValue());
        }
        return pks;
    }

    /** A copy of the filter with a leading "&lt;entity&gt;." dropped from its properties. */
    private static QFilter strip(QFilter filter, String entity) {
        QFilter copy = filter.copy();
        copy.__setProperty(strip(copy.getProperty(), entity));
        for (QFilter nest : copy.getNests(true)) {
            nest.__setProperty(strip(nest.getProperty(), entity));
        }
        return copy;
    }

    private static String strip(String text, String entity) {
        return text == null ? null : text.replace(entity + ".", "");
    }
}
