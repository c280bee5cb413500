/*
 * Loads the staff details and occupancy counts that the occupancy chain links check requests
 * against. The constructor gathers the years, org ids and position ids of the requests; each
 * public query method then reads enabled details for one dimension and hands them to build, which
 * attaches counts from countOccupy and keys each detail by year and dimension. Detail keys and
 * count keys must be built in the same shape for counts to attach.
 */
package kd.hr.haos.business.service.staff.occupy.core;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.staff.occupy.bean.StaffDetailBO;
import kd.hr.haos.business.service.staff.service.StaffCommonService;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.org.staff.StaffQueryInParam;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 编制占用数据查询：按请求涉及的年份和组织（岗位维度按岗位）查询已启用编制的生效明细，
 * 并按员工占编信息（haos_personstaff）统计占编数。
 * <p>
 * 返回的键与各占用链的 getOccupyKey 一致：年份-组织boId[-维度值id]，岗位维度为 年份-岗位id。
 */
public class StaffOccupyQueryService implements OrgStaffConstants {

    /** 占编状态：在职占编 */
    private static final String HOLD = "1";

    /** 占编状态：在途占编 */
    private static final String IN_TRAN_HOLD = "2";

    /** 占编状态：在途释放 */
    private static final String IN_TRAN_RELEASE = "3";

    /**
     * Control strategy value that turns on elastic conversion of the staff figures.
     */
    private static final String ELASTIC_CONTROL = "3";

    private final Set<Integer> years = new HashSet<>();

    private final Set<Long> orgTeamIds = new HashSet<>();

    private final Set<Long> dutyWorkRoleIds = new HashSet<>();

    /**
     * All requests are scanned once; duplicates collapse in the sets, which later bound both the
     * detail and the occupancy queries.
     */
    public StaffOccupyQueryService(List<StaffQueryInParam> staffQueryInParams) {
        for (StaffQueryInParam param : staffQueryInParams) {
            years.add(HRDateTimeUtils.getYear(param.getEffDate()));
            orgTeamIds.add(param.getOrgTeamId());
            dutyWorkRoleIds.add(param.getDutyWorkRoleId());
        }
    }

    /**
     * 使用组织编制，键为 年份-组织boId
     */
    public Map<String, StaffDetailBO> queryUseStaffInfo() {
        DynamicObject[] details = query("haos_useorgdetail", "useorgbo", orgTeamIds);
        return build(details, "useorgbo", null);
    }

    /**
     * Job, labor relation type and the two dynamic dimensions share one detail entity and differ
     * only in the dimension field read from it.
     */
    public Map<String, StaffDetailBO> queryJobStaffInfo() {
        return build(query("haos_muldimendetail", "useorg.boid", orgTeamIds), "useorg.boid", "job");
    }

    /**
     * 岗位编制，键为 年份-岗位id（岗位只属于一个组织，键中不含组织）
     */
    public Map<String, StaffDetailBO> queryPositionStaffInfo() {
        // Both details and counts are filtered by dutyworkrole here.
        return build(query("haos_muldimendetail", "dutyworkrole", dutyWorkRoleIds), null, "dutyworkrole");
    }

    public Map<String, StaffDetailBO> queryLaborRelTypeStaffInfo() {
        return build(query("haos_muldimendetail", "useorg.boid", orgTeamIds), "useorg.boid", "laborreltype");
    }

    public Map<String, StaffDetailBO> queryLaborSecondDimensionStaffInfo() {
        return build(query("haos_muldimendetail", "useorg.boid", orgTeamIds), "useorg.boid", "basicdata2");
    }

    public Map<String, StaffDetailBO> queryLaborThirdDimensionStaffInfo() {
        return build(query("haos_muldimendetail", "useorg.boid", orgTeamIds), "useorg.boid", "basicdata3");
    }

    /**
     * 已启用编制中生效且启用的明细
     */
    private DynamicObject[] query(String entity, String field, Set<Long> ids) {
        QFilter filter = new QFilter(field, QCP.in, ids);
        // A detail counts only when it is enabled, its data status is "1" and its staff record is
        // enabled.
        filter.and("enable", QCP.equals, "1");
        filter.and("datastatus", QCP.equals, "1");
        filter.and("staff.enable", QCP.equals, "1");
        return new HRBaseServiceHelper(entity).query(new QFilter[] {filter});
    }

