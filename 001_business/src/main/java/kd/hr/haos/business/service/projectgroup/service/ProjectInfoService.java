/*
 * Classifies a project team as root or sub from its parent organisation, and compares a stored
 * version with an incoming one to name the kind of parent change.
 */
package kd.hr.haos.business.service.projectgroup.service;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 项目团队的项目信息服务
 */
public class ProjectInfoService implements IProjectInfoService {

    /** 组织团队分类：行政组织 */
    private static final long OT_CLASSIFY_ADMIN_ORG = 1010L;

    /**
     * 上级组织的组织团队分类为行政组织时是根项目团队；上级组织没有分类时，以没有上级项目团队为根项目团队
     */
    @Override
    public boolean isRootProjectTeam(DynamicObject projectTeam) {
        long parentOtClassify = projectTeam.getLong("parentorg.otclassify.id");
        // Example: a parent classified 1020 returns false and 1010 returns true; only 0 falls back
        // to the parent project team check.
        if (parentOtClassify != 0L) {
            return parentOtClassify == OT_CLASSIFY_ADMIN_ORG;
        }
        return projectTeam.getDynamicObject("parentprojectteam") == null;
    }

    @Override
    public int getChangeType(DynamicObject dbProjectTeam, DynamicObject projectTeam) {
        // Stored version against incoming: for example, a sub that becomes a root gives TO_ROOT.
        boolean wasRoot = isRootProjectTeam(dbProjectTeam);
        boolean isRoot = isRootProjectTeam(projectTeam);
        if (isRoot) {
            return wasRoot ? ROOT_TO_ROOT : TO_ROOT;
        }
        return wasRoot ? ROOT_TO_SUB : SUB_TO_SUB;
    }
}
