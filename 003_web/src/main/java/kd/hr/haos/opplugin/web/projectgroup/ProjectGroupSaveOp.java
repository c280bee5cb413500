/*
 * Validates and saves new project teams, then attaches control strategies to them. Inside the
 * transaction, each root team in the batch gets a freshly generated identity string. The whole
 * batch is then passed to ProjectGroupBaseService.saveNew, and the returned response is handed to
 * the change-event handler. The event id from that response is kept in the eventId field. After
 * the transaction, the saved ids are collected and passed to ProjStrategyService to add control
 * strategies.
 */
package kd.hr.haos.opplugin.web.projectgroup;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.hr.haos.business.service.projectgroup.service.IProjectInfoService;
import kd.hr.haos.business.service.projectgroup.service.ProjChangeEventService;
import kd.hr.haos.business.service.projectgroup.service.ProjStrategyService;
import kd.hr.haos.business.service.projectgroup.service.ProjectGroupBaseService;
import kd.hr.haos.business.service.projectgroup.service.ProjectInfoService;
import kd.hr.haos.common.constants.projectgroup.ProjectGroupMDConstants;
import kd.hr.haos.opplugin.web.projectgroup.validate.ProjectGroupSaveValidator;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;

/**
 * hr-haos-opplugin
 * 项目团队新增
 */
public class ProjectGroupSaveOp extends HRCoreBaseBillOp implements ProjectGroupMDConstants {

    private static final Log LOG = LogFactory.getLog(ProjectGroupSaveOp.class);

    /**
     * 保存生成的事件id
     */
    private long eventId;

    /**
     * Used only by setProjectIdentity to decide which entities are root project teams.
     */
    private IProjectInfoService projectInfoService = new ProjectInfoService();

    @Override
    public void onAddValidators(AddValidatorsEventArgs event) {
        // ProjectGroupSaveValidator checks disabled teams, incomplete cooperation entries and
        // calibrator rules before this save runs.
        event.addValidator(new ProjectGroupSaveValidator());
    }

    /**
     * 保存 事务开始前处理
     *
     * @param eventArgs 事务开始前参数
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs eventArgs) {
        DynamicObject[] dataEntities = eventArgs.getDataEntities();
        //设置项目标识
        setProjectIdentity(dataEntities);
        // Only the first entity of the batch is written to the log.
        LOG.info("项目团队新增 dataEntities={}", dataEntities[0]);
        HisResponse<BatchVersionChangeRespData> hisResponse = ProjectGroupBaseService.getInstance().saveNew(dataEntities, 0L);
        // The event id comes from the data part of the save response.
        eventId = hisResponse.getData().getEventId();
        ProjChangeEventService.handleChangeEventHis(hisResponse, "haos_projteambaseinfo", null);
    }

    /**
     * 为根项目团队设置项目标识
     */
    private void setProjectIdentity(DynamicObject[] dataEntities) {
        //新增的项目批量生成唯一的统一标识
        String[] ids = ORM.create().genStringIds("haos_projteambaseinfo", dataEntities.length);
        // One id is generated per entity, so ids[i] lines up with dataEntities[i]; a non-root
        // entity leaves its id unused. For example, a batch of three where only the second is root
        // uses only ids[1].
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dataEntity = dataEntities[i];
            if (projectInfoService.isRootProjectTeam(dataEntity)) {
                dataEntity.set("projectidentify", ids[i]);
            }
        }
    }

    /**
     * 在事务提交后的处理
     *
     * @param e 操作后参数
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Read after the transaction, so these are the ids the save assigned.
        List<Long> newOrgIdList = Stream.of(dataEntities).map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
        //添加管控策略
        ProjStrategyService.INSTANCE.addStrategy(newOrgIdList);
    }
}