    /**
     * @param orgField 组织boId字段，为 null 时键中不含组织
     * @param keyField 维度字段，为 null 时为使用组织维度；没有该维度值的明细不参与
     */
    private Map<String, StaffDetailBO> build(DynamicObject[] details, String orgField, String keyField) {
        // Position path: counts are filtered and keyed by dutyworkrole. Other paths: filtered by
        // useorgbo and keyed as orgBoId or orgBoId-valueId. Counts are not split by year, so each
        // year's detail of one dimension gets the same counts.
        Map<String, int[]> occupyCountMap = countOccupy(orgField == null ? "dutyworkrole" : "useorgbo",
            orgField == null ? dutyWorkRoleIds : orgTeamIds, orgField == null ? null : "useorgbo", keyField);
        Map<String, StaffDetailBO> result = new HashMap<>(details.length);
        for (DynamicObject detail : details) {
            int year = HRDateTimeUtils.getYear(detail.getDate("staff.year"));
            long keyFieldId = keyField == null ? 0L : idOf(detail, keyField);
            // Details for years no request asks about, and dimension details whose value is empty,
            // are dropped.
            if (!years.contains(year) || (keyField != null && keyFieldId == 0L)) {
                continue;
            }
            // Example: org 100 and job 7 in 2024 give dimension key "100-7" to find counts and
            // result key "2024-100-7".
            String dimensionKey = dimensionKey(orgField == null ? null : idOf(detail, orgField),
                keyField == null ? null : keyFieldId);
            StaffDetailBO staffDetailBO = buildDetail(detail);
            // The position path has no org field, so the org is read from useorg.boid for the
            // detail only.
            staffDetailBO.setUseOrgBOId(idOf(detail, orgField == null ? "useorg.boid" : orgField));
            if (keyField != null) {
                staffDetailBO.setKeyFieldId(keyFieldId);
                staffDetailBO.setKeyFieldName(detail.getString(keyField + ".name"));
            }
            // A dimension with no occupancy rows gets zero counts.
            int[] counts = occupyCountMap.getOrDefault(dimensionKey, new int[3]);
            staffDetailBO.setHoldStaff(counts[0]);
            staffDetailBO.setInTranHoldStaff(counts[1]);
            staffDetailBO.setInTranReleaseStaff(counts[2]);
            // 同一年同一维度只取第一条明细
            result.putIfAbsent(year + "-" + dimensionKey, staffDetailBO);
        }
        return result;
    }

    private StaffDetailBO buildDetail(DynamicObject detail) {
        StaffDetailBO staffDetailBO = new StaffDetailBO();
        String controlStrategy = detail.getString("controlstrategy");
        staffDetailBO.setControlStrategy(controlStrategy);
        // Monthly when the staff cycle id equals STAFF_CYCLE_MONTH; otherwise getStaffNum uses the
        // year figure.
        staffDetailBO.setMonthCycle(STAFF_CYCLE_MONTH.equals(detail.getLong("staff.staffcycle.id")));
        boolean elastic = ELASTIC_CONTROL.equals(controlStrategy);
        // 弹性数取整方式，来自编制所属组织的系统参数
        String roundType = elastic
            ? (String) StaffCommonService.getSystemParam(detail.getLong("staff.org.id"), "elasticcountgroup") : null;
        staffDetailBO.setYearStaff(staffNum(detail, "yearstaff", elastic, roundType));
        // All twelve months are filled even for a yearly cycle, although getStaffNum then reads
        // only the year figure.
        for (int month = 1; month <= 12; month++) {
            staffDetailBO.setMonthStaff(month, staffNum(detail, "monthstaff" + month, elastic, roundType));
        }
        return staffDetailBO;
    }

    /**
     * 编制数；弹性控编时取编制数与弹性折算数中的较大者
     */
    private Integer staffNum(DynamicObject detail, String field, boolean elastic, String roundType) {
        Object value = detail.get(field);
        // An empty field stays null so the period stays uncontrolled, and elastic conversion is
        // skipped.
        if (value == null) {
            return null;
        }
        int staffNum = ((Number) value).intValue();
        if (!elastic) {
            return staffNum;
        }
        int elasticNum = ((Number) StaffCommonService.elasticValueCalc(roundType, detail.getString("elasticcontrol"),
            detail.getInt("elasticcount"), staffNum)).intValue();
        // The elastic result can only raise the figure: 10 with a converted 12 gives 12, with a
        // converted 9 stays 10.
        return Math.max(staffNum, elasticNum);
    }

    /**
     * 员工占编信息按维度统计：键为 组织boId[-维度值id]（岗位维度为岗位id），值为 在职占编、在途占编、在途释放 人数
     */
    private Map<String, int[]> countOccupy(String filterField, Set<Long> ids, String orgField, String keyField) {
        DynamicObject[] occupyRows = new HRBaseServiceHelper("haos_personstaff")
            .query(new QFilter[] {new QFilter(filterField, QCP.in, ids)});
        List<String> statuses = Arrays.asList(HOLD, IN_TRAN_HOLD, IN_TRAN_RELEASE);
        Map<String, int[]> countMap = new HashMap<>();
        for (DynamicObject occupyRow : occupyRows) {
            // The status's position in the list gives the counter index: "1" held, "2" in-transit
            // held, "3" in-transit release; other statuses are ignored.
            int index = statuses.indexOf(occupyRow.getString("occupystatus"));
            if (index < 0) {
                continue;
            }
            String key = dimensionKey(orgField == null ? null : idOf(occupyRow, orgField),
                keyField == null ? null : idOf(occupyRow, keyField));
            countMap.computeIfAbsent(key, k -> new int[3])[index]++;
        }
        return countMap;
    }

    private static String dimensionKey(Long orgBoId, Long keyFieldId) {
        if (orgBoId == null) {
            // Only the position path has no org; its key is the position id alone.
            return String.valueOf(keyFieldId);
        }
        return keyFieldId == null ? String.valueOf(orgBoId) : orgBoId + "-" + keyFieldId;
    }

    /**
     * 字段值的 id：基础资料取其主键，数值直接取值，空值为 0
     */
    private static long idOf(DynamicObject row, String field) {
        Object value = row.get(field);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        // Base data yields its primary key; a non-numeric key, a missing value or another type
        // gives 0, which build treats as no dimension value.
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }
}
