/*
 * Checks the detail form of a virtual org inside the finance structure project, opened in view
 * status on top of the admin org detail page. Setup places, in the finance view, virtual org V
 * under SALES, W under V, and Plant (of business unit 101) under SALES. It also stores V's virtual
 * org record. detail opens that record with rights granted and the project as a custom param.
 * Tests then drive modify, picking the parent through F7, and save, checking the title, field
 * values and the visible and enabled maps.
 */
package kd.hr.haos.formplugin.web.adminorg;

import static kd.hr.haos.formplugin.web.adminorg.AdminOrgDetailFixture.BU;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgDetailFixture.FINANCE;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgDetailFixture.SALES;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgDetailFixture.date;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgDetailFixture.org;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgDetailFixture.save;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgDetailFixture.struct;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

/** The detail of a virtual org of a structure project. */
class VirtualOrgDetailPluginTest {
    /**
     * Each id serves as both the org's boid and its record id.
     */
    private static final long VIRTUAL = 530L;
    private static final long BELOW = 540L;
    private static final long PLANT = 550L;
    private FormView page;

    @BeforeEach
    void setUp() {
        AdminOrgDetailFixture.setUp();
        // in the finance view: the virtual org V under Sales, W under V, and Plant (of another business unit) under Sales
        save("bos_org", 101L, "name", "Plant BU");
        org(VIRTUAL, "Virtual V", "V", SALES);
        org(BELOW, "W", "W", VIRTUAL);
        org(PLANT, "Plant", "P", SALES);
        // All three orgs get the same establishment date, but only V is flagged virtual. Plant is
        // moved to business unit 101, so a parent change to it shows on the saved record.
        for (long id : new long[] {VIRTUAL, BELOW, PLANT}) {
            DynamicObject current = Store.load("haos_adminorgdetail", id);
            current.set("establishmentdate", date("2020-01-01"));
            current.set("isvirtualorg", id == VIRTUAL);
            current.set("org", id == PLANT ? 101L : BU);
            Store.save(current);
        }
        // V and Plant sit under SALES and W under V in the finance project. Because W is below V,
        // the parent filter must exclude W.
        struct(FINANCE, VIRTUAL, SALES, "S!V");
        struct(FINANCE, BELOW, VIRTUAL, "S!V!W");
        struct(FINANCE, PLANT, SALES, "S!P");
        save("haos_virtualorgdetail", VIRTUAL, "name", "Virtual V", "number", "V", "boid", VIRTUAL, "enable", "1",
                "org", BU, "establishmentdate", date("2020-01-01"), "bsed", date("2020-01-01"));
        page = AdminOrgDetailFixture.page();
    }

