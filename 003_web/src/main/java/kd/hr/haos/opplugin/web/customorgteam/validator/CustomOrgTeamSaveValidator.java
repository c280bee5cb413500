/*
 * Checks a batch of org teams before they are saved, in two passes over the same entity array. The
 * first pass gathers ids, parent ids, structure project ids and names, plus the earliest start and
 * latest end date in the batch, so each repository query runs once for the whole batch. The second
 * pass checks each entity in turn: number uniqueness after the prefix is added, root and parent
 * rules, the parent's structure project and enable flag, same-name siblings with overlapping
 * dates, and a start date that is not in the future. An entity with no recorded error adds its id
 * to passOrgTeamIds, so a parent created in the same batch is accepted only if it comes earlier in
 * the array.
 */
package kd.hr.haos.opplugin.web.customorgteam.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.customstruct.CustomOrgTeamRepository;
import kd.hr.haos.business.domain.repository.customstruct.CustomOrgTeamStructRepository;
import kd.hr.haos.business.domain.repository.customstruct.CustomStructProjectRepository;
import kd.hr.haos.business.domain.repository.customstruct.NumberPrefixRepository;
import kd.hr.haos.common.constants.MultiLangEnum;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 组织团队新增、修改校验
 */
public class CustomOrgTeamSaveValidator extends HRDataBaseValidator {

    private static Log LOGGER = LogFactory.getLog(CustomOrgTeamSaveValidator.class);

    /**
     * Errors are attached to each entity with addErrorMessage, so one entity can collect several
     * messages. Only the parent-check branches return early.
     */
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        int entityCount = dataEntities.length;
        LOGGER.info("validate start length:{}", entityCount);
        List<Long> orgTeamIds = new ArrayList<>(entityCount);
        List<Long> parentIds = new ArrayList<>(entityCount);
        List<Long> strutProjects = new ArrayList<>(entityCount);
        List<String> names = new ArrayList<>(entityCount);
        // These two dates widen to the smallest bsed and the largest bsled in the batch. The
        // sibling-name query covers that one span for every entity.
        Date earlyEffetDate = null;
        Date laterEffectDate = null;
        for (int i = 0; i < entityCount; i++) {
            DynamicObject dataEntity = dataEntities[i].getDataEntity();
            orgTeamIds.add(dataEntity.getLong("id"));
            parentIds.add(dataEntity.getLong("parent.id"));
            strutProjects.add(dataEntity.getLong("structproject.id"));
            names.add(dataEntity.getString("name"));
            Date bsed = dataEntity.getDate("bsed");
            Date bsled = dataEntity.getDate("bsled");
            // An open end date becomes the far-future date from getDate2999, so the range
            // comparisons and the query always have an upper bound.
            if (bsled == null) {
                bsled = HisEffDateCommonService.getInstance().getDate2999(null);
            }
            // The first entity seeds the range, and later entities can only widen it. For example,
            // starts on day 10 and day 5 with ends on day 20 and day 30 give a range from day 5 to
            // day 30.
            if (i == 0) {
                earlyEffetDate = bsed;
                laterEffectDate = bsled;
            } else {
                if (HRDateTimeUtils.dayBefore(bsed, earlyEffetDate)) {
                    earlyEffetDate = bsed;
                }
                if (HRDateTimeUtils.dayAfter(bsled, laterEffectDate)) {
                    laterEffectDate = bsled;
                }
            }
        }
        CustomOrgTeamStructRepository customOrgTeamStructRepository = CustomOrgTeamStructRepository.getRepository();
        // Structure rows for the parents are keyed by org team id and carry only structproject,
        // enable and the id. A parent that has no row here is handled later by the same-batch
        // check against passOrgTeamIds.
        Map<Long, DynamicObject> parentOrgTeamStructMap = customOrgTeamStructRepository.queryByOrgTeamIds(String.join(",", "orgteam.id", "structproject.id", "enable"), parentIds);
        CustomOrgTeamRepository customOrgTeamRepository = CustomOrgTeamRepository.getRepository();
        // The result is grouped by parent id and limited by the batch's names and date span. The
        // per-entity loop still re-checks the name and each sibling's own dates.
        Map<Long, List<DynamicObject>> repeatNameChildOrgTeamMap = customOrgTeamRepository.queryEffectingRepeatNameChildOrgTeams(parentIds, orgTeamIds, names,
                earlyEffetDate, laterEffectDate);
        // 获取组织编码前置内容
        Map<Long, DynamicObject> structProjectMap = CustomStructProjectRepository.getRepository()
                .queryByStructProjectIds(strutProjects, "otclassify");

