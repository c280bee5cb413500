/*
 * Checks that the cooperation-relation save of a project team (donothing_save_rel) rewrites the
 * team's stored relations from its entry rows and queues exactly one more change event for the
 * team.
 */
package kd.hr.haos.opplugin.web.projectgroup;

import static kd.hr.haos.opplugin.web.projectgroup.ProjectTeamFixture.ADMIN_ORG;
import static kd.hr.haos.opplugin.web.projectgroup.ProjectTeamFixture.COOP_TYPE;
import static kd.hr.haos.opplugin.web.projectgroup.ProjectTeamFixture.day;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

class ProjTeamCoopRelOpTest {

    @BeforeEach
    void setUp() {
        ProjectTeamFixture.setUp();
    }

    /** The relation form's save rewrites the team's relations (docking kept) and queues an event. */
    @Test
    void rewritesTheCooperationRelationsFromTheRows() {
        DynamicObject team = ProjectTeamFixture.saveTeam("PT01", ADMIN_ORG, "2024-01-01", COOP_TYPE, ADMIN_ORG);
        long id = team.getLong("id");
        DynamicObject other = ProjectTeamFixture.saveTeam("PT02", ADMIN_ORG, "2024-01-01");
        // Events are counted before the operation, so the assertion below checks only the
        // increase, whatever saving the teams had already queued.
        int events = ProjectTeamFixture.query("haos_projchangeevent", "boid", id).size();
        DynamicObject row = team.getDynamicObjectCollection("entryentity").get(0);
        // The first entry row is switched to relation type 1040 pointing to the second team.
        row.set("coopreltype", 1040L);
        row.set("cooporgteam", other.getLong("id"));
        team.set("bsed", day("2024-05-01"));

        OperationResult result = ProjectTeamFixture.run("donothing_save_rel", OperateOption.create(), team);

        assertTrue(result.isSuccess(), () -> ProjectTeamFixture.messages(result).toString());
        // The 1010 relation to ADMIN_ORG is still there next to the rewritten row; the list is
        // compared in the order coopRels returns it.
        assertEquals(Arrays.asList("1010->" + ADMIN_ORG, "1040->" + other.getLong("id")),
                ProjectTeamFixture.coopRels(id));
        assertEquals(events + 1, ProjectTeamFixture.query("haos_projchangeevent", "boid", id).size());
    }
}
