/*
 * Supplies the remaining-staff list rows from services built by RemainStaffQueryFactory instead of
 * the default list query. getData counts the total, builds the paged query from the current query
 * builder and sort order, and copies up to limit rows into objects shaped like the list entity.
 * The admin org and its layer and type are nested inside each row. getQueryResult returns the
 * count and collection saved by the last getData call, so it depends on getData running first. The
 * three public count methods each run a fresh count query.
 */
package kd.hr.haos.formplugin.web.staff.list;

import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.mvc.list.ListDataProvider;
import kd.hr.haos.business.service.staff.bean.RemainStaffBO;
import kd.hr.haos.business.service.staff.service.IRemainStaffQueryService;
import kd.hr.haos.business.servicehelper.RemainStaffQueryFactory;

public class RemainStaffRemainDataProvider extends ListDataProvider {

    private DynamicObjectCollection dynamicObjectCollection;

    /**
     * Stays -1 until getData runs. Calling getQueryResult before getData reports -1 and a null
     * collection.
     */
    private int count = -1;

    /**
     * Holds the staff BO passed in the constructor, plus the sort expression that each getData
     * call sets.
     */
    private RemainStaffQueryFactory remainStaffQueryFactory = new RemainStaffQueryFactory();

    public RemainStaffRemainDataProvider(RemainStaffBO staffBO){
        remainStaffQueryFactory.setStaffBO(staffBO);
    }

    /**
     * start is applied only through initContext and the built service, while limit caps the copy
     * loop. For example, limit 20 with 35 rows available copies 20 rows.
     */
    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        // 初始化查询所需的上下文
        initContext(start, limit);

        // The count runs as its own query, separate from the data query, on every call.
        count = countWithoutData();
        // The sort is set before the service is built, so the query follows the list's current
        // order.
        remainStaffQueryFactory.setRealOrderByExp(this.getOrderByExpr());
        // 构建分页查询服务
        IRemainStaffQueryService remainStaffQueryService = remainStaffQueryFactory
            .buildQueryDataService(getQueryBuilder());

        // 执行分页查询
        DataSet query = remainStaffQueryService.query();

        DynamicObjectType mainEntityType = this.getQueryBuilder().getReturnEntityType();
        dynamicObjectCollection = new DynamicObjectCollection(mainEntityType, null);

        // The nested types come from the entity metadata, so adminorg must be a basedata property
        // that itself has basedata properties adminorglayer and adminorgtype.
        DynamicObjectType adminOrgDyType = ((BasedataProp)mainEntityType.getProperty("adminorg")).getDynamicComplexPropertyType();
        DynamicObjectType adminOrgLayerDyType = ((BasedataProp)adminOrgDyType.getProperty("adminorglayer")).getDynamicComplexPropertyType();
        DynamicObjectType adminOrgTypeDyType = ((BasedataProp)adminOrgDyType.getProperty("adminorgtype")).getDynamicComplexPropertyType();

        Iterator<Row> iterator = query.iterator();
        // Stops at limit or when the data set runs out. Only id, stafftype and the admin org
        // fields are filled in.
        for (int i = 0; i < limit && iterator.hasNext(); i++) {
            Row row = iterator.next();

            // 封装List所需数据格式
            DynamicObject listRow = new DynamicObject(mainEntityType);
            dynamicObjectCollection.add(listRow);
            listRow.set("id", row.getLong("id"));

            DynamicObject adminOrgDy = new DynamicObject(adminOrgDyType);
            adminOrgDy.set("name", row.getString("adminorg.name"));
            adminOrgDy.set("number", row.getString("adminorg.number"));
            adminOrgDy.set("boid", row.getLong("adminorg.boid"));
            adminOrgDy.set("id", row.getLong("adminorg.id"));

            listRow.set("stafftype", row.getString("stafftype"));
            listRow.set("adminorg", adminOrgDy);

            DynamicObject adminOrgLayer = new DynamicObject(adminOrgLayerDyType);
            // Layer and type are attached to the admin org object, not to the row itself.
            adminOrgDy.set("adminorglayer", adminOrgLayer);
            adminOrgLayer.set("name", row.getString("adminorg.adminorglayer.name"));

            DynamicObject adminOrgType = new DynamicObject(adminOrgTypeDyType);
            adminOrgDy.set("adminorgtype", adminOrgType);
            adminOrgType.set("name", row.getString("adminorg.adminorgtype.name"));
        }
        // The data set is closed once the loop has finished reading from it.
        query.close();
        return dynamicObjectCollection;
    }

    @Override
    public QueryResult getQueryResult() {
        // If the superclass returns null, a new result is created so the count and rows can still
        // be set.
        QueryResult result = super.getQueryResult();
        if(result == null){
            result = new QueryResult();
        }

        //设置总记录数
        result.setDataCount(count);
        result.setBillDataCount(count);
        result.setCollection(dynamicObjectCollection);

        return result;
    }

    /**
     * Each of these methods runs a new count query rather than reusing the stored count.
     */
    public int getMaxCount(){
        return countWithoutData();
    }

    public int getBillDataCount(){
        return countWithoutData();
    }

    public int getRealCount(){
        return countWithoutData();
    }

    /**
     * 不查询列表具体数据，只统计记录数。
     *
     * @return
     */
    private int countWithoutData(){
        // The count service is built from the same query builder as the data query, so it applies
        // the same filters.
        return remainStaffQueryFactory.buildCountService(getQueryBuilder()).count();
    }
}
