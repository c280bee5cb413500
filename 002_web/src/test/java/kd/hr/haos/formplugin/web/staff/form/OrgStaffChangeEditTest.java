package kd.hr.haos.formplugin.web.staff.form;

import static kd.hr.haos.formplugin.web.staff.StaffMainFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.haos.formplugin.web.staff.StaffMainFixture;

class OrgStaffChangeEditTest {

    @BeforeEach
    void setUp() {
        StaffMainFixture.setUp();
    }

    /**
     * A plan opened for a change re-opens its rule fields, lists the org's current use orgs (the new org C
     * too, with the positions of B built) and locks the months already past.
     */
    @Test
    void opensAMonthlyPlanForAChange() {
        long staffId = storedPlan(700L, thisYear(), MONTH, "1");
        int month = Calendar.getInstance().get(Calendar.MONTH) + 1;

        FormView view = openStored(STAFF, staffId, OperationStatus.EDIT);

        DynamicObjectCollection rows = view.getModel().getEntryEntity("bentryentity");
        assertEquals(OperationStatus.EDIT, view.getFormShowParameter().getStatus());
        assertEquals(Boolean.TRUE, view.enabled.get("staffcontrolstrategy"));
        assertEquals(Boolean.TRUE, view.enabled.get("staffdimension"));
        assertEquals(Arrays.asList(ORG_A, ORG_B, ORG_C), useOrgs(view));
        assertEquals(Collections.singletonList(POS_B), ids(rows.get(1).getDynamicObjectCollection("centryentity"), "cdutyworkrole"));
        assertEquals("haos_staffcompareview", view.shownForms.get(1).getFormId());
        for (int m = 1; m <= 12; m++) {
            assertEquals(m < month ? Boolean.FALSE : null, view.enabled.get("bmonthstaff" + m + "#0"), "month " + m);
        }
        assertEquals(Boolean.TRUE, view.visible.get("copyuseorgdetail"));
    }

    /** A monthly plan of a past year hides its copy buttons and locks all its months. */
    @Test
    void locksAllMonthsOfAPastYear() {
        long staffId = storedPlan(700L, yearsAgo(1), MONTH, "1");

        FormView view = openStored(STAFF, staffId, OperationStatus.EDIT);

        assertEquals(Boolean.FALSE, view.visible.get("copyuseorgdetail"));
        assertEquals(Boolean.FALSE, view.visible.get("copymuldimendetail"));
        assertEquals(Boolean.FALSE, view.enabled.get("bmonthstaff12#1"));
        assertEquals(Boolean.FALSE, view.enabled.get("cmonthstaff12#0"));
    }

    /** A yearly plan of a past year locks its year counts; nothing is locked with the past-month parameter on. */
    @Test
    void locksPastYearCountsUnlessThePastMayBeChanged() {
        long staffId = storedPlan(700L, yearsAgo(1), YEAR, "1");
        FormView locked = openStored(STAFF, staffId, OperationStatus.EDIT);
        SystemParamServiceHelper.put("haos", BU, "staffpastmonthmodify", Boolean.TRUE);

        FormView open = openStored(STAFF, staffId, OperationStatus.EDIT);

        assertEquals(Boolean.FALSE, locked.enabled.get("byearstaff#0"));
        assertNull(open.enabled.get("byearstaff#0"));
    }

    /** The use-org import marks the plan as initialised by it; any other operation clears the mark. */
    @Test
    void marksTheBindingAfterAUseOrgImport() {
        long staffId = storedPlan(700L, thisYear(), YEAR, "1");
        FormView view = openStored(STAFF, staffId, OperationStatus.EDIT);

        view.invokeOperation("importuseorgdetail");
        String afterImport = view.getPageCache().get("isInit");
        view.invokeOperation("donothing_sum");

        assertEquals("true", afterImport);
        assertNull(view.getPageCache().get("isInit"));
    }
}
