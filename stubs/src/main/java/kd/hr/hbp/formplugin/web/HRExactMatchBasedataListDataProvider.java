// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.formplugin.web;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

/**
 * The HR layer's list data provider of basedata lists: it reads by filters and an order a plug-in
 * may change between reads (getQFilters gives the live list; setQFilters and setOrderByExpr replace
 * them), taken at first from the list's query (its null filters left out).
 */
public class HRExactMatchBasedataListDataProvider extends ListDataProvider {
    private List<QFilter> qFilters;
    private String orderByExpr;
    private boolean orderSet;

    /** The filters the next read uses, a mutable list. */
    public List<QFilter> getQFilters() {
        if (qFilters == null) {
            QFilter[] filters = getQueryBuilder() == null ? null : getQueryBuilder().getFilters();
            qFilters = new ArrayList<>();
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                if (filter != null) {
                    qFilters.add(filter);
                }
            }
        }
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = new ArrayList<>(qFilters);
    }

    @Override
    public String getOrderByExpr() {
        return orderSet ? orderByExpr : super.getOrderByExpr();
    }

    public void setOrderByExpr(String orderByExpr) {
        this.orderByExpr = orderByExpr;
        this.orderSet = true;
    }

    /** One page of the list's entity by the current filters and order. */
    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        QFilter[] filters = getQFilters().toArray(new QFilter[0]);
        setQueryBuilder(new QueryBuilder(getQueryBuilder().getEntityName(), filters, getOrderByExpr()));
        return super.getData(start, limit);
    }

    /** The number of the list's records that pass the current filters. */
    public int getBillDataCount() {
        QFilter[] filters = getQFilters().toArray(new QFilter[0]);
        return Store.query(getQueryBuilder().getEntityName(), filters, null).size();
    }

    /** The fields read for each row: one per field of the list's entity. */
    public List<ListField> getListFields() {
        List<ListField> fields = new ArrayList<>();
        Store.type(getQueryBuilder().getEntityName()).getFields().forEach(field -> fields.add(new ListField(field.getName())));
        return fields;
    }
}
