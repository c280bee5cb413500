/*
 * Checks staff quota occupation for each organization team combined with the second configurable
 * dimension. The dimension value is read from the parameter's "basicdata2" entry in its other map.
 * The constructor loads the matching quota records into the inherited staffOccupyResultMap. The
 * message looks up the dimension's configured display name.
 */
package kd.hr.haos.business.service.staff.occupy.core;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.haos.business.domain.repository.staff.StaffDimensionRepository;
import kd.hr.haos.common.constants.staff.DynamicDimensionEnum;
import kd.hr.hbp.common.model.org.staff.StaffQueryInParam;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class SecondDimensionChain extends AbstractMultiOccupyService {

    public SecondDimensionChain(List<StaffQueryInParam> staffQueryInParams) {
        super(staffQueryInParams);
        staffOccupyResultMap = staffOccupyService.queryLaborSecondDimensionStaffInfo();
        logger.info("SecondDimensionChain.init.staffOccupyResultMap:{}", staffOccupyResultMap.toString());
    }

    @Override
    protected String getOccupyKey(StaffQueryInParam staffQueryInParam) {
        // The key is year, team and dimension value. Team 100 with no "basicdata2" entry in year N
        // gives "N-100-0".
        Long orgTeamId = staffQueryInParam.getOrgTeamId();
        int year = HRDateTimeUtils.getYear(staffQueryInParam.getEffDate());
        return year + "-" + orgTeamId + "-" + getDimensionId(staffQueryInParam);
    }

    @Override
    protected String getDimensionCombKey(StaffQueryInParam staffQueryInParam) {
        Long orgTeamId = staffQueryInParam.getOrgTeamId();
        return orgTeamId + "-" + getDimensionId(staffQueryInParam);
    }

    @Override
    protected String buildReasonMessage(int remainStaffNum, String name) {
        DynamicObject dimensionByIdentify = StaffDimensionRepository.getInstance()
            .getDimensionByIdentify(DynamicDimensionEnum.basicData2.getDimenSionIdentity());
        String disPlayName = null;
        if (dimensionByIdentify == null) {
            disPlayName = ResManager.loadKDString("维度2", "SecondDimensionChain_1", "hrmp-haos-business", new Object[] {});
        } else {
            disPlayName = dimensionByIdentify.getString("name");
        }
        // %1$s is the dimension label, %2$s is the value name and %3$s is the remaining count.
        return String.format(ResManager.loadKDString("%1$s[%2$s]编制不足，空余编制%3$s人",
            "SecondDimensionChain_0", "hrmp-haos-business", new Object[] {}), disPlayName, name, remainStaffNum);
    }

    /**
     * A missing entry yields 0L. An entry that is present but null yields null, which prints as
     * "null" in the keys. A value that is not a Long throws ClassCastException.
     */
    private Long getDimensionId(StaffQueryInParam staffQueryInParam) {
        Map<String, Object> other = staffQueryInParam.getOther();
        return (Long)other.getOrDefault("basicdata2", 0L);
    }
}
