package kd.hr.haos.formplugin.web.structproject;

import static kd.hr.haos.formplugin.web.structproject.StructFormsFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

/** An org's parent in a structure project changed on its struct org detail (StructOrgDetailPlugin). */
class StructOrgDetailPluginTest {

    @BeforeEach
    void setUp() {
        StructFormsFixture.setUp();
    }

    /** East opened from the list of MATRIX, put under Hub: the project's rows follow and the list is told. */
    @Test
    void anOrgIsMovedUnderAnotherParentOfTheProject() {
        ListView list = openList();
        list.clickLink("number", EAST);
        FormView detail = list.lastShownView();
        assertEquals(Boolean.FALSE, detail.visible.get("savebtn"));

        detail.invokeOperation("modifybtn");
        assertEquals(OperationStatus.EDIT, detail.status);
        assertEquals(Boolean.TRUE, detail.visible.get("savebtn"));
        detail.changeValue("struct_parent_org", HUB);
        assertEquals("Sales_Hub", detail.getModel().getValue("parent_struct_name"));
        detail.invokeOperation("savebtn");

        assertEquals("S!H!E", currentStruct(EAST).getString("structlongnumber"));
        assertEquals(HUB, currentStruct(EAST).getLong("parentorg.id"));
        assertFalse(detail.getModel().getDataChanged());
        assertEquals(List.of(list), detail.sentActions);
        // the list has picked the moved node (searchnode) and cleared what the detail left for it
        assertNull(list.getPageCache().get("searchnode"));
        assertNull(list.getPageCache().get("oldModifyParentId"));
    }

    /** Typed text offers the project's orgs that hold it, never the org itself or one outside the project. */
    @Test
    void typedParentsAreOtherOrgsOfTheProject() {
        ListView list = openList();
        list.clickLink("number", EAST);
        FormView detail = list.lastShownView();
        detail.invokeOperation("modifybtn");

        BeforeF7SelectEvent lookUp = detail.lookUpF7("struct_parent_org", "s");
        assertEquals(List.of(SALES), offered(lookUp));
        assertEquals("上级组织", lookUp.getFormShowParameter().getCaption());
        assertEquals(List.of(GROUP, SALES, WEST, HUB), offered(detail.selectF7("struct_parent_org")));
    }

    private static List<Long> offered(BeforeF7SelectEvent event) {
        List<Long> ids = new ArrayList<>();
        Store.query("haos_adminorgdetail", event.getCustomQFilters().toArray(new QFilter[0]), "id")
            .forEach((DynamicObject org) -> ids.add(org.getLong("id")));
        return ids;
    }
}
