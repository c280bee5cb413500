package kd.hr.haos.opplugin.web.customorgteam.validator;

import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.HR;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.LEAD;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.OUTPERSON;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.PAY;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.ROOT;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.TEAM;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.assertSuccess;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.load;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.messages;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.relation;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.role;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.opplugin.web.customrole.CustomOpsFixture;

/** Deleting, disabling and enabling org teams from their list. */
class CustomOrgTeamStatusValidatorTest {

    @BeforeEach
    void setUp() {
        CustomOpsFixture.setUp();
    }

    /** A team without enabled children, roles or members is deleted. */
    @Test
    void aBareTeamIsDeleted() {
        assertSuccess(run("delete", TEAM, load(TEAM, PAY)));

        assertNull(load(TEAM, PAY));
    }

    /** The three checks each report; the other teams of the batch are deleted. */
    @Test
    void aTeamWithAnEnabledChildARoleOrAMemberIsNotDeleted() {
        role(LEAD, "R01", "Lead", HR);
        relation(860L, OUTPERSON, HR, LEAD, "2020-01-01", "2999-12-31");

        assertEquals(Arrays.asList("该组织有已启用的下级组织，不可删除", "该组织下有角色，请先将角色移除", "该组织下有成员，请先将成员移除"),
                messages(run("delete", TEAM, load(TEAM, HR), load(TEAM, PAY))));
        assertNull(load(TEAM, PAY));
        assertEquals(HR, load(TEAM, HR).getLong("id"));
    }

    /** A leaf team is disabled. */
    @Test
    void aLeafTeamIsDisabled() {
        assertSuccess(run("his_disable", TEAM, load(TEAM, PAY)));

        assertEquals("0", load(TEAM, PAY).getString("enable"));
    }

    /** A parent goes with its enabled children only when all of them pass in the same batch. */
    @Test
    void aParentIsDisabledOnlyWithAllItsEnabledChildren() {
        assertEquals(Collections.singletonList("该组织有已启用的下级组织，不可停用"), messages(run("his_disable", TEAM, load(TEAM, HR))));

        assertSuccess(run("his_disable", TEAM, load(TEAM, HR), load(TEAM, PAY)));
        assertEquals("0", load(TEAM, HR).getString("enable"));
    }

    /** A child that fails keeps its parent from passing too. */
    @Test
    void theRootAndTeamsWithRolesOrMembersAreNotDisabled() {
        role(LEAD, "R01", "Lead", HR);
        relation(860L, 0L, PAY, LEAD, "2020-01-01", "2999-12-31");
        DynamicObject root = load(TEAM, ROOT);

        assertEquals(Arrays.asList("该组织下有成员，请先将成员移除", "该组织有已启用的下级组织，不可停用", "该组织下有角色，请先将角色移除",
                "根节点不可停用", "该组织有已启用的下级组织，不可停用"),
                messages(run("his_disable", TEAM, root, load(TEAM, HR), load(TEAM, PAY))));
    }

    /** A team whose parent is enabled is enabled. */
    @Test
    void aTeamUnderAnEnabledParentIsEnabled() {
        assertSuccess(run("his_disable", TEAM, load(TEAM, PAY)));

        assertSuccess(run("enable", TEAM, load(TEAM, PAY)));

        assertEquals("1", load(TEAM, PAY).getString("enable"));
    }

    /** A parent enabled earlier in the same batch counts; a team without a parent passes. */
    @Test
    void aTeamUnderADisabledParentIsEnabledOnlyWithIt() {
        assertSuccess(run("his_disable", TEAM, load(TEAM, HR), load(TEAM, PAY)));

        assertEquals(Collections.singletonList("请先将上级组织启用"), messages(run("enable", TEAM, load(TEAM, PAY))));
        assertSuccess(run("enable", TEAM, load(TEAM, PAY), load(TEAM, HR), load(TEAM, ROOT)));
    }
}
