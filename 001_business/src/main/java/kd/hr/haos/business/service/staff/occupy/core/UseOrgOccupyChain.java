/*
 * Checks staff quota occupation for each using organization, keyed by year and team. The
 * constructor loads the quota records and also caches each team's organization name for messages.
 * It overrides occupyCalc to add two steps before the shared number check in the base class. A
 * parameter whose serial number is in serialNumbers is flagged as a special rule and skipped. A
 * quota record whose control strategy is "4" is also skipped.
 */
package kd.hr.haos.business.service.staff.occupy.core;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;
import kd.hr.haos.business.service.staff.occupy.bean.StaffDetailBO;
import kd.hr.hbp.common.model.org.staff.StaffQueryInParam;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParam;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * <p>
 * 使用组织编制占用服务
 *
 */
public class UseOrgOccupyChain extends AbstractStaffOccupyService {

    /**
     * This stays null until setSerialNumbers is called, and while it is null or empty no parameter
     * is treated as a special rule.
     */
    private List<String> serialNumbers;
    
    /**
     * Team ids are gathered into a set so each organization is queried once, however many
     * parameters share it.
     */
    public UseOrgOccupyChain(List<StaffQueryInParam> staffQueryInParams) {
        super(staffQueryInParams);
        staffOccupyResultMap = staffOccupyService.queryUseStaffInfo();
        // 初始化使用组织id和名称映射
        Set<Long> adminOrgBoIdSet = Sets.newHashSetWithExpectedSize(staffQueryInParams.size());
        // 初始化参数中组织id
        for (StaffQueryInParam staffQueryInParam : staffQueryInParams) {
            Long orgTeamId = staffQueryInParam.getOrgTeamId();
            adminOrgBoIdSet.add(orgTeamId);
        }
        // 初始化name映射
        initKeyFieldIdVsNameMap(adminOrgBoIdSet);
        logger.info("UseOrgOccupyChain.init.staffOccupyResultMap:{}", staffOccupyResultMap.toString());
    }

    /**
     * 初始化使用组织id和名称映射
     *
     * @param adminOrgBoIdSet 行政组织业务对象id集合
     */
    private void initKeyFieldIdVsNameMap(Set<Long> adminOrgBoIdSet) {
        // All names are fetched in one query with an "in" filter on the collected ids.
        QFilter idFilter = new QFilter("id", "in", adminOrgBoIdSet);
        DynamicObject[] adminOrgDyns = AdOrgRepository.getInstance().queryOriginalArray("id, name",
            new QFilter[] {idFilter});
        // 组织id -> 组织名称
        Map<Long, String> adminOrgBoIdVsNameMap = Arrays.stream(adminOrgDyns).collect(
            Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn.getString("name")));
        // 塞进需要的map
        for (Long adminOrgBoId : adminOrgBoIdSet) {
            String name = adminOrgBoIdVsNameMap.get(adminOrgBoId);
            useOrgBoIdOrDutyOrgIdVsBoNameMap.put(adminOrgBoId, name);
        }
    }
    
    /**
     * This must be called before occupyCalc runs, or checkSpecialRule sees no numbers.
     */
    public void setSerialNumbers(List<String> serialNumbers) {
        this.serialNumbers = serialNumbers;
    }
    
    @Override
    protected boolean occupyCalc(StaffQueryInParam staffQueryInParam, StaffQueryOutParam staffQueryOutParam) {
        // The special-rule check comes first, so a flagged parameter is marked even when no quota
        // data exists.
        if (checkSpecialRule(staffQueryInParam)) {
            staffQueryOutParam.setSpecialRule(true);
            return false;
        }
        // An empty result map means there is no quota to occupy, so the check reports false.
        if (CollectionUtils.isEmpty(staffOccupyResultMap)) {
            return false;
        }
        String occupyKey = getOccupyKey(staffQueryInParam);
        StaffDetailBO staffDetailBO = staffOccupyResultMap.get(occupyKey);
        if (staffDetailBO != null) {
            String controlStrategy = staffDetailBO.getControlStrategy();
            // Strategy "4" returns false before any number check, and the output is left
            // unchanged.
            if ("4".equals(controlStrategy)) {
                return false;
            }
            return commonStaffNumValid(staffQueryInParam, staffQueryOutParam, staffDetailBO);
        }
        return false;
    }

    @Override
    protected String getOccupyKey(StaffQueryInParam staffQueryInParam) {
        // Year N and team 100 give "N-100", which must match the keys loaded by queryUseStaffInfo.
        Date effDate = staffQueryInParam.getEffDate();
        int year = HRDateTimeUtils.getYear(effDate);
        return year + "-" + staffQueryInParam.getOrgTeamId();
    }

    @Override
    protected String getDimensionCombKey(StaffQueryInParam staffQueryInParam) {
        return String.valueOf(staffQueryInParam.getOrgTeamId());
    }

    @Override
    protected String getKeyFieldName(StaffDetailBO staffDetailBO) {
        // The name comes from the map filled in the constructor, so an organization missing there
        // yields null.
        long useOrgBoId = staffDetailBO.getUseOrgBOId();
        return useOrgBoIdOrDutyOrgIdVsBoNameMap.get(useOrgBoId);
    }

    @Override
    protected String buildReasonMessage(int remainStaffNum, String name) {
        return String.format(ResManager.loadKDString("[%1$s]编制不足，空余直属编制%2$s人",
            "UseOrgOccupyChain_0", "hrmp-haos-business", new Object[] {}), name, remainStaffNum);
    }

    private boolean checkSpecialRule(StaffQueryInParam staffQueryInParam) {
        if (!CollectionUtils.isEmpty(serialNumbers)) {
            Map<String, Object> other = staffQueryInParam.getOther();
            // A missing "specialRuleSerialKey" entry gives null, which matches only if the list
            // holds a null. A value that is not a String throws ClassCastException.
            String serialNumber = (String)other.get("specialRuleSerialKey");
            return serialNumbers.contains(serialNumber);
        }
        return false;
    }
}
