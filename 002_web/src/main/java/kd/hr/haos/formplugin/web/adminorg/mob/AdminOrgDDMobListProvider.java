/*
 * Makes the mobile organization list always come up empty: row fetching returns a fresh collection
 * typed by the query builder's return entity, and the query result gets zero counts and that same
 * kind of empty collection.
 */
package kd.hr.haos.formplugin.web.adminorg.mob;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.mvc.list.ListDataProvider;

/**
 * hr-haos-formplugin
 * 移动端组织列表数据源-dd
 *
 */
public class AdminOrgDDMobListProvider extends ListDataProvider {

    /**
     * Start and limit are ignored, so paging never loads a row.
     */
    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        // 返回空集合
        return new DynamicObjectCollection(getQueryBuilder().getReturnEntityType(), null);
    }

    @Override
    public QueryResult getQueryResult() {
        // 设置QueryResult
        QueryResult result = super.getQueryResult();
        if (null == result) {
            result = new QueryResult();
        }
        result.setDataCount(0);
        result.setBillDataCount(0);

        // 设置DynamicObjectCollection
        result.setCollection(new DynamicObjectCollection(getQueryBuilder().getReturnEntityType(), null));
        return result;
    }
}