    /**
     * The record opens in VIEW status with rights, and the project id is passed as a string.
     * Params such as "edit" decide which toolbar buttons show.
     */
    private FormView detail(long id, Object... params) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("haos_virtualorgdetail");
        parameter.setPkId(id);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setHasRight(true);
        parameter.setCustomParam("structproject", String.valueOf(FINANCE));
        return AdminOrgDetailFixture.open(page, parameter, params);
    }

    @Test
    void showsTheVirtualOrgInItsStructure() {
        FormView view = detail(VIRTUAL, "edit", "true");

        // The title joins project and org names with "-". The struct name joins the parent and org
        // names with "_", as in Sales_Virtual V.
        assertEquals("Virtual V", ((Label) view.getControl("orgname")).getText());
        assertEquals("Finance view-Virtual V", view.title);
        assertEquals(SALES, view.getModel().getDataEntity().getLong("struct_parent_org.id"));
        assertEquals("Sales", view.getModel().getValue("parent_struct_name"));
        assertEquals("Sales_Virtual V", view.getModel().getValue("struct_name"));
        assertEquals(Boolean.TRUE, view.visible.get("struct_name"));
        assertEquals(Boolean.FALSE, view.visible.get("parent_struct_name"));
        // With edit true, only modify shows until modify is run.
        assertEquals(Boolean.TRUE, view.visible.get("bar_modify"));
        assertEquals(Boolean.FALSE, view.visible.get("bar_save"));
        assertEquals(Boolean.FALSE, view.visible.get("willstoplabelflex"));
        assertEquals("true", view.getFormShowParameter().getCustomParam("hr_hasallperm"));
        // Filling the struct fields on load must not mark the model as changed.
        assertFalse(view.getModel().getDataChanged());
    }

    @Test
    void modifyThenAnotherParentThenSave() {
        FormView view = detail(VIRTUAL, "edit", "true");

        // Modify switches to EDIT and swaps the buttons. It locks establishmentdate, leaves
        // struct_parent_org untouched and shows the parent's struct name.
        view.invokeOperation("modify");
        assertEquals(OperationStatus.EDIT, view.status);
        assertEquals(Boolean.TRUE, view.visible.get("bar_save"));
        assertEquals(Boolean.FALSE, view.visible.get("bar_modify"));
        assertEquals(Boolean.FALSE, view.enabled.get("establishmentdate"));
        assertNull(view.enabled.get("struct_parent_org"));
        assertEquals(Boolean.TRUE, view.visible.get("parent_struct_name"));

        // The parent F7 carries the project ids as a JSON array. Its first filter rejects V itself
        // and W below it, which keeps the tree free of cycles, while Plant passes.
        BeforeF7SelectEvent f7 = view.selectF7("struct_parent_org", PLANT);
        assertEquals("上级组织", f7.getFormShowParameter().getCaption());
        assertEquals("[\"2000\"]", f7.getFormShowParameter().getCustomParam("struct_project_ids"));
        QFilter notBelow = f7.getCustomQFilters().get(0);
        assertFalse(notBelow.matches(Store.load("haos_adminorgdetail", BELOW)));
        assertFalse(notBelow.matches(Store.load("haos_adminorgdetail", VIRTUAL)));
        assertTrue(notBelow.matches(Store.load("haos_adminorgdetail", PLANT)));
        // Picking Plant recomputes the parent's struct name as SALES's name joined to Plant's.
        assertEquals("Sales_Plant", view.getModel().getValue("parent_struct_name"));

        // Save shows success and returns to VIEW with topinfo shown. It sends the page's actions
        // and stores business unit 101, taken from the new parent Plant.
        view.invokeOperation("save");

        assertEquals(List.of("保存成功"), view.shown("success"));
        assertEquals(OperationStatus.VIEW, view.status);
        assertEquals(Boolean.TRUE, view.visible.get("topinfo"));
        assertTrue(view.sentActions.contains(page));
        assertEquals(101L, Store.load("haos_virtualorgdetail", VIRTUAL).getLong("org.id"));
    }

    @Test
    void aRefusedSaveKeepsEditing() {
        FormView view = detail(VIRTUAL, "edit", "true");
        view.invokeOperation("modify");
        // changeValue skips the F7 filter, so W, which is below V, reaches save. Save is refused
        // with an error, and the form stays in EDIT.
        view.changeValue("struct_parent_org", BELOW);

        view.invokeOperation("save");

        assertTrue(view.shown("success").isEmpty());
        assertFalse(view.shown("error").isEmpty());
        assertEquals(OperationStatus.EDIT, view.status);
    }

    @Test
    void theButtonsFollowTheParametersAndTheState() {
        // Without edit, neither button shows. With soucce "1", modify is hidden. A disabled record
        // (enable "0") hides both modify and enablelabelflex.
        FormView plain = detail(VIRTUAL);
        assertEquals(Boolean.FALSE, plain.visible.get("bar_modify"));
        assertEquals(Boolean.FALSE, plain.visible.get("bar_save"));

        FormView fromOther = detail(VIRTUAL, "edit", "true", "soucce", "1");
        assertEquals(Boolean.FALSE, fromOther.visible.get("bar_modify"));

        DynamicObject stored = Store.load("haos_virtualorgdetail", VIRTUAL);
        stored.set("enable", "0");
        Store.save(stored);
        FormView disabled = detail(VIRTUAL, "edit", "true");
        assertEquals(Boolean.FALSE, disabled.visible.get("bar_modify"));
        assertEquals(Boolean.FALSE, disabled.visible.get("enablelabelflex"));
    }

    @Test
    void theRootOfTheProjectIsItsOwnParent() {
        // Clearing V's parentorg makes V the root of the project. Its parent becomes itself, its
        // struct name is only its own name, and root_struct_parent_org replaces the usual parent
        // field.
        DynamicObject row = Store.load("haos_adminorgstruct", FINANCE * 1000 + VIRTUAL);
        row.set("parentorg", null);
        Store.save(row);

        FormView view = detail(VIRTUAL, "edit", "true");

        assertEquals(VIRTUAL, view.getModel().getDataEntity().getLong("struct_parent_org.id"));
        assertEquals("Virtual V", view.getModel().getValue("struct_name"));
        assertEquals(Boolean.TRUE, view.visible.get("root_struct_parent_org"));
        assertEquals(Boolean.FALSE, view.visible.get("struct_parent_org"));
    }
}
