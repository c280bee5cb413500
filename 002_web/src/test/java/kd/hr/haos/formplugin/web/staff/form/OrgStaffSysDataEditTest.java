/*
 * Tests the staffing system-data form (haos_staffsysdata) opened three ways: inside the console,
 * on its own, and from the staff report form. Under the console the form embeds the rule panel and
 * requires both activity fields. From the report the panel container is hidden, and an activity
 * field is required only when its flow switch is off. Opened on its own, the form sets no
 * visibility at all. Each test starts from stored record 1, where both flow switches are on.
 */
package kd.hr.haos.formplugin.web.staff.form;

import static kd.hr.haos.formplugin.web.staff.StaffMiscFixture.console;
import static kd.hr.haos.formplugin.web.staff.StaffMiscFixture.save;
import static kd.hr.haos.formplugin.web.staff.StaffMiscFixture.sysData;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.hr.haos.formplugin.web.staff.StaffMiscFixture;

class OrgStaffSysDataEditTest {

    @BeforeEach
    void setUp() {
        StaffMiscFixture.setUp();
        // Both flows start in effect, so in the report test only the flow switched off should
        // require its activity.
        save("haos_staffsysdata", 1L, "effectoccupation", Boolean.TRUE, "effectrelease", Boolean.TRUE);
    }

    /**
     * Reads the required mark the plugin sets on the field's edit control, not on the data.
     */
    private static boolean mustInput(FormView form, String field) {
        return ((FieldEdit) form.getControl(field)).isMustInput();
    }

    /** Under the console the special rule panel opens inside it, and flows not in effect need an activity. */
    @Test
    void underTheConsoleShowsTheRulePanel() {
        // A console with org 0 and no stored record id, so the form opens without loading record
        // 1.
        FormView form = sysData(console(0L), null);

        // The first form shown is the embedded panel; its target key shows that it opens inside
        // the flexstaffrule container, not as a separate window.
        FormShowParameter panel = form.shownForms.get(0);
        assertEquals("homs_staffinner", panel.getFormId());
        assertEquals("flexstaffrule", panel.getOpenStyle().getTargetKey());
        assertTrue(mustInput(form, "occupationactivity"));
        assertTrue(mustInput(form, "releaseactivity"));
    }

    /** Elsewhere the panel is hidden; switching a flow off makes its activity required; alone nothing is set. */
    @Test
    void elsewhereHidesThePanelAndFollowsTheFlowSwitches() {
        FormView alone = StaffMiscFixture.open("haos_staffsysdata", 1L, OperationStatus.EDIT);
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("haos_staffsysdata");
        parameter.setPkId(1L);
        FormView report = Host.open("haos_staffreport");
        // Showing the form from the report view makes the report its parent; lastShownView then
        // returns the opened system-data view.
        report.showForm(parameter);
        FormView form = report.lastShownView();
        form.changeValue("effectrelease", Boolean.FALSE);

        // Null means the form opened on its own never touched this visibility, whereas FALSE means
        // the plugin hid it.
        assertNull(alone.visible.get("flexstaffruleset"));
        assertEquals(Boolean.FALSE, form.visible.get("flexstaffruleset"));
        assertTrue(mustInput(form, "releaseactivity"));
        // Occupation is still in effect from record 1, so its activity stays optional.
        assertFalse(mustInput(form, "occupationactivity"));
    }
}
