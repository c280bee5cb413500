package kd.hr.haos.opplugin.web.customorgteam.validator;

import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.HR;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.PAY;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.ROOT;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.TEAM;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.assertSuccess;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.day;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.load;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.messages;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.query;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.opplugin.web.customrole.CustomOpsFixture;

/** Changing an org team from its list, confirming the change on its form. */
class CustomOrgTeamChangeValidatorTest {

    @BeforeEach
    void setUp() {
        CustomOpsFixture.setUp();
    }

    /** The list's change passes for an enabled team and is refused for a disabled one. */
    @Test
    void onlyAnEnabledTeamIsChanged() {
        assertSuccess(run("donothing_ot_change", TEAM, load(TEAM, HR)));

        DynamicObject disabled = load(TEAM, PAY);
        disabled.set("enable", "0");
        assertEquals(Collections.singletonList("组织已停用，不能进行变更"), messages(run("donothing_ot_change", TEAM, disabled)));
    }

    /**
     * A confirmed change of name and start date (the number as the form shows it) becomes the current version
     * with the prefixed number; the old one is kept. A change from the same date replaces the current version.
     */
    @Test
    void aConfirmedChangeIsANewVersion() {
        DynamicObject hr = load(TEAM, HR);
        hr.set("number", "001");
        hr.set("name", "People");
        hr.set("bsed", day("2021-06-01"));

        assertSuccess(run("donothing_ot_confirm_change", TEAM, hr));

        assertEquals(Arrays.asList("People", "AB_001"), Arrays.asList(load(TEAM, HR).getString("name"),
                load(TEAM, HR).getString("number")));
        assertEquals(2, query(TEAM, "boid", HR).size());

        DynamicObject again = load(TEAM, HR);
        again.set("number", "001");
        again.set("name", "Staff");
        assertSuccess(run("donothing_ot_confirm_change", TEAM, again));
        assertEquals("Staff", load(TEAM, HR).getString("name"));
        assertEquals(2, query(TEAM, "boid", HR).size());
    }

    @Test
    void theParentMayBeNeitherTheTeamNorAChild() {
        DynamicObject hr = load(TEAM, HR);
        hr.set("parent", PAY);
        DynamicObject pay = load(TEAM, PAY);
        pay.set("parent", PAY);

        assertEquals(Collections.nCopies(2, "上级组织不能选择自己及下级组织作为上级，请修改。"),
                messages(run("donothing_ot_confirm_change", TEAM, hr, pay)));
    }

    /** Only the parent's date is reported when the start precedes both. */
    @Test
    void theStartMayNotPrecedeTheParentsOrTheCurrentVersions() {
        DynamicObject root = load(TEAM, ROOT);
        root.set("bsed", day("2021-01-01"));
        DynamicObject pay = load(TEAM, PAY);
        pay.set("bsed", day("2022-01-01"));
        assertSuccess(run("donothing_ot_confirm_change", TEAM, root, pay));
        DynamicObject hr = load(TEAM, HR);
        hr.set("bsed", day("2019-12-31"));
        pay = load(TEAM, PAY);
        pay.set("bsed", day("2021-06-01"));

        assertEquals(Arrays.asList("生效日期不能早于上级组织生效日期2021-01-01", "生效日期不能早于当前版本生效日期2022-01-01"),
                messages(run("donothing_ot_confirm_change", TEAM, hr, pay)));
    }
}
