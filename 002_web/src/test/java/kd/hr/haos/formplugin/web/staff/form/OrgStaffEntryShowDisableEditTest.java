/*
 * Tests the show-disable switch page embedded in a viewed plan. A disabled use-org detail for C is
 * stored first, and the embedded page is then fetched from the host by its page id. Toggling the
 * switch field writes the flag into the parent plan's page cache and swaps the parent's use-org
 * rows between the disabled ones and the enabled ones.
 */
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

    /** The switch embedded in a viewed plan makes the plan show its disabled rows in place of the others, or not. */
    @Test
    void switchesTheDisabledRowsOfTheParentPlan() {
        storedPlan(700L, thisYear(), YEAR, "1");
        // With enable "0" C's detail counts as a disabled row, so it is listed only while the
        // switch is on.
        save("haos_useorgdetail", 7009L, "staff", 700L, "useorg", ORG_C, "useorgbo", ORG_C, "enable", "0",
                "datastatus", "1", "sequence", 3, "pid", 0L, "controlstrategy", "1");
        FormView staff = openStored(STAFF, 700L, OperationStatus.VIEW);
        assertEquals(ShowType.InContainer, staff.shownForms.get(0).getOpenStyle().getShowType());
        // The switch runs as its own page, reached through the page id of the first form the plan
        // showed.
        FormView showDisable = Host.page(staff.shownForms.get(0).getPageId());

        showDisable.changeValue("showdisable", Boolean.TRUE);
        assertEquals("true", staff.getPageCache().get("showDisable"));
        assertEquals(Collections.singletonList(ORG_C), useOrgs(staff));
        showDisable.changeValue("showdisable", Boolean.FALSE);

        assertEquals("false", staff.getPageCache().get("showDisable"));
        assertEquals(Arrays.asList(ORG_A, ORG_B), useOrgs(staff));
        // Each toggle sends one action to the plan view, so two toggles give two entries.
        assertEquals(Collections.nCopies(2, staff), showDisable.sentActions);
    }
}