        // Each structure project maps to its otclassify id, and each classify id maps to the
        // number prefix stored with the team's number.
        List<Long> otClassIds = structProjectMap.values().stream().map(dy -> dy.getLong("otclassify.id")).collect(Collectors.toList());
        Map<Long, String> prefixNumberMap = NumberPrefixRepository.getRepository().getNumberPrefixByIds(otClassIds);

        // 编码唯一性校验
        List<String> realNumbers = new ArrayList<>(entityCount);
        Map<Long, String> idAndRealNumberMap = new HashMap<>(entityCount);
        Arrays.stream(dataEntities).forEach((extendedDataEntity ->{
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            long structProjectId = dataEntity.getLong("structproject.id");
            DynamicObject structProject = structProjectMap.get(structProjectId);
            long otClassifyId = structProject.getLong("otclassify.id");
            String numberPrefix = prefixNumberMap.get(otClassifyId);
            // The stored number is the prefix, an underscore, then the entered number. For
            // example, prefix "A" and number "001" give "A_001". If the prefix map has no entry,
            // String.join writes "null" as the prefix.
            String number = String.join("_", numberPrefix, dataEntity.getString("number"));
            realNumbers.add(number);
            idAndRealNumberMap.put(dataEntity.getLong("id"), number);
        }));

        // The batch ids are passed so the repository can compare the prefixed numbers with other
        // org teams. Any number it returns is reported as a duplicate below.
        Set<String> existRepeatNumbers = customOrgTeamRepository.existRepeatNumbers(realNumbers, orgTeamIds);
        // 根节点
        Set<Long> rootOrgTeamIds = customOrgTeamStructRepository.filterRootOrgTeamIds(orgTeamIds);
        // This set fills in array order while the second pass runs. That is why a parent in the
        // same batch must be validated before its child.
        Set<Long> passOrgTeamIds = new HashSet<>(entityCount);
        Arrays.stream(dataEntities).forEach((extendedDataEntity) -> {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            Long id = dataEntity.getLong("id");
            // 校验编码
            String realNumber = idAndRealNumberMap.get(id);
            // A duplicate number adds an error but does not stop the checks that follow for this
            // entity.
            if (existRepeatNumbers.contains(realNumber)) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("编码已存在，请修改。",
                        "CustomOrgTeamSaveValidator_0", "hrmp-haos-opplugin", new Object[0]));
            }

