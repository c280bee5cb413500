/*
 * Maintains an organization team's cooperation relations as history-model versions. ChangeOne
 * replaces the single relation of one type, and changeCoopRels reconciles every non-docking
 * relation against a wanted list. Both methods read enabled current versions through currentFilter
 * and set fields with fill. Both then hand the changed objects to saveVersions, which submits one
 * save-version request to the history controller. Relations are matched by the pair of relation
 * type and partner team, joined by key.
 */
package kd.hr.haos.business.domain.service.impl.teamcoop;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.adminorg.bean.TeamCoopRelBO;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisOperateType;

/**
 * 组织团队协作关系（haos_teamcooprel，历史模型）服务，单例，通过 getInstance 获取。
 * 当前的协作关系为启用（enable 1）的当前版本；每次变更都按生效日期生成新版本并保留历史版本。
 */
public class TeamCoopRelServiceImpl {

    /** 协作关系类型：对接部门（上级组织） */
    public static final long DOCKING_REL_TYPE = 1010L;

    private static final String TEAM_COOP_REL = "haos_teamcooprel";

    /**
     * Helper used to load current relations and to create new empty ones.
     */
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(TEAM_COOP_REL);

    /**
     * Holder class: the JVM creates INSTANCE on the first getInstance call, thread-safely.
     */
    private static class TeamCoopRelInstance {
        private static final TeamCoopRelServiceImpl INSTANCE = new TeamCoopRelServiceImpl();
    }

    public static TeamCoopRelServiceImpl getInstance() {
        return TeamCoopRelInstance.INSTANCE;
    }

    /**
     * 变更组织团队某一协作关系类型的协作组织团队（该类型只有一条关系，如对接部门）：
     * 协作组织团队未变时不处理，没有该类型的关系时新建
     *
     * @param teamCoopRelBO 组织团队、协作关系类型、新的协作组织团队及生效日期
     */
    public void ChangeOne(TeamCoopRelBO teamCoopRelBO) {
        // Limits the search to this team's enabled current versions.
        QFilter filter = currentFilter(teamCoopRelBO.getOrgTeamId());
        filter.and("coopreltype.id", QCP.equals, teamCoopRelBO.getCoopRelTypeId());
        DynamicObject[] rels = helper.loadDynamicObjectArray(new QFilter[] {filter});
        // Only the first row is checked. Example: current partner 200 and new partner 200 return
        // without saving; new partner 300 goes on.
        if (rels.length > 0 && rels[0].getLong("cooporgteam.id") == teamCoopRelBO.getCoopOrgTeamId()) {
            return;
        }
        // Reusing the loaded row makes the save a new version of that relation rather than a
        // second relation. With no row, an empty one is created.
        DynamicObject rel = rels.length > 0 ? rels[0] : helper.generateEmptyDynamicObject();
        // A null effective date becomes the current time.
        fill(rel, teamCoopRelBO, effDate(teamCoopRelBO.getEffDate()));
        saveVersions(new DynamicObject[] {rel});
    }

    /**
     * 按给定的协作关系重写组织团队的协作关系（对接部门除外）：
     * 不在给定关系中的当前关系自生效日期起禁用，新增的关系自生效日期起生效，已有的关系不变
     *
     * @param orgTeamId 组织团队（boid）
     * @param teamCoopRels 组织团队应有的协作关系
     * @param effDate 生效日期，为空时取当天
     */
    public void changeCoopRels(long orgTeamId, List<TeamCoopRelBO> teamCoopRels, Date effDate) {
        Date date = effDate(effDate);
        QFilter filter = currentFilter(orgTeamId);
        // Docking relations are left to ChangeOne and are never disabled here.
        filter.and("coopreltype.id", QCP.not_equals, DOCKING_REL_TYPE);
        DynamicObject[] currentRels = helper.loadDynamicObjectArray(new QFilter[] {filter});

        // Duplicate wanted pairs collapse into one key.
        Set<String> wantedKeys = new HashSet<>(teamCoopRels.size());
        teamCoopRels.forEach(bo -> wantedKeys.add(key(bo.getCoopRelTypeId(), bo.getCoopOrgTeamId())));
        // existKeys first holds the current keys, then also each newly added key, so a duplicate
        // in teamCoopRels creates only one row.
        Set<String> existKeys = new HashSet<>(currentRels.length);
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject rel : currentRels) {
            String relKey = key(rel.getLong("coopreltype.id"), rel.getLong("cooporgteam.id"));
            existKeys.add(relKey);
            // Example: current {10_200, 10_300} and wanted {10_300, 20_400}. 10_200 is disabled
            // from date, 10_300 is left as it is, and 20_400 is created below.
            if (!wantedKeys.contains(relKey)) {
                rel.set("enable", "0");
                rel.set("bsed", date);
                changed.add(rel);
            }
        }
        for (TeamCoopRelBO bo : teamCoopRels) {
            // Set.add returns false for a key already present, so existing and already-created
            // pairs are skipped.
            if (existKeys.add(key(bo.getCoopRelTypeId(), bo.getCoopOrgTeamId()))) {
                DynamicObject rel = helper.generateEmptyDynamicObject();
                fill(rel, bo, date);
                changed.add(rel);
            }
        }
        // When nothing changed, saveVersions returns at once.
        saveVersions(changed.toArray(new DynamicObject[0]));
    }

    private static QFilter currentFilter(long orgTeamId) {
        QFilter filter = new QFilter("orgteam.id", QCP.equals, orgTeamId);
        filter.and("enable", QCP.equals, "1");
        filter.and("iscurrentversion", QCP.equals, "1");
        return filter;
    }

    /**
     * Overwrites all six fields, including enable "1" and bsed, on both new and reused rows.
     */
    private static void fill(DynamicObject rel, TeamCoopRelBO bo, Date effDate) {
        rel.set("orgteam", bo.getOrgTeamId());
        rel.set("coopreltype", bo.getCoopRelTypeId());
        rel.set("cooporgteam", bo.getCoopOrgTeamId());
        rel.set("index", bo.getIndex());
        rel.set("enable", "1");
        rel.set("bsed", effDate);
    }

    /**
     * Example: 10 and 200 give "10_200". The separator keeps pairs such as 1 and 23 apart from 12
     * and 3.
     */
    private static String key(long coopRelTypeId, long coopOrgTeamId) {
        return coopRelTypeId + "_" + coopOrgTeamId;
    }

    /**
     * new Date() carries the current time of day, not midnight.
     */
    private static Date effDate(Date effDate) {
        return effDate == null ? new Date() : effDate;
    }

    private static void saveVersions(DynamicObject[] rels) {
        // An empty array returns before any history request is built.
        if (rels.length == 0) {
            return;
        }
        HisVersionParamBo param = new HisVersionParamBo();
        param.setOperateType(EnumHisOperateType.SAVE_VERSION.getType());
        param.setEntityNumber(TEAM_COOP_REL);
        // The whole batch is submitted as one request flagged for an atomic transaction.
        param.setAtomicTrans(true);
        param.setHisDyns(rels);
        HisModelController.getInstance().hisVersionChange(param);
    }
}
