/*
 * Validates staffing rule schemes submitted in one operation by adding error messages to the
 * offending data entities rather than throwing. validate queries the enabled schemes of the
 * submitted orgs once. It turns each scheme entry into one StaffRuleConfigEntryBO per chosen org,
 * carrying that org's structure long number, and groups them by scheme id. It then checks every
 * entity in turn: a code rule must exist when an entry names no staff, no second enabled scheme
 * may exist for the same org and year unless the extension switch skips that check, and org ranges
 * within the scheme must not overlap.
 */
package kd.hr.haos.opplugin.web.staff.validate;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.adorg.AdminOrgStructRepository;
import kd.hr.haos.business.domain.repository.staff.StaffRuleConfigRepository;
import kd.hr.haos.business.service.ext.StaffRuleConfigExtend;
import kd.hr.haos.business.service.staff.bean.StaffRuleConfigEntryBO;
import kd.hr.haos.business.service.staff.service.StaffRuleConfigHelper;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.haos.common.constants.staff.OrgStaffRuleConfigConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 编制方案校验器
 *
 */
public class OrgStaffRuleConfigValidator extends HRDataBaseValidator implements OrgStaffConstants, OrgStaffRuleConfigConstants {
    private static final Log logger = LogFactory.getLog(OrgStaffRuleConfigValidator.class);
    /**
     * Holds the entries of the scheme being checked that reference a staff record (staff id not
     * 0). validateOrgRangeCoincidance overwrites it for every entity, and validateIncludeSub reads
     * it through its BiFunction call, so its content depends on that call order.
     */
    List<StaffRuleConfigEntryBO> existRuleConfigBoList = Lists.newArrayListWithExpectedSize(16);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // 已启用的配置
        DynamicObject[] staffRuleInfoArr =  queryEnableStaffRuleConfig(dataEntities);
        //数据库里已保存的配置id
        Set<Long> idSetFromDB = Arrays.stream(staffRuleInfoArr).map(staffRuleInfo -> staffRuleInfo.getLong("id")).collect(Collectors.toSet());
        // 已启用的配置，按组织进行分组
        Map<Long, List<DynamicObject>> orgIdVsRuleConfigDynMap = Arrays.stream(staffRuleInfoArr)
                .collect(Collectors.groupingBy(staffRuleInfo -> staffRuleInfo.getLong("org.id")));
        // Built before the loop so that a single structure query covers the orgs of every entity.
        // It is keyed by scheme id so each entity can pick out only its own entries.
        Map<Long, List<StaffRuleConfigEntryBO>> ruleConfigIdVsBoList = getRuleConfigIdVsBoListMap(dataEntities);
        // 开启了编码规则标识
        Boolean hasCodeRule = StaffRuleConfigHelper.codeRuleExistFlag("haos_staff", null);
        //校验开关：false=检查
        boolean skipBURepeatConfigValidator = StaffRuleConfigExtend.getInstance().skipBURepeatConfigValidator();
        // Each check only adds messages, so one entity can collect several errors and the loop
        // never stops early.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            validateNumberRule(dataEntity, hasCodeRule);
            if (!skipBURepeatConfigValidator) {
                validateEnableConfig(dataEntity, idSetFromDB, orgIdVsRuleConfigDynMap);
            }
            long ruleConfigId = dataEntity.getDataEntity().getLong("id");
            // A scheme none of whose entries survived the enabled-staff filter has no key in this
            // map.
            List<StaffRuleConfigEntryBO> staffRuleConfigEntryBOList = ruleConfigIdVsBoList.get(ruleConfigId);
            validateOrgRangeCoincidance(staffRuleConfigEntryBOList);
        }
    }

    /**
     * 以方案id进行分组
     *
     * @param dataEntities 数据包实体
     * @return 方案id vs 方案分录BO集合
     */
    private Map<Long, List<StaffRuleConfigEntryBO>> getRuleConfigIdVsBoListMap(ExtendedDataEntity[] dataEntities) {
        // 方案组织boid vs 组织架构长编码
        Map<Long, String> orgBoIdVsStructLongNumberMap = getOrgBoIdVsStructLongNumMap(dataEntities);
        // Flat list of BOs for all submitted schemes; an entry that names several orgs adds
        // several BOs.
        List<StaffRuleConfigEntryBO> staffRuleConfigBOList = Lists.newArrayListWithExpectedSize(16);
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            DynamicObject ruleConfigDyn = dataEntity.getDataEntity();
            DynamicObjectCollection ruleConfigDynEntryCol = ruleConfigDyn.getDynamicObjectCollection("entryentity");
            ruleConfigDynEntryCol.stream()
                    // 排除已禁用的人员
                    .filter((entry) -> {
                                DynamicObject refStaff = entry.getDynamicObject("refstaff");
                                // An entry without a staff reference is kept. An entry whose staff
                                // has enable equal to "0" is dropped, so its orgs take part in no
                                // overlap check.
                                if (Objects.nonNull(refStaff)) {
                                    return !HRStringUtils.equals(entry.getString("refstaff.enable"), "0");
                                }
                                return true;
                            }
                    )
                    .forEach(entry -> staffRuleConfigBOList.addAll(buildRuleConfigEntryBO(dataEntity, entry, orgBoIdVsStructLongNumberMap)));
        });
        // Grouping uses getRuleConfigId, so each scheme's BOs end up together no matter which
        // entry produced them.
        return staffRuleConfigBOList.stream().collect(Collectors.groupingBy(StaffRuleConfigEntryBO::getRuleConfigId));

    }

    /**
     * 方案指定组织boid vs 组织架构长编码
     *
     * @param dataEntities 提交数据
     * @return 方案组织boid vs 组织架构长编码
     */
    private Map<Long, String> getOrgBoIdVsStructLongNumMap(ExtendedDataEntity[] dataEntities) {
        // Collects the org ids chosen in every entry of every entity so the structure repository
        // is queried once for all of them.
        Set<Long> ruleOrgIdSet = Sets.newHashSetWithExpectedSize(16);
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            DynamicObjectCollection ruleConfigDynEntryCol = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
            ruleConfigDynEntryCol.stream().forEach(entry -> {
                Set<Long> staffRuleOrgIdSet = entry.getDynamicObjectCollection("staffruleorg")
                        .stream().map(staffRuleOrg -> staffRuleOrg.getLong("fbasedataid.id")).collect(Collectors.toSet());
                ruleOrgIdSet.addAll(staffRuleOrgIdSet);
            });
        });
        // Only id, adminorg and structlongnumber are loaded, for the effective structure rows of
        // the collected org ids.
        DynamicObject[] orgStructDyns = AdminOrgStructRepository.getInstance().queryEffStructInfoByOrgId("id, adminorg, structlongnumber", ruleOrgIdSet);
        // Collectors.toMap throws IllegalStateException if two returned rows share an adminorg id.
        // Orgs without a row are absent, so lookups for them yield null.
        return Arrays.stream(orgStructDyns).collect(Collectors.toMap(dyn -> dyn.getLong("adminorg.id"), dyn -> dyn.getString("structlongnumber")));
    }
    /**
     * 查询所有已启用的编制方案
     *
     * @param dataEntities 本次操作的编制方案
     * @return 已启用的编制方案
     */
    private DynamicObject[] queryEnableStaffRuleConfig(ExtendedDataEntity[] dataEntities) {
        // Org ids are deduplicated across entities so the enabled-scheme query runs once with an
        // in filter.
        Set<Long> orgIdSet = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().getLong("org.id")).collect(Collectors.toSet());
        QFilter filter = new QFilter("org", "in", orgIdSet);
        filter.and("enable", "=", "1");
        // The loaded columns include org.id, which validate groups by, and year, which
        // validateEnableConfig groups by.
        return StaffRuleConfigRepository.getInstance().queryOriginalArray("id, org.name, org.id, year", new QFilter[]{filter});
    }

    /**
     * 校验人员编码规则设置，未指定人员的记录，必须开启编码规则
     *
     * @param dataEntity   数据包
     * @param hasCodeRule  开启编码标识
     */
    private void validateNumberRule(ExtendedDataEntity dataEntity, Boolean hasCodeRule) {
        DynamicObjectCollection ruleConfigEntryCol = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
        for (DynamicObject ruleConfigEntry : ruleConfigEntryCol) {
            // Stops after the first entry that names no staff while no code rule exists, so a
            // scheme gets this error at most once. Entries that name a staff pass whatever the
            // flag says.
            if (Objects.isNull(ruleConfigEntry.getDynamicObject("refstaff")) && !hasCodeRule) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请先启用编制信息的编码规则", "OrgStaffRuleConfigValidator_03", "hrmp-haos-opplugin", new Object[0]));
                return;
            }
        }
    }

    /**
     * 保存前，校验所有的已启用方案
     * 新增保存，已启用方案id不存在，同一组织同一年的已启用方案数量>0，就提示已配置
     * 修改方案，已启用方案id存在，同一组织同一年的已启用方案数量>1，就提示已配置，其中一个就是自己
     *
     * @param dataEntity     本次操作的编制配置
     * @param idSetFromDB    已启用的配置id
     * @param orgIdVsRuleConfigDynMap 以组织id为分组，分组下的配置
     */
    private void validateEnableConfig(ExtendedDataEntity dataEntity, Set<Long> idSetFromDB, Map<Long, List<DynamicObject>> orgIdVsRuleConfigDynMap) {
        // No enabled scheme exists for any submitted org, so nothing can clash.
        if (CollectionUtils.isEmpty(orgIdVsRuleConfigDynMap)) {
            return;
        }
        DynamicObject ruleConfigDyn = dataEntity.getDataEntity();
        long ruleConfigId = ruleConfigDyn.getLong("id");
        long orgId = ruleConfigDyn.getLong("org.id");
        // Only the calendar year of the year date is compared, so two dates in the same year fall
        // into the same group.
        int year = HRDateTimeUtils.getYear(ruleConfigDyn.getDate("year"));
        List<DynamicObject> orgRuleConfigDynList = orgIdVsRuleConfigDynMap.get(orgId);
        // 该组织下没有已启用的配置
        if (CollectionUtils.isEmpty(orgRuleConfigDynList)) {
            return;
        }
        // 按年份进行分组
        Map<Integer, List<DynamicObject>> yearVsRuleConfigDynListMap = orgRuleConfigDynList
                .stream().collect(Collectors.groupingBy((dyn) -> HRDateTimeUtils.getYear(dyn.getDate("year"))));
        // This is null when the org has no enabled scheme in this year, and both flags below then
        // stay false.
        List<DynamicObject> ruleVsRuleConfigDynList = yearVsRuleConfigDynListMap.get(year);
        // A scheme outside the enabled set (new, or saved but disabled) clashes with any enabled
        // scheme of the same org and year. An enabled scheme clashes only when the group holds a
        // scheme other than itself. Example: group {A}: saving A passes, saving B
        // fails.
        boolean newSaveValid = !idSetFromDB.contains(ruleConfigId) && !CollectionUtils.isEmpty(ruleVsRuleConfigDynList);
        boolean changeSaveValid = idSetFromDB.contains(ruleConfigId) && !CollectionUtils.isEmpty(ruleVsRuleConfigDynList)
                && ruleVsRuleConfigDynList.stream().anyMatch(dyn -> dyn.getLong("id") != ruleConfigId);
        if (newSaveValid || changeSaveValid) {
            // The message is filled with the org name and the integer year.
            this.addErrorMessage(dataEntity,
                    String.format(ResManager.loadKDString("%1$s在%2$s内已配置编制规则，不可重复配置", "OrgStaffRuleConfigValidator_00", "hrmp-haos-opplugin", new Object[0]),
                            ruleConfigDyn.getString("org.name"), year));
        }
    }

    /**
     * 组织范围重合，例如：A编制方案生效组织为组织A，B编制方案生效组织为组织A的子节点(包含子节点标识为否)
     *
     * @param staffRuleConfigBOList 本次操作的编制方案
     */
    private void validateOrgRangeCoincidance(List<StaffRuleConfigEntryBO> staffRuleConfigBOList) {
        // Only the entries of one scheme are passed in, so overlaps are looked for among that
        // scheme's own entries.
        if (CollectionUtils.isEmpty(staffRuleConfigBOList)) {
            return;
        }
        // 新保存的所有不为人员的编制方案
        List<StaffRuleConfigEntryBO> newRuleConfigEntryBoList = staffRuleConfigBOList.stream().filter(bo -> bo.getStaffId() == 0).collect(Collectors.toList());
        // Entries with no staff are split into the full list and those flagged to include
        // sub-orgs. Only flagged entries can act as the parent side of a check.
        List<StaffRuleConfigEntryBO> newAndIncludeSubBoList = newRuleConfigEntryBoList.stream().filter(StaffRuleConfigEntryBO::getIncludeSub).collect(Collectors.toList());
        // 本次提交数据，组织范围重合校验，组织与组织重合
        validateIncludeSub(newAndIncludeSubBoList, newRuleConfigEntryBoList, (parentBoList, entryBo) -> true);
        // 已存在的所有的编制方案
        existRuleConfigBoList = staffRuleConfigBOList.stream().filter(bo -> bo.getStaffId() != 0).collect(Collectors.toList());
        // The field was just reset for this scheme, and the next validateIncludeSub call reads it
        // through the method reference.
        List<StaffRuleConfigEntryBO> existAndIncludeSubBoList = existRuleConfigBoList.stream().filter(StaffRuleConfigEntryBO::getIncludeSub).collect(Collectors.toList());
        // 已存在且包含下级的组织与新组织重合校验，以最近父组织的包含下级标识为准
        validateIncludeSub(existAndIncludeSubBoList, newRuleConfigEntryBoList, this::getNearParentOrgIsIncludeSub);
        // 新的包含下级的组织与已存在组织重合校验
        validateIncludeSub(newAndIncludeSubBoList, existRuleConfigBoList, (parentBoList, entryBo) -> true);
    }

    /**
     * 校验rangeList方案组织中包含子节点时，firstEntryBO的组织
     *
     * @param newAndIncludeSubBoList             包含包含子节点标识的组织
     * @param newRuleConfigEntryBoList 后续的RuleConfigEntryBO集合
     * @param getNearParentOrgIsIncludeSubMethod   获取first方案组织与rangeList中各组织的距离最近的组织是否包含子节点标识
     */
    private void validateIncludeSub(List<StaffRuleConfigEntryBO> newAndIncludeSubBoList, List<StaffRuleConfigEntryBO> newRuleConfigEntryBoList, BiFunction<List<StaffRuleConfigEntryBO>, StaffRuleConfigEntryBO, Boolean> getNearParentOrgIsIncludeSubMethod) {
        for (StaffRuleConfigEntryBO newAndIncludeSubBo : newAndIncludeSubBoList) {
            for (StaffRuleConfigEntryBO newRuleConfigEntryBo : newRuleConfigEntryBoList) {
                // Every parent candidate is paired with every target. Pairs with the same admin
                // org id are skipped, so an org is never reported as overlapping itself.
                if (!newAndIncludeSubBo.getAdminOrgId().equals(newRuleConfigEntryBo.getAdminOrgId())) {
                    // contains is a plain substring test. For example, struct number "A01" against
                    // long number "R01A01B07" gives true, so the target counts as a sub-org. The
                    // BiFunction then decides: the lambdas always return true, while
                    // getNearParentOrgIsIncludeSub always receives the existRuleConfigBoList field
                    // rather than the list passed in.
                    String structNumber = newAndIncludeSubBo.getStructNumber();
                    String structLongNumber = newRuleConfigEntryBo.getStructLongNumber();
                    // 长编码包含上级组织编码即为其下级
                    boolean validateFlag = structLongNumber.contains(structNumber) && getNearParentOrgIsIncludeSubMethod.apply(existRuleConfigBoList, newRuleConfigEntryBo);
                    logger.info("OrgStaffRuleConfigValidator#validateIncludeSub ruleConfigId={}, boid={}, structLongNumber={}, boid={}, structNumber={}, validateFlag={}",
                            newAndIncludeSubBo.getRuleConfigId(), newRuleConfigEntryBo.getAdminOrgId(), structLongNumber, newAndIncludeSubBo.getAdminOrgId(), structNumber, validateFlag);
                    if (validateFlag) {
                        // The error goes to the target entry's scheme entity, not to the parent's.
                        this.addErrorMessage(newRuleConfigEntryBo.getRuleConfigDataEntity(),
                                String.format(ResManager.loadKDString("%1$s为%2$s的下级，组织范围重合，请修改",
                                        "OrgStaffRuleConfigValidator_02", "hrmp-haos-opplugin", new Object[0]),
                                        newRuleConfigEntryBo.getAdminOrgName(), newAndIncludeSubBo.getAdminOrgName()));
                    }
                }
            }
        }
    }

    /**
     * 编制方案
     *
     * @param ruleConfigDataEntity        方案数据包
     * @param entryDyn                    分录动态属性
     * @param orgBoIdVsStructLongNumberMap 组织boid对应的组织架构的长编码Map
     * @return 编制方案
     */
    private List<StaffRuleConfigEntryBO> buildRuleConfigEntryBO(ExtendedDataEntity ruleConfigDataEntity,
                                                                DynamicObject entryDyn, Map<Long, String> orgBoIdVsStructLongNumberMap) {
        boolean includeSub = entryDyn.getBoolean("includesub");
        // Entries without a staff reference get staff id 0, which validateOrgRangeCoincidance uses
        // to separate the two groups.
        Long refStaffId = Objects.isNull(entryDyn.getDynamicObject("refstaff")) ? 0L : entryDyn.getLong("refstaff.id");
        List<DynamicObject> staffRuleOrgDynList = entryDyn.getDynamicObjectCollection("staffruleorg")
                .stream()
                .map(staffRuleOrgDyn -> staffRuleOrgDyn.getDynamicObject("fbasedataid"))
                .collect(Collectors.toList());
        // One BO is built per chosen org, sharing the entry's includeSub flag and staff id. The
        // long number is null when the structure query returned no row for that org.
        return staffRuleOrgDynList.stream().map(dyn -> new StaffRuleConfigEntryBO(ruleConfigDataEntity, dyn, includeSub, orgBoIdVsStructLongNumberMap.get(dyn.getLong("id")), refStaffId))
                .collect(Collectors.toList());
    }

    /**
     * 获取方案组织集合中与当前组织最近的父组织的是否包含下级
     *
     * @param existAndIncludeSubBoList 已存在的方案组织集合
     * @param ruleConfigEntryBO       配置分录
     * @return 最近父组织是否包含下级
     */
    private Boolean getNearParentOrgIsIncludeSub(List<StaffRuleConfigEntryBO> existAndIncludeSubBoList, StaffRuleConfigEntryBO ruleConfigEntryBO) {
        String structLongNumber = ruleConfigEntryBO.getStructLongNumber();
        // 默认最近的父组织不包含子组织
        StaffRuleConfigEntryBO nearParentOrg = new StaffRuleConfigEntryBO(false, "");
        // The placeholder's long number has length 0, so any matching candidate replaces it.
        for (StaffRuleConfigEntryBO existAndIncludeSubBo : existAndIncludeSubBoList) {
            String structNumber = existAndIncludeSubBo.getStructNumber();
            logger.info("OrgStaffRuleConfigValidator#getNearParentOrgIsIncludeSub ruleConfigId={}, boid={}, structLongNumber={}, boid={}, structNumber={}",
                    ruleConfigEntryBO.getRuleConfigId(), ruleConfigEntryBO.getAdminOrgId(), structLongNumber, existAndIncludeSubBo.getAdminOrgId(), structNumber);
            if (structLongNumber.contains(structNumber)) {
                // The candidate with the longest long number counts as the nearest parent, and
                // strict > keeps the earlier of two with equal length. Example: matches of length
                // 6 (includeSub true) and 9 (includeSub false) yield false, so no error is raised.
                if (existAndIncludeSubBo.getStructLongNumber().length() > nearParentOrg.getStructLongNumber().length()) {
                    nearParentOrg = existAndIncludeSubBo;
                }
            }
        }
        return nearParentOrg.getIncludeSub();
    }
}
