/*
 * Shared static helpers for staff-quota forms and services. Field-name builders join an entry
 * prefix (b, c, d or e) to cycle field names and an optional suffix. elasticValueCalc turns a
 * quota into an elastic quota. The permission helpers call the HR permission service and expand
 * orgs flagged with subordinates by walking parentorg one level at a time. The name and structure
 * helpers choose admin-org versions by date, and getStaffEntryInfo combines them into use-org
 * entry parameters sorted by structure long number. The detail queries read staff details by staff
 * id for both temporary and effective data.
 */
package kd.hr.haos.business.service.staff.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToLongFunction;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.id.ID;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.haos.business.domain.repository.staff.StaffOrgEmpCountRepository;
import kd.hr.haos.business.service.staff.bean.UseOrgEntryParamBO;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 编制信息公共服务：分录字段名、系统参数、弹性编制数计算、组织权限、组织长名称及组织结构、编制明细查询。
 * <p>
 * 编制明细（haos_useorgdetail、haos_dutyorgdetail、haos_muldimendetail）按 staff 关联编制信息；
 * datastatus 为 0 时是暂存数据，为 1 时是生效数据；enable 为 1 时启用，为 0 时停用。
 */
public class StaffCommonService implements OrgStaffConstants {
    private static final String APP = "haos";
    private static final String STAFF_ENTITY = "haos_staff";
    private static final String ADMIN_ORG_ENTITY = "haos_adminorgdetail";
    private static final String ADMIN_ORG_STRUCT_ENTITY = "haos_adminorgstruct";
    /** 行政组织结构的结构方案 */
    private static final long ADMIN_STRUCT_PROJECT = 1010L;
    /** 查询权限项 */
    private static final String QUERY_PERM_ITEM = "47150e89000000ac";
    private static final String IMPORT_POSTFIX = "_import";
    private static final String STRUCT_SEPARATOR = "!";
    private static final String LONG_NAME_SEPARATOR = "_";
    /**
     * These four entry prefixes are used by the cycle-field builders when the caller passes a null
     * prefix.
     */
    private static final String[] ENTRY_PREFIXES = {"b", "c", "d", "e"};
    /**
     * datastatus values for temporary (0) and effective (1) data; queryDetail matches both.
     */
    private static final List<String> TEMP_AND_EFFECT_STATUS = Arrays.asList("0", "1");

    private StaffCommonService() {
    }

    /**
     * 分录字段名：前缀 + 字段，例如 b、entryentity 得到 bentryentity
     */
    public static String addPrefix(String prefix, String field) {
        return prefix + field;
    }

    /**
     * 导入分录字段名：前缀 + 字段 + "_import"，例如 c、useorg 得到 cuseorg_import
     */
    public static String addPrefixAndPostfix(String prefix, String field) {
        return prefix + field + IMPORT_POSTFIX;
    }

    /**
     * 年度编制数字段。prefix 为 null 时取 b、c、d、e 四个分录的字段；postfix（如 num，弹性编制数）不为 null 时
     * 每个字段后再加一个带后缀的字段
     */
    public static List<String> getYearStaff(String prefix, String postfix) {
        return cycleFields(prefix, postfix, false, "yearstaff");
    }

    /**
     * 半年度编制数字段，规则同 getYearStaff
     */
    public static List<String> getHalfYearStaff(String prefix, String postfix) {
        return cycleFields(prefix, postfix, false, "halfyearstaff1", "halfyearstaff2");
    }

    /**
     * 季度编制数字段，规则同 getYearStaff
     */
    public static List<String> getQuarterStaff(String prefix, String postfix) {
        return cycleFields(prefix, postfix, false, "quarterstaff1", "quarterstaff2", "quarterstaff3", "quarterstaff4");
    }

    /**
     * 1-12 月编制数字段，规则同 getYearStaff
     */
    public static List<String> getMonthStaff(String prefix, String postfix) {
        return getMonthStaff(prefix, postfix, false);
    }

    /**
     * 1-12 月编制数字段；onlyPostfix 为 true 时只取带后缀的字段，例如 b、num 得到 bmonthstaff1num 至 bmonthstaff12num
     */
    public static List<String> getMonthStaff(String prefix, String postfix, boolean onlyPostfix) {
        // Builds monthstaff1 to monthstaff12; index i holds month i + 1.
        String[] months = new String[12];
        for (int i = 0; i < 12; i++) {
            months[i] = "monthstaff" + (i + 1);
        }
        return cycleFields(prefix, postfix, onlyPostfix, months);
    }

