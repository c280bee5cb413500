/*
 * Holds one project team and its op code, runs the matching validators against itself and collects
 * their results into one list. valid can be called repeatedly, and each call builds new validator
 * instances.
 */
package kd.hr.haos.business.service.projectgroup.valid.core;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.service.projectgroup.bean.CalibratorBean;
import kd.hr.haos.business.service.projectgroup.valid.calibrator.ProjectGroupChangeParentValidator;
import kd.hr.haos.business.service.projectgroup.valid.calibrator.ProjectGroupCommonValidator;

/**
 * 项目团队校验器上下文：持有被校验的项目团队与变更类型（操作码），按变更类型创建并执行校准器
 */
public class ProjectGroupValidContext {

    /** 调整上级组织的确认操作 */
    private static final String CONFIRM_CHANGE_PARENT = "donothing_confirmchangeparent";

    /** 被校验的项目团队 */
    private final DynamicObject targetObject;

    /** 变更类型（操作码） */
    private final String changeType;

    public ProjectGroupValidContext(DynamicObject targetObject, String changeType) {
        this.targetObject = targetObject;
        this.changeType = changeType;
    }

    public DynamicObject getTargetObject() {
        return targetObject;
    }

    public String getChangeType() {
        return changeType;
    }

    /**
     * 执行校准器：通用校验总是执行，上级组织未变更的校验只在调整上级组织时执行
     *
     * @return 全部校准器的结果，按校准器顺序
     */
    public List<CalibratorBean> valid() {
        // Order is fixed: common checks first, then the parent-change checks, and the results keep
        // that order; a null or any other change type runs only the common checks.
        List<ProjectGroupValidService> calibrators = new ArrayList<>(2);
        calibrators.add(new ProjectGroupCommonValidator());
        if (CONFIRM_CHANGE_PARENT.equals(changeType)) {
            calibrators.add(new ProjectGroupChangeParentValidator());
        }
        List<CalibratorBean> result = new ArrayList<>();
        for (ProjectGroupValidService calibrator : calibrators) {
            // Each validator reads the team and the change type back through this context.
            result.addAll(calibrator.valid(this));
        }
        return result;
    }
}
