// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

/**
 * Queries, loads and saves of one entity over the stand-in's store. query and load give whole objects
 * (copies); the queryOriginal methods give flat rows of the selected columns.
 */
public class HRBaseServiceHelper {
    private String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    private static QFilter[] idFilter(Object id) {
        return new QFilter[] {new QFilter("id", QCP.equals, id)};
    }

    private static DynamicObject first(List<DynamicObject> objects) {
        return objects.isEmpty() ? null : objects.get(0);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return Store.newObject(entityName);
    }

    public DynamicObject generateEmptyEntryDynamicObject(String entryName) {
        return new DynamicObject(Store.rowType(Store.type(entityName), entryName));
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null);
    }

    /**
     * selectFields is ignored in this stub, which returns whole objects with every field, unlike
     * the platform, which loads only the listed fields.
     */
    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return Store.query(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObject[] all = query(selectFields, filters, orderBy);
        return top < 0 || top >= all.length ? all : Arrays.copyOf(all, top);
    }

    public DynamicObject[] query(QFilter[] filters) {
        return query("", filters, null);
    }

    public DynamicObject queryOne(Object id) {
        return first(Store.query(entityName, idFilter(id), null));
    }

    /**
     * selectFields is ignored here too, so the result is the whole object as queryOne(id) returns
     * it, while the platform loads only the listed fields.
     */
    public DynamicObject queryOne(String selectFields, Object id) {
        return queryOne(id);
    }

    public DynamicObject queryOne(String selectFields, QFilter filter) {
        return first(Store.query(entityName, new QFilter[] {filter}, null));
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        return first(Store.query(entityName, filters, null));
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters, String orderBy) {
        return first(Store.query(entityName, filters, orderBy));
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalArray(selectFields, filters, null);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters, String orderBy) {
        return queryOriginalCollection(selectFields, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy) {
        return Store.rows(Store.query(entityName, filters, orderBy), selectFields);
    }

    public DynamicObject queryOriginalOne(String selectFields, Object id) {
        return queryOriginalOne(selectFields, idFilter(id));
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter filter) {
        return queryOriginalOne(selectFields, new QFilter[] {filter});
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        return first(queryOriginalCollection(selectFields, filters, null));
    }

    public DynamicObject loadDynamicObject(Object id) {
        return first(Store.query(entityName, idFilter(id), null));
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return first(Store.query(entityName, new QFilter[] {filter}, null));
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        return first(Store.query(entityName, filters, null));
    }

    public DynamicObject loadSingle(Object id) {
        return loadDynamicObject(id);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return loadDynamicObjectArray(filters, null);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters, String orderBy) {
        return Store.query(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] ids) {
        return loadDynamicObjectArray(new QFilter[] {new QFilter("id", QCP.in, Arrays.asList(ids))});
    }

    public boolean isExists(QFilter filter) {
        return !Store.query(entityName, new QFilter[] {filter}, null).isEmpty();
    }

    public boolean isExists(QFilter[] filters) {
        return !Store.query(entityName, filters, null).isEmpty();
    }

    public boolean isExists(Object id) {
        return isExists(idFilter(id));
    }

    public int count(QFilter[] filters) {
        return Store.query(entityName, filters, null).size();
    }

    public Object saveOne(DynamicObject object) {
        return Store.save(object).getPkValue();
    }

    public Object[] save(DynamicObject[] objects) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject object : objects) {
            ids.add(saveOne(object));
        }
        return ids.toArray();
    }

    public Object[] save(DynamicObjectCollection objects) {
        return save(objects.toArray(new DynamicObject[0]));
    }

    public void update(DynamicObject[] objects) {
        save(objects);
    }

    public void updateOne(DynamicObject object) {
        saveOne(object);
    }

    public void updateDatas(DynamicObject[] objects) {
        save(objects);
    }

    public void deleteOne(Object id) {
        Store.delete(entityName, id);
    }

    public void delete(Object[] ids) {
        for (Object id : ids) {
            Store.delete(entityName, id);
        }
    }

    public void deleteByFilter(QFilter[] filters) {
        for (DynamicObject object : Store.query(entityName, filters, null)) {
            Store.delete(entityName, object.getPkValue());
        }
    }

}
