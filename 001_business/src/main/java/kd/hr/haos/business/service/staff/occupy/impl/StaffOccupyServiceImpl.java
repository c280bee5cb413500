/*
 * Computes staff-quota occupancy in two ways. occupy links six dimension handlers (use org, job,
 * position, labor relation type, second and third dimension), each built from the same input list,
 * and returns what the head node produces. queryUseAndDutyStaffInfo loads the effective, enabled
 * use-org details of one staff record. It gets their quota and holding counts from
 * StaffOccupyQueryService and their in-transit counts from person-staff records, then adds each
 * use org's counters into its duty org. Duty-org entries come from the duty-org details and use
 * their own staffcount. Each entry in both maps gets its remaining count from withRemain as the
 * last step.
 */
package kd.hr.haos.business.service.staff.occupy.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.staff.bean.OccupyStaffResult;
import kd.hr.haos.business.service.staff.occupy.IStaffOccupyService;
import kd.hr.haos.business.service.staff.occupy.bean.StaffDetailBO;
import kd.hr.haos.business.service.staff.occupy.core.JobOccupyChain;
import kd.hr.haos.business.service.staff.occupy.core.LaborRelTypeOccupyChain;
import kd.hr.haos.business.service.staff.occupy.core.PositionOccupyChain;
import kd.hr.haos.business.service.staff.occupy.core.SecondDimensionChain;
import kd.hr.haos.business.service.staff.occupy.core.StaffOccupyQueryService;
import kd.hr.haos.business.service.staff.occupy.core.ThirdDimensionChain;
import kd.hr.haos.business.service.staff.occupy.core.UseOrgOccupyChain;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.org.staff.StaffQueryInParam;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParam;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 编制占用服务。
 * <p>
 * 使用情况按编制的生效明细统计：使用组织取 haos_useorgdetail（编制数、占编数同占编校验，见 StaffOccupyQueryService），
 * 应编组织取 haos_dutyorgdetail 的应编人数（staffcount），其占编数、在途数为以它为应编组织的各使用组织之和。
 * 在途数来自员工占编信息（haos_personstaff）的在途类型 intransittype：1 入职、2 调入、3 调出、4 离职。
 */
public class StaffOccupyServiceImpl implements IStaffOccupyService {

    /**
     * These are the counters that are summed from a use org into its duty org. counts starts each
     * of them at 0. staffNum is kept out of this list because it may be null and is set separately
     * for use orgs and duty orgs.
     */
    private static final String[] COUNT_KEYS = {"holdStaff", "inTranHoldStaff", "inTranReleaseStaff",
        "entryInTransit", "transferInTransit", "transferOutTransit", "departInTransit"};

    /** 在途类型 1-4 对应的统计项 */
    private static final String[] IN_TRANSIT_KEYS = {"entryInTransit", "transferInTransit", "transferOutTransit",
        "departInTransit"};

    @Override
    public List<StaffQueryOutParam> occupy(List<StaffQueryInParam> staffQueryInParams,
        List<String> specialRuleSerialNumbers) {
        // An empty input returns a new empty list, and no handler or query is created.
        if (staffQueryInParams.isEmpty()) {
            return new ArrayList<>();
        }
        // Only the head node receives the special-rule serial numbers. The other handlers get just
        // the shared input list.
        UseOrgOccupyChain head = new UseOrgOccupyChain(staffQueryInParams);
        head.setSerialNumbers(specialRuleSerialNumbers);
        head.setNext(new JobOccupyChain(staffQueryInParams))
            .setNext(new PositionOccupyChain(staffQueryInParams))
            .setNext(new LaborRelTypeOccupyChain(staffQueryInParams))
            .setNext(new SecondDimensionChain(staffQueryInParams))
            .setNext(new ThirdDimensionChain(staffQueryInParams));
        return head.occupy();
    }

