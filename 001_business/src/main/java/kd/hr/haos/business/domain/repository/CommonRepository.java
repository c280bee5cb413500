/*
 * Thin static wrappers that build a new HRBaseServiceHelper for the given entity on every call and
 * pass the arguments straight to it, so no state is kept between calls. Reads go through query or
 * queryOne, and writes go through save or update, for one object or an array.
 */
package kd.hr.haos.business.domain.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 按实体编码的通用查询与保存。查询返回完整对象（可修改后保存）；selectFields 为空串时取全部字段。
 */
public class CommonRepository {

    private CommonRepository() {
    }

    /**
     * 按主键查询，不存在时返回 null
     */
    public static DynamicObject queryDynamicObjectByPk(String entityName, String selectFields, Object pk) {
        return new HRBaseServiceHelper(entityName).queryOne(selectFields, pk);
    }

    /**
     * 满足条件的第一条，没有时返回 null
     */
    public static DynamicObject queryDynamicObject(String entityName, String selectFields, QFilter[] filters) {
        return new HRBaseServiceHelper(entityName).queryOne(selectFields, filters);
    }

    public static DynamicObject[] queryDynamicObjects(String entityName, String selectFields, QFilter[] filters) {
        return new HRBaseServiceHelper(entityName).query(selectFields, filters);
    }

    /**
     * @param orderBy 排序，如 "index desc"
     */
    public static DynamicObject[] queryDynamicObjects(String entityName, String selectFields, String orderBy,
            QFilter[] filters) {
        // The helper takes the filters before orderBy, the reverse of this method's parameter
        // order.
        return new HRBaseServiceHelper(entityName).query(selectFields, filters, orderBy);
    }

    public static void saveDynamicObject(String entityName, DynamicObject dynamicObject) {
        new HRBaseServiceHelper(entityName).saveOne(dynamicObject);
    }

    public static void saveDynamicObjects(String entityName, DynamicObject[] dynamicObjects) {
        new HRBaseServiceHelper(entityName).save(dynamicObjects);
    }

    /**
     * The update methods call the helper's update operations rather than save, so the caller
     * chooses between the two.
     */
    public static void updateDynamicObject(String entityName, DynamicObject dynamicObject) {
        new HRBaseServiceHelper(entityName).updateOne(dynamicObject);
    }

    public static void updateDynamicObjects(String entityName, DynamicObject[] dynamicObjects) {
        new HRBaseServiceHelper(entityName).update(dynamicObjects);
    }
}
