/*
 * Runs the save, modify and remove operations of role templates and custom roles through
 * CustomOpsFixture.run, which hands the records to OperationServiceHelper.executeOperate, and then
 * checks either the stored records or the error messages in the result. Every test starts from the
 * fixture's data, rebuilt by setUp, plus the role Lead (R01) of team HR. Messages are compared as
 * whole lists, so the order of the records passed to run fixes the order of the expected messages.
 */
package kd.hr.haos.opplugin.web.customrole;

import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.CLASSIFY;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.HR;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.LEAD;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.OUTPERSON;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.PAY;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.REL;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.ROLE;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.TEAM;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.assertSuccess;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.current;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.load;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.messages;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.query;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.relation;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

/** Role templates and custom roles (haos_addhasrole, haos_customorole). */
class CustomRoleOpsTest {
    /**
     * Entity key of the role templates; a role saved from a template, or with one made for it,
     * points back to it through its sourcetpl field.
     */
    private static final String TEMPLATE = "haos_addhasrole";

    @BeforeEach
    void setUp() {
        // Clears the store and refills it before each test, and sets the current user back to the
        // fixture's user, who holds the all-org permission;
        // aRoleNeedsAnEnabledTeamAndTheRightToAdd switches the user, and this reset stops that
        // change from reaching other tests.
        CustomOpsFixture.setUp();
        // Lead is a role of HR with number R01, so a template R01 in HR collides with it, while
        // R01 in PAY does not.
        CustomOpsFixture.role(LEAD, "R01", "Lead", HR);
    }

    /** A new record of the entity as its form hands it over. */
    private static DynamicObject newRecord(String entity, String number, String name, Long orgTeam) {
        // No id is set here; tests read the id from this same object after the operation, so they
        // rely on the save writing the id back onto the object passed in.
        DynamicObject record = Store.newObject(entity);
        record.set("number", number);
        record.set("name", name);
        // orgTeam may be null, which is how the required-org message is reached.
        record.set("orgteam", orgTeam);
        return record;
    }

    private static void disable(long orgTeam) {
        // Only the team record is changed, straight in the store and not through an operation, so
        // its structure row stays enabled.
        DynamicObject team = load(TEAM, orgTeam);
        team.set("enable", "0");
        Store.save(team);
    }

    /** A saved template becomes a role of its team, and the save is logged. */
    @Test
    void aSavedTemplateBecomesARole() {
        DynamicObject template = newRecord(TEMPLATE, "R02", "Deputy", HR);

        assertSuccess(run("save", TEMPLATE, template));

        // current matches only iscurrentversion and datastatus 1, so a discarded or superseded
        // role would not be counted.
        List<DynamicObject> roles = current(ROLE, "sourcetpl", template.getLong("id"));
        assertEquals(1, roles.size());
        assertEquals("Deputy", roles.get(0).getString("name"));
        assertEquals(HR, roles.get(0).getLong("orgteam.id"));
        // Looks up the log entry by the save operation's name and checks that it records the
        // template entity as its business object.
        assertEquals(TEMPLATE, query("haos_operatelog", "opname", "保存").get(0).getString("bizobj"));
    }

    @Test
    void aTemplateNeedsANewNumberInAnEnabledTeam() {
        disable(PAY);

        // Two rows in one run: R01 in HR collides with Lead, and R05 is in PAY, which was just
        // disabled. Each row yields one message, in row order.
        assertEquals(Arrays.asList("存在编码、组织相同的数据，保存失败。", "禁用组织不能添加新角色，保存失败。"),
                messages(run("save", TEMPLATE, newRecord(TEMPLATE, "R01", "Lead", HR), newRecord(TEMPLATE, "R05", "Clerk", PAY))));
    }

    /** A number taken in one team is free in another, also beside a template of that team. */
    @Test
    void aTakenNumberIsFreeInAnotherTeam() {
        // R01 is taken by Lead in HR but still free in PAY, and R05 in HR is accepted next to it
        // in the same run.
        assertSuccess(run("save", TEMPLATE, newRecord(TEMPLATE, "R01", "Lead", PAY), newRecord(TEMPLATE, "R05", "Clerk", HR)));

        // Only the PAY template makes a role in PAY, so the count is 1.
        assertEquals(1, current(ROLE, "orgteam", PAY).size());
    }

    /** A changed role is a new version; the old one is kept. */
    @Test
    void aChangedRoleIsANewVersion() {
        DynamicObject lead = load(ROLE, LEAD);
        lead.set("name", "Head");

        // The modify keeps id LEAD as the current version carrying the new name, and stores a
        // second record with the same boid, so querying by boid gives 2.
        assertSuccess(run("his_rolemodify", ROLE, lead));

        assertEquals("Head", load(ROLE, LEAD).getString("name"));
        assertEquals(2, query(ROLE, "boid", LEAD).size());
    }

