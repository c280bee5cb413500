/*
 * Tests the member form of the custom role relations, opened from the list after the tree node HR
 * is clicked. add opens the form through a toolbar item and returns the last shown view, and
 * values reads model fields in the order asked. filters turns an F7 event's custom filters into a
 * Store query, so the records the F7 would offer can be read back. Each test changes fields, picks
 * F7 values and runs operations, then checks visibility, required flags, model values, tips,
 * stored relations or F7 filters.
 */
package kd.hr.haos.formplugin.web.custroleemprel;

import static kd.hr.haos.formplugin.web.customrole.CustomRoleFormsFixture.CLERK;
import static kd.hr.haos.formplugin.web.customrole.CustomRoleFormsFixture.DEPEMP;
import static kd.hr.haos.formplugin.web.customrole.CustomRoleFormsFixture.GUEST;
import static kd.hr.haos.formplugin.web.customrole.CustomRoleFormsFixture.HR;
import static kd.hr.haos.formplugin.web.customrole.CustomRoleFormsFixture.LEAD;
import static kd.hr.haos.formplugin.web.customrole.CustomRoleFormsFixture.OLD;
import static kd.hr.haos.formplugin.web.customrole.CustomRoleFormsFixture.OTHER;
import static kd.hr.haos.formplugin.web.customrole.CustomRoleFormsFixture.REL;
import static kd.hr.haos.formplugin.web.customrole.CustomRoleFormsFixture.ids;
import static kd.hr.haos.formplugin.web.customrole.CustomRoleFormsFixture.openList;
import static kd.hr.haos.formplugin.web.customrole.CustomRoleFormsFixture.relation;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.hr.metadata.edit.PersonEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;
import kd.hr.haos.formplugin.web.customrole.CustomRoleFormsFixture;

class CustRoleEmpRelPluginTest {
    /**
     * One day in milliseconds, 24 * 3600 * 1000 = 86,400000; the date test uses it to build dates
     * before and after today.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private ListView list;

    @BeforeEach
    void setUp() {
        CustomRoleFormsFixture.setUp();
        list = openList("haos_cusempposorgrel_");
        // Clicking HR makes it the list's current node, and the employee form's first row takes it
        // as its team.
        list.clickNode(HR);
    }

    private FormView add(String item) {
        list.clickItem(item);
        return list.lastShownView();
    }

    private static List<Object> values(FormView form, String... fields) {
        return Arrays.stream(fields).map(form.getModel()::getValue).collect(Collectors.toList());
    }

    /**
     * An employee added with a role of the tree's team and a second role row the user adds: the person data
     * fills in and a relation is saved for each row.
     */
    @Test
    void employeeIsAddedWithARole() {
        FormView form = add("tblnewperson");
        // In the employee form the name and outside number are hidden, and phone, gender and
        // description are disabled; the next checks show them filled from the chosen employee.
        assertEquals(Arrays.asList(false, false, false, false, false), Arrays.asList(form.visible.get("name"),
                form.visible.get("outpernumber"), form.enabled.get("phone"), form.enabled.get("gender"),
                form.enabled.get("perdesc")));
        assertTrue(((PersonEdit) form.getControl("depemp")).isMustInput());
        assertEquals(Arrays.asList("添加企业内员工", false), Arrays.asList(form.title, form.visible.get("btnrolemodify")));
        // The entry opens with exactly one row, and its team is HR, the node clicked in setUp.
        assertEquals(Collections.singletonList(HR), form.getModel().getEntryEntity("entryentity").stream()
                .map(row -> row.getLong("enorgteam.id")).collect(Collectors.toList()));

        // Choosing the employee fills name, phone, gender and description from the person data.
        form.selectF7("depemp", DEPEMP);
        assertEquals(Arrays.asList("Li Lei", "139", "2", "Full time"), Arrays.asList(form.getModel().getDataEntity()
                .getString("name"), form.getModel().getValue("phone"), form.getModel().getValue("gender"),
                form.getModel().getValue("perdesc")));
        form.changeValue("encustomorole", LEAD);
        form.changeValue("enstartdate", new Date());
        // newentry adds a second row; its team and role come from F7 picks, and each row gets a
        // start date before the save.
        form.invokeOperation("newentry");
        form.selectF7("enorgteam", HR);
        form.selectF7("encustomorole", CLERK);
        form.changeValue("enstartdate", new Date());
        form.invokeOperation("btnsave");

        // The saved relations are read back sorted by customorole.id; each is written as
        // role@team, so the expected list relies on LEAD sorting before CLERK.
        List<DynamicObject> saved = Store.query(REL, new QFilter[] {new QFilter("depemp.id", QCP.equals, DEPEMP)}, "customorole.id");
        assertEquals(Arrays.asList(LEAD + "@" + HR, CLERK + "@" + HR), saved.stream()
                .map(rel -> rel.getLong("customorole.id") + "@" + rel.getLong("orgteam.id")).collect(Collectors.toList()));
        // The success tip is read from the list, not from the member form.
        assertEquals(Collections.singletonList("保存成功"), list.shown("success"));
    }

