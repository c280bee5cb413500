/*
 * Checks that saving the staffing system data from the org parameter console, opened with no org
 * and a new record, is refused until each flow not in effect has its start activity. Each refused
 * save shows one error that names every start activity still missing.
 */
package kd.hr.haos.formplugin.web.staff.form;

import static kd.hr.haos.formplugin.web.staff.StaffMiscFixture.console;
import static kd.hr.haos.formplugin.web.staff.StaffMiscFixture.save;
import static kd.hr.haos.formplugin.web.staff.StaffMiscFixture.sysData;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.hr.haos.formplugin.web.staff.StaffMiscFixture;

class OrgParameterConsoleValidatorEditTest {

    @BeforeEach
    void setUp() {
        StaffMiscFixture.setUp();
    }

    /** A save needs the start activity of each flow not in effect; one error names all that are missing. */
    @Test
    void saveNeedsTheStartActivitiesOfFlowsNotInEffect() {
        // Activity 1 is the record the occupation start activity field is set to below.
        save("hbss_activity", 1L, "name", "Hire");
        FormView console = console(0L);
        FormView sysData = sysData(console, null);

        // On the new record neither flow is in effect and neither start activity is set, so the
        // save fails.
        assertFalse(console.clickItem("save"));
        sysData.changeValue("occupationactivity", 1L);
        assertFalse(console.clickItem("save"));
        // Putting the release flow in effect removes the need for its start activity, so the third
        // save passes.
        sysData.changeValue("effectrelease", Boolean.TRUE);
        assertTrue(console.clickItem("save"));

        // The errors build up in order: the first failed save names both activities, the second
        // names only the release one, and the passing save adds none.
        assertEquals(Arrays.asList("请按要求填写“占用起始活动、释放起始活动”。", "请按要求填写“释放起始活动”。"), console.shown("error"));
    }
}
