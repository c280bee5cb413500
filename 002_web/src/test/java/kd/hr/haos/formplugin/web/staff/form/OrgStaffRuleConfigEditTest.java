package kd.hr.haos.formplugin.web.staff.form;

import static kd.hr.haos.formplugin.web.staff.StaffMiscFixture.BU;
import static kd.hr.haos.formplugin.web.staff.StaffMiscFixture.OTHER_BU;
import static kd.hr.haos.formplugin.web.staff.StaffMiscFixture.PLANT;
import static kd.hr.haos.formplugin.web.staff.StaffMiscFixture.SALES;
import static kd.hr.haos.formplugin.web.staff.StaffMiscFixture.ids;
import static kd.hr.haos.formplugin.web.staff.StaffMiscFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Store;
import kd.hr.haos.formplugin.web.staff.StaffMiscFixture;

class OrgStaffRuleConfigEditTest {
    private static final String FORM = "haos_staffruleconfig";

    @BeforeEach
    void setUp() {
        StaffMiscFixture.setUp();
        save("haos_staff", 700L, "enable", "10");
        save("haos_staff", 701L, "enable", "1");
    }

    /** A rule row of the admin orgs, linked to a staffing plan or not. */
    private static void row(DynamicObjectCollection rows, Long refStaff, long... orgIds) {
        DynamicObject row = rows.addNew();
        for (long orgId : orgIds) {
            row.getDynamicObjectCollection("staffruleorg").addNew().set("fbasedataid", orgId);
        }
        row.set("refstaff", refStaff);
    }

    /** A stored config of the business unit: Sales linked to an enabled plan, Plant to a pending one, none unlinked. */
    private static FormView openStored() {
        DynamicObject config = Store.newObject(FORM);
        config.set("id", 800L);
        config.set("org", BU);
        config.set("year", StaffMiscFixture.year(0));
        DynamicObjectCollection rows = config.getDynamicObjectCollection("entryentity");
        row(rows, 701L, SALES);
        row(rows, 700L, PLANT);
        row(rows, null);
        Store.save(config);
        return StaffMiscFixture.open(FORM, 800L, OperationStatus.EDIT);
    }

    /** A new config gets an id, and its save rebuilds the permission rows from the rule rows' orgs. */
    @Test
    void newConfigSavesPermissionRowsOfItsOrgs() {
        FormView form = Host.open(FORM);
        assertNotEquals(0L, form.getModel().getDataEntity().getLong("id"));
        assertEquals(Boolean.TRUE, form.visible.get("btnsave"));
        assertEquals(Boolean.FALSE, form.visible.get("btnchangesave"));
        assertEquals(Boolean.FALSE, form.visible.get("refstaff"));

        form.changeValue("org", BU);
        DynamicObjectCollection rows = form.getModel().getEntryEntity("entryentity");
        row(rows, null, SALES, PLANT);
        row(rows, null, SALES);
        form.invokeOperation("save");

        DynamicObjectCollection perms = form.getModel().getEntryEntity("orgpermentryentity");
        assertEquals(Arrays.asList(SALES, PLANT, SALES), Arrays.asList(perms.get(0).getLong("staffruleorgperm.id"),
                perms.get(1).getLong("staffruleorgperm.id"), perms.get(2).getLong("staffruleorgperm.id")));
    }

    /** A row needs an org first, a save needs a row; changing the org drops the rows. */
    @Test
    void rowsNeedAnOrgAndASaveNeedsRows() {
        FormView form = Host.open(FORM);
        form.invokeOperation("newentry");
        form.invokeOperation("save");
        form.changeValue("org", BU);
        row(form.getModel().getEntryEntity("entryentity"), null, SALES);
        form.changeValue("org", OTHER_BU);

        assertEquals(Collections.singletonList("请先填写组织体系管理组织"), form.shown("error"));
        assertEquals(Collections.singletonList("请至少添加一行分录数据。"), form.shown("tip"));
        assertTrue(form.getModel().getEntryEntity("entryentity").isEmpty());
    }

    /** A stored config locks its header and its linked rows, and shows the plan columns. */
    @Test
    void storedConfigLocksHeaderAndLinkedRows() {
        FormView form = openStored();

        assertEquals(Boolean.FALSE, form.enabled.get("org"));
        assertEquals(Boolean.FALSE, form.enabled.get("staffcycle"));
        assertEquals(Boolean.FALSE, form.enabled.get("staffruleorg#0"));
        assertEquals(Boolean.TRUE, form.enabled.get("staffruleorg#2"));
        assertEquals(Boolean.TRUE, form.visible.get("refstaff"));
        assertEquals(Boolean.TRUE, form.visible.get("btnchangesave"));
    }

    /** Deleting linked rows asks first; on yes only rows without a plan or with a pending one go. */
    @Test
    void deleteKeepsRowsWhosePlanIsNotPending() {
        FormView form = openStored();
        ((EntryGrid) form.getControl("entryentity")).selectRows(0, 1, 2);
        form.invokeOperation("deleteentry");
        assertEquals(1, form.shown("confirm").size());
        assertEquals(3, form.getModel().getEntryEntity("entryentity").size());

        form.answerConfirm(MessageBoxResult.Yes);

        DynamicObjectCollection rows = form.getModel().getEntryEntity("entryentity");
        assertEquals(1, rows.size());
        assertEquals(701L, rows.get(0).getLong("refstaff.id"));
        assertEquals(Collections.singletonList("Sales关联编制信息不为待启用，不可删除"), form.shown("error"));
    }

    /** The toolbar adds a rule row, and deletes selected unlinked rows (the new one and a stored one) without asking. */
    @Test
    void toolbarAddsARowAndDeletesUnlinkedRows() {
        FormView form = openStored();
        form.invokeOperation("newentry");
        assertEquals(4, form.getModel().getEntryEntity("entryentity").size());

        ((EntryGrid) form.getControl("entryentity")).selectRows(2, 3);
        form.invokeOperation("deleteentry");

        assertEquals(Arrays.asList(701L, 700L), form.getModel().getEntryEntity("entryentity").stream()
                .map(row -> row.getLong("refstaff.id")).collect(Collectors.toList()));
    }

    /** The org lookup offers the business unit's admin orgs not yet in a row; the project lookup the org's projects. */
    @Test
    void lookupsOfferOnlyUsableRecords() {
        save("haos_adminorgdetail", 202L, "name", "Depot", "org", BU);
        save("haos_adminorgdetail", 203L, "name", "Mine", "org", OTHER_BU);
        save("haos_staffproject", 900L, "name", "Shared");
        save("haos_staffproject", 901L, "name", "Other", "createorg", OTHER_BU);
        FormView form = openStored();

        BeforeF7SelectEvent orgs = form.selectF7("staffruleorg");
        BeforeF7SelectEvent projects = form.selectF7("staffproject");

        assertEquals(Collections.singletonList(202L), ids(Store.query("haos_adminorgdetail", filters(orgs), null)));
        assertEquals(Collections.singletonList(900L), ids(Store.query("haos_staffproject", filters(projects), null)));
        assertFalse(form.getModel().getEntryEntity("entryentity").isEmpty());
    }

    private static QFilter[] filters(BeforeF7SelectEvent event) {
        return ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().getQFilters()
                .toArray(new QFilter[0]);
    }
}