    /** An outside person's number fills in the person of that number, an unknown one clears it. */
    @Test
    void outsidePersonIsFoundByNumber() {
        FormView form = add("tblnewoutper");
        assertEquals(Arrays.asList("添加外部人员", false, true, true), Arrays.asList(form.title, form.visible.get("depemp"),
                ((TextEdit) form.getControl("name")).isMustInput(), ((TextEdit) form.getControl("outpernumber")).isMustInput()));

        // OP01 fills the person's fields, so they are read before OP99 is entered; the unknown
        // number then empties them.
        form.changeValue("outpernumber", "OP01");
        List<Object> found = values(form, "gender", "perdesc", "phone");
        String name = form.getModel().getDataEntity().getString("name");
        form.changeValue("outpernumber", "OP99");

        // First the name, gender, description and phone of OP01; then all four are null after
        // OP99.
        assertEquals(Arrays.asList("Wang", "1", "Guest speaker", "111"), Arrays.asList(name, found.get(0), found.get(1), found.get(2)));
        assertEquals(Arrays.asList(null, null, null, null), values(form, "name", "gender", "perdesc", "phone"));
    }

    /** A member seen shows its current roles of the project, highest index first; modify turns it into an edit. */
    @Test
    void memberSeenShowsItsRolesOfTheProject() {
        // Relations 100 and 101 are of HR with index 2 and 1. Relation 102 has the highest index,
        // 3, but is in OTHER, so only LEAD then CLERK are expected in the entry.
        relation(100L, DEPEMP, null, LEAD, HR, 2);
        relation(101L, DEPEMP, null, CLERK, HR, 1);
        relation(102L, DEPEMP, null, GUEST, OTHER, 3);
        list.clickLink("name", 100L);
        FormView form = list.lastShownView();

        assertEquals(Arrays.asList(LEAD, CLERK), form.getModel().getEntryEntity("entryentity").stream()
                .map(row -> row.getLong("encustomorole.id")).collect(Collectors.toList()));
        // The view puts the name after a prefix in the title, hides save and still shows the
        // stored phone.
        assertEquals(Arrays.asList("成员-Li Lei", false, "139"), Arrays.asList(form.title, form.visible.get("btnsave"),
                form.getModel().getValue("phone")));
        // modify puts the open form into edit status.
        form.invokeOperation("modify");
        assertEquals(OperationStatus.EDIT, form.status);
    }

    /** A start after the end, or an end before the start, is cleared with a tip; a role change needs the name. */
    @Test
    void datesMustBeInOrderAndAChangeNeedsTheName() {
        // Trace: the end date is today. A start of today + 1 day is after it and is cleared with
        // the first tip. A start of today - 1 day is kept. An end of today - 2 days is before that
        // start and is cleared with the second tip. The change then runs with no name and gives
        // the third tip.
        FormView form = add("tblnewoutper");
        Date today = new Date();
        form.changeValue("ensysenddate", today);
        form.changeValue("enstartdate", new Date(today.getTime() + DAY));
        form.changeValue("enstartdate", new Date(today.getTime() - DAY));
        form.changeValue("ensysenddate", new Date(today.getTime() - 2 * DAY));
        form.invokeOperation("his_rolemodify");

        // The start date stays today - 1 day, and the end date is null.
        assertEquals(Arrays.asList(new Date(today.getTime() - DAY), null), values(form, "enstartdate", "ensysenddate"));
        // The tips come in the order of the two clearings and then the refused change.
        assertEquals(Arrays.asList("任职开始日期不能大于任职结束日期。", "任职结束日期不能小于任职开始日期。", "请按要求填写“姓名”"),
                form.shown("tip"));
    }

    /** The team F7 of a row offers the project's teams, only the chosen role's team once a role is chosen; the role F7 the team's roles. */
    @Test
    void rowF7sFollowTheProjectAndEachOther() {
        FormView form = add("tblnewperson");
        // selectF7 returns the before-select event; its custom filters, applied to the team
        // entity, give the teams the F7 offers.
        List<Object> teams = ids(Store.query("haos_cusadminorgteam", filters(form.selectF7("enorgteam")), "id"));
        form.changeValue("encustomorole", LEAD);
        // Once LEAD is chosen, the team F7 offers only HR, the team of that role.
        List<Object> roleTeams = ids(Store.query("haos_cusadminorgteam", filters(form.selectF7("enorgteam")), "id"));
        BeforeF7SelectEvent roleF7 = form.selectF7("encustomorole");

        assertEquals(Arrays.asList(Arrays.asList(HR, OLD), Collections.singletonList(HR)), Arrays.asList(teams, roleTeams));
        // The role F7 offers LEAD and CLERK, and it opens as the generic list F7 form.
        assertEquals(Arrays.asList(LEAD, CLERK), ids(Store.query(CustomRoleFormsFixture.ROLE, filters(roleF7), "id")));
        assertEquals("bos_listf7", roleF7.getFormShowParameter().getFormId());
    }

    private static QFilter[] filters(BeforeF7SelectEvent event) {
        // Turns the event's list of custom filters into the array that Store.query takes.
        return event.getCustomQFilters().toArray(new QFilter[0]);
    }
}
