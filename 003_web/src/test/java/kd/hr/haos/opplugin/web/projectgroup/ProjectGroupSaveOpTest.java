/*
 * Checks what the team's save operation, donothing_save, stores for a new team: its own current
 * version and the records made beside it in other entities. A root team is built in memory with
 * newTeam and saved directly. A sub team goes through saveTeam under the root's id. Both are
 * checked by reading back from the Store.
 */
package kd.hr.haos.opplugin.web.projectgroup;

import static kd.hr.haos.opplugin.web.projectgroup.ProjectTeamFixture.ADMIN_ORG;
import static kd.hr.haos.opplugin.web.projectgroup.ProjectTeamFixture.BU;
import static kd.hr.haos.opplugin.web.projectgroup.ProjectTeamFixture.COOP_TYPE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Store;

class ProjectGroupSaveOpTest {

    @BeforeEach
    void setUp() {
        ProjectTeamFixture.setUp();
    }

    /** The add form's save of a new root team. */
    @Test
    void savesANewRootTeamWithItsOrgTeamRelationsStrategyAndEvent() {
        // COOP_TYPE and ADMIN_ORG make one cooperation row; the save is expected to add a type
        // 1010 relation to the parent before it.
        DynamicObject team = ProjectTeamFixture.newTeam("PT01", ADMIN_ORG, "2024-01-01", COOP_TYPE, ADMIN_ORG);

        OperationResult result = ProjectTeamFixture.run("donothing_save", OperateOption.create(), team);

        assertTrue(result.isSuccess(), () -> ProjectTeamFixture.messages(result).toString());
        // The id is read from the in-memory object after the run, since the save assigns it there.
        long id = team.getLong("id");
        DynamicObject saved = ProjectTeamFixture.load(id);
        assertEquals(id, saved.getLong("boid"));
        assertTrue(saved.getBoolean("iscurrentversion"));
        assertEquals("1", saved.getString("enable"));
        assertFalse(saved.getString("projectidentify").isEmpty());
        assertEquals(id, saved.getLong("rootprojectteam.id"));
        // org is the admin org's business unit BU; newTeam sets no org on the team.
        assertEquals(BU, saved.getLong("org.id"));
        DynamicObject orgTeam = Store.load("haos_adminorgteam", id);
        assertEquals(1020L, orgTeam.getLong("otclassify.id"));
        assertEquals(ADMIN_ORG, orgTeam.getLong("parent.id"));
        // The order is checked too: the type 1010 relation to the parent comes before the form's
        // own row.
        assertEquals(Arrays.asList("1010->" + ADMIN_ORG, COOP_TYPE + "->" + ADMIN_ORG), ProjectTeamFixture.coopRels(id));
        List<DynamicObject> strategies = ProjectTeamFixture.query("haos_projstrategy", "projectteam", id);
        assertEquals(1, strategies.size());
        assertEquals(BU, strategies.get(0).getLong("org.id"));
        assertEquals("1", strategies.get(0).getString("enable"));
        assertEquals(1, ProjectTeamFixture.query("haos_projchangeevent", "boid", id).size());
    }

    /** A sub team takes its root and admin org from its parent team and gets no identity of its own. */
    @Test
    void subTeamFollowsItsParentTeam() {
        DynamicObject root = ProjectTeamFixture.saveTeam("PT01", ADMIN_ORG, "2024-01-01");

        DynamicObject sub = ProjectTeamFixture.saveTeam("PT02", root.getLong("id"), "2024-02-01");

        assertEquals(root.getLong("id"), sub.getLong("rootprojectteam.id"));
        // newTeam sets belongadminorg only for root teams, so this value must come from the save,
        // taken from the parent.
        assertEquals(ADMIN_ORG, sub.getLong("belongadminorg.id"));
        assertTrue(sub.getString("projectidentify").isEmpty());
        assertEquals(Arrays.asList("1010->" + root.getLong("id")), ProjectTeamFixture.coopRels(sub.getLong("id")));
    }
}
