/*
 * Queries and small helpers for project teams, which are haos_projteambaseinfo records, and for
 * their roles, member relations and cooperation relations. Most of the queries keep only enabled
 * records (enable = "1"), and most also keep only the current version. getSubProjectArray walks
 * the team hierarchy one level at a time. alterConfigWindow runs a two-pass confirmation through
 * operation variables: the first pass stores a message and stops, and a later pass that carries
 * the confirm result goes ahead. Each method builds its own service helper, so the class holds no
 * state besides constants.
 */
package kd.hr.haos.business.servicehelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 项目团队服务帮助类
 */
public class ProjectGroupServiceHelper {

    /** 操作已经用户确认时，操作参数中带有的变量 */
    public static final String CONFIRM_RESULT = "interactionconfirmresult";

    /** 需要用户确认时，待确认的提示信息写入操作参数的变量 */
    public static final String CONFIRM_MESSAGE = "interactionconfirmmessage";

    private static final String PROJECT_TEAM = "haos_projteambaseinfo";

    private ProjectGroupServiceHelper() {
    }

    /**
     * 去掉时分秒，只保留年月日；null 返回 null
     */
    public static Date formatDateYYYYMMDD(Date date) {
        if (date == null) {
            return null;
        }
        // Calendar.getInstance uses the default time zone, so the result is midnight in that zone:
        // 14:30:05.250 on some day becomes 00:00:00.000 on the same day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 按id查询启用的项目团队
     */
    public static DynamicObject[] getEnableProTeamDynArrById(Collection<Long> ids) {
        // No current-version condition is added here, unlike the lookup by number.
        QFilter filter = new QFilter("id", QCP.in, ids);
        filter.and("enable", QCP.equals, "1");
        return new HRBaseServiceHelper(PROJECT_TEAM).query(new QFilter[] {filter});
    }

    /**
     * 按编码查询启用的当前版本项目团队
     */
    public static DynamicObject[] getEnableProTeamDynArrByNumber(Collection<String> numbers) {
        QFilter filter = new QFilter("number", QCP.in, numbers);
        filter.and("enable", QCP.equals, "1");
        filter.and("iscurrentversion", QCP.equals, "1");
        return new HRBaseServiceHelper(PROJECT_TEAM).query(new QFilter[] {filter});
    }

    /**
     * 按条件查询项目团队
     */
    public static DynamicObject[] getProjectGroupByFilters(QFilter[] filters) {
        // Filters are passed through as given; no enable or version condition is added.
        return new HRBaseServiceHelper(PROJECT_TEAM).query(filters);
    }

    /**
     * 查询项目团队本身及其全部下级（多层）中启用的当前版本项目团队，可修改后保存
     *
     * @param ids 项目团队id
     * @return 项目团队及下级，没有时为空数组
     */
    public static DynamicObject[] getSubProjectArray(Collection<Long> ids) {
        // Breadth-first over parentorg: each round loads the teams of one level, and the next
        // round looks for children of the teams just found.
        HRBaseServiceHelper helper = new HRBaseServiceHelper(PROJECT_TEAM);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        QFilter currentFilter = new QFilter("iscurrentversion", QCP.equals, "1");
        List<DynamicObject> result = new ArrayList<>();
        // found holds every id already returned, so a team reached twice, or a loop of parents, is
        // neither added again nor walked again, and the loop ends.
        Set<Long> found = new HashSet<>();
        QFilter levelFilter = new QFilter("id", QCP.in, ids);
        while (true) {
            // Loaded as full objects rather than queried, so they can be saved back; a disabled or
            // non-current team stops the walk, and its children are not searched.
            DynamicObject[] level = helper.loadDynamicObjectArray(new QFilter[] {levelFilter, enableFilter, currentFilter});
            Set<Long> levelIds = new HashSet<>();
            for (DynamicObject team : level) {
                if (found.add(team.getLong("id"))) {
                    result.add(team);
                    levelIds.add(team.getLong("id"));
                }
            }
            // Ends when a level adds no new team: for ids {1}, with 2 a child of 1 and 3 a child
            // of 2, the rounds give {1}, {2}, {3}, then nothing, and [1, 2, 3] is returned.
            if (levelIds.isEmpty()) {
                return result.toArray(new DynamicObject[0]);
            }
            // The next round looks only at children of the teams this level added.
            levelFilter = new QFilter("parentorg.id", QCP.in, levelIds);
        }
    }

    /**
     * 查询项目团队下启用的当前版本项目角色（hbpm_positionhr 中行政组织为该项目团队的岗位）
     */
    public static DynamicObject[] queryProjectRoleByProjectTeamId(List<Long> projectTeamIds) {
        QFilter filter = new QFilter("adminorg.id", QCP.in, projectTeamIds);
        filter.and("enable", QCP.equals, "1");
        filter.and("iscurrentversion", QCP.equals, "1");
        return new HRBaseServiceHelper("hbpm_positionhr").query(new QFilter[] {filter});
    }

    /**
     * 查询有在职人员的项目团队：hrpi_empposorgrel 中行政组织为该项目团队、业务状态为生效（1）的当前版本任职
     *
     * @return 有在职人员的项目团队id
     */
    public static Set<Long> checkProjectGroupMembersById(List<Long> projectTeamIds) {
        QFilter filter = new QFilter("adminorg.id", QCP.in, projectTeamIds);
        filter.and("businessstatus", QCP.equals, "1");
        filter.and("iscurrentversion", QCP.equals, "1");
        // Only adminorg.id is read, and the set folds many members of one team into a single id.
        DynamicObject[] relations = new HRBaseServiceHelper("hrpi_empposorgrel")
            .queryOriginalArray("adminorg.id", new QFilter[] {filter});
        Set<Long> result = new HashSet<>();
        for (DynamicObject relation : relations) {
            result.add(relation.getLong("adminorg.id"));
        }
        return result;
    }

    /**
     * 查询项目团队当前启用的协作关系（haos_teamcooprel）
     */
    public static DynamicObject[] getCurEnableProTeamCoopArr(List<Long> projectTeamIds) {
        QFilter filter = new QFilter("orgteam.id", QCP.in, projectTeamIds);
        filter.and("enable", QCP.equals, "1");
        filter.and("iscurrentversion", QCP.equals, "1");
        return new HRBaseServiceHelper("haos_teamcooprel").query(new QFilter[] {filter});
    }

    /**
     * 项目团队id与其协作关系最晚生效日期的对应关系
     */
    public static Map<Long, Date> getProTeamOrgIdEffDateMap(DynamicObject[] coopRels) {
        Map<Long, Date> result = new HashMap<>(16);
        for (DynamicObject coopRel : coopRels) {
            Date bsed = coopRel.getDate("bsed");
            if (bsed != null) {
                // merge keeps the later of two dates: rows for team 7 dated day 5 and day 9 give 7
                // → day 9. Rows without bsed are skipped, so a team whose rows all lack it is
                // absent.
                result.merge(coopRel.getLong("orgteam.id"), bsed, (a, b) -> a.after(b) ? a : b);
            }
        }
        return result;
    }

    /**
     * 操作中的确认：无需确认或用户已确认（操作参数带有 interactionconfirmresult）时返回 true；
     * 否则把提示信息写入操作参数的 interactionconfirmmessage 并返回 false，由调用方取消操作。
     *
     * @param option 操作参数
     * @param needConfirm 是否需要确认
     * @param message 确认提示信息
     * @return 是否继续
     */
    public static boolean alterConfigWindow(OperateOption option, boolean needConfirm, String message) {
        // Either no confirmation is needed or the user has already confirmed, so go on without
        // touching option.
        if (!needConfirm || option.containsVariable(CONFIRM_RESULT)) {
            return true;
        }
        // The message is left in option for the caller to show; the caller must cancel, and only a
        // re-run that carries CONFIRM_RESULT makes the next call return true.
        option.setVariableValue(CONFIRM_MESSAGE, message);
        return false;
    }
}
