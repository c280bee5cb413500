/*
 * Validates disabling a batch of project teams. If the members check returns any team with staff,
 * it throws and stops the whole operation. It then loads which teams are still enabled; if none
 * are, every entity gets an already-disabled error. Otherwise it collects each enabled team's
 * current cooperation-relation effective date and its own record. It reads the disable date from
 * the "bsed" option variable as epoch milliseconds and truncates it to a day. Each entity then
 * must be enabled, and its disable date must not fall before the later of the team's start date
 * and cooperation date.
 */
package kd.hr.haos.opplugin.web.projectgroup.validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.hr.haos.business.servicehelper.ProjectGroupServiceHelper;
import kd.hr.haos.common.constants.projectgroup.ProjectGroupMDConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 项目团队禁用校验器
 */
public class ProjTeamDisableValidator extends HRDataBaseValidator implements ProjectGroupMDConstants {

    /**
     * 1、存在在职人员不可禁用
     * 2、数据已经是禁用状态
     * 3、禁用生效日期不能早于当前生效日期
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Batch ids in entity order; used for the member and enabled-state queries and for the
        // membership test when filtering sub-projects.
        List<Long> idSet = new ArrayList<>(16);
        // 项目团队id跟dyn的对应关系
        Map<Long, ExtendedDataEntity> idDynMap = new HashMap<>(dataEntities.length);
        Arrays.stream(dataEntities).forEach(dyn -> {
            Long id = dyn.getDataEntity().getLong("id");
            idSet.add(id);
            idDynMap.put(id, dyn);
        });
        // The members check works on the whole id list at once.
        Set<Long> containPerson = ProjectGroupServiceHelper.checkProjectGroupMembersById(idSet);
        String loadString = ResManager.loadKDString("存在在职人员，不能禁用", "ProjTeamDisableValidator_1", "hrmp-haos-opplugin", new Object[0]);
        // A non-empty result throws KDBizException, aborting validation for the whole batch
        // instead of flagging single entities.
        if (!ObjectUtils.isEmpty(containPerson)) {
            throw new KDBizException(loadString);
        }
        // 查询启用状态的项目团队
        DynamicObject[] proTeamDynArr = ProjectGroupServiceHelper.getEnableProTeamDynArrById(idSet);
        // When no id is still enabled, every entity gets the same message and the date checks are
        // skipped.
        if (ObjectUtils.isEmpty(proTeamDynArr)) {
            String projNotExitTip = ResManager.loadKDString("该项目团队已被禁用不能重复禁用", "ProjTeamDisableValidator_0", "hrmp-haos-opplugin", new Object[0]);
            Arrays.stream(dataEntities).forEach(dyn -> addErrorMessage(dyn, projNotExitTip));
            return;
        }
        // Only teams still enabled go on to the cooperation-date and sub-project lookups.
        Set<Long> enableIdSet = Arrays.stream(proTeamDynArr).map(dyn -> dyn.getLong("id")).collect(Collectors.toSet());
        // 获取项目团队当前启用的协作关系
        DynamicObject[] proTeamCoopRelArr = ProjectGroupServiceHelper.getCurEnableProTeamCoopArr(new ArrayList<>(enableIdSet));
        // 项目团队id与协作关系生效日期的对应关系
        Map<Long, Date> proTeamCoopDateMap = ProjectGroupServiceHelper.getProTeamOrgIdEffDateMap(proTeamCoopRelArr);
        // 获取当前及下级项目团队，只保留本批次的项目团队
        DynamicObject[] curAndSubProTeamDynArr = ProjectGroupServiceHelper.getSubProjectArray(enableIdSet);
        // The sub-project query returns these teams and their descendants. Only ids from this
        // batch are kept, so descendants outside the batch are dropped.
        Map<Long, DynamicObject> curEnableProTeamDynMap = new HashMap<>(16);
        for (DynamicObject dyn : curAndSubProTeamDynArr) {
            Long proTeamId = dyn.getLong("id");
            if (idSet.contains(proTeamId)) {
                curEnableProTeamDynMap.put(proTeamId, dyn);
            }
        }
        // 禁用的生效日期
        Map<String, String> variables = this.getOption().getVariables();
        // "bsed" must hold a decimal epoch-millisecond string; a missing or non-numeric value
        // makes Long.parseLong throw.
        String effDateStr = variables.get("bsed");
        Date effDate = new Date(Long.parseLong(effDateStr));
        // Truncated to the day so the comparison below ignores the time of day.
        Date effectDate = ProjectGroupServiceHelper.formatDateYYYYMMDD(effDate);
        // 校验禁用状态和生效日期，汇总异常
        checkDisProTeamEffDateAndDisStatus(dataEntities, enableIdSet, proTeamCoopDateMap,
                curEnableProTeamDynMap, effectDate);
    }

    /**
     * 校验项目团队禁用的生效时间和禁用状态
     */
    private void checkDisProTeamEffDateAndDisStatus(ExtendedDataEntity[] dataEntities,
                                                    Set<Long> enableIdSet,
                                                    Map<Long, Date> proTeamCoopDateMap,
                                                    Map<Long, DynamicObject> curEnableProTeamDynMap, Date effectDate) {
        // Each entity ends in one of three ways: not enabled gets a fatal error; no record or no
        // start date is skipped; otherwise it goes through the date check below.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dyn = dataEntity.getDataEntity();
            Long proTeamId = dyn.getLong("id");
            if (!enableIdSet.contains(proTeamId)) {
                addFatalErrorMessage(dataEntity,
                        ResManager.loadKDString("数据已为禁用状态", "ProjTeamDisableValidator_2",
                                "hrmp-haos-opplugin", new Object[0]));
                continue;
            }
            // A team missing from the batch-filtered sub-project map is not date-checked.
            DynamicObject project = curEnableProTeamDynMap.get(proTeamId);
            if (!enableIdSet.contains(proTeamId) || project == null) {
                continue;
            }
            // The team's own start date, truncated to the day, is the first candidate for the
            // earliest allowed disable date.
            Date startDate = ProjectGroupServiceHelper.formatDateYYYYMMDD(project.getDate("bsed"));
            if (startDate == null) {
                continue;
            }
            // The cooperation date replaces the start date only when it is later. Example: start
            // on day 10 and cooperation from day 15 give a reference of day 15, so disabling on
            // day 12 fails.
            if (!ObjectUtils.isEmpty(proTeamCoopDateMap)) {
                Date coopDate = proTeamCoopDateMap.get(project.getLong("id"));
                if (coopDate != null) {
                    Date coopRelLastEffDate =
                            ProjectGroupServiceHelper.formatDateYYYYMMDD(proTeamCoopDateMap.get(project.getLong("id")));
                    if (startDate.before(coopRelLastEffDate)) {
                        startDate = coopRelLastEffDate;
                    }
                }
            }
            // before() is strict, so a disable date equal to the reference date passes; in the
            // example above, day 15 is accepted.
            if (effectDate.before(startDate)) {
                String msg = ResManager.loadKDString(
                        "%1$s:生效日期不能早于当前生效日期:%2$s，请修改", "ProjTeamDisableValidator_3",
                        "hrmp-haos-opplugin", new Object[0]);
                // The message is filled with the team number and the reference date formatted as
                // yyyy-MM-dd.
                String errMsg = String.format(Locale.ROOT, msg, project.getString("number"),
                        HRDateTimeUtils.format(startDate, "yyyy-MM-dd"));
                this.addErrorMessage(dataEntity, errMsg);
                // Besides the per-entity message, the whole validation result is marked failed.
                getValidateResult().setSuccess(false);
            }
        }
    }

}
