package kd.hr.haos.formplugin.web.staff.form;

import static kd.hr.haos.formplugin.web.staff.StaffMainFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.hr.haos.formplugin.web.staff.StaffMainFixture;

class OrgStaffEntryShowDisableEditTest {

    @BeforeEach
    void setUp() {
        StaffMainFixture.setUp();
    }

    /** Job 22: the switch embedded in a viewed plan tells the plan to show (or hide) its disabled rows and redraws it. */
    @Test
    void switchesTheDisabledRowsOfTheParentPlan() {
        storedPlan(700L, thisYear(), YEAR, "1");
        FormView staff = openStored(STAFF, 700L, OperationStatus.VIEW);
        assertEquals(ShowType.InContainer, staff.shownForms.get(0).getOpenStyle().getShowType());
        FormView showDisable = Host.page(staff.shownForms.get(0).getPageId());
        int updates = staff.updated.size();

        showDisable.changeValue("showdisable", Boolean.TRUE);
        assertEquals("true", staff.getPageCache().get("showDisable"));
        showDisable.changeValue("showdisable", Boolean.FALSE);

        assertEquals("false", staff.getPageCache().get("showDisable"));
        assertEquals(Arrays.asList("", ""), staff.updated.subList(updates, staff.updated.size()));
        assertEquals(Collections.nCopies(2, staff), showDisable.sentActions);
    }
}