    /**
     * Names are built prefix by prefix. For each field, the bare name is added unless only
     * suffixed names are wanted, and then the suffixed name is added when a suffix is given.
     * Example: prefix null, suffix num and field yearstaff give byearstaff, byearstaffnum,
     * cyearstaff, cyearstaffnum, and the same for d and e. With onlyPostfix true and a null
     * suffix, the bare names are still returned.
     */
    private static List<String> cycleFields(String prefix, String postfix, boolean onlyPostfix, String... fields) {
        String[] prefixes = prefix == null ? ENTRY_PREFIXES : new String[] {prefix};
        List<String> result = new ArrayList<>();
        for (String entryPrefix : prefixes) {
            for (String field : fields) {
                if (postfix == null || !onlyPostfix) {
                    result.add(entryPrefix + field);
                }
                if (postfix != null) {
                    result.add(entryPrefix + field + postfix);
                }
            }
        }
        return result;
    }

    /**
     * 组织的系统参数值，未设置时为 null
     */
    public static Object getSystemParam(long orgId, String key) {
        return SystemParamServiceHelper.get(APP, orgId, key);
    }

    /**
     * 组织的布尔型系统参数，未设置时为默认值
     */
    public static boolean getSystemParamBooleanValue(long orgId, String key, boolean defaultValue) {
        Object value = getSystemParam(orgId, key);
        if (value == null) {
            return defaultValue;
        }
        // A non-Boolean value counts as true only when its text is "1" or "true" in any case. Any
        // other text, such as "0" or "", gives false rather than the default.
        return value instanceof Boolean ? (Boolean) value : "1".equals(value.toString())
                || "true".equalsIgnoreCase(value.toString());
    }

    /**
     * 弹性编制数：弹性方式 1 为按人数，编制数加弹性额度；2 为按比例，编制数乘以（1 + 弹性额度%）后按取整方式取整。
     * 取整方式（系统参数 elasticcountgroup）2 为向上取整，3 为向下取整，其余为四舍五入。
     * 编制数为 null 时返回 null，弹性方式为其他值时返回编制数本身。
     */
    public static Integer elasticValueCalc(String roundType, String elasticControl, int elasticCount, Integer value) {
        if (value == null) {
            return null;
        }
        // Mode 1 adds the amount directly with no rounding; for example, 10 with elasticCount 3
        // gives 13.
        if ("1".equals(elasticControl)) {
            return value + elasticCount;
        }
        // Any mode other than 1 or 2, including null, leaves the quota unchanged.
        if (!"2".equals(elasticControl)) {
            return value;
        }
        RoundingMode roundingMode = "2".equals(roundType) ? RoundingMode.CEILING
                : "3".equals(roundType) ? RoundingMode.FLOOR : RoundingMode.HALF_UP;
        // elasticCount is a percentage, shifted two places. Example: value 10 and elasticCount 15
        // give a ratio of 1.15 and a product of 11.50. CEILING yields 12, FLOOR yields 11 and
        // HALF_UP yields 12.
        BigDecimal ratio = BigDecimal.ONE.add(BigDecimal.valueOf(elasticCount).movePointLeft(2));
        return BigDecimal.valueOf(value).multiply(ratio).setScale(0, roundingMode).intValue();
    }

    /**
     * 结构长编码的各级长编码，从根到本级，例如 A!B!C 得到 A、A!B、A!B!C；为空时返回空数组
     */
    public static String[] buildStructLongNumberArr(String structLongNumber) {
        if (structLongNumber == null || structLongNumber.isEmpty()) {
            return new String[0];
        }
        // Each element appends the next segment to the previous element. For example, A!B!C splits
        // into A, B and C, which build A, A!B and A!B!C.
        String[] numbers = structLongNumber.split(STRUCT_SEPARATOR);
        String[] result = new String[numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            result[i] = i == 0 ? numbers[0] : result[i - 1] + STRUCT_SEPARATOR + numbers[i];
        }
        return result;
    }

    /**
     * 当前用户对编制信息有查询权限的行政组织（组织id）
     */
    public static AuthorizedOrgResult getOrgAuth() {
        // Asks the remote HR permission service for the current user's admin orgs as ids, scoped
        // to this app, the staff entity and the query permission item.
        return (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService",
                "getAuthorizedAdminOrgSet",
                new Object[] {RequestContext.get().getCurrUserId(), APP, STAFF_ENTITY, QUERY_PERM_ITEM, "id"});
    }

