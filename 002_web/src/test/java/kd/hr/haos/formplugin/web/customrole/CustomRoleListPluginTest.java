/*
 * Drives the custom role list page through a ListView that CustomRoleFormsFixture opens, after the
 * fixture's setUp has run before each test. Each test adds roles or relations and opens the list.
 * It then acts as a user would, by clicking links, selecting rows and invoking operations. It
 * checks the rows in order, the forms the list opened (collected in shownForms) and the messages
 * it showed by kind.
 */
package kd.hr.haos.formplugin.web.customrole;

import static kd.hr.haos.formplugin.web.customrole.CustomRoleFormsFixture.CLERK;
import static kd.hr.haos.formplugin.web.customrole.CustomRoleFormsFixture.HR;
import static kd.hr.haos.formplugin.web.customrole.CustomRoleFormsFixture.LEAD;
import static kd.hr.haos.formplugin.web.customrole.CustomRoleFormsFixture.OLD;
import static kd.hr.haos.formplugin.web.customrole.CustomRoleFormsFixture.ROLE;
import static kd.hr.haos.formplugin.web.customrole.CustomRoleFormsFixture.ids;
import static kd.hr.haos.formplugin.web.customrole.CustomRoleFormsFixture.openList;
import static kd.hr.haos.formplugin.web.customrole.CustomRoleFormsFixture.relation;
import static kd.hr.haos.formplugin.web.customrole.CustomRoleFormsFixture.role;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class CustomRoleListPluginTest {
    /**
     * Form id passed to openList; the role forms the list opens carry the same prefix, followed by
     * "ab" or by the role id, as the assertions below show.
     */
    private static final String ROLES = "haos_customorole_";

    @BeforeEach
    void setUp() {
        // Runs before every test, so each test starts from the data the fixture lays down and not
        // from roles saved by another test.
        CustomRoleFormsFixture.setUp();
    }

    /** The list shows the project's roles in team and index order, opens one read-only and one for a change. */
    @Test
    void showsTheProjectsRolesAndOpensThem() {
        // An extra role 83 of team OLD; the expected rows 83, CLERK, LEAD show it listed ahead of
        // both of the fixture's roles.
        role(83L, "R04", "Keeper", OLD, 5);
        ListView list = openList(ROLES);
        assertEquals(Arrays.asList(83L, CLERK, LEAD), ids(list.rows()));

        list.clickLink("number", LEAD);
        // shownForms keeps forms in the order the list opened them, so index 0 is this link's view
        // and index 1 below is the change form.
        BaseShowParameter view = (BaseShowParameter) list.shownForms.get(0);
        assertEquals(Arrays.asList("haos_customorole_ab", LEAD, OperationStatus.VIEW, "Lead", "Lead"),
                Arrays.asList(view.getFormId(), view.getPkId(), view.getStatus(), view.getCaption(),
                        view.getCustomParam("titlename")));

        list.select(LEAD);
        list.invokeOperation("his_modifyopen");
        BaseShowParameter change = (BaseShowParameter) list.shownForms.get(1);
        // The change form's page id is the prefix plus the role id, which is how Host.page finds
        // that form two lines below.
        assertEquals(Arrays.asList("haos_customorole_ab", LEAD, OperationStatus.EDIT, "haos_customorole_" + LEAD,
                "his_modifyopen"), Arrays.asList(change.getFormId(), change.getPkId(), change.getStatus(),
                        change.getPageId(), change.getCustomParam("operateKey")));
        FormView form = Host.page("haos_customorole_" + LEAD);
        // Opened for a change, the role form shows the edit button and hides save.
        assertEquals(Arrays.asList(true, false), Arrays.asList(form.visible.get("btnedit"), form.visible.get("btnsave")));
    }

    /** The list keeps to the project's current roles; the team filter's F7 offers the project's teams. */
    @Test
    void listsTheProjectsCurrentRolesAndItsTeamsInTheTeamF7() {
        // An older version of LEAD (same boid, iscurrentversion false), which must not show as a
        // row next to LEAD.
        CustomRoleFormsFixture.save(ROLE, 84L, "number", "R01", "name", "Lead 2020", "orgteam", HR, "boid", LEAD,
                "iscurrentversion", Boolean.FALSE);
        ListView list = openList(ROLES);

        assertEquals(Arrays.asList(CLERK, LEAD), ids(list.rows()));
        // The team filter's F7 offers both HR and OLD, not only the teams that have rows listed.
        assertEquals(Arrays.asList(HR, OLD), ids(list.filterF7("orgteam.name")));
    }

    /** A change takes exactly one role; a removal refreshes the list whether it is refused or done. */
    @Test
    void changeTakesOneRoleAndRemovalRefreshes() {
        // Relation 100 ties someone to LEAD in team HR, which is why LEAD's removal below is
        // refused with the "still has staff" error.
        relation(100L, CustomRoleFormsFixture.DEPEMP, null, LEAD, HR, 1);
        ListView list = openList(ROLES);
        list.select(LEAD, CLERK);
        list.invokeOperation("his_modifyopen");
        // With two rows selected no change form opens; only the one-row tip is shown.
        assertTrue(list.shownForms.isEmpty());
        assertEquals(Collections.singletonList("仅能选择一条数据进行变更。"), list.shown("tip"));

        list.select(LEAD);
        list.invokeOperation("tblremove");
        list.select(CLERK);
        list.invokeOperation("tblremove");

        // Each of the two removals refreshes the list once: LEAD's is refused with the error,
        // while CLERK's goes through and marks it discarded (datastatus "-1").
        assertEquals(2, list.refreshCount);
        assertEquals(Collections.singletonList("HR-Lead下还有任职人员，请先移除角色下的人员。"), list.shown("error"));
        assertEquals("-1", Store.load(ROLE, CLERK).getString("datastatus"));
    }
}
