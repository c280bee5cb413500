/*
 * Drives the role form as it is opened from the role list: new roles under a tree node, lookups of
 * a role from another list, and a change saved through his_rolemodify. A fresh list is opened
 * before each test. Forms come from the list's last shown view, and results are read from the form
 * model, the Store or the list's shown messages.
 */
package kd.hr.haos.formplugin.web.customrole;

import static kd.hr.haos.formplugin.web.customrole.CustomRoleFormsFixture.CLASSIFY;
import static kd.hr.haos.formplugin.web.customrole.CustomRoleFormsFixture.HR;
import static kd.hr.haos.formplugin.web.customrole.CustomRoleFormsFixture.LEAD;
import static kd.hr.haos.formplugin.web.customrole.CustomRoleFormsFixture.OLD;
import static kd.hr.haos.formplugin.web.customrole.CustomRoleFormsFixture.ROLE;
import static kd.hr.haos.formplugin.web.customrole.CustomRoleFormsFixture.ids;
import static kd.hr.haos.formplugin.web.customrole.CustomRoleFormsFixture.openList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class CustomRolePluginTest {
    /**
     * The role list opened before each test; every form in these tests is reached through it, as a
     * user would reach it.
     */
    private ListView roles;

    @BeforeEach
    void setUp() {
        CustomRoleFormsFixture.setUp();
        roles = openList("haos_customorole_");
    }

    /**
     * Clicking the node first makes that team the one a new role is opened under; ADDNEW with a
     * null id opens a blank form, returned as the last shown view.
     */
    private FormView newRole(long node) {
        roles.clickNode(node);
        roles.openBill(null, OperationStatus.ADDNEW);
        return roles.lastShownView();
    }

    /** A new role of the tree's team opens as a modal, is filled in and saved as of now. */
    @Test
    void newRoleOfTheTreesTeamIsSaved() {
        FormView form = newRole(HR);
        assertEquals(Arrays.asList("新增角色", ShowType.Modal), Arrays.asList(form.getFormShowParameter().getCaption(),
                form.getFormShowParameter().getOpenStyle().getShowType()));
        assertEquals(Arrays.asList(false, true), Arrays.asList(form.visible.get("btnedit"), form.visible.get("btnsave")));
        // The clicked node HR is copied into the new role's team.
        assertEquals(HR, form.getModel().getDataEntity().getLong("orgteam.id"));

        form.changeValue("number", "R09");
        form.changeValue("name", "Chair");
        form.invokeOperation("save");

        // Querying by number proves the save wrote exactly one row, under HR and with a start date
        // (bsed) set.
        List<DynamicObject> saved = Store.query(ROLE, new QFilter[] {new QFilter("number", QCP.equals, "R09")}, null);
        assertEquals(1, saved.size());
        assertEquals(HR, saved.get(0).getLong("orgteam.id"));
        assertNotNull(saved.get(0).getDate("bsed"));
    }

    /** A disabled team of the tree is not filled in; the team F7 offers the project's teams and passes the project on. */
    @Test
    void teamIsLimitedToTheProjectsEnabledTeams() {
        FormView form = newRole(OLD);
        // OLD as the clicked node leaves the team empty instead of filling it in.
        assertNull(form.getModel().getDataEntity().getDynamicObject("orgteam"));

        BeforeF7SelectEvent f7 = form.selectF7("orgteam");
        // Running the F7's custom filters against the team entity yields HR and OLD, so those
        // filters alone decide what the F7 lists.
        assertEquals(Arrays.asList(HR, OLD), ids(Store.query("haos_cusadminorgteam",
                f7.getCustomQFilters().toArray(new QFilter[0]), "id")));
        // The F7 also carries the project, as the id list "[60]" and the classify id, to the
        // selection form.
        assertEquals(Arrays.asList("[60]", CLASSIFY), Arrays.asList(f7.getFormShowParameter().getCustomParam("struct_project_ids"),
                f7.getFormShowParameter().getCustomParam("struct_project_classify_id")));
    }

    /** A role seen from a lookup list can't be edited; one seen from the role list can. */
    @Test
    void roleSeenFromALookupCantBeEdited() {
        roles.clickLink("number", LEAD);
        ListShowParameter lookup = new ListShowParameter();
        lookup.setFormId("bos_listf7");
        lookup.setBillFormId("haos_customorole_ab");
        // Opens the generic lookup list for the role form, as another page's F7 would, and views
        // LEAD from it.
        ListView f7 = (ListView) Host.open(lookup);
        f7.clickLink("number", LEAD);

        // From the role list the edit button's visibility is left untouched (null), while from the
        // lookup it is set hidden.
        assertNull(roles.lastShownView().visible.get("btnedit"));
        assertEquals(false, f7.lastShownView().visible.get("btnedit"));
    }

    /** A changed role counts as unchanged and the role list hears of the change. */
    @Test
    void changedRoleIsReportedToTheList() {
        roles.select(LEAD);
        roles.invokeOperation("his_modifyopen");
        FormView form = roles.lastShownView();
        form.changeValue("name", "Head");
        form.invokeOperation("his_rolemodify");

        // After his_rolemodify the model reports no pending change, so closing would not prompt,
        // and the list shows the success message.
        assertFalse(form.getModel().getDataChanged());
        assertEquals(Collections.singletonList("变更成功"), roles.shown("success"));
    }
}
