/*
 * Saves project-team versions that are already set to enabled through the shared base service,
 * then mirrors them to organisation teams. Callers must set the list and every version field
 * first, since nothing is filled in here, and no strategy or role is touched.
 */
package kd.hr.haos.business.service.projectgroup.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;

/**
 * 项目团队启用：把已设为启用（含生效日期与变更信息）的项目团队保存为新版本
 */
public class ProjectGroupEnableService {

    private List<DynamicObject> pjtList = new ArrayList<>();

    public void setPjtList(List<DynamicObject> pjtList) {
        this.pjtList = pjtList;
    }

    /**
     * 启用项目团队并同步组织团队
     *
     * @return 历史模型的变更结果
     */
    public HisResponse<BatchVersionChangeRespData> enable() {
        DynamicObject[] projectTeams = pjtList.toArray(new DynamicObject[0]);
        ProjectGroupBaseService baseService = ProjectGroupBaseService.getInstance();
        // Event id 0 keeps the event id generated by the history model.
        HisResponse<BatchVersionChangeRespData> response = baseService.saveVersions(projectTeams, 0L);
        baseService.syncOrgTeam(projectTeams);
        return response;
    }
}
