/*
 * Runs the project team's change operations against the Store: the info change
 * (donothing_confirmchangeinfo) and the parent change (donothing_confirmchangeparent). The parent
 * change is a two-step exchange over one OperateOption. The first run fails and leaves a confirm
 * message in the option, and a second run with the confirm result set does the move. Each test
 * edits a stored team in memory, runs the operation, then reloads from the Store to check what was
 * kept: history versions, change events, org team parents, cooperation relations and strategies.
 */
package kd.hr.haos.opplugin.web.projectgroup;

import static kd.hr.haos.opplugin.web.projectgroup.ProjectTeamFixture.ADMIN_ORG;
import static kd.hr.haos.opplugin.web.projectgroup.ProjectTeamFixture.day;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Store;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;

class ProjectGroupChangeOpTest {

    @BeforeEach
    void setUp() {
        ProjectTeamFixture.setUp();
    }

    /** The change form confirms new information; a new version is kept, announced and queued. */
    @Test
    void changeInfoSavesANewVersionAndSendsTheChangeMessage() {
        DynamicObject team = ProjectTeamFixture.saveTeam("PT01", ADMIN_ORG, "2024-01-01");
        long id = team.getLong("id");
        // These edits stay in memory until the operation runs; both startdate and bsed move to
        // 2024-06-01, later than the 2024-01-01 the team was saved with.
        team.set("name", "Team One");
        team.set("startdate", day("2024-06-01"));
        team.set("bsed", day("2024-06-01"));

        OperationResult result = ProjectTeamFixture.run("donothing_confirmchangeinfo", OperateOption.create(), team);

        assertTrue(result.isSuccess(), () -> ProjectTeamFixture.messages(result).toString());
        DynamicObject current = ProjectTeamFixture.load(id);
        assertEquals("Team One", current.getString("name"));
        assertEquals(day("2024-06-01"), current.getDate("bsed"));
        // All versions share the team's id as boid, so dropping the current one leaves the
        // previous version, which must still carry the name saveTeam gave.
        List<DynamicObject> history = ProjectTeamFixture.query("haos_projteambaseinfo", "boid", id).stream()
                .filter(version -> !version.getBoolean("iscurrentversion")).collect(Collectors.toList());
        assertEquals(1, history.size());
        assertEquals("Team PT01", history.get(0).getString("name"));
        // anyMatch rather than an exact count, since this query also returns the event written
        // when the team was first saved.
        assertTrue(ProjectTeamFixture.query("haos_projchangeevent", "boid", id).stream()
                .anyMatch(event -> event.getBoolean("ischange")));
        assertEquals(1, HRProducerServiceHelper.published().size());
    }

    /** Moving a root team under another team asks first, then moves it with its relation and org team. */
    @Test
    void changeParentAsksToConfirmTheNewProjectThenMovesTheTeam() {
        DynamicObject a = ProjectTeamFixture.saveTeam("PT01", ADMIN_ORG, "2024-01-01");
        DynamicObject b = ProjectTeamFixture.saveTeam("PT02", ADMIN_ORG, "2024-01-01");
        long aId = a.getLong("id");
        long bId = b.getLong("id");
        // Both parent fields point at team a, so b stops hanging directly under the admin org.
        b.set("parentorg", aId);
        b.set("parentprojectteam", aId);
        b.set("bsed", day("2024-03-01"));
        // The same option object goes to both runs: the operation writes its confirm message into
        // it, and the second run reads the confirm result from it.
        OperateOption option = OperateOption.create();

        OperationResult asked = ProjectTeamFixture.run("donothing_confirmchangeparent", option, b);

        assertFalse(asked.isSuccess());
        assertEquals("项目将从“Project PT02”变更为“Project PT01”", option.getVariableValue("interactionconfirmmessage"));
        // The refused first run stored nothing, so b's stored parent org is still the admin org;
        // the message is built from the projectname values of b and a.
        assertEquals(ADMIN_ORG, ProjectTeamFixture.load(bId).getLong("parentorg.id"));

        // Setting the confirm result answers the question, so the rerun goes past the
        // confirmation.
        option.setVariableValue("interactionconfirmresult", "interactionconfirmresult");
        OperationResult confirmed = ProjectTeamFixture.run("donothing_confirmchangeparent", option, b);

        assertTrue(confirmed.isSuccess(), () -> ProjectTeamFixture.messages(confirmed).toString());
        DynamicObject moved = ProjectTeamFixture.load(bId);
        assertEquals(aId, moved.getLong("parentprojectteam.id"));
        assertEquals(aId, moved.getLong("rootprojectteam.id"));
        assertEquals(aId, Store.load("haos_adminorgteam", bId).getLong("parent.id"));
        // After the move, b's type 1010 relation points at a instead of the admin org, and it is
        // b's only current enabled relation.
        assertEquals(Arrays.asList("1010->" + aId), ProjectTeamFixture.coopRels(bId));
    }

    /** A root team moved to an admin org of another business unit takes its strategy and its sub team's along. */
    @Test
    void aTeamMovedToAnotherBusinessUnitTakesItsStrategiesAlong() {
        // Sets up a second business unit 101 with admin org 300 under it, stored both as org
        // detail and as org team, like the fixture's org 200 under unit 100.
        ProjectTeamFixture.save("bos_org", 101L, "name", "Research");
        ProjectTeamFixture.save("haos_adminorgdetail", 300L, "name", "Lab", "boid", 300L, "org", 101L, "enable", "1",
                "iscurrentversion", Boolean.TRUE);
        ProjectTeamFixture.save("haos_adminorgteam", 300L, "name", "Lab", "boid", 300L, "otclassify", 1010L, "org", 101L,
                "enable", "1", "iscurrentversion", Boolean.TRUE, "firstbsed", day("2020-01-01"));
        DynamicObject team = ProjectTeamFixture.saveTeam("PT01", ADMIN_ORG, "2024-01-01");
        // The sub team itself is never edited, so its strategy can only reach unit 101 by
        // following its root.
        long subId = ProjectTeamFixture.saveTeam("PT02", team.getLong("id"), "2024-01-01").getLong("id");
        team.set("parentorg", 300L);
        team.set("bsed", day("2024-03-01"));
        OperateOption option = OperateOption.create();
        // The confirm result is set beforehand, so a single run does the move.
        option.setVariableValue("interactionconfirmresult", "interactionconfirmresult");

        OperationResult result = ProjectTeamFixture.run("donothing_confirmchangeparent", option, team);

        assertTrue(result.isSuccess(), () -> ProjectTeamFixture.messages(result).toString());
        assertEquals(101L, ProjectTeamFixture.load(team.getLong("id")).getLong("org.id"));
        // The moved root and its sub team must each end with exactly one strategy, whose org is
        // unit 101.
        for (long id : new long[] {team.getLong("id"), subId}) {
            assertEquals(Arrays.asList(101L), ProjectTeamFixture.query("haos_projstrategy", "projectteam", id).stream()
                    .map(strategy -> strategy.getLong("org.id")).collect(Collectors.toList()));
        }
    }
}
