/*
 * Saves changes to a project team master record, including the parent-adjust operation
 * "donothing_confirmchangeparent". beginOperationTransaction first compares the in-memory team
 * with its stored version to decide whether a new project identifier is needed and whether to ask
 * for confirmation. If not cancelled, it copies each team's admin org into "org", captures
 * strategy update parameters, and runs the history-versioned change. For a parent adjustment it
 * also syncs project roles and cooperation relations before queuing change events. The fields list
 * and hisResponse carry results to afterExecuteOperationTransaction. The showConfirm flag carries
 * the decision from setProjectInfoIdentity to showConfirm, so those two must run in that order.
 */
package kd.hr.haos.opplugin.web.projectgroup;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.prjorg.PRJOrgRepository;
import kd.hr.haos.business.domain.service.impl.teamcoop.TeamCoopRelServiceImpl;
import kd.hr.haos.business.service.adminorg.bean.TeamCoopRelBO;
import kd.hr.haos.business.service.projectgroup.service.IProjectInfoService;
import kd.hr.haos.business.service.projectgroup.service.LocaleStringComparator;
import kd.hr.haos.business.service.projectgroup.service.ProTeamMsgService;
import kd.hr.haos.business.service.projectgroup.service.ProjChangeEventService;
import kd.hr.haos.business.service.projectgroup.service.ProjStrategyService;
import kd.hr.haos.business.service.projectgroup.service.ProjectGroupBaseService;
import kd.hr.haos.business.service.projectgroup.service.ProjectInfoService;
import kd.hr.haos.business.util.LogUtil;
import kd.hr.haos.business.util.OpConfirmHelper;
import kd.hr.haos.business.util.TimeLogger;
import kd.hr.haos.common.constants.projectgroup.ProjectGroupMDConstants;
import kd.hr.haos.common.model.prj.OpParam;
import kd.hr.haos.opplugin.web.projectgroup.validate.ProjectGroupSaveValidator;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;

/**
 * @Description: 项目团队主数据修改保存
 *
 */
public class ProjectGroupChangeOp extends HRCoreBaseBillOp implements ProjectGroupMDConstants {

    private static final Log LOGGER = LogFactory.getLog(ProjectGroupChangeOp.class);

    /**
     * A new id is generated for each operation from the haos_projteambaseinfo sequence and passed
     * to change.
     */
    private long eventId;
    /**
     * showConfirm 是否显示修改项目名称确认框
     */
    private boolean showConfirm = false;
    /**
     * Captured before the change is computed and consumed in afterExecuteOperationTransaction by
     * updateStrategy.
     */
    List<Map<String,Object>> list;
    private IProjectInfoService projectInfoService = new ProjectInfoService();

    private HisResponse<BatchVersionChangeRespData> hisResponse;

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ProjectGroupSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 项目身份标识设置
        setProjectInfoIdentity(e.getDataEntities());

        // 项目团队名称确认框显示
        boolean isOk = showConfirm(e);
        // A refused confirmation cancels the operation before any id is generated or data changed.
        // The projectidentify set in setProjectInfoIdentity is then never saved.
        if (!isOk) {
            e.setCancelOperation(true);
            return;
        }

        eventId = ORM.create().genLongId("haos_projteambaseinfo");
        DynamicObject[] dataEntities = e.getDataEntities();
        // With no entities the method stops after generating eventId, so hisResponse and list stay
        // unset.
        if (dataEntities.length == 0) {
            return;
        }

