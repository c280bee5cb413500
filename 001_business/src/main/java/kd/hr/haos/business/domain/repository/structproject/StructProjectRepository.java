/*
 * Reads structure project records as full objects by primary key, by id set, or limited to
 * projects with syncorg set to true. The synced-project lists are sorted by number. Callers share
 * one lazily created instance.
 */
package kd.hr.haos.business.domain.repository.structproject;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 结构项目（haos_structproject）仓储；调用方通过 getInstance 共用一个实例。
 * <p>
 * 结构项目 1010 为行政组织结构。rootorg 为根组织，org 为所属组织，creator 为创建人，effdt 为启用日期，
 * enable 为 1 已启用、10 待启用、0 已停用，isincludevirtualorg 为是否包含虚拟组织，
 * syncorg 为是否同步行政组织（其组织来自行政组织，行政组织详情中展示其所在结构）。方法都返回完整对象。
 */
public class StructProjectRepository {

    /**
     * The entity number the helper is bound to.
     */
    private static final String STRUCT_PROJECT_ENTITY = "haos_structproject";

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(STRUCT_PROJECT_ENTITY);

    /**
     * Holder class: INSTANCE is created on the first getInstance call, thread-safely through class
     * initialization.
     */
    private static class StructProjectInstance {
        private static final StructProjectRepository INSTANCE = new StructProjectRepository();
    }

    public static StructProjectRepository getInstance() {
        return StructProjectInstance.INSTANCE;
    }

    /**
     * 按主键查询，不存在时返回 null
     */
    public DynamicObject queryByPk(String selectFields, Long pk) {
        // queryOne is called with a primary key here, so a missing id gives null rather than an
        // exception.
        return helper.queryOne(selectFields, pk);
    }

    /**
     * 按结构项目id查询，不存在时返回 null
     */
    public DynamicObject queryOneByStructProjectId(String selectFields, Long structProjectId) {
        // Same call and arguments as queryByPk, so both methods return the same result for the
        // same id.
        return helper.queryOne(selectFields, structProjectId);
    }

    public DynamicObject[] loadByIds(Collection<Long> ids) {
        // Loads every field; ids with no row add nothing to the array.
        return helper.loadDynamicObjectArray(new QFilter[] {new QFilter("id", QCP.in, ids)});
    }

    /**
     * 全部同步行政组织的结构项目，按编码排列
     */
    public DynamicObject[] queryAllStructArrBySyncorg() {
        // No id limit: every project with syncorg true is loaded with all its fields, sorted by
        // number.
        return helper.loadDynamicObjectArray(new QFilter[] {syncOrgFilter()}, "number");
    }

    /**
     * 所给结构项目中同步行政组织的，按编码排列
     */
    public DynamicObject[] queryAllStructArrBySyncorg(Collection<Long> structProjectIds, String selectFields) {
        QFilter idFilter = new QFilter("id", QCP.in, structProjectIds);
        // Unlike the no-argument overload, this one selects only the caller's fields instead of
        // loading every field. The rows must pass both filters.
        return helper.query(selectFields, new QFilter[] {idFilter, syncOrgFilter()}, "number");
    }

    /**
     * A fresh filter is built on each call. Callers in this code extend QFilter objects in place
     * with and(), so one shared constant could collect extra conditions.
     */
    private static QFilter syncOrgFilter() {
        return new QFilter("syncorg", QCP.equals, Boolean.TRUE);
    }
}
