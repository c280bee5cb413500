package kd.hr.haos.business.service.projectgroup.service;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 项目团队的项目信息服务：根项目团队持有项目信息（项目名称、编码、标识），下级项目团队取其根项目团队的项目信息
 */
public interface IProjectInfoService {

    /** 变更类型：非根项目团队变为根项目团队 */
    int TO_ROOT = 1;

    /** 变更类型：根项目团队变为下级项目团队 */
    int ROOT_TO_SUB = 2;

    /** 变更类型：下级项目团队仍为下级项目团队 */
    int SUB_TO_SUB = 3;

    /** 变更类型：根项目团队仍为根项目团队 */
    int ROOT_TO_ROOT = 4;

    /**
     * 是否为根项目团队（上级组织为行政组织，即没有上级项目团队）
     */
    boolean isRootProjectTeam(DynamicObject projectTeam);

    /**
     * 项目团队变更前后的变更类型
     *
     * @param dbProjectTeam 数据库中的当前项目团队
     * @param projectTeam 变更后的项目团队
     * @return TO_ROOT、ROOT_TO_SUB、SUB_TO_SUB 或 ROOT_TO_ROOT
     */
    int getChangeType(DynamicObject dbProjectTeam, DynamicObject projectTeam);
}
