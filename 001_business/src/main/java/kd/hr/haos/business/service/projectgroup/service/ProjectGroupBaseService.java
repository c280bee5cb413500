/*
 * Creates, changes and disables project-team versions through the history model, and keeps the
 * mirrored organisation-team rows and cooperation relations in line. Each public write path fills
 * the change-operate and organisation fields on the incoming objects, saves them with
 * saveVersions, and then calls syncOrgTeam, so the mirror is written only after the version save
 * returns. saveNew also writes a docking relation and the entry relations. change pulls along sub
 * teams whose root or admin org would otherwise be stale, and disable also switches off the team's
 * project roles. The two filter builders only read data, for permission and base-data lookups.
 */
package kd.hr.haos.business.service.projectgroup.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.prjorg.PRJOrgRepository;
import kd.hr.haos.business.domain.service.impl.teamcoop.TeamCoopRelServiceImpl;
import kd.hr.haos.business.service.adminorg.bean.TeamCoopRelBO;
import kd.hr.haos.business.servicehelper.ProjectGroupServiceHelper;
import kd.hr.haos.business.util.BaseDataHelper;
import kd.hr.haos.common.model.prj.OpParam;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisOperateType;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 项目团队（haos_projteambaseinfo，历史模型）的新增、变更、禁用及协作关系。
 * 根项目团队的上级组织（parentorg）是所属行政组织，rootprojectteam 指向自身；下级项目团队的上级组织是上级项目团队，
 * 根项目团队与所属行政组织取自上级项目团队；业务组织（org）取所属行政组织的业务组织。
 * 每个项目团队的当前版本同步为组织团队（haos_adminorgteam，id 为 boid，otclassify 1020，parent 为上级组织）。
 */
public class ProjectGroupBaseService {

    private static final String PROJECT_TEAM = "haos_projteambaseinfo";

    private static final String ORG_TEAM = "haos_adminorgteam";

    /** 组织团队分类：行政组织 */
    private static final long OT_CLASSIFY_ADMIN_ORG = 1010L;

    /** 组织团队分类：项目团队 */
    private static final long OT_CLASSIFY_PROJECT_TEAM = 1020L;

    /** 变更操作（haos_projchangeoperate）：新增、调整上级、变更信息、禁用 */
    private static final long OPERATE_ADD = 1010L;
    private static final long OPERATE_CHANGE_PARENT = 1020L;
    private static final long OPERATE_CHANGE_INFO = 1030L;
    private static final long OPERATE_DISABLE = 1040L;

    /** 查询权限项 */
    private static final String QUERY_PERM_ITEM = "47150e89000000ac";

    /**
     * Decides root versus sub team in fillOrgInfo; a single instance is shared through the
     * singleton.
     */
    private final IProjectInfoService projectInfoService = new ProjectInfoService();

    /**
     * The JVM initialises this nested holder only on first use, so the single instance is created
     * on the first getInstance call.
     */
    private static class ProjectGroupBaseInstance {
        private static final ProjectGroupBaseService INSTANCE = new ProjectGroupBaseService();
    }

    public static ProjectGroupBaseService getInstance() {
        return ProjectGroupBaseInstance.INSTANCE;
    }

