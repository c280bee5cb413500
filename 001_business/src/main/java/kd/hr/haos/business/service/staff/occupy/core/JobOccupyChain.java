/*
 * Checks staff quota occupation for each organization team and job pair. The constructor loads the
 * job quota records into the inherited staffOccupyResultMap. The overrides supply the lookup key,
 * the dimension key and the shortfall message that the base class works with.
 */
package kd.hr.haos.business.service.staff.occupy.core;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.model.org.staff.StaffQueryInParam;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class JobOccupyChain extends AbstractMultiOccupyService {

    public JobOccupyChain(List<StaffQueryInParam> staffQueryInParams) {
        super(staffQueryInParams);
        staffOccupyResultMap = staffOccupyService.queryJobStaffInfo();
        logger.info("JobOccupyService.init.staffOccupyResultMap:{}", staffOccupyResultMap.toString());
    }

    @Override
    protected String getOccupyKey(StaffQueryInParam staffQueryInParam) {
        Long orgTeamId = staffQueryInParam.getOrgTeamId();
        int year = HRDateTimeUtils.getYear(staffQueryInParam.getEffDate());
        return year + "-" + orgTeamId + "-" + staffQueryInParam.getJobId();
    }

    @Override
    protected String getDimensionCombKey(StaffQueryInParam staffQueryInParam) {
        Long orgTeamId = staffQueryInParam.getOrgTeamId();
        return orgTeamId + "-" + staffQueryInParam.getJobId();
    }

    @Override
    protected String buildReasonMessage(int remainStaffNum, String name) {
        return String.format(ResManager.loadKDString("职位[%1$s]编制不足，空余编制%2$s人",
            "JobOccupyChain_0", "hrmp-haos-business", new Object[] {}), name, remainStaffNum);
    }
}
