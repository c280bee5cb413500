/*
 * Checks staff quota occupation for each position, keyed by duty work role id alone. The
 * constructor loads the position quota records into the inherited staffOccupyResultMap. The
 * overrides give the base class its lookup key, its dimension key and its message.
 */
package kd.hr.haos.business.service.staff.occupy.core;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.model.org.staff.StaffQueryInParam;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class PositionOccupyChain extends AbstractMultiOccupyService {

    public PositionOccupyChain(List<StaffQueryInParam> staffQueryInParams) {
        super(staffQueryInParams);
        staffOccupyResultMap = staffOccupyService.queryPositionStaffInfo();
        logger.info("PositionOccupyService.init.staffOccupyResultMap:{}", staffOccupyResultMap.toString());
    }

    @Override
    protected String getOccupyKey(StaffQueryInParam staffQueryInParam) {
        int year = HRDateTimeUtils.getYear(staffQueryInParam.getEffDate());
        return year + "-" + staffQueryInParam.getDutyWorkRoleId();
    }

    @Override
    protected String getDimensionCombKey(StaffQueryInParam staffQueryInParam) {
        return String.valueOf(staffQueryInParam.getDutyWorkRoleId());
    }

    @Override
    protected String buildReasonMessage(int remainStaffNum, String name) {
        return String.format(ResManager.loadKDString("岗位[%1$s]编制不足，空余编制%2$s人",
            "PositionOccupyChain_0", "hrmp-haos-business", new Object[] {}), name, remainStaffNum);
    }
}