            // 获取上级组织，校验
            DynamicObject parent = dataEntity.getDynamicObject("parent");
            Date effStartDate = dataEntity.getDate("bsed");
            if (!HRObjectUtils.isEmpty(parent)) {
                // A root that now has a parent is rejected, and its parent checks are skipped.
                if (rootOrgTeamIds.contains(id)) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("根节点不允许变更上级组织", "CustomOrgTeamSaveValidator_3", "hrmp-haos-opplugin", new Object[0]));
                } else {

                    long parentId = parent.getLong("id");
                    DynamicObject parentOrgTeamStruct = parentOrgTeamStructMap.get(parentId);
                    // 非新增时，上级组织一定要在上级组织架构中
                    if (!HRObjectUtils.isEmpty(parentOrgTeamStruct)) {
                        long parentStructProjectId = parentOrgTeamStruct.getLong("structproject.id");
                        long structProjectId = dataEntity.getLong("structproject.id");
                        if (parentStructProjectId != structProjectId) {
                            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("只可填写当前架构方案下的组织作为上级组织",
                                    "CustomOrgTeamSaveValidator_5", "hrmp-haos-opplugin", new Object[0]));
                            // This return leaves only the lambda for this entity. It skips the
                            // name check, the start-date check and the entry in passOrgTeamIds,
                            // and so do the two returns below.
                            return;
                        }
                        String enable = parentOrgTeamStruct.getString("enable");
                        if (!HRStringUtils.equals(enable, "1")) {
                            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("上级组织未启用",
                                    "CustomOrgTeamSaveValidator_6", "hrmp-haos-opplugin", new Object[0]));
                            return;
                        }
                    } else {
                        // 同时新增的父组织不是存在的
                        if (!passOrgTeamIds.contains(parentId)) {
                            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("上级组织不存在",
                                    "CustomOrgTeamSaveValidator_7", "hrmp-haos-opplugin", new Object[0]));
                            return;
                        }
                    }

                    String name = dataEntity.getString("name");
                    // An open end date is widened to the far-future date again, to match the range
                    // used in the query.
                    Date effEndDate = dataEntity.getDate("bsled") == null
                            ? HisEffDateCommonService.getInstance().getDate2999(null) : dataEntity.getDate("bsled");
                    List<DynamicObject> repeatNameChildOrgTeams = repeatNameChildOrgTeamMap.get(parentId);

                    // The messages go into a set, so several sibling rows that produce the same
                    // text add only one message.
                    if (!CollectionUtils.isEmpty(repeatNameChildOrgTeams)) {
                        Set<String> errorMessages = new HashSet<>(repeatNameChildOrgTeams.size());
                        for (DynamicObject repeatNameChildOrgTeam : repeatNameChildOrgTeams) {
                            // 上级组织下，存在同名称的组织（不含自身），且有效期重叠
                            Date childEffStartDate = repeatNameChildOrgTeam.getDate("bsed");
                            Date childEffEndDate = repeatNameChildOrgTeam.getDate("bsled");
                            String childOrgTeamName = repeatNameChildOrgTeam.getString("name");
                            // The name is compared again because the map groups by parent. Overlap
                            // here means the new start is not after the sibling's end and the
                            // sibling's start is not after the new end.
                            if (HRStringUtils.equals(name, childOrgTeamName) && !HRDateTimeUtils.dayAfter(effStartDate, childEffEndDate)
                                    && !HRDateTimeUtils.dayAfter(childEffStartDate, effEndDate)) {
                                // For example, a team from day 10 to day 20 overlaps a sibling
                                // from day 20 to day 30, because day 10 is not after day 30 and
                                // day 20 is not after day 20. A sibling from day 21 to day 30 does
                                // not overlap. The message shows the sibling's dates, the parent
                                // name, the language name and the entered name.
                                errorMessages.add(String.format(ResManager.loadKDString("%1$s至%2$s，[%3$s]下已存在%4$s名称[%5$s]的组织，请修改",
                                        "CustomOrgTeamSaveValidator_1", "hrmp-haos-opplugin", new Object[0]),
                                        HRDateTimeUtils.formatDate(childEffStartDate),
                                        HRDateTimeUtils.formatDate(childEffEndDate),
                                        parent.getString("name"), MultiLangEnum.CHINES_SIMP.getName(),
                                        dataEntity.getString("name")));
                            }
                        }

                        errorMessages.forEach(message -> {
                            this.addErrorMessage(extendedDataEntity, message);
                        });
                    }
                }
            } else {
                // A missing parent is allowed only for an existing root.
                if (!rootOrgTeamIds.contains(id)) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("上级组织不能为空",
                            "CustomOrgTeamSaveValidator_2", "hrmp-haos-opplugin", new Object[0]));
                }
            }

            // 生效时间不能晚于当前系统时间
            if (HRDateTimeUtils.dayAfter(effStartDate, new Date())) {
                // The start date is compared with the current time, so a future start is rejected
                // even when every other check passes.
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("生效时间不能晚于当前时间",
                        "CustomOrgTeamSaveValidator_4", "hrmp-haos-opplugin", new Object[0]));
            }

            // 放入到通过的列表中
            if (!getFalseDataEntities().contains(extendedDataEntity)) {
                // getFalseDataEntities holds the entities that already have errors, so only a
                // clean entity becomes usable as a parent for later entities.
                passOrgTeamIds.add(id);
            }
        });
        LOGGER.info("validate end length:{}", entityCount);
    }
}
