/*
 * Tests the staffing control rule form (haos_staffproject). Control strategy "3" shows the elastic
 * fields and makes them required; any other strategy hides them, resets their values and drops the
 * requirement. A new rule and a stored one get different captions. Modify is offered only when the
 * rule is opened from the rule list. When modify runs and a staffing plan (haos_staff) references
 * the rule, each unity switch that is off is locked. Every test starts from rule 900, which has
 * strategy 3, unitycontrolmode on and unitystaffdimension off.
 */
package kd.hr.haos.formplugin.web.staff.form;

import static kd.hr.haos.formplugin.web.staff.StaffMiscFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.hr.haos.formplugin.web.staff.StaffMiscFixture;

class StaffProjectEditTest {

    @BeforeEach
    void setUp() {
        StaffMiscFixture.setUp();
        save("haos_staffproject", 900L, "name", "Rule", "controlstrategy", "3", "unitycontrolmode", Boolean.TRUE,
                "unitystaffdimension", Boolean.FALSE);
    }

    /**
     * Reads the required mark that the plugin sets on the field's edit control.
     */
    private static boolean mustInput(FormView form, String field) {
        return ((FieldEdit) form.getControl(field)).isMustInput();
    }

    /** Strategy 3 shows and requires the elastic fields; another strategy hides them and resets them. */
    @Test
    void elasticFieldsFollowTheControlStrategy() {
        FormView form = Host.open("haos_staffproject");
        assertEquals("新增控编规则", form.getFormShowParameter().getCaption());
        // With no strategy chosen yet, the elastic fields start hidden.
        assertEquals(Boolean.FALSE, form.visible.get("elasticcount"));
        assertEquals(Boolean.TRUE, form.visible.get("bar_save"));

        form.changeValue("controlstrategy", "3");
        assertEquals(Boolean.TRUE, form.visible.get("staffpercent"));
        assertTrue(mustInput(form, "elasticcount") && mustInput(form, "elasticcontrol"));
        form.changeValue("elasticcount", 15);
        form.changeValue("elasticcontrol", "2");
        // The elastic fields are filled first, so the switch to strategy 1 must actively reset
        // them, not just hide them.
        form.changeValue("controlstrategy", "1");

        // The count resets to 0 and the control to null.
        assertEquals(0, form.getModel().getDataEntity().getInt("elasticcount"));
        assertNull(form.getModel().getValue("elasticcontrol"));
        assertFalse(mustInput(form, "elasticcount") || mustInput(form, "elasticcontrol"));
        assertEquals(Boolean.FALSE, form.visible.get("elasticcount"));
    }

    /** A viewed rule offers modify only from the list; modify locks the switches that a referenced rule has off. */
    @Test
    void modifyLocksTheOffSwitchesOfAReferencedRule() {
        // Opened on its own, the caption includes the rule's name, and modify stays hidden even
        // though the form is in view status.
        FormView alone = StaffMiscFixture.open("haos_staffproject", 900L, OperationStatus.VIEW);
        ListView list = (ListView) Host.open("haos_staffprojectlist");
        // Opening the rule through the list link is the path on which bar_modify is shown.
        list.clickLink("name", 900L);
        FormView viewed = list.lastShownView();
        // The reference is stored after the view opened but before modify, so the lock is decided
        // when modify runs.
        save("haos_staff", 700L, "staffproject", 900L);

        viewed.invokeOperation("modify");

        assertEquals("控编规则-Rule", alone.getFormShowParameter().getCaption());
        assertEquals(Boolean.FALSE, alone.visible.get("bar_modify"));
        // Strategy 3 in the stored rule keeps the elastic fields visible in view status.
        assertEquals(Boolean.TRUE, alone.visible.get("elasticcount"));
        assertEquals(Boolean.TRUE, viewed.visible.get("bar_modify"));
        // Only the switch that is off gets locked; unitycontrolmode is on, so its enabled state is
        // never set and reads null.
        assertEquals(Boolean.FALSE, viewed.enabled.get("unitystaffdimension"));
        assertNull(viewed.enabled.get("unitycontrolmode"));
    }

    /** An unreferenced rule keeps both switches open. */
    @Test
    void modifyOfAnUnreferencedRuleLocksNothing() {
        // No staffing plan references rule 900 here, so modify leaves unitystaffdimension
        // untouched.
        FormView viewed = StaffMiscFixture.open("haos_staffproject", 900L, OperationStatus.VIEW);
        viewed.invokeOperation("modify");
        assertNull(viewed.enabled.get("unitystaffdimension"));
    }
}
