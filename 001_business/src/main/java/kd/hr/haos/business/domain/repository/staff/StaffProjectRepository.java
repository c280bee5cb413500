/*
 * Loads staffing project records by primary key through one lazily created shared instance.
 */
package kd.hr.haos.business.domain.repository.staff;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 编制项目（haos_staffproject）仓储
 */
public class StaffProjectRepository {
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_staffproject");

    /**
     * Holder class: the JVM initializes INSTANCE on the first getInstance call, without explicit
     * locking.
     */
    private static class StaffProjectInstance {
        private static final StaffProjectRepository INSTANCE = new StaffProjectRepository();
    }

    public static StaffProjectRepository getInstance() {
        return StaffProjectInstance.INSTANCE;
    }

    /**
     * 按主键查询完整对象，不存在的主键没有对应数据
     */
    public DynamicObject[] queryByPks(String selectFields, Collection<Long> pks) {
        // query returns full objects, so referenced data can be read by field path. No sort order
        // is requested, so the array order is not tied to the order of pks.
        return helper.query(selectFields, new QFilter[] {new QFilter("id", QCP.in, pks)});
    }
}