    /**
     * 按当前生效的明细统计（与编制最后修改时间无关）；编制数取今天所在的周期，编制年份不是今年时取该年第一个周期。
     */
    @Override
    public OccupyStaffResult queryUseAndDutyStaffInfo(Date modifyTime, long staffId, Date year) {
        // When the staff year differs from the current year, the year date itself is the effective
        // date. Otherwise today's date is used, so the period containing today supplies the quota.
        Date effDate = HRDateTimeUtils.getYear(new Date()) == HRDateTimeUtils.getYear(year) ? new Date() : year;
        OccupyStaffResult result = new OccupyStaffResult();
        DynamicObject[] useOrgDetails = queryDetails("haos_useorgdetail", staffId);
        // There is one query param per use-org detail, carrying the use org's bo id and the same
        // effective date. This same list drives both the quota query and the in-transit count.
        List<StaffQueryInParam> params = new ArrayList<>(useOrgDetails.length);
        for (DynamicObject useOrgDetail : useOrgDetails) {
            StaffQueryInParam param = new StaffQueryInParam();
            param.setOrgTeamId(useOrgDetail.getLong("useorgbo.id"));
            param.setEffDate(effDate);
            params.add(param);
        }
        Map<String, StaffDetailBO> staffDetails = new StaffOccupyQueryService(params).queryUseStaffInfo();
        Map<Long, int[]> inTransitCounts = countInTransit(params);
        Map<Long, Map<String, Object>> dutyOccupy = new HashMap<>();
        for (DynamicObject useOrgDetail : useOrgDetails) {
            long useOrgBoId = useOrgDetail.getLong("useorgbo.id");
            // Results are keyed as the year of effDate, then "-", then the use org bo id. For
            // example, use org 100 gives "<year>-100". A missing entry leaves staffNum null and
            // the three holding counters at 0.
            StaffDetailBO staffDetail = staffDetails.get(HRDateTimeUtils.getYear(effDate) + "-" + useOrgBoId);
            Map<String, Object> counts = counts(staffDetail == null ? null : staffDetail.getStaffNum(effDate));
            if (staffDetail != null) {
                counts.put("holdStaff", staffDetail.getHoldStaff());
                counts.put("inTranHoldStaff", staffDetail.getInTranHoldStaff());
                counts.put("inTranReleaseStaff", staffDetail.getInTranReleaseStaff());
            }
            // Use orgs without in-transit records get a fresh all-zero array, so all four
            // in-transit keys are still written.
            int[] inTransit = inTransitCounts.getOrDefault(useOrgBoId, new int[IN_TRANSIT_KEYS.length]);
            for (int i = 0; i < IN_TRANSIT_KEYS.length; i++) {
                counts.put(IN_TRANSIT_KEYS[i], inTransit[i]);
            }
            // withRemain changes and returns the same map. The summing below therefore reads the
            // counters stored for this use org.
            result.getUseOrgMap().put(String.valueOf(useOrgBoId), withRemain(counts));
            // Duty orgs are keyed by their bo id, with a fallback to id. Only COUNT_KEYS are
            // summed, so the accumulator's staffNum stays null until the duty-org detail sets it.
            Map<String, Object> dutyCounts = dutyOccupy.computeIfAbsent(boIdOf(useOrgDetail, "dutyorg"),
                k -> counts(null));
            for (String key : COUNT_KEYS) {
                dutyCounts.put(key, (int) dutyCounts.get(key) + (int) counts.get(key));
            }
        }
        // Only duty orgs with their own effective, enabled detail reach the result. Sums for duty
        // orgs without such a detail are discarded. A duty org that no use org points to gets
        // all-zero counters.
        for (DynamicObject dutyOrgDetail : queryDetails("haos_dutyorgdetail", staffId)) {
            long dutyOrgBoId = boIdOf(dutyOrgDetail, "dutyorg");
            Map<String, Object> counts = dutyOccupy.getOrDefault(dutyOrgBoId, counts(null));
            Object staffCount = dutyOrgDetail.get("staffcount");
            // A null staffcount means the duty org has no quota control, which also makes its
            // remainStaffNum null.
            counts.put("staffNum", staffCount == null ? null : ((Number) staffCount).intValue());
            result.getDutyOrgMap().put(String.valueOf(dutyOrgBoId), withRemain(counts));
        }
        return result;
    }

    /**
     * 编制的生效、启用明细
     */
    private static DynamicObject[] queryDetails(String entity, long staffId) {
        // Keeps only details of this staff record with datastatus 1 and enable 1.
        QFilter filter = new QFilter("staff", QCP.equals, staffId);
        filter.and("datastatus", QCP.equals, "1");
        filter.and("enable", QCP.equals, "1");
        return new HRBaseServiceHelper(entity).query(new QFilter[] {filter});
    }

    /**
     * 各使用组织的在途人数，按在途类型 1-4
     */
    private static Map<Long, int[]> countInTransit(List<StaffQueryInParam> params) {
        // Collects the use org bo ids of all params so that person-staff records for every use org
        // are read in a single query.
        List<Long> useOrgBoIds = new ArrayList<>(params.size());
        params.forEach(param -> useOrgBoIds.add(param.getOrgTeamId()));
        Map<Long, int[]> result = new HashMap<>();
        for (DynamicObject personStaff : new HRBaseServiceHelper("haos_personstaff")
            .query(new QFilter[] {new QFilter("useorgbo", QCP.in, useOrgBoIds)})) {
            // intransittype selects an array slot: type 1 increments index 0 (entryInTransit) and
            // type 3 increments index 2 (transferOutTransit). Types outside 1 to 4 are not
            // counted.
            int type = personStaff.getInt("intransittype");
            if (type >= 1 && type <= IN_TRANSIT_KEYS.length) {
                long useOrgBoId = personStaff.getLong("useorgbo.id");
                result.computeIfAbsent(useOrgBoId, k -> new int[IN_TRANSIT_KEYS.length])[type - 1]++;
            }
        }
        return result;
    }

    /**
     * Each call returns a new map with the given staffNum and every COUNT_KEYS entry at 0.
     * Defaults handed out by getOrDefault and computeIfAbsent are therefore never shared between
     * orgs.
     */
    private static Map<String, Object> counts(Integer staffNum) {
        Map<String, Object> counts = new HashMap<>(16);
        counts.put("staffNum", staffNum);
        for (String key : COUNT_KEYS) {
            counts.put(key, 0);
        }
        return counts;
    }

    /**
     * 剩余编制数 = 编制数 - 在职占编 - 在途占编 - 在途释放；未控编时为 null
     */
    private static Map<String, Object> withRemain(Map<String, Object> counts) {
        // Example: staffNum 10, holdStaff 6, inTranHoldStaff 2 and inTranReleaseStaff 1 give a
        // remainder of 1. The four in-transit type counters are not subtracted.
        Integer staffNum = (Integer) counts.get("staffNum");
        counts.put("remainStaffNum", staffNum == null ? null
            : staffNum - (int) counts.get("holdStaff") - (int) counts.get("inTranHoldStaff")
                - (int) counts.get("inTranReleaseStaff"));
        return counts;
    }

    /**
     * 组织字段的组织boId：组织的 boid，未记录时为组织id
     */
    private static long boIdOf(DynamicObject detail, String orgField) {
        // A boid of 0 falls back to the org's own id, so older rows without a boid still get a
        // key.
        long boId = detail.getLong(orgField + ".boid");
        return boId == 0L ? detail.getLong(orgField + ".id") : boId;
    }
}