        // 设置组织，审批发起会使用
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("org", dataEntity.getDynamicObject("belongadminorg.org"));
        }
        OpParam opParam = new OpParam();
        opParam.setOpType(e.getOperationKey());

        // 1.获取更新策略所需的参数
        list = ProjStrategyService.INSTANCE.getUpdateStrategyParam(dataEntities);

        // 2.变更计算
        TIME_LOGGER.start();
        // The static TIME_LOGGER is started here and checked after change and after role sync, so
        // it records timings around these steps.
        hisResponse = ProjectGroupBaseService.getInstance().change(dataEntities, eventId, opParam);
        TIME_LOGGER.check("after change");
        // 如果是调整项目团队，下级项目团队需要同步，下级项目角色需要同步
        if ("donothing_confirmchangeparent".equals(e.getOperationKey()) && !CollectionUtils.isEmpty(hisResponse.getData().getVersionChangeRespDataList())) {
            synPrjRoleOrg(hisResponse.getData().getVersionChangeRespDataList().get(0).getNewDynamicObjects());
            changeParentRole(dataEntities);
            changeCoopRel(dataEntities[0]);
        }
        // 3.项目团队变更事件入队
        TIME_LOGGER.check("after synPrjRoleOrg");
        // The change events are queued from the history response. This is the only call here that
        // passes true as the third argument.
        ProjChangeEventService.handleChangeEventHis(hisResponse, "haos_projteambaseinfo", true);
    }

    /**
     * Builds one map per entity and sends the list to hbpm's IProjectRoleService.changeParentRole.
     * For example, a team with boid 10, no parent project team and admin org 20 gives
     * {projectId=10, newParentId=20}. A team with parent project team 30 gives newParentId 30.
     */
    private void changeParentRole(DynamicObject[] dataEntities) {
        List<Map<String, Long>> list = new ArrayList<>(16);
        for(DynamicObject dataEntity : dataEntities){
            HashMap<String, Long> map = new HashMap<>(8);
            long parentId;
            DynamicObject parentProject = dataEntity.getDynamicObject("parentprojectteam");
            if (parentProject == null) {
                DynamicObject parentAdmin = dataEntity.getDynamicObject("belongadminorg");
                parentId = parentAdmin.getLong("id");
            } else {
                parentId = parentProject.getLong("id");
            }
            map.put("projectId", dataEntity.getLong("boid"));
            map.put("newParentId", parentId);
            list.add(map);
        }
        HRMServiceHelper.invokeHRMPService("hbpm", "IProjectRoleService", "changeParentRole", new Object[]{list});
    }

    private void synPrjRoleOrg(DynamicObject[] prjTeams){
        // 只同步id与boid不同的项目团队数据
        List<DynamicObject> filteredPrjTeamList = Arrays.stream(prjTeams).filter(prjTeam -> prjTeam.getLong("id") != prjTeam.getLong("boid")).collect(Collectors.toList());
        // The response is only logged and not checked, so a failure reported in it does not stop
        // the operation.
        Map<String, Object> response = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hbpm", "IProjectRoleService", "changeProjectRoleOrg", new Object[]{filteredPrjTeamList});
        new LogUtil(LOGGER).infoIfEnabled(() -> String.format("invoke hbpm's IProjectRoleService's changeProjectRoleOrg success with response: %s", response));
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Uses the parameters captured in beginOperationTransaction before the change was
        // computed.
        ProjStrategyService.INSTANCE.updateStrategy(list);
        ProTeamMsgService.getInstance().sendProTeamChgMsg(hisResponse);
    }


    /**
     * 按新的上级同步项目团队的协作关系
     * @param dataEntity
     */
    private void changeCoopRel(DynamicObject dataEntity) {
        // The parent is resolved the same way as in changeParentRole: the parent project team if
        // set, otherwise belongadminorg. The relation object takes boid, the literal 1010L, the
        // parent id and 0, becomes effective on the team's bsed, and is applied through ChangeOne.
        long boId = dataEntity.getLong("boid");

        long parentId;
        DynamicObject parentProject = dataEntity.getDynamicObject("parentprojectteam");
        if (parentProject == null) {
            DynamicObject parentAdmin = dataEntity.getDynamicObject("belongadminorg");
            parentId = parentAdmin.getLong("id");
        } else {
            parentId = parentProject.getLong("id");
        }
        TeamCoopRelBO teamCoopRelBO = new TeamCoopRelBO(boId, 1010L
                , parentId, 0);
        teamCoopRelBO.setEffDate(dataEntity.getDate("bsed"));
        TeamCoopRelServiceImpl.getInstance().ChangeOne(teamCoopRelBO);
    }

    /**
     * Reads only the first entity and loads its stored version by boid. getChangeType then yields
     * a case from 1 to 4, and any other value throws KDBizException. The method may set a new
     * projectidentify on the in-memory team and switch on the confirmation flag.
     */
    private void setProjectInfoIdentity(DynamicObject[] dataEntity) {
        // 传递变更的项目团队
        DynamicObject memoryPJTDy = dataEntity[0];

        // 按boid查询数据库中的当前项目团队
        DynamicObject[] dbPJTDys = PRJOrgRepository.getInstance().queryByPks(
                "id, projectname, projectidentify, rootprojectteam.projectidentify, rootprojectteam.projectname, belongadminorg.id, parentorg.otclassify.id",
                Sets.newHashSet(memoryPJTDy.getLong("boid")));

        // 当前数据库中的项目团队
        DynamicObject dbCurPJTDy = dbPJTDys[0];
        // 根项目、非根项目、跨业务单元的项目、一般变更的项目
        int changeType = projectInfoService.getChangeType(dbCurPJTDy, memoryPJTDy);
        switch (changeType) {
            // Case 1 always generates a new string identifier and always asks for confirmation.
            case 1:
                // 添加个标识，在后台生效
                memoryPJTDy.set("projectidentify", ORM.create().genStringId("haos_projteambaseinfo"));
                setShowConfirm(true);
                break;
            // Case 2 sets the flag and has no break, so it falls into the case 3 check, which can
            // only set the flag again.
            case 2:
                setShowConfirm(true);
            case 3:
                // Case 3 asks for confirmation only when the root project name differs between the
                // stored and in-memory team.
                if(!HRStringUtils.equals(dbCurPJTDy.getString("rootprojectteam.projectname"), memoryPJTDy.getString("rootprojectteam.projectname"))){
                    setShowConfirm(true);
                }
                break;
            case 4:
                // 是否跨业务单元流转、项目名称是否更改
                boolean isBelongAdOrgChanged = memoryPJTDy.getLong("belongadminorg.id") != dbCurPJTDy.getLong("belongadminorg.id");
                boolean isProjectNameChanged = !new LocaleStringComparator().compareAllMatch(
                    dbCurPJTDy.getLocaleString("projectname"), memoryPJTDy.getLocaleString("projectname"));
                if (isBelongAdOrgChanged && isProjectNameChanged) {
                    // 跨业务单元流转且项目名称更改时重新生成项目标识
                    memoryPJTDy.set("projectidentify", ORM.create().genStringId("haos_projteambaseinfo"));
                    setShowConfirm(true);
                }
                break;
            default:
                throw new KDBizException("projectInfoService change type not supported");
        }
    }

    /**
     * 显示确认框
     * @param e
     * @return [true 保存, false 取消]
     */
    private boolean showConfirm(BeginOperationTransactionArgs e) {
        //如果是调整项目团队 不同于变更项目团队 做判断
        if(HRStringUtils.equals(e.getOperationKey(), "donothing_confirmchangeparent")){
            // 是否显示修改项目名称确认框
            boolean isProjectInfoIdentityChanged = isShowConfirm();
            // Only the parent-adjust operation with the flag set reaches the prompt; every other
            // case returns true.
            if (isProjectInfoIdentityChanged) {
                // 传递变更的项目团队
                DynamicObject memoryPJTDy = e.getDataEntities()[0];
                // 查询当前项目团队及父级项目团队
                DynamicObject[] dbPJTDys = PRJOrgRepository.getInstance().queryByPks(
                    "id, rootprojectteam.projectidentify, rootprojectteam.projectname",
                    Sets.newHashSet(memoryPJTDy.getLong("boid"), memoryPJTDy.getLong("parentorg.id")));
                // 当前数据库中的项目团队
                Map<Long, DynamicObject> idVsDbPJTDy = Arrays.stream(dbPJTDys).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
                DynamicObject dbCurPJTDy = idVsDbPJTDy.get(memoryPJTDy.getLong("boid"));
                DynamicObject dbParentPJTDy = idVsDbPJTDy.get(memoryPJTDy.getLong("parentorg.id"));
                // 按照项目团队是否是根节点来定提示语。非根节点需要提前查询所属根信息
                String newProjectName = projectInfoService.isRootProjectTeam(memoryPJTDy) ? memoryPJTDy.getString("projectname")
                    : dbParentPJTDy.getString("rootprojectteam.projectname") ;
                String message = String.format(ResManager.loadKDString("项目将从“%1$s”变更为“%2$s”",
                    "ProjectGroupChangeOp_0", "hrmp-haos-opplugin"), dbCurPJTDy.getString("rootprojectteam.projectname"), newProjectName);
                // The prompt is keyed by this class's name, and its boolean result decides whether
                // the operation continues.
                return OpConfirmHelper.showConfirmMessage(this.operateOption, ProjectGroupChangeOp.class.getName(), message);
            }
        }
        // 默认不拦截
        return true;
    }

    private boolean isShowConfirm() {
        return showConfirm;
    }

    private void setShowConfirm(boolean showConfirm) {
        this.showConfirm = showConfirm;
    }

    /**
     * Static, so a single timer is shared by every instance of this plugin.
     */
    public static final TimeLogger TIME_LOGGER = TimeLogger.create();

}