    /**
     * 当前用户对编制信息有查询权限的行政组织（组织boid），各组织注明是否包含下级
     */
    public static AuthorizedOrgResultWithSub getOrgAuthWithSub() {
        // Unlike getOrgAuth, this asks for boid values together with a per-org subordinate flag,
        // matching the bo ids used by getHasPermOrgIdSet and the useorgbo filter.
        return (AuthorizedOrgResultWithSub) HRMServiceHelper.invokeHRMPService("hrcs",
                "IHRCSBizDataPermissionService", "getUserAdminOrgsWithSub",
                new Object[] {RequestContext.get().getCurrUserId(), APP, STAFF_ENTITY, QUERY_PERM_ITEM, "boid", null});
    }

    /**
     * 有权限的行政组织boid：授权的组织，及包含下级的组织的全部下级（按上级组织 parentorg）
     */
    public static Set<Long> getHasPermOrgIdSet(AuthorizedOrgResultWithSub permResult) {
        // Breadth-first expansion. Each round queries orgs whose parentorg is in the current
        // frontier, and only bo ids not seen before join the next frontier, so a repeated org
        // cannot loop forever. Example: org 1 with subordinates, whose children are 2 and 3 and
        // whose grandchild under 2 is 4, takes three rounds: {1} gives {2,3}, that gives {4}, and
        // that gives none.
        Set<Long> orgIds = new HashSet<>();
        Set<Long> withSubOrgIds = new HashSet<>();
        for (OrgSubInfo orgSubInfo : permResult.getHasPermOrgsWithSub()) {
            orgIds.add(orgSubInfo.getOrgId());
            if (orgSubInfo.isContainsSub()) {
                withSubOrgIds.add(orgSubInfo.getOrgId());
            }
        }
        HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper(ADMIN_ORG_ENTITY);
        while (!withSubOrgIds.isEmpty()) {
            Set<Long> children = new HashSet<>();
            for (DynamicObject child : adminOrgHelper.query("boid",
                    new QFilter[] {new QFilter("parentorg.id", QCP.in, withSubOrgIds)})) {
                // Falls back to id when boid is 0, matching the bo id keys used everywhere else.
                long childBoId = child.getLong("boid") == 0L ? child.getLong("id") : child.getLong("boid");
                if (orgIds.add(childBoId)) {
                    children.add(childBoId);
                }
            }
            withSubOrgIds = children;
        }
        return orgIds;
    }

    /**
     * 使用组织编制明细的组织权限过滤条件（按 useorgbo）；有全部组织权限时为 null
     */
    public static QFilter getOrgPermQFilterForUseOrgEntry() {
        AuthorizedOrgResultWithSub permResult = getOrgAuthWithSub();
        // A null permission result and all-org permission both return null, so callers add no org
        // restriction in either case.
        if (permResult == null || permResult.isHasAllOrgPerm()) {
            return null;
        }
        // The IN list holds every bo id from the expanded permission set, so its size grows with
        // the permitted subtrees.
        return new QFilter("useorgbo", QCP.in, getHasPermOrgIdSet(permResult));
    }

    /**
     * 组织可使用的基础资料过滤条件；没有组织时不可使用任何数据
     */
    public static QFilter getBaseDataAuthByOrg(DynamicObject org, String entityName) {
        if (org == null) {
            return new QFilter("id", QCP.equals, 0L);
        }
        return BaseDataServiceHelper.getBaseDataFilter(entityName, org.getLong("id"));
    }

    /**
     * 组织在该年度已启用的编制规则配置，没有时为 null
     */
    public static DynamicObject getOrgStaffRuleConfig(DynamicObject org, Date year) {
        if (org == null || year == null) {
            return null;
        }
        QFilter filter = new QFilter("org", QCP.equals, org.getLong("id"));
        filter.and("enable", QCP.equals, "1");
        int staffYear = HRDateTimeUtils.getYear(year);
        // Loads all enabled configs of the org and returns the first whose year field falls in the
        // same calendar year. Configs without a year are skipped.
        return Arrays.stream(new HRBaseServiceHelper("haos_staffruleconfig").query(new QFilter[] {filter}))
                .filter(config -> config.getDate("year") != null && HRDateTimeUtils.getYear(config.getDate("year")) == staffYear)
                .findFirst().orElse(null);
    }