    /**
     * 新增项目团队：补齐启用状态、生效日期（取开始日期）、首次生效日期与组织信息后保存为当前版本，
     * 并建立对接部门（上级组织）协作关系及分录中的协作关系
     *
     * @param projectTeams 新增的项目团队
     * @param eventId 事件id，为 0 时使用历史模型生成的事件id
     */
    public HisResponse<BatchVersionChangeRespData> saveNew(DynamicObject[] projectTeams, long eventId) {
        // One id is generated per incoming team; a team that already carries an id keeps it, and
        // its generated id goes unused.
        long[] ids = ORM.create().genLongIds(PROJECT_TEAM, projectTeams.length);
        Date now = new Date();
        for (int i = 0; i < projectTeams.length; i++) {
            DynamicObject team = projectTeams[i];
            if (team.getLong("id") == 0L) {
                team.set("id", ids[i]);
            }
            // Because boid equals id, a new team is its own current version, and syncOrgTeam
            // relies on that to mirror it.
            team.set("boid", team.getLong("id"));
            if (HRStringUtils.isEmpty(team.getString("enable"))) {
                team.set("enable", "1");
            }
            if (team.getDate("bsed") == null) {
                // The effective date falls back to the start date and then to the current time;
                // the first effective date copies whichever was chosen.
                team.set("bsed", team.getDate("startdate") != null ? team.getDate("startdate") : now);
            }
            if (team.getDate("firstbsed") == null) {
                team.set("firstbsed", team.getDate("bsed"));
            }
            if (team.getDate("createtime") == null) {
                team.set("createtime", now);
            }
            // Set before fillOrgInfo, and only if empty, so a change operate the caller already
            // put on the object is kept.
            setChangeOperate(team, OPERATE_ADD);
            // Runs after boid is set because a root team takes its rootprojectteam from its boid.
            fillOrgInfo(team);
        }
        // The mirror, the docking relation and the entry relations are written after the versions
        // are saved, using the filled-in objects.
        HisResponse<BatchVersionChangeRespData> response = saveVersions(projectTeams, eventId);
        syncOrgTeam(projectTeams);
        for (DynamicObject team : projectTeams) {
            // The docking relation links the team to its parent project team, or to its admin org
            // for a root team, with sequence 0 and effective from the team's bsed.
            TeamCoopRelBO dockingRel = new TeamCoopRelBO(team.getLong("boid"), TeamCoopRelServiceImpl.DOCKING_REL_TYPE,
                parentOrgId(team), 0);
            dockingRel.setEffDate(team.getDate("bsed"));
            TeamCoopRelServiceImpl.getInstance().ChangeOne(dockingRel);
        }
        // A null date makes each team's own bsed the effective date of its entry relations.
        changeCoopRel(projectTeams, null);
        return response;
    }

    /**
     * 变更项目团队（调整上级或变更信息）：按新的上级重新取根项目团队与所属行政组织，保存新版本；
     * 根项目团队或所属行政组织因此改变的启用下级项目团队一并生成新版本（生效日期不早于其当前版本）
     *
     * @param projectTeams 变更后的项目团队（带 boid）
     * @param eventId 事件id，为 0 时使用历史模型生成的事件id
     * @param opParam 操作参数，没有变更操作时按操作类型设置
     */
    public HisResponse<BatchVersionChangeRespData> change(DynamicObject[] projectTeams, long eventId, OpParam opParam) {
        String opType = opParam == null ? null : opParam.getOpType();
        // Only the confirm-change-parent op type counts as a parent change; any other type, or a
        // null opParam, is treated as an info change.
        long operate = "donothing_confirmchangeparent".equals(opType) ? OPERATE_CHANGE_PARENT : OPERATE_CHANGE_INFO;
        // Tracks every boid already in this save, so a sub team reached from several changed
        // teams, or already in the batch, is versioned only once; the set grows as subs are added.
        Set<Long> batchBoIds = Arrays.stream(projectTeams).map(team -> team.getLong("boid")).collect(Collectors.toSet());
        List<DynamicObject> versions = new ArrayList<>(Arrays.asList(projectTeams));
        for (DynamicObject team : projectTeams) {
            setChangeOperate(team, operate);
            fillOrgInfo(team);
            for (DynamicObject sub : ProjectGroupServiceHelper.getSubProjectArray(Collections.singleton(team.getLong("boid")))) {
                // Since && binds before ||, a sub is skipped when it is already in the batch, or
                // when both its root and its admin org already match the changed team. Example:
                // moving team A from root R1 to root R2 adds each returned sub still on R1, while
                // a sub already on R2 with the same admin org is left out.
                if (batchBoIds.contains(sub.getLong("boid"))
                    || sub.getLong("rootprojectteam.id") == team.getLong("rootprojectteam.id")
                    && sub.getLong("belongadminorg.id") == team.getLong("belongadminorg.id")) {
                    continue;
                }
                // The sub is updated in memory from the already filled team and saved in the same
                // call as the teams.
                followParent(sub, team);
                batchBoIds.add(sub.getLong("boid"));
                versions.add(sub);
            }
        }
        DynamicObject[] changed = versions.toArray(new DynamicObject[0]);
        // Teams and pulled-in subs go to the history model in one atomic request.
        HisResponse<BatchVersionChangeRespData> response = saveVersions(changed, eventId);
        syncOrgTeam(changed);
        return response;
    }

