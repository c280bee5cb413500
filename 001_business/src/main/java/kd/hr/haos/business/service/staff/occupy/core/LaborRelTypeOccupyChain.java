/*
 * Checks staff quota occupation for each organization team and labor relation type pair. The
 * constructor loads the matching quota records into the inherited staffOccupyResultMap. The
 * overrides give the base class its yearly lookup key, its year-free dimension key and its
 * shortfall message.
 */
package kd.hr.haos.business.service.staff.occupy.core;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.model.org.staff.StaffQueryInParam;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class LaborRelTypeOccupyChain extends AbstractMultiOccupyService {

    public LaborRelTypeOccupyChain(List<StaffQueryInParam> staffQueryInParams) {
        super(staffQueryInParams);
        staffOccupyResultMap = staffOccupyService.queryLaborRelTypeStaffInfo();
        logger.info("LaborRelTypeOccupyService.init.staffOccupyResultMap:{}", staffOccupyResultMap.toString());
    }

    @Override
    protected String getOccupyKey(StaffQueryInParam staffQueryInParam) {
        Long orgTeamId = staffQueryInParam.getOrgTeamId();
        int year = HRDateTimeUtils.getYear(staffQueryInParam.getEffDate());
        return year + "-" + orgTeamId + "-" + staffQueryInParam.getLaborRelTypeId();
    }

    @Override
    protected String getDimensionCombKey(StaffQueryInParam staffQueryInParam) {
        Long orgTeamId = staffQueryInParam.getOrgTeamId();
        return orgTeamId + "-" + staffQueryInParam.getLaborRelTypeId();
    }

    @Override
    protected String buildReasonMessage(int remainStaffNum, String name) {
        return String.format(ResManager.loadKDString("用工关系类型[%1$s]编制不足，空余编制%2$s人",
            "LaborRelTypeOccupyChain_0", "hrmp-haos-business", new Object[] {}), name, remainStaffNum);
    }
}