    /** Relations in effect today move to the new team as new relations; an ended one stays. */
    @Test
    void aRoleMovedToAnotherTeamTakesItsHoldersInEffect() {
        // The employee's relation runs open-ended, so it is in effect today.
        relation(860L, 0L, HR, LEAD, "2020-01-01", "2999-12-31");
        // The outside person's relation ended on 2021-01-01, so it is not in effect and must not
        // move.
        relation(861L, OUTPERSON, HR, LEAD, "2020-01-01", "2021-01-01");
        DynamicObject lead = load(ROLE, LEAD);
        lead.set("orgteam", PAY);

        assertSuccess(run("his_rolemodify", ROLE, lead));

        // The moved relation is discarded in HR (datastatus -1), and a new current relation for
        // the same employee is made in PAY.
        assertEquals("-1", load(REL, 860L).getString("datastatus"));
        List<DynamicObject> moved = current(REL, "orgteam", PAY);
        assertEquals(1, moved.size());
        assertEquals(CustomOpsFixture.EMPLOYEE, moved.get(0).getLong("depemp.employee.id"));
        assertEquals(HR, load(REL, 861L).getLong("orgteam.id"));
    }

    /** A role nobody holds is removed (discarded). */
    @Test
    void aRoleNobodyHoldsIsRemoved() {
        // Nobody holds Lead, so the remove goes through and the role is discarded rather than
        // deleted; it can still be loaded afterwards.
        assertSuccess(run("tblremove", ROLE, load(ROLE, LEAD)));

        assertEquals("-1", load(ROLE, LEAD).getString("datastatus"));
    }

    @Test
    void aHeldRoleIsNotRemoved() {
        relation(860L, 0L, HR, LEAD, "2020-01-01", "2999-12-31");

        // The message is built from the team name and the role name joined by a hyphen, as in
        // HR-Lead.
        assertEquals(Collections.singletonList("HR-Lead下还有任职人员，请先移除角色下的人员。"),
                messages(run("tblremove", ROLE, load(ROLE, LEAD))));
    }

    /** A new role is saved from index 1, with a new template of its number and structure type. */
    @Test
    void aNewRoleIsSavedWithItsTemplate() {
        DynamicObject role = newRecord(ROLE, "R03", "Clerk", PAY);

        assertSuccess(run("save", ROLE, role));

        DynamicObject saved = load(ROLE, role.getLong("id"));
        // index is not set on the record, so the 1 comes from the save.
        assertEquals(1, saved.getInt("index"));
        DynamicObject template = load(TEMPLATE, saved.getLong("sourcetpl.id"));
        assertEquals("R03", template.getString("number"));
        // The template's structure type is CLASSIFY, the classification of PAY's project and team
        // type in the fixture.
        assertEquals(CLASSIFY, template.getLong("structtype.id"));
    }

    /** The template of a number and structure type is made once. */
    @Test
    void aTemplateOfTheNumberIsReused() {
        assertSuccess(run("save", ROLE, newRecord(ROLE, "R03", "Clerk", PAY)));
        DynamicObject role = newRecord(ROLE, "R03", "Clerk", HR);

        assertSuccess(run("save", ROLE, role));

        // setUp clears the store, so this count covers only the templates made in this test: two
        // saves of R03, one template.
        assertEquals(1, Store.query(TEMPLATE, null, null).size());
        assertEquals(Store.query(TEMPLATE, null, null).get(0).getLong("id"), role.getLong("sourcetpl.id"));
    }

    /** The permission check is left out for an import of new roles only. */
    @Test
    void aRoleNeedsAnEnabledTeamAndTheRightToAdd() {
        disable(PAY);
        // User 10 has no perm_userorg row; only USER has the all-org grant.
        RequestContext.get().setCurrUserId(10L);

        // The first two messages belong to the row with no org and the row in the disabled team;
        // the two permission messages, one per row, come after them.
        assertEquals(Arrays.asList("必须填写所属组织。", "Pay组织已经停用。", "无新增“权限，请联系管理员。", "无新增“权限，请联系管理员。"),
                messages(run("save", ROLE, newRecord(ROLE, "R03", "Clerk", null), newRecord(ROLE, "R04", "Aide", PAY))));
        OperateOption option = OperateOption.create();
        option.setVariableValue("importtype", "new");
        // With importtype new, the same user can save a role in enabled HR, which shows the
        // permission check is skipped.
        assertSuccess(run("save", ROLE, option, newRecord(ROLE, "R03", "Clerk", HR)));
    }
}
