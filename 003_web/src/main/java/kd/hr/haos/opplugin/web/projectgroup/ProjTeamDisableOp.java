/*
 * Disables the selected project teams together with the teams returned as their subordinates, all
 * in one transaction. beginOperationTransaction reloads the selected records and fetches the
 * subtree through ProjectGroupServiceHelper. It counts subordinate teams and roles for a
 * confirmation prompt. On confirmation it stamps dates, effective date and change scene, reason
 * and operate onto every returned record, calls the history-versioned disable and queues change
 * events. The ids of those records are kept in idList, so afterExecuteOperationTransaction can
 * disable their strategies once the operation has succeeded.
 */
package kd.hr.haos.opplugin.web.projectgroup;

import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.projectgroup.service.ProjChangeEventService;
import kd.hr.haos.business.service.projectgroup.service.ProjStrategyService;
import kd.hr.haos.business.service.projectgroup.service.ProjectGroupBaseService;
import kd.hr.haos.business.servicehelper.ProjectGroupServiceHelper;
import kd.hr.haos.common.constants.projectgroup.ProjectGroupMDConstants;
import kd.hr.haos.opplugin.web.projectgroup.validate.ProjTeamDisableValidator;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;

/**
 * 项目团队主数据禁用
 *
 */
public class ProjTeamDisableOp extends HRCoreBaseBillOp implements ProjectGroupMDConstants {
    //被禁用的项目团队id列表，用于禁用对应策略
    private List<Long> idList;

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ProjTeamDisableValidator());
    }

    /**
     * 禁用指定的项目团队时,获取其下级项目团队列表,包括多层子级项目团队,并一并禁用.
     * 弹出确认提示,说明将禁用的下级项目团队及项目角色数量,取消则中止操作.
     * @param e
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();

        // The submitted entities are reduced to their ids and reloaded from haos_projteambaseinfo,
        // so the stored enable flag is read rather than the in-form value.
        Set<Long> selectIdSet = Arrays.stream(dataEntities).map(s -> s.getLong("id")).collect(Collectors.toSet());

        //查询选中的项目团队主数据
        HRBaseServiceHelper projectInfoDAO = new HRBaseServiceHelper("haos_projteambaseinfo");
        QFilter[] filters = {new QFilter("id", "in", selectIdSet)};
        DynamicObject[] projectSelectedDynArr = projectInfoDAO.loadDynamicObjectArray(filters);

        //当前项目团队ID.
        Set<Long> idSet = new HashSet<>(16);
        //已启用的ID
        Set<Long> enableIdSet = new HashSet<>(16);
        // idSet takes every reloaded team, but enableIdSet takes only teams whose enable field is
        // the string "1". Only those enabled teams have their roles counted, and only they are
        // kept out of the subordinate count.
        for(DynamicObject dyn : projectSelectedDynArr){
            Long proTeamId = dyn.getLong("id");
            idSet.add(proTeamId);
            if("1".equals(dyn.getString("enable"))){
                enableIdSet.add(proTeamId);
            }
        }

        DynamicObject[] projectBaseList = ProjectGroupServiceHelper.getSubProjectArray(idSet); //项目团队所有下级
        // A null subtree ends the method with no prompt, no disable and idList still null, so the
        // strategy step after the transaction is skipped as well.
        if(projectBaseList == null){
            return;
        }

        DynamicObject[] projectRoles = ProjectGroupServiceHelper.queryProjectRoleByProjectTeamId(new ArrayList<>(enableIdSet)); //项目团队下所有项目角色
        // Ids in enableIdSet are removed before counting. For example, if the array holds the 2
        // selected enabled teams and 3 others, the message reports 3 subordinate teams, plus the
        // role count from the 2 enabled teams.
        List<DynamicObject> subProTeamDynList = Arrays.stream(projectBaseList)
                .filter(dyn -> !enableIdSet.contains(dyn.getLong("id"))).collect(Collectors.toList());
        String msg = String.format(ResManager.loadKDString("禁用选中项目团队，业务状态变为已禁用；同时禁用下级项目团队%1$s个，禁用项目角色%2$s个"
                , "ProjectGroupDisableEdit_1", "hrmp-haos-formplugin"), subProTeamDynList.size(), projectRoles.length);
        // A false answer cancels the operation before idList is assigned, so no strategies are
        // disabled.
        boolean continueFlag = ProjectGroupServiceHelper.alterConfigWindow(this.getOption(), true, msg);
        if (!continueFlag) {
            e.setCancelOperation(true);
            return;
        } else {
            // idList covers every record in the subtree array, whether or not it was selected or
            // enabled, so strategies are disabled for all of them.
            idList = Arrays.stream(projectBaseList).map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
            Date nowDate = HRDateTimeUtils.localDate2Date(LocalDate.now());
            for(DynamicObject dyn : projectBaseList){
                dyn.set("disabledate",nowDate);
                // createtime gets today's date here but is overwritten with the current instant in
                // setDisableInfo.
                dyn.set("createtime", nowDate);
            }

            // This must run before disable so that the effective date and the change references
            // are on the records being versioned.
            setDisableInfo(projectBaseList);
            HisResponse<BatchVersionChangeRespData> hisResponse = ProjectGroupBaseService.getInstance().disable(projectBaseList, 0L, null);
            // The disable response, not the input array, drives the change events for
            // haos_projteambaseinfo.
            ProjChangeEventService.handleChangeEventHis(hisResponse, "haos_projteambaseinfo", null);
        }
    }

    /**
     * 操作成功后禁用对应项目团队的策略
     * @param e
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Runs only when the operation succeeded and the transaction step got past the
        // confirmation to set idList.
        if(operationResult.isSuccess() && idList != null){
            ProjStrategyService.INSTANCE.disableStrategy(new ArrayList<>(idList));
        }
    }

    /**
     * The effective date comes from the option variable "bsed", read as epoch milliseconds. When
     * it is absent or empty, the current time is used. Any non-numeric text makes Long.parseLong
     * throw NumberFormatException.
     */
    private void setDisableInfo(DynamicObject[] projectBaseList){
        Map<String, String> variables = this.getOption().getVariables();
        String effDtStr = variables.getOrDefault("bsed", "");
        Date effDt = "".equals(effDtStr) ? new Date() : Date.from(Instant.ofEpochMilli(Long.parseLong(effDtStr)));
        HRBaseServiceHelper changeSceneHelper = new HRBaseServiceHelper("haos_projchangescene");
        HRBaseServiceHelper changeReasonHelper = new HRBaseServiceHelper("haos_projchangereason");
        HRBaseServiceHelper changeOperateHelper = new HRBaseServiceHelper("haos_projchangeoperate");

        Date now = new Date();
        Arrays.stream(projectBaseList).forEach(s -> {
            s.set("bsed", effDt);

            // Each reference is an empty object carrying only an id, taken from the option
            // variable of the same name, and it is set on the team as scene, reason or operate. A
            // fresh object is built for each team.
            DynamicObject projChangeSceneDy = changeSceneHelper.generateEmptyDynamicObject();
            projChangeSceneDy.set("id",  variables.getOrDefault("changescene", ""));

            DynamicObject changeReasonDy = changeReasonHelper.generateEmptyDynamicObject();
            changeReasonDy.set("id", variables.getOrDefault("changereason", ""));

            DynamicObject changeOperateDy = changeOperateHelper.generateEmptyDynamicObject();
            changeOperateDy.set("id", variables.getOrDefault("changeoperate", ""));

            s.set("changescene", projChangeSceneDy);
            s.set("changereason", changeReasonDy);
            s.set("changeoperate", changeOperateDy);
            // One timestamp, taken before the loop, is shared by all records, so they all carry
            // the same createtime.
            s.set("createtime", now);
        });

    }
}
