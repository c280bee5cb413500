// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.standin.Store;

/**
 * Reads the rows of a list page by page from the store, by the query the list gives it (its
 * entity, the plug-ins' filters and order). A plug-in may give the list a provider of its own.
 */
public class ListDataProvider {
    private QueryBuilder queryBuilder;
    private QueryResult queryResult;

    public QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    public void setQueryBuilder(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
    }

    public String getOrderByExpr() {
        return queryBuilder.getOrderBys();
    }

    /** Sets the page to read: the first row and the number of rows. */
    protected void initContext(int start, int limit) {
        queryBuilder.setPage(start, limit);
    }

    /** The rows of one page; the counts of all rows go to the query result. */
    public DynamicObjectCollection getData(int start, int limit) {
        initContext(start, limit);
        List<DynamicObject> all = Store.query(queryBuilder.getEntityName(), queryBuilder.getFilters(), getOrderByExpr());
        DynamicObjectCollection page = new DynamicObjectCollection(queryBuilder.getReturnEntityType(), null,
                all.subList(Math.min(start, all.size()), Math.min(start + limit, all.size())));
        queryResult = new QueryResult();
        queryResult.setDataCount(all.size());
        queryResult.setBillDataCount(all.size());
        queryResult.setCollection(page);
        return page;
    }

    /** What the last getData read, or null before it. */
    public QueryResult getQueryResult() {
        return queryResult;
    }
}