    /**
     * 禁用项目团队：保存为禁用的新版本，并禁用项目团队下的项目角色（hbpm_positionhr）
     *
     * @param projectTeams 禁用的项目团队（生效日期等变更信息已设置）
     * @param eventId 事件id，为 0 时使用历史模型生成的事件id
     * @param opParam 操作参数，可为空
     */
    public HisResponse<BatchVersionChangeRespData> disable(DynamicObject[] projectTeams, long eventId, OpParam opParam) {
        for (DynamicObject team : projectTeams) {
            // The enable flag is forced to 0 whatever the input; the change operate is set only if
            // the caller left it empty.
            team.set("enable", "0");
            setChangeOperate(team, OPERATE_DISABLE);
        }
        HisResponse<BatchVersionChangeRespData> response = saveVersions(projectTeams, eventId);
        syncOrgTeam(projectTeams);
        List<Long> boIds = Arrays.stream(projectTeams).map(team -> team.getLong("boid")).collect(Collectors.toList());
        // Roles are looked up by boid and disabled after the team versions and mirror are saved,
        // through their own save outside the history-model request.
        DynamicObject[] roles = ProjectGroupServiceHelper.queryProjectRoleByProjectTeamId(boIds);
        Arrays.stream(roles).forEach(role -> role.set("enable", "0"));
        new HRBaseServiceHelper("hbpm_positionhr").save(roles);
        return response;
    }