    /**
     * 各行政组织（boid）下已启用的当前版本岗位id（下标0）及这些岗位的职位id（下标1）；每个组织都有一项，
     * 集合为新建的，可由调用方修改
     */
    public static Map<Long, HashSet<Long>[]> getPositionAndJobIds(List<Long> adminOrgBoIds) {
        // Every requested org gets its own pair of empty sets before the query runs, so orgs
        // without positions still appear in the map.
        Map<Long, HashSet<Long>[]> result = new HashMap<>(adminOrgBoIds.size());
        for (Long adminOrgBoId : adminOrgBoIds) {
            result.put(adminOrgBoId, new HashSet[] {new HashSet<Long>(), new HashSet<Long>()});
        }
        if (adminOrgBoIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("adminorg.id", QCP.in, adminOrgBoIds);
        filter.and("enable", QCP.equals, "1");
        filter.and("iscurrentversion", QCP.equals, "1");
        for (DynamicObject position : new HRBaseServiceHelper("hbpm_positionhr").query(new QFilter[] {filter})) {
            // The filter limits adminorg.id to the requested ids, so this lookup always finds a
            // pair. A position whose job id is 0 adds only the position id.
            HashSet<Long>[] positionAndJobIds = result.get(position.getLong("adminorg.id"));
            positionAndJobIds[0].add(position.getLong("id"));
            if (position.getLong("job.id") != 0L) {
                positionAndJobIds[1].add(position.getLong("job.id"));
            }
        }
        return result;
    }

    /**
     * 行政组织在该日期的长名称：从根组织到本组织的名称，以 "_" 连接；日期为 null 时取当前版本
     *
     * @param adminOrgIds 行政组织id
     */
    public static Map<Long, String> getOrgNameMap(Set<Long> adminOrgIds, Date date) {
        return getOrgNameMap(adminOrgIds, date, org -> org.getLong("parentorg.id"));
    }

    /**
     * 行政组织在该日期的长名称，各组织的上级组织（boid）由 parentOf 给出，为 0 时到根
     */
    public static Map<Long, String> getOrgNameMap(Set<Long> adminOrgIds, Date date, ToLongFunction<DynamicObject> parentOf) {
        Map<Long, String> result = new HashMap<>(adminOrgIds.size());
        HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper(ADMIN_ORG_ENTITY);
        // Each org is loaded by its id, and the loop then climbs through parent versions valid on
        // the date, adding names at the front so the root comes first. For example, C under B
        // under root A gives A_B_C. The visited set ends the walk when an id repeats. Orgs that
        // cannot be loaded are left out of the map.
        for (Long adminOrgId : adminOrgIds) {
            DynamicObject org = adminOrgHelper.queryOne(adminOrgId);
            LinkedList<String> names = new LinkedList<>();
            Set<Long> visited = new HashSet<>();
            while (org != null && visited.add(org.getLong("id"))) {
                names.addFirst(org.getString("name"));
                long parentBoId = parentOf.applyAsLong(org);
                org = parentBoId == 0L ? null : orgVersionAt(adminOrgHelper, parentBoId, date);
            }
            if (!names.isEmpty()) {
                result.put(adminOrgId, String.join(LONG_NAME_SEPARATOR, names));
            }
        }
        return result;
    }

    /**
     * 组织在该日期有效的版本（bsed 至 bsled 之间），没有时为当前版本（id 为 boid 的数据）
     */
    public static DynamicObject orgVersionAt(HRBaseServiceHelper adminOrgHelper, long boId, Date date) {
        // Checks every version of the bo id and returns the first whose date range covers the
        // date. A null date, or no matching version, falls back to queryOne with the bo id.
        if (date != null) {
            for (DynamicObject version : adminOrgHelper.query("", new QFilter[] {new QFilter("boid", QCP.equals, boId)})) {
                if (inDateRange(version, date)) {
                    return version;
                }
            }
        }
        return adminOrgHelper.queryOne(boId);
    }

    public static boolean inDateRange(DynamicObject dyn, Date date) {
        Date bsed = dyn.getDate("bsed");
        Date bsled = dyn.getDate("bsled");
        // Both ends are inclusive and a null end is open. A row whose bsed or bsled equals the
        // date still matches.
        return (bsed == null || !bsed.after(date)) && (bsled == null || !bsled.before(date));
    }

    /**
     * 行政组织在行政组织结构（结构方案 1010）中的结构信息（structlongnumber、level），键为组织boid。
     * 日期不为 null 时取该日期有效的结构数据；level 未记录时按长编码的层数计算
     */
    public static Map<Long, DynamicObject> getStructInfoByOrgId(Set<Long> adminOrgBoIds, Date date) {
        Map<Long, DynamicObject> result = new HashMap<>(adminOrgBoIds.size());
        if (adminOrgBoIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("adminorg.id", QCP.in, adminOrgBoIds);
        filter.and("structproject", QCP.equals, ADMIN_STRUCT_PROJECT);
        for (DynamicObject struct : new HRBaseServiceHelper(ADMIN_ORG_STRUCT_ENTITY).query("", new QFilter[] {filter})) {
            if (date != null && !inDateRange(struct, date)) {
                continue;
            }
            // A missing level is filled from the depth of the long number; for example, A!B!C
            // becomes level 3. The value is set only on the returned object.
            if (struct.getInt("level") == 0 && struct.getString("structlongnumber") != null) {
                struct.set("level", buildStructLongNumberArr(struct.getString("structlongnumber")).length);
            }
            // When several rows match one org, the first row returned is kept.
            result.putIfAbsent(struct.getLong("adminorg.id"), struct);
        }
        return result;
    }

    /**
     * 组织体系管理组织下全部启用的行政组织（当前版本），按结构长编码排列，每个组织一个使用组织分录参数，
     * 带组织长名称、直属人数、结构信息及上下级关系。isChange 为 true 时，已在 entryDataFromDB 中的组织沿用其分录行id。
     */
    public static List<UseOrgEntryParamBO> getStaffEntryInfo(IFormView formView, long orgId,
            List<UseOrgEntryParamBO> entryDataFromDB, boolean isChange) {
        // Only enabled admin orgs of this org-system org are loaded, ordered by number, and then
        // narrowed to current versions.
        QFilter filter = new QFilter("org", QCP.equals, orgId);
        filter.and("enable", QCP.equals, "1");
        // 当前版本为 id 等于 boid 的数据
        DynamicObject[] adminOrgs = Arrays.stream(new HRBaseServiceHelper(ADMIN_ORG_ENTITY)
                .query("", new QFilter[] {filter}, "number"))
                .filter(adminOrg -> adminOrg.getLong("boid") == 0L || adminOrg.getLong("boid") == adminOrg.getLong("id"))
                .toArray(DynamicObject[]::new);
        // Reusing the stored entry ids keeps existing rows stable when the entry is rebuilt. Orgs
        // not found in the stored data get a newly generated id.
        Map<Long, Long> dbIdByBoId = new HashMap<>(16);
        if (isChange && entryDataFromDB != null) {
            entryDataFromDB.forEach(dbBO -> dbIdByBoId.put(dbBO.getBoId(), dbBO.getId()));
        }
        // A missing staff cycle is stored as 0. The rounding parameter is read once and set on
        // every entry.
        DynamicObject staffCycle = (DynamicObject) formView.getModel().getValue("staffcycle");
        String roundType = (String) getSystemParam(orgId, "elasticcountgroup");
        List<UseOrgEntryParamBO> entryData = new ArrayList<>(adminOrgs.length);
        Map<Long, UseOrgEntryParamBO> boIdMap = new HashMap<>(adminOrgs.length);
        for (DynamicObject adminOrg : adminOrgs) {
            UseOrgEntryParamBO bo = new UseOrgEntryParamBO("bentryentity", "buseorg", adminOrg);
            // The bo id falls back to id when boid is 0. It keys boIdMap, the stored-id lookup and
            // the headcount lookup.
            long boId = adminOrg.getLong("boid") == 0L ? adminOrg.getLong("id") : adminOrg.getLong("boid");
            bo.setBoId(boId);
            bo.setId(dbIdByBoId.getOrDefault(boId, ID.genLongId()));
            bo.setParentOrgId(adminOrg.getLong("parentorg.id"));
            bo.setRoundType(roundType);
            bo.setStaffCycleId(staffCycle == null ? 0L : staffCycle.getLong("id"));
            entryData.add(bo);
            boIdMap.put(boId, bo);
        }
        Set<Long> adminOrgIds = entryData.stream().map(UseOrgEntryParamBO::getAdminOrgId).collect(Collectors.toSet());
        Map<Long, String> longNameMap = getOrgNameMap(adminOrgIds, new Date());
        Map<Long, Integer> directNumMap = new HashMap<>(adminOrgs.length);
        // Direct headcounts are keyed by use org bo id. The first row for each org wins, and orgs
        // without a row get null.
        for (DynamicObject empCount : StaffOrgEmpCountRepository.getInstance()
                .queryStaffEmpCountByOrgId(new ArrayList<>(boIdMap.keySet()))) {
            directNumMap.putIfAbsent(empCount.getLong("useorgbo.id"), empCount.getInt("count"));
        }
        for (UseOrgEntryParamBO bo : entryData) {
            bo.setLongName(longNameMap.get(bo.getAdminOrgId()));
            bo.setDirectNum(directNumMap.get(bo.getBoId()));
        }
        buildStaffStructInfo(entryData, boIdMap, boIdMap.keySet());
        // Entries without a structure long number sort first, as empty text. Because a parent's
        // long number is a prefix of its children's, text order puts each parent before its
        // descendants.
        entryData.sort(Comparator.comparing(bo -> bo.getStructLongNumber() == null ? "" : bo.getStructLongNumber()));
        return entryData;
    }

    /**
     * 按当前的行政组织结构设置各使用组织分录参数的结构长编码、层级，并按上级组织（boid）重建上下级关系：
     * 上级组织在本批数据中时，记入其下级列表并以其分录行id为上级分录行id，否则上级分录行id为 0
     *
     * @param useOrgEntryData 使用组织分录参数
     * @param boIdMap         组织boid与分录参数
     * @param adminOrgBoIds   查询结构信息的组织boid
     */
    public static void buildStaffStructInfo(List<UseOrgEntryParamBO> useOrgEntryData, Map<Long, UseOrgEntryParamBO> boIdMap,
            Set<Long> adminOrgBoIds) {
        // Child lists are reset first so that repeated calls do not add the same child twice.
        Map<Long, DynamicObject> structInfoMap = getStructInfoByOrgId(adminOrgBoIds, new Date());
        useOrgEntryData.forEach(bo -> bo.setChildEntryInfos(null));
        for (UseOrgEntryParamBO bo : useOrgEntryData) {
            DynamicObject structInfo = structInfoMap.get(bo.getBoId());
            if (structInfo != null) {
                bo.setStructLongNumber(structInfo.getString("structlongnumber"));
                bo.setLevel(structInfo.getInt("level"));
            }
            // An org whose parent is outside this batch, or is itself, becomes a top-level row
            // with parent entry id 0.
            UseOrgEntryParamBO parent = boIdMap.get(bo.getParentOrgId());
            if (parent == null || parent == bo) {
                bo.setParentEntryId(0L);
                continue;
            }
            if (parent.getChildEntryInfos() == null) {
                parent.setChildEntryInfos(new ArrayList<>());
            }
            parent.getChildEntryInfos().add(bo);
            bo.setParentEntryId(parent.getId());
        }
    }

    /**
     * 编制信息的暂存及生效、启用的明细数据，按 sequence 排序
     */
    public static DynamicObject[] queryStaffTempAndEffectData(String entityName, long staffId, String selectFields) {
        return queryStaffTempAndEffectDataWithFilter(entityName, staffId, null, selectFields);
    }

    /**
     * 编制信息的暂存及生效、启用的明细数据，另加过滤条件（为 null 时不加），按 sequence 排序
     */
    public static DynamicObject[] queryStaffTempAndEffectDataWithFilter(String entityName, long staffId, QFilter filter,
            String selectFields) {
        // Passes enable "1", so only enabled details are returned.
        return queryDetail(entityName, staffId, "1", filter, selectFields);
    }

    /**
     * 编制信息的暂存及生效、已停用的明细数据，按 sequence 排序
     */
    public static DynamicObject[] queryStaffTempAndEffectDisableData(String entityName, long staffId, String selectFields) {
        // Passes enable "0", so only disabled details are returned.
        return queryDetail(entityName, staffId, "0", null, selectFields);
    }

    private static DynamicObject[] queryDetail(String entityName, long staffId, String enable, QFilter filter,
            String selectFields) {
        // Matches datastatus 0 or 1 and the given enable flag, and sorts by sequence. The extra
        // filter goes into the same filter array.
        QFilter staffFilter = new QFilter("staff", QCP.equals, staffId);
        staffFilter.and("datastatus", QCP.in, TEMP_AND_EFFECT_STATUS);
        staffFilter.and("enable", QCP.equals, enable);
        return new HRBaseServiceHelper(entityName).query(selectFields, new QFilter[] {staffFilter, filter}, "sequence");
    }
}
