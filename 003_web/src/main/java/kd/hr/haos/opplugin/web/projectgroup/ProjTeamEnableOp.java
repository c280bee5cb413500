/*
 * Re-enables selected project teams. beginOperationTransaction reloads the selected records and
 * sets enable to "1", the effective date to now, and fixed change-operate, change-type and
 * change-scene references. It then hands the records to ProjectGroupEnableService. The resulting
 * history response is kept in a field, so afterExecuteOperationTransaction can send the team
 * change message and enable strategies keyed by each entity's boid.
 */
package kd.hr.haos.opplugin.web.projectgroup;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.haos.business.service.projectgroup.service.ProTeamMsgService;
import kd.hr.haos.business.service.projectgroup.service.ProjStrategyService;
import kd.hr.haos.business.service.projectgroup.service.ProjectGroupEnableService;
import kd.hr.haos.common.constants.projectgroup.ProjectGroupMDConstants;
import kd.hr.haos.opplugin.web.projectgroup.validate.ProjTeamEnableValidator;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;

/**
 * 反禁用操作，变更类型为反禁用
 *
 */
public class ProjTeamEnableOp extends HRCoreBaseBillOp implements ProjectGroupMDConstants {

       /**
        * Set in beginOperationTransaction and read in afterExecuteOperationTransaction, so the
        * message step depends on the transaction step having run on the same plugin instance.
        */
       HisResponse<BatchVersionChangeRespData> hisResponse;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These fields are added to the loaded properties. boid in particular is read from the
        // operation entities when strategies are enabled.
        e.getFieldKeys().add("enable");
        e.getFieldKeys().add("boid");
        e.getFieldKeys().add("parentorg");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ProjTeamEnableValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();

        Set<Long> selectIdSet = Arrays.stream(dataEntities).map(s -> s.getLong("id")).collect(Collectors.toSet());

        //查询选中的项目团队下的主数据
        HRBaseServiceHelper projectInfoDAO = new HRBaseServiceHelper("haos_projteambaseinfo");
        QFilter[] filters = {new QFilter("id", "in", selectIdSet)};
        // The records are reloaded by id, so the stored versions are modified and passed on
        // instead of the form entities.
        DynamicObject[] projectSelectedDynArr = projectInfoDAO.loadDynamicObjectArray(filters);


        Date nowDate = HRDateTimeUtils.getNowDate();

        // Each reference record is loaded once and the same object is assigned to every team.
        // Operate and type come from constants and the scene uses the literal id 1030L.
        DynamicObject changeInfoOperateDy = BusinessDataServiceHelper.loadSingle(ProjectGroupMDConstants.CHANGE_OPERATE_ENABLE, "haos_projchangeoperate");
        DynamicObject changeInfoTypeDy = BusinessDataServiceHelper.loadSingle(ProjectGroupMDConstants.CHANGETYPE_ENABLE, "haos_projchangetype");
        DynamicObject changeInfoSceneDy = BusinessDataServiceHelper.loadSingle(1030L, "haos_projchangescene");

        Arrays.stream(projectSelectedDynArr).forEach(pjt -> {
            pjt.set("enable", "1");

            pjt.set("bsed", nowDate);
            pjt.set("changeoperate", changeInfoOperateDy);
            pjt.set("changetype", changeInfoTypeDy);
            pjt.set("changescene", changeInfoSceneDy);
        });

        ProjectGroupEnableService projectGroupEnableService = new ProjectGroupEnableService();
        projectGroupEnableService.setPjtList(Arrays.asList(projectSelectedDynArr));
        // The service works on the list set just before, so setPjtList must be called before
        // enable.
        hisResponse = projectGroupEnableService.enable();
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        ProTeamMsgService.getInstance().sendProTeamChgMsg(hisResponse);

        // Strategies are enabled by boid, not id, and this runs without checking operationResult.
        List<Long> idList = Arrays.stream(e.getDataEntities()).map(dy -> dy.getLong("boid")).collect(Collectors.toList());
        ProjStrategyService.INSTANCE.enableStrategy(idList);
    }
}