    /**
     * 按分录（entryentity：coopreltype 协作关系类型、cooporgteam 协作组织）重写项目团队的协作关系（对接部门除外），
     * 项目团队的当前版本保留这些分录，重新打开时显示
     *
     * @param projectTeams 项目团队
     * @param effDate 生效日期，为空时取各项目团队的生效日期（bsed）
     */
    public void changeCoopRel(DynamicObject[] projectTeams, Date effDate) {
        HRBaseServiceHelper teamHelper = new HRBaseServiceHelper(PROJECT_TEAM);
        for (DynamicObject team : projectTeams) {
            // Falls back to id when boid is not yet set.
            long boId = team.getLong("boid") != 0L ? team.getLong("boid") : team.getLong("id");
            DynamicObjectCollection entries = team.getDynamicObjectCollection("entryentity");
            List<TeamCoopRelBO> rels = new ArrayList<>(entries.size());
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject entry = entries.get(i);
                // Sequence numbers follow entry order starting at 1; saveNew uses 0 for the
                // docking relation.
                rels.add(new TeamCoopRelBO(boId, entry.getLong("coopreltype.id"), entry.getLong("cooporgteam.id"), i + 1));
            }
            // The relations take effect on the given date, or on each team's bsed when the date is
            // null.
            TeamCoopRelServiceImpl.getInstance().changeCoopRels(boId, rels, effDate != null ? effDate : team.getDate("bsed"));
            // The row whose id equals the boid must already exist, which is why saveNew calls this
            // only after saveVersions.
            DynamicObject current = teamHelper.loadSingle(boId);
            // Clearing first makes the stored entries exactly the incoming ones rather than an
            // append.
            current.set("entryentity", null);
            current.getDynamicObjectCollection("entryentity").addAll(entries);
            teamHelper.saveOne(current);
        }
    }

    /**
     * 项目团队授权任职组织权限：字段值在当前用户有权限的行政组织（boid）或这些行政组织下的当前项目团队（boid）内；
     * 有全部权限时为恒真条件
     *
     * @param appId 应用
     * @param entityNumber 业务对象
     * @param fieldName 过滤的字段
     */
    public QFilter getProTeamCoopOrgPermFilter(String appId, String entityNumber, String fieldName) {
        AuthorizedOrgResult authorized = (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService("hrcs",
            "IHRCSBizDataPermissionService", "getAuthorizedAdminOrgSet",
            new Object[] {RequestContext.get().getCurrUserId(), appId, entityNumber, QUERY_PERM_ITEM, "boid"});
        // With full permission the filter is the always-true 1 = 1, so callers can combine it
        // without a special case.
        if (authorized.isHasAllOrgPerm()) {
            return new QFilter("1", QCP.equals, 1);
        }
        // The result is the union of the authorised admin-org boids and the boids of current
        // project teams belonging to those orgs; with no authorised orgs the in filter gets an
        // empty set.
        Set<Long> orgTeamIds = new HashSet<>(authorized.getHasPermOrgs());
        QFilter teamFilter = new QFilter("belongadminorg.boid", QCP.in, authorized.getHasPermOrgs());
        teamFilter.and("iscurrentversion", QCP.equals, "1");
        Arrays.stream(PRJOrgRepository.getInstance().queryOriginalArray("boid", new QFilter[] {teamFilter}))
            .forEach(row -> orgTeamIds.add(row.getLong("boid")));
        return new QFilter(fieldName, QCP.in, orgTeamIds);
    }

    /**
     * 适用于某组织团队类型、且所属行政组织的业务组织可使用的基础资料
     *
     * @param adminOrg 所属行政组织，为空时不按业务组织过滤
     * @param entityNumber 基础资料实体编码
     * @param fieldName 组织团队类型字段
     * @param orgTeamTypeId 组织团队类型id
     */
    public QFilter getOrgTeamTypeFilter(DynamicObject adminOrg, String entityNumber, String fieldName, long orgTeamTypeId) {
        QFilter filter = new QFilter(fieldName, QCP.equals, orgTeamTypeId);
        // The base-data filter is added only when an admin org is given and it has a non-zero
        // business organisation.
        if (adminOrg != null && adminOrg.getLong("org.id") != 0L) {
            filter.and(BaseDataHelper.getBaseDataFilter(entityNumber, adminOrg.getLong("org.id")));
        }
        return filter;
    }

    /**
     * 通过历史模型保存项目团队版本
     */
    HisResponse<BatchVersionChangeRespData> saveVersions(DynamicObject[] projectTeams, long eventId) {
        HisVersionParamBo param = new HisVersionParamBo();
        param.setOperateType(EnumHisOperateType.SAVE_VERSION.getType());
        param.setEntityNumber(PROJECT_TEAM);
        // Atomic transaction: the history model saves the batch all or nothing.
        param.setAtomicTrans(true);
        param.setHisDyns(projectTeams);
        HisResponse<BatchVersionChangeRespData> response = HisModelController.getInstance().hisVersionChange(param);
        // With eventId 0, or with no data, the history-model response is returned unchanged;
        // otherwise a new response carries the caller's event id with the same version results.
        if (eventId == 0L || response == null || response.getData() == null) {
            return response;
        }
        return new HisResponse<>(new BatchVersionChangeRespData(eventId, response.getData().getVersionChangeRespDataList()));
    }

    /**
     * 把项目团队的当前版本（id 为 boid）同步为组织团队
     */
    void syncOrgTeam(DynamicObject[] projectTeams) {
        HRBaseServiceHelper orgTeamHelper = new HRBaseServiceHelper(ORG_TEAM);
        for (DynamicObject team : projectTeams) {
            long boId = team.getLong("boid");
            // Only objects whose id equals their boid are mirrored; any other version row is
            // skipped.
            if (team.getLong("id") != boId) {
                continue;
            }
            // The mirror row uses the boid as its own id, so repeated syncs update one row per
            // team.
            DynamicObject orgTeam = orgTeamHelper.loadSingle(boId);
            if (orgTeam == null) {
                orgTeam = orgTeamHelper.generateEmptyDynamicObject();
                orgTeam.set("id", boId);
            }
            orgTeam.set("boid", boId);
            orgTeam.set("number", team.getString("number"));
            orgTeam.set("name", LocaleString.fromMap(team.getLocaleString("name")));
            // The mirror's parent is the team's parentorg: an admin org for a root team, the
            // parent project team otherwise.
            orgTeam.set("parent", team.getLong("parentorg.id"));
            orgTeam.set("enable", team.getString("enable"));
            orgTeam.set("otclassify", OT_CLASSIFY_PROJECT_TEAM);
            orgTeam.set("org", team.getDynamicObject("org"));
            orgTeam.set("firstbsed", team.getDate("firstbsed"));
            orgTeam.set("bsed", team.getDate("bsed"));
            orgTeam.set("iscurrentversion", Boolean.TRUE);
            orgTeamHelper.saveOne(orgTeam);
        }
    }

    /**
     * 根项目团队：没有上级项目团队，rootprojectteam 为自身，上级组织为行政组织时所属行政组织即上级组织；
     * 下级项目团队：上级项目团队即上级组织，根项目团队与所属行政组织取自上级项目团队。业务组织取所属行政组织的业务组织。
     */
    void fillOrgInfo(DynamicObject team) {
        // Example: a team whose parentorg is classified 1010 is a root, so parentprojectteam is
        // cleared and the admin org becomes that parentorg.
        if (projectInfoService.isRootProjectTeam(team)) {
            team.set("parentprojectteam", null);
            // If parentorg is not an admin org, belongadminorg is left as supplied.
            if (team.getLong("parentorg.otclassify.id") == OT_CLASSIFY_ADMIN_ORG) {
                team.set("belongadminorg", team.getLong("parentorg.id"));
            }
            team.set("rootprojectteam", team.getLong("boid") != 0L ? team.getLong("boid") : team.getLong("id"));
        } else {
            // parentorg is preferred over parentprojectteam when both are set.
            long parentId = team.getLong("parentorg.id") != 0L ? team.getLong("parentorg.id")
                : team.getLong("parentprojectteam.id");
            DynamicObject[] parents = PRJOrgRepository.getInstance().queryByPks("id, rootprojectteam, belongadminorg",
                Collections.singleton(parentId));
            // If the parent is not found, the root, admin org and parent project team stay as they
            // were.
            if (parents.length > 0) {
                DynamicObject parent = parents[0];
                team.set("parentprojectteam", parent.getLong("id"));
                long rootId = parent.getLong("rootprojectteam.id");
                // A parent with no root of its own is treated as the root itself.
                team.set("rootprojectteam", rootId != 0L ? rootId : parent.getLong("id"));
                team.set("belongadminorg", parent.getLong("belongadminorg.id"));
            }
        }
        DynamicObject belongAdminOrg = team.getDynamicObject("belongadminorg");
        // The business org is copied only when the admin org and its org are both present;
        // otherwise the previous org value stays.
        if (belongAdminOrg != null && belongAdminOrg.getDynamicObject("org") != null) {
            team.set("org", belongAdminOrg.getDynamicObject("org"));
        }
    }

    /**
     * 下级项目团队随变更的上级取根项目团队、所属行政组织、业务组织及变更信息
     */
    private static void followParent(DynamicObject sub, DynamicObject team) {
        sub.set("rootprojectteam", team.getLong("rootprojectteam.id"));
        sub.set("belongadminorg", team.getLong("belongadminorg.id"));
        sub.set("org", team.getDynamicObject("org"));
        Date teamBsed = team.getDate("bsed");
        // The sub's effective date becomes the later of its own and the changed team's, so it
        // never moves earlier than its current version.
        if (teamBsed != null && (sub.getDate("bsed") == null || teamBsed.after(sub.getDate("bsed")))) {
            sub.set("bsed", teamBsed);
        }
        // The change type, scene, reason and operate objects are copied from the team, so the sub
        // version is recorded as part of the same change.
        for (String field : new String[] {"changetype", "changescene", "changereason", "changeoperate"}) {
            sub.set(field, team.getDynamicObject(field));
        }
    }

    private static void setChangeOperate(DynamicObject team, long operateId) {
        if (team.getLong("changeoperate.id") == 0L) {
            team.set("changeoperate", operateId);
        }
    }

    /**
     * 对接部门：上级项目团队，没有时为所属行政组织
     */
    private static long parentOrgId(DynamicObject team) {
        DynamicObject parentProject = team.getDynamicObject("parentprojectteam");
        return parentProject != null ? parentProject.getLong("id") : team.getLong("belongadminorg.id");
    }
}
