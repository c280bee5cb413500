package kd.hr.haos.formplugin.web.staff.form;

import static kd.hr.haos.formplugin.web.staff.StaffMainFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;
import kd.hr.haos.formplugin.web.staff.StaffMainFixture;

class OrgStaffAddEditTest {

    @BeforeEach
    void setUp() {
        StaffMainFixture.setUp();
    }

    /** A new plan gets a fresh id, the management org with its rule config and the add caption. */
    @Test
    void presetsANewPlanFromTheRuleConfigOfItsOrg() {
        FormView view = openNew(STAFF);

        DynamicObject plan = view.getModel().getDataEntity();
        assertEquals("新增编制信息", view.getFormShowParameter().getCaption());
        assertNotEquals(0L, plan.getLong("id"));
        assertEquals(BU, plan.getLong("org.id"));
        assertEquals(PROJECT, plan.getLong("staffproject.id"));
        assertEquals(YEAR, plan.getLong("staffcycle.id"));
        assertEquals("1", plan.getString("staffcontrolstrategy"));
        assertEquals(Boolean.FALSE, view.enabled.get("staffproject"));
        assertEquals(Boolean.TRUE, view.visible.get("tabap"));
        assertEquals(Boolean.FALSE, view.visible.get("flexnodata1"));
        assertEquals(Boolean.FALSE, view.visible.get("bmonthstaff1num"));
        assertFalse(view.getModel().getDataChanged());
    }

    /** Without a rule config of the year the project and cycle stay open to choose, and no counts show yet. */
    @Test
    void leavesProjectAndCycleOpenWithoutARuleConfig() {
        Store.delete("haos_staffruleconfig", 600L);

        FormView view = openNew(STAFF);

        assertEquals(0L, view.getModel().getDataEntity().getLong("staffproject.id"));
        assertEquals(Boolean.TRUE, view.enabled.get("staffproject"));
        assertEquals(Boolean.FALSE, view.visible.get("byearstaff"));
        assertEquals(Boolean.FALSE, view.visible.get("bmonthstaff1"));
    }

    /** A stored plan opened read-only is captioned with its name. */
    @Test
    void captionsAViewedPlanWithItsName() {
        long staffId = storedPlan(700L, thisYear(), YEAR, "1");

        FormView view = openStored(STAFF, staffId, OperationStatus.VIEW);

        assertEquals("编制信息-Plan", view.getFormShowParameter().getCaption());
    }
}
