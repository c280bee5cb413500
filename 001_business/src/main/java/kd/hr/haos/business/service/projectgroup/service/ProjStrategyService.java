/*
 * Keeps one control-strategy row per project team, keyed by the team's boid, and keeps its org in
 * step with the team's business organisation. addStrategy creates enabled rows for newly saved
 * teams. getUpdateStrategyParam must run before a change is saved, because it compares the
 * incoming business organisation with the stored current version. Its result is passed to
 * updateStrategy once the change has been saved. disableStrategy and enableStrategy only flip the
 * enable flag of rows that already exist, and every method goes through the one helper bound to
 * the strategy entity.
 */
package kd.hr.haos.business.service.projectgroup.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.servicehelper.ProjectGroupServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 项目团队管控策略：每个项目团队（boid）一条策略（haos_projstrategy：projectteam 项目团队boid、org 管控的业务组织、
 * enable 是否启用），业务组织取项目团队的业务组织（org）
 */
public enum ProjStrategyService {

    INSTANCE;

    private static final String STRATEGY = "haos_projstrategy";

    private static final String PROJECT_TEAM = "haos_projteambaseinfo";

    /** 更新参数的键：项目团队boid */
    public static final String KEY_PROJECT_TEAM = "projectteam";

    /** 更新参数的键：原业务组织id */
    public static final String KEY_OLD_ORG = "oldorg";

    /** 更新参数的键：新业务组织id */
    public static final String KEY_NEW_ORG = "neworg";

    /**
     * Shared by all methods of the single enum instance for loading, creating and saving strategy
     * rows.
     */
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(STRATEGY);

    /**
     * 为新增的项目团队添加启用的管控策略
     *
     * @param projectTeamIds 项目团队id（新增时即boid）
     */
    public void addStrategy(List<Long> projectTeamIds) {
        // Teams are read back from the database by id, so the strategy gets the org that was saved
        // with the team; ids with no stored team produce no strategy.
        DynamicObject[] teams = new HRBaseServiceHelper(PROJECT_TEAM)
            .query(new QFilter[] {new QFilter("id", QCP.in, projectTeamIds)});
        List<DynamicObject> strategies = new ArrayList<>(teams.length);
        for (DynamicObject team : teams) {
            DynamicObject strategy = helper.generateEmptyDynamicObject();
            // A team whose boid is still zero falls back to its own id, which for a newly added
            // team is the same value.
            strategy.set("projectteam", team.getLong("boid") != 0L ? team.getLong("boid") : team.getLong("id"));
            strategy.set("org", team.getLong("org.id"));
            strategy.set("enable", "1");
            strategies.add(strategy);
        }
        // All new rows are written in one save call.
        helper.save(strategies.toArray(new DynamicObject[0]));
    }

    /**
     * 变更前取得需要更新策略的项目团队：业务组织（org）与数据库中当前版本不同的项目团队及其启用的下级项目团队
     *
     * @param projectTeams 变更后的项目团队（所属行政组织与业务组织在此按新的上级补齐，同变更保存）
     * @return 每个项目团队一条：项目团队boid、原业务组织id、新业务组织id
     */
    public List<Map<String, Object>> getUpdateStrategyParam(DynamicObject[] projectTeams) {
        // fillOrgInfo is applied first so that org.id below already reflects the new parent,
        // exactly as it will be saved.
        Arrays.stream(projectTeams).forEach(ProjectGroupBaseService.getInstance()::fillOrgInfo);
        List<Map<String, Object>> result = new ArrayList<>();
        Set<Long> boIds = Arrays.stream(projectTeams).map(team -> team.getLong("boid")).collect(Collectors.toSet());
        Map<Long, Long> boIdVsDbOrg = new HashMap<>(boIds.size());
        // Rows are matched with id in the boids, so only rows whose id equals a boid (current
        // versions) count; a boid with no stored row yields old org 0.
        new HRBaseServiceHelper(PROJECT_TEAM).queryOriginalCollection("id, org.id", new QFilter[] {new QFilter("id", QCP.in, boIds)})
            .forEach(row -> boIdVsDbOrg.put(row.getLong("id"), row.getLong("org.id")));
        for (DynamicObject team : projectTeams) {
            long oldOrgId = boIdVsDbOrg.getOrDefault(team.getLong("boid"), 0L);
            long newOrgId = team.getLong("org.id");
            // Example: stored org 100 and new org 100 gives no rows; stored 100 and new 200 gives
            // one row per team returned for that boid, each with old 100 and new 200.
            if (oldOrgId == newOrgId) {
                continue;
            }
            for (DynamicObject subTeam : ProjectGroupServiceHelper.getSubProjectArray(Arrays.asList(team.getLong("boid")))) {
                Map<String, Object> param = new HashMap<>(4);
                param.put(KEY_PROJECT_TEAM, subTeam.getLong("boid"));
                param.put(KEY_OLD_ORG, oldOrgId);
                param.put(KEY_NEW_ORG, newOrgId);
                result.add(param);
            }
        }
        return result;
    }

    /**
     * 按 getUpdateStrategyParam 的结果把策略改到新的业务组织；没有策略的项目团队新建启用的策略
     */
    public void updateStrategy(List<Map<String, Object>> params) {
        if (CollectionUtils.isEmpty(params)) {
            return;
        }
        List<DynamicObject> strategies = new ArrayList<>(params.size());
        for (Map<String, Object> param : params) {
            // Strategies are loaded one team at a time, and only the first match is changed.
            DynamicObject[] exists = loadStrategies(Arrays.asList((Long) param.get(KEY_PROJECT_TEAM)));
            DynamicObject strategy = exists.length > 0 ? exists[0] : helper.generateEmptyDynamicObject();
            // A team without a strategy gets a new enabled row, while an existing row keeps its
            // enable flag and only its org changes.
            if (exists.length == 0) {
                strategy.set("projectteam", param.get(KEY_PROJECT_TEAM));
                strategy.set("enable", "1");
            }
            strategy.set("org", param.get(KEY_NEW_ORG));
            strategies.add(strategy);
        }
        helper.save(strategies.toArray(new DynamicObject[0]));
    }

    /**
     * 禁用项目团队的策略
     */
    public void disableStrategy(List<Long> projectTeamIds) {
        setEnable(projectTeamIds, "0");
    }

    /**
     * 启用项目团队的策略
     */
    public void enableStrategy(List<Long> projectTeamIds) {
        setEnable(projectTeamIds, "1");
    }

    /**
     * Only existing rows are touched; teams with no strategy are skipped, and an empty list leads
     * to saving an empty array.
     */
    private void setEnable(List<Long> projectTeamIds, String enable) {
        DynamicObject[] strategies = loadStrategies(projectTeamIds);
        Arrays.stream(strategies).forEach(strategy -> strategy.set("enable", enable));
        helper.save(strategies);
    }

    private DynamicObject[] loadStrategies(Collection<Long> projectTeamIds) {
        return helper.loadDynamicObjectArray(new QFilter[] {new QFilter("projectteam", QCP.in, projectTeamIds)});
    }
}
