/*
 * Checks the refusals of the save, info change, relation save and parent change operations, each
 * by the exact messages returned. Teams are stored through the fixture, or built in memory with
 * newTeam and edited before the run, so that each test reaches one check.
 */
package kd.hr.haos.opplugin.web.projectgroup.validate;

import static kd.hr.haos.opplugin.web.projectgroup.ProjectTeamFixture.ADMIN_ORG;
import static kd.hr.haos.opplugin.web.projectgroup.ProjectTeamFixture.COOP_TYPE;
import static kd.hr.haos.opplugin.web.projectgroup.ProjectTeamFixture.day;
import static kd.hr.haos.opplugin.web.projectgroup.ProjectTeamFixture.messages;
import static kd.hr.haos.opplugin.web.projectgroup.ProjectTeamFixture.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Store;
import kd.hr.haos.opplugin.web.projectgroup.ProjectTeamFixture;

/** The checks of ProjectGroupSaveValidator and of its calibrators, run through the operations that add it. */
class ProjectGroupSaveValidatorTest {

    @BeforeEach
    void setUp() {
        ProjectTeamFixture.setUp();
    }

    @Test
    void disabledTeamCannotBeChangedNorGetNewRelations() {
        DynamicObject team = ProjectTeamFixture.saveTeam("PT01", ADMIN_ORG, "2024-01-01");
        ProjectTeamFixture.disable(team);

        // Both operations run on copies reloaded after the disable, and each gives its own single
        // message.
        OperationResult change = run("donothing_confirmchangeinfo", OperateOption.create(), ProjectTeamFixture.reload(team));
        OperationResult relations = run("donothing_save_rel", OperateOption.create(), ProjectTeamFixture.reload(team));

        assertEquals(Collections.singletonList("不可变更已禁用的项目团队信息"), messages(change));
        assertEquals(Collections.singletonList("不可变更已禁用的项目团队协作关系"), messages(relations));
    }

    @Test
    void incompleteCooperationRowIsRefusedAndNothingIsSaved() {
        DynamicObject team = ProjectTeamFixture.newTeam("PT01", ADMIN_ORG, "2024-01-01", COOP_TYPE, ADMIN_ORG);
        // Clearing the org team of the only cooperation row leaves that row incomplete.
        team.getDynamicObjectCollection("entryentity").get(0).set("cooporgteam", null);

        OperationResult result = run("donothing_save", OperateOption.create(), team);

        assertEquals(Collections.singletonList("协作信息未填写完成，请填写"), messages(result));
        // A query with no filter finds no team, so the refused save stored nothing.
        assertTrue(Store.query(ProjectTeamFixture.TEAM, null, null).isEmpty());
    }

    /** ProjectGroupCommonValidator: not before the establishment date nor before the parent's first day. */
    @Test
    void startMayNotPrecedeEstablishmentNorTheParentsFirstDay() {
        DynamicObject team = ProjectTeamFixture.newTeam("PT01", ADMIN_ORG, "2019-06-01");
        // Start 2019-06-01 is before both the establishment date 2019-07-01 and the admin org's
        // first day 2020-01-01 from the fixture, so both messages come back, in that order.
        team.set("establishmentdate", day("2019-07-01"));

        OperationResult result = run("donothing_save", OperateOption.create(), team);

        assertEquals(Arrays.asList("PT01：生效日期不能早于项目团队的成立日期2019-07-01，请修改",
                "PT01：生效日期不能早于上级组织的最早生效日期2020-01-01，请修改"), messages(result));
    }

    /** ProjectGroupCommonValidator: a confirmed change may not start before the current version. */
    @Test
    void changeMayNotStartBeforeTheCurrentVersion() {
        DynamicObject team = ProjectTeamFixture.saveTeam("PT01", ADMIN_ORG, "2024-03-01");
        team.set("establishmentdate", day("2024-01-01"));
        // The stored version starts 2024-03-01. The new start 2024-02-01 is after the new
        // establishment date 2024-01-01, so only the current-version check fails.
        team.set("startdate", day("2024-02-01"));

        OperationResult result = run("donothing_confirmchangeinfo", OperateOption.create(), team);

        assertEquals(Collections.singletonList("PT01：生效日期不能早于当前生效日期2024-03-01，请修改"), messages(result));
    }

    /** ProjectGroupChangeParentValidator: changing the parent to the same parent is refused. */
    @Test
    void changeParentWithoutANewParentIsRefused() {
        DynamicObject team = ProjectTeamFixture.saveTeam("PT01", ADMIN_ORG, "2024-01-01");

        // The stored team is passed unedited, so its parent org is the same and the parent change
        // is refused.
        OperationResult result = run("donothing_confirmchangeparent", OperateOption.create(), team);

        assertEquals(Collections.singletonList("未更改项目团队上级组织，不可保存"), messages(result));
    }
}
