// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.entity.list;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

/** What a list's data provider reads: the entity, its filters and order, and the page (first row, row count). */
public class QueryBuilder {
    private final String entityName;
    private final QFilter[] filters;
    private final String orderBys;
    private int start;
    private int limit;

    public QueryBuilder(String entityName, QFilter[] filters, String orderBys) {
        this.entityName = entityName;
        this.filters = filters;
        this.orderBys = orderBys;
    }

    public String getEntityName() {
        return entityName;
    }

    /** The type of the rows the list shows. */
    public DynamicObjectType getReturnEntityType() {
        return Store.type(entityName);
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public String getOrderBys() {
        return orderBys;
    }

    public int getStart() {
        return start;
    }

    public int getLimit() {
        return limit;
    }

    public void setPage(int start, int limit) {
        this.start = start;
        this.limit = limit;
    }
}
