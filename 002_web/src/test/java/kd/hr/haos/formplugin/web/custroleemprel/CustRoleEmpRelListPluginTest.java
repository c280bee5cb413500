/*
 * Tests the member list of a custom role project. setUp stores three role relations through
 * CustomRoleFormsFixture and opens the list. Each test then clicks, selects and runs operations on
 * the list, and checks either its rows or the forms and tips it showed. shownForms keeps the show
 * parameters in the order the forms were opened, so describe reads them by that position.
 */
package kd.hr.haos.formplugin.web.custroleemprel;

import static kd.hr.haos.formplugin.web.customrole.CustomRoleFormsFixture.CLERK;
import static kd.hr.haos.formplugin.web.customrole.CustomRoleFormsFixture.DEPEMP;
import static kd.hr.haos.formplugin.web.customrole.CustomRoleFormsFixture.GUEST;
import static kd.hr.haos.formplugin.web.customrole.CustomRoleFormsFixture.HR;
import static kd.hr.haos.formplugin.web.customrole.CustomRoleFormsFixture.LEAD;
import static kd.hr.haos.formplugin.web.customrole.CustomRoleFormsFixture.OLD;
import static kd.hr.haos.formplugin.web.customrole.CustomRoleFormsFixture.OTHER;
import static kd.hr.haos.formplugin.web.customrole.CustomRoleFormsFixture.OUTPERSON;
import static kd.hr.haos.formplugin.web.customrole.CustomRoleFormsFixture.ids;
import static kd.hr.haos.formplugin.web.customrole.CustomRoleFormsFixture.openList;
import static kd.hr.haos.formplugin.web.customrole.CustomRoleFormsFixture.relation;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.mvc.list.ListView;
import kd.hr.haos.formplugin.web.customrole.CustomRoleFormsFixture;

class CustRoleEmpRelListPluginTest {
    private ListView list;

    @BeforeEach
    void setUp() {
        CustomRoleFormsFixture.setUp();
        // Relations 100 and 101 are in team HR, with index 2 and 1. Relation 102 is in team OTHER,
        // which is not among the teams the team filter's F7 offers below.
        relation(100L, DEPEMP, null, LEAD, HR, 2);
        relation(101L, null, OUTPERSON, CLERK, HR, 1);
        relation(102L, DEPEMP, null, GUEST, OTHER, 1);
        list = openList("haos_cusempposorgrel_");
    }

    /** The project's relations in team and index order; new members, a member read-only, a member's change. */
    @Test
    void showsTheProjectsMembersAndOpensThem() {
        // Only the two HR relations are rows: 101 (index 1) comes ahead of 100 (index 2), and 102
        // of OTHER is absent.
        assertEquals(Arrays.asList(101L, 100L), ids(list.rows()));

        // Four of the next five actions open a form and fill positions 0 to 3 of shownForms in
        // this order; select only marks row 100 for the change.
        list.clickItem("tblnewperson");
        list.clickItem("tblnewoutper");
        list.clickLink("name", 100L);
        list.select(100L);
        list.invokeOperation("his_modifyopen");

        // Both add forms carry the operateKey addperson, and the datasource flag tells them apart:
        // true for the employee form, false for the outside person form.
        assertEquals(Arrays.asList("添加企业内员工", OperationStatus.ADDNEW, ShowType.Modal, true, "addperson"),
                describe(0, "operateKey"));
        assertEquals(Arrays.asList("添加外部人员", OperationStatus.ADDNEW, ShowType.Modal, false, "addperson"),
                describe(1, "operateKey"));
        // The name link opens the member in view status, with the person's name both as caption
        // and as titlename.
        assertEquals(Arrays.asList("Li Lei", OperationStatus.VIEW, ShowType.Modal, true, "Li Lei"), describe(2, "titlename"));
        assertEquals(Arrays.asList("Li Lei", OperationStatus.EDIT, ShowType.Modal, true, "his_modifyopen"),
                describe(3, "operateKey"));
        // The change opens the form id with the project suffix ab for pk 100. Its page id is the
        // list's form id followed by that pk.
        BaseShowParameter change = (BaseShowParameter) list.shownForms.get(3);
        assertEquals(Arrays.asList("haos_cusempposorgrel_ab", 100L, "haos_cusempposorgrel_100"),
                Arrays.asList(change.getFormId(), change.getPkId(), change.getPageId()));
    }

    /** Caption, status, show type (the member form always opens as a modal), datasource and a custom parameter. */
    private java.util.List<Object> describe(int shown, String param) {
        // The cast expects every form shown in these tests to be a BaseShowParameter; any other
        // type would throw a ClassCastException here.
        BaseShowParameter form = (BaseShowParameter) list.shownForms.get(shown);
        return Arrays.asList(form.getCaption(), form.getStatus(), form.getOpenStyle().getShowType(),
                form.getCustomParam("datasource"), form.getCustomParam(param));
    }

    /** A change takes exactly one member; the team filter's F7 offers the project's teams. */
    @Test
    void changeTakesOneMemberAndTheTeamF7TheProjectsTeams() {
        // With two rows selected the change opens no form and shows a tip instead.
        list.select(100L, 101L);
        list.invokeOperation("his_modifyopen");

        assertTrue(list.shownForms.isEmpty());
        assertEquals(Collections.singletonList("仅能选择一条数据进行变更。"), list.shown("tip"));
        // The team filter's F7 offers HR and OLD but not OTHER.
        assertEquals(Arrays.asList(HR, OLD), ids(list.filterF7("orgteam.name")));
    }
}
