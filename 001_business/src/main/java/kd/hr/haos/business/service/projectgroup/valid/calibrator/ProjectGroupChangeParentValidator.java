/*
 * Rejects a project team change of parent organization that keeps the same parent. It loads the
 * team's current version by boid and compares that version's parentorg id with the parentorg on
 * the context's target object. A match adds one message to the returned list.
 */
package kd.hr.haos.business.service.projectgroup.valid.calibrator;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.projectgroup.bean.CalibratorBean;
import kd.hr.haos.business.service.projectgroup.valid.core.ProjectGroupValidContext;
import kd.hr.haos.business.service.projectgroup.valid.core.ProjectGroupValidService;
import kd.hr.haos.common.constants.projectgroup.ProjectGroupMDConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description 项目团队调上级组织校验器
 * 
 */
public class ProjectGroupChangeParentValidator implements ProjectGroupValidService, ProjectGroupMDConstants {

    /**
     * 校验器接口实现
     * 
     * @param context 校验器上下文
     * 
     */
    @Override
    public List<CalibratorBean> valid(ProjectGroupValidContext context) {
        // 传参dyn
        DynamicObject targetObject = context.getTargetObject();
        // 项目团队
        HRBaseServiceHelper projectService = new HRBaseServiceHelper("haos_projteambaseinfo");
        // 项目团队Boid
        Long boId = targetObject.getLong("boid");
        // The boid filter together with the current-version filter selects the live version. The
        // comparison is therefore against stored data, not against the submitted record.
        QFilter boidFiter = new QFilter("boid", "=", boId);
        // 当前版本过滤器
        QFilter isCurrentVersionFilger = new QFilter("iscurrentversion", "=", "1");
        // 查询当前版本的项目团队
        DynamicObject projectTeamDyn = projectService.queryOne("id, parentorg",
            new QFilter[] {boidFiter, isCurrentVersionFilger});

        // Parent chosen on the page, read from the submitted object.
        DynamicObject parentorgFromView = targetObject.getDynamicObject("parentorg");
        DynamicObject parentorgFromDB = projectTeamDyn.getDynamicObject("parentorg");
        List<CalibratorBean> result = new ArrayList<>();

        // 如果上级组织没有修改，提示“未更改项目团队上级组织，不可保存”
        if (Objects.nonNull(parentorgFromView) && Objects.nonNull(parentorgFromDB) && parentorgFromView.getLong("id") == parentorgFromDB.getLong("id")) {
            String message = ResManager.loadKDString("未更改项目团队上级组织，不可保存", "ProjectGroupChangeParentValidator_1", "hrmp-haos-business",
                new Object[0]);
            result.add(new CalibratorBean(message, false));
        }
        // The list stays empty when the parent actually changed.
        return result;
    }
}
