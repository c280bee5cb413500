/*
 * Checks a submitted project team's start date against up to three lower bounds, adding one
 * message per violated bound. The bounds are the establishment date, the parent organization's
 * earliest effective date, and, for the two confirm-change operations, the current stored
 * effective date. All dates first pass through ProjectGroupServiceHelper.formatDateYYYYMMDD, and
 * comparisons use the strict Date.before. A start date on the same day as a bound is therefore
 * accepted.
 */
package kd.hr.haos.business.service.projectgroup.valid.calibrator;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.login.utils.DateUtils;
import kd.hr.haos.business.domain.repository.prjorg.PRJOrgRepository;
import kd.hr.haos.business.service.projectgroup.bean.CalibratorBean;
import kd.hr.haos.business.service.projectgroup.valid.core.ProjectGroupValidContext;
import kd.hr.haos.business.service.projectgroup.valid.core.ProjectGroupValidService;
import kd.hr.haos.business.servicehelper.ProjectGroupServiceHelper;

/**
 * @description 项目团队通用校验器
 * 
 */
public class ProjectGroupCommonValidator implements ProjectGroupValidService {

    /**
     * 校验器接口实现
     * 
     * @param context 校验器上下文
     * 
     */
    @Override
    public List<CalibratorBean> valid(ProjectGroupValidContext context) {
        List<CalibratorBean> result = new ArrayList<>();
        // dateCheck appends directly into result, so valid returns every message found rather than
        // only the first.
        dateCheck(context, result);
        return result;
    }

    /**
     * 校验项目团队生效日期与成立日期、上级组织最早生效日期及当前版本生效日期的先后关系
     */
    private void dateCheck(ProjectGroupValidContext context, List<CalibratorBean> result) {
        // 前端传参dyn
        DynamicObject targetObject = context.getTargetObject();
        Date startDate = ProjectGroupServiceHelper.formatDateYYYYMMDD(targetObject.getDate("startdate"));
        Date establishDate = ProjectGroupServiceHelper.formatDateYYYYMMDD(targetObject.getDate("establishmentdate"));
        // The dotted path reads the firstbsed field of the referenced parent organization.
        Date parentFirstBSed = ProjectGroupServiceHelper.formatDateYYYYMMDD(targetObject.getDate("parentorg.firstbsed"));
        String proNumber = targetObject.getString("number");

        // 校验项目团队生效日期是否早于项目团队的成立日期
        if (startDate != null && startDate.before(establishDate)) {
            String message = String.format(Locale.ROOT,
                ResManager.loadKDString("%1$s：生效日期不能早于项目团队的成立日期%2$s，请修改", "ProjectGroupCommonValidator_2",
                    "hrmp-haos-business", new Object[0]),
                proNumber, DateUtils.formatDate(establishDate, new Object[] {"yyyy-MM-dd"}));
            result.add(new CalibratorBean(message, false));
        }

        // 校验项目团队生效日期是否早于上级组织最早生效日期，变更类型为donothing_save_rel时跳过
        // 项目团队生效日期：页面选择的日期
        // 项目团队上级组织最早生效日期：目标项目团队的parentorg.firstbsed
        if (!"donothing_save_rel".equals(context.getChangeType()) && startDate != null && parentFirstBSed != null
                && startDate.before(parentFirstBSed)) {
            String message =
                String.format(Locale.ROOT, ResManager.loadKDString("%1$s：生效日期不能早于上级组织的最早生效日期%2$s，请修改",
                    "ProjectGroupCommonValidator_1", "hrmp-haos-business", new Object[0]), proNumber,
                    DateUtils.formatDate(parentFirstBSed, new Object[] {"yyyy-MM-dd"}));
            result.add(new CalibratorBean(message, false));
        }

        // 确认变更基础信息或上级组织时，生效日期不能早于当前版本的生效日期
        if ("donothing_confirmchangeinfo".equals(context.getChangeType()) || "donothing_confirmchangeparent".equals(context.getChangeType())) {
            // The boid is used as the primary key of the original record, whose bsed is the team's
            // current effective date. The first returned row is the one compared.
            DynamicObject[] curHisProjectTeam = PRJOrgRepository.getInstance().queryOriginalByPks("id, bsed",
                Sets.newHashSet(targetObject.getLong("boid")));
            Date curHisBsed = ProjectGroupServiceHelper.formatDateYYYYMMDD(curHisProjectTeam[0].getDate("bsed"));
            // Example: a current effective date on day 10 rejects a start on day 9 and accepts day
            // 10.
            if (startDate != null && startDate.before(curHisBsed)) {
                String message = String.format(
                    ResManager.loadKDString("%1$s：生效日期不能早于当前生效日期%2$s，请修改", "ProjectGroupCommonValidator_3",
                        "hrmp-haos-business", new Object[0]),
                    targetObject.getString("number"), DateUtils.formatDate(curHisBsed, new Object[] {"yyyy-MM-dd"}));
                result.add(new CalibratorBean(message, false));
            }
        }
    }

}
