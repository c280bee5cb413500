/*
 * Tests the list disable of a project team (disable_donothing). Once confirmed, it turns off the
 * team and its sub team, their haos_adminorgteam records, their strategies and the project role.
 * Without confirmation it stops, leaves a confirmation message in the option and changes nothing.
 * setUp builds a fresh root PT01 under ADMIN_ORG, a sub team PT02 under it and one enabled current
 * role of the root before each test.
 */
package kd.hr.haos.opplugin.web.projectgroup;

import static kd.hr.haos.opplugin.web.projectgroup.ProjectTeamFixture.ADMIN_ORG;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Store;

class ProjTeamDisableOpTest {
    private DynamicObject root;
    private DynamicObject sub;
    private DynamicObject role;

    @BeforeEach
    void setUp() {
        ProjectTeamFixture.setUp();
        root = ProjectTeamFixture.saveTeam("PT01", ADMIN_ORG, "2024-01-01");
        sub = ProjectTeamFixture.saveTeam("PT02", root.getLong("id"), "2024-01-01");
        // The role is tied to the root team through adminorg, which is how the disable finds it.
        role = ProjectTeamFixture.save("hbpm_positionhr", 900L, "name", "Lead", "adminorg", root.getLong("id"),
                "enable", "1", "iscurrentversion", Boolean.TRUE);
    }

    /** The list disables a confirmed team with its sub teams, project roles and strategies. */
    @Test
    void disablesTheTeamWithItsSubTeamsRolesAndStrategies() {
        OperationResult result = ProjectTeamFixture.run("disable_donothing",
                ProjectTeamFixture.disableOption(new Date()), ProjectTeamFixture.reload(root));

        assertTrue(result.isSuccess(), () -> ProjectTeamFixture.messages(result).toString());
        // Both teams are checked the same way: the team record, the haos_adminorgteam record with
        // the same id, and the team's first strategy.
        for (DynamicObject team : new DynamicObject[] {root, sub}) {
            long id = team.getLong("id");
            assertEquals("0", ProjectTeamFixture.load(id).getString("enable"));
            assertEquals("0", Store.load("haos_adminorgteam", id).getString("enable"));
            assertEquals("0", ProjectTeamFixture.query("haos_projstrategy", "projectteam", id).get(0).getString("enable"));
        }
        assertEquals("0", Store.load("hbpm_positionhr", role.getLong("id")).getString("enable"));
    }

    /** Unconfirmed, the operation stops and leaves the count of sub teams and roles to confirm. */
    @Test
    void asksToConfirmWithTheCountOfSubTeamsAndRoles() {
        OperateOption option = ProjectTeamFixture.disableOption(new Date());
        // Removing the confirmation result makes the operation ask instead of going ahead.
        option.getVariables().remove("interactionconfirmresult");

        OperationResult result = ProjectTeamFixture.run("disable_donothing", option, ProjectTeamFixture.reload(root));

        assertFalse(result.isSuccess());
        // The counts of one sub team and one role match setUp; the message is written back into
        // the same option object that was passed in.
        assertEquals("禁用选中项目团队，业务状态变为已禁用；同时禁用下级项目团队1个，禁用项目角色1个",
                option.getVariableValue("interactionconfirmmessage"));
        // The root and its strategy stay enabled, so nothing was disabled before the operation
        // stopped.
        assertEquals("1", ProjectTeamFixture.load(root.getLong("id")).getString("enable"));
        assertEquals("1", ProjectTeamFixture.query("haos_projstrategy", "projectteam", root.getLong("id")).get(0)
                .getString("enable"));
    }
}
