/*
 * Looks up one enabled staffing dimension by its identity value, through a shared singleton whose
 * helper is bound to haos_staffdimension.
 */
package kd.hr.haos.business.domain.repository.staff;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 编制维度（haos_staffdimension）仓储
 */
public class StaffDimensionRepository {
    private HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_staffdimension");

    /**
     * Holder class: the JVM creates the instance on the first getInstance call, lazily and without
     * explicit locking.
     */
    private static class StaffDimensionInstance {
        private static StaffDimensionRepository staffDimensionRepository = new StaffDimensionRepository();
    }

    public static StaffDimensionRepository getInstance() {
        return StaffDimensionInstance.staffDimensionRepository;
    }

    /**
     * 按标识（如 basicdata2）查询已启用的编制维度，没有时返回 null
     */
    public DynamicObject getDimensionByIdentify(String identity) {
        QFilter filter = new QFilter("identity", QCP.equals, identity);
        filter.and("enable", QCP.equals, "1");
        // Only id, name and identity are loaded, so callers cannot read any other field from the
        // returned object.
        return helper.queryOne("id, name, identity", new QFilter[] {filter});
    }
}
