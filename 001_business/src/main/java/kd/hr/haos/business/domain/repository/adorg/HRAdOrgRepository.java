/*
 * Reads HR administrative-org rows through one shared HRBaseServiceHelper and pages the results in
 * memory. The load methods all lead into loadAdminOrg, which runs the full query and then cuts one
 * page with page. The parent and name-or-number variants first add their condition to a copy of
 * the caller's filters.
 */
package kd.hr.haos.business.domain.repository.adorg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * HR行政组织（haos_adminorghr）仓储；调用方通过 getInstance 共用一个实例。
 * <p>
 * 组织的上级为 parent，所属公司为 company，同级排序为 index，全局排序码为 sortcode。
 * 分页查询的 start 是页码（从 0 起），limit 是每页条数。方法都返回所选列的平铺行。
 */
public class HRAdOrgRepository {

    private static final String ADMIN_ORG_HR_ENTITY = "haos_adminorghr";

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(ADMIN_ORG_HR_ENTITY);

    private static class HRAdOrgInstance {
        private static final HRAdOrgRepository INSTANCE = new HRAdOrgRepository();
    }

    public static HRAdOrgRepository getInstance() {
        return HRAdOrgInstance.INSTANCE;
    }

    /**
     * 只有所给字段（值为空）的空对象
     */
    public DynamicObject genEmptyDy(List<String> fields) {
        // The type is built here rather than loaded from the entity, with each field registered as
        // an Object-typed simple property, so the object holds only those fields.
        DynamicObjectType type = new DynamicObjectType(ADMIN_ORG_HR_ENTITY);
        fields.forEach(field -> type.registerSimpleProperty(new DynamicSimpleProperty(field, Object.class, null)));
        DynamicObject dynamicObject = new DynamicObject(type);
        fields.forEach(field -> dynamicObject.set(field, null));
        return dynamicObject;
    }

    public DynamicObject queryOriginalOneByPk(String selectFields, long pk) {
        return helper.queryOriginalOne(selectFields, pk);
    }

    public DynamicObject[] queryOriginalByPks(String selectFields, Collection<Long> pks) {
        return helper.queryOriginalArray(selectFields, new QFilter[] {new QFilter("id", QCP.in, pks)});
    }

    /**
     * 上级在 parentIds 内、且满足过滤条件的组织
     */
    public DynamicObject[] queryOriginalAdminOrgByParent(String selectFields, Collection<Long> parentIds,
            List<QFilter> filters) {
        // The caller's list is copied before the parent condition is added, so it is never
        // changed.
        List<QFilter> allFilters = new ArrayList<>(filters);
        allFilters.add(new QFilter("parent.id", QCP.in, parentIds));
        return helper.queryOriginalArray(selectFields, allFilters.toArray(new QFilter[0]));
    }

    /**
     * 满足过滤条件的组织中的一页，按 orderBy 排列
     */
    public DynamicObject[] loadAdminOrg(String selectFields, List<QFilter> filters, String orderBy, int start,
            int limit) {
        // Every matching row is loaded before the page is cut, so the cost grows with the full
        // result, not with the page size.
        return page(helper.queryOriginalArray(selectFields, filters.toArray(new QFilter[0]), orderBy), start, limit);
    }

    /**
     * 组织的直属下级中满足过滤条件的一页，按 orderBy 排列
     */
    public DynamicObject[] loadAdminOrgByOneLevel(String selectFields, long parentId, List<QFilter> filters,
            String orderBy, int start, int limit) {
        List<QFilter> allFilters = new ArrayList<>(filters);
        allFilters.add(new QFilter("parent.id", QCP.equals, parentId));
        return loadAdminOrg(selectFields, allFilters, orderBy, start, limit);
    }

    /**
     * 名称或编码含有输入文本、且满足过滤条件的组织中的一页，按排序码、编码排列
     */
    public DynamicObject[] loadQueryEntityByNameOrNumberOrderBySortCode(String selectFields, String inputString,
            List<QFilter> filters, int start, int limit) {
        List<QFilter> allFilters = new ArrayList<>(filters);
        // A null input becomes %%, which matches every non-null name or number; e.g. input 01
        // gives %01%.
        String like = "%" + (inputString == null ? "" : inputString) + "%";
        allFilters.add(new QFilter("name", QCP.like, like).or(new QFilter("number", QCP.like, like)));
        return loadAdminOrg(selectFields, allFilters, "sortcode, number", start, limit);
    }

    private static DynamicObject[] page(DynamicObject[] rows, int start, int limit) {
        // E.g. start 2 and limit 10 with 25 rows give rows 20 to 24; with 15 rows, from is capped
        // at 15 and an empty array comes back.
        int from = Math.min(rows.length, start * limit);
        int to = Math.min(rows.length, from + limit);
        return Arrays.copyOfRange(rows, from, to);
    }
}
