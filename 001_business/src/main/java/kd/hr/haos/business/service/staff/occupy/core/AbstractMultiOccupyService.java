/*
 * Shared check for the dimension links of the occupancy chain: a request passes unless a detail
 * exists for its key with a controlled strategy, in which case the common staff count check
 * decides.
 */
package kd.hr.haos.business.service.staff.occupy.core;

import java.util.List;

import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.service.staff.occupy.bean.StaffDetailBO;
import kd.hr.hbp.common.model.org.staff.StaffQueryInParam;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParam;

/**
 * 多维度（岗位、职位、用工关系类型、动态维度）编制占用：没有对应明细或控编方式为 4（不控编）时不校验，
 * 提示中显示明细上的维度名称。
 */
public abstract class AbstractMultiOccupyService extends AbstractStaffOccupyService {

    protected AbstractMultiOccupyService(List<StaffQueryInParam> staffQueryInParams) {
        super(staffQueryInParams);
    }

    @Override
    protected boolean occupyCalc(StaffQueryInParam staffQueryInParam, StaffQueryOutParam staffQueryOutParam) {
        // Returning false means the request passes this dimension, so an empty map lets every
        // request through.
        if (CollectionUtils.isEmpty(staffOccupyResultMap)) {
            return false;
        }
        StaffDetailBO staffDetailBO = staffOccupyResultMap.get(getOccupyKey(staffQueryInParam));
        // Strategy "4" means no control, as noted on StaffDetailBO.
        if (staffDetailBO == null || "4".equals(staffDetailBO.getControlStrategy())) {
            return false;
        }
        return commonStaffNumValid(staffQueryInParam, staffQueryOutParam, staffDetailBO);
    }

    @Override
    protected String getKeyFieldName(StaffDetailBO staffDetailBO) {
        return staffDetailBO.getKeyFieldName();
    }
}
