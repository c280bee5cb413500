/*
 * Reads stored head counts per using organization, matched by the organization's business object
 * id, through one shared instance.
 */
package kd.hr.haos.business.domain.repository.staff;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 编制组织人数（haos_stafforgempcount）仓储：每个使用组织一行，count 为组织直属人数
 */
public class StaffOrgEmpCountRepository {
    private HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_stafforgempcount");

    /**
     * Holder class: the instance is built lazily on the first getInstance call, and JVM class
     * initialization makes this thread-safe.
     */
    private static class StaffOrgEmpCountInstance {
        private static StaffOrgEmpCountRepository staffOrgEmpCountRepository = new StaffOrgEmpCountRepository();
    }

    public static StaffOrgEmpCountRepository getInstance() {
        return StaffOrgEmpCountInstance.staffOrgEmpCountRepository;
    }

    /**
     * @param orgBoIdList 组织boId
     * @return 行字段 useorgbo.id、count
     */
    public DynamicObject[] queryStaffEmpCountByOrgId(List<Long> orgBoIdList) {
        // Matching uses useorgbo.id, the boId, not a version id. An organization with no row is
        // simply absent from the result, so callers must handle a missing count themselves.
        return helper.queryOriginalArray("useorgbo.id, count",
            new QFilter[] {new QFilter("useorgbo.id", QCP.in, orgBoIdList)});
    }
}
