/*
 * Tests the special rule panel (homs_staffinner) that the system-data form embeds under the
 * console. Creating a rule opens the rule dialog with row index -1 and the console org. Confirming
 * fills the panel's row and writes the rule as JSON into the parent's staffspecialrule field. The
 * row's link reopens the rule, and a confirmed delete clears both the row and the JSON. A stored
 * rule loads as a row only when its "org" matches the console org. The panel's toolbar items are
 * shown or hidden according to whether a row exists.
 */
package kd.hr.haos.formplugin.web.staff.form;

import static kd.hr.haos.formplugin.web.staff.StaffMiscFixture.BU;
import static kd.hr.haos.formplugin.web.staff.StaffMiscFixture.OTHER_BU;
import static kd.hr.haos.formplugin.web.staff.StaffMiscFixture.USER;
import static kd.hr.haos.formplugin.web.staff.StaffMiscFixture.console;
import static kd.hr.haos.formplugin.web.staff.StaffMiscFixture.save;
import static kd.hr.haos.formplugin.web.staff.StaffMiscFixture.sysData;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.hr.ruleengine.controls.RuleCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.hr.haos.formplugin.web.staff.StaffMiscFixture;

class StaffInnerEditTest {

    @BeforeEach
    void setUp() {
        StaffMiscFixture.setUp();
    }

    /**
     * Reads the rule JSON text from the parent system-data form, where the panel stores its
     * result.
     */
    private static String rule(FormView sysData) {
        return sysData.getModel().getDataEntity().getString("staffspecialrule");
    }

    /**
     * A rule made in the rule dialog fills the row and the parameter's JSON, and its link opens it again; a
     * confirmed delete clears both.
     */
    @Test
    void addsAndDeletesTheOrgRule() {
        // A console for BU with no stored record; the panel is the last view this form showed.
        FormView sysData = sysData(console(BU), null);
        FormView panel = sysData.lastShownView();
        panel.invokeOperation("donothing_new");
        FormView dialog = panel.lastShownView();
        FormShowParameter shown = dialog.getFormShowParameter();
        // Row index -1 is used where no row exists yet, whereas RuleConfigEditTest opens an
        // existing row with 0; createorg carries the console org BU.
        assertEquals(Arrays.asList("haos_specialrule", -1, BU), Arrays.asList(shown.getFormId(),
                shown.<Object>getCustomParam("rowIndex"), shown.<Object>getCustomParam("createorg")));
        dialog.changeValue("name", "Interns");
        ((RuleCondition) dialog.getControl("ruleconditionap")).setValue(RuleConfigEditTest.CONDITION);
        dialog.invokeOperation("donothing_confirm");
        // The panel row and the parent JSON are checked only after the dialog has confirmed and
        // closed.
        dialog.close();

        DynamicObject row = panel.getModel().getEntryRowEntity("entryentity", 0);
        // The row stores the modifier as a reference, so its name reads "Ann", the fixture's name
        // for the current user.
        assertEquals(Arrays.asList("Interns", RuleConfigEditTest.CONDITION, "Ann"),
                Arrays.asList(row.getString("rulename"), row.getString("rule"), row.getString("modifierfield.name")));
        // The org number in the JSON is read through Number, since the JSON parser may give it
        // back as an Integer or a Long.
        Map<String, Object> json = JSONObject.parseObject(rule(sysData));
        assertEquals(Arrays.asList("Interns", BU),
                Arrays.asList(json.get("rulename"), ((Number) json.get("org")).longValue()));
        assertEquals(Boolean.TRUE, panel.visible.get("deleterule"));
        // The panel's first sent action goes to the parent system-data view, which is how the JSON
        // reaches staffspecialrule.
        assertEquals(sysData, panel.sentActions.get(0));
        ((EntryGrid) panel.getControl("entryentity")).hyperLinkClick("rulename", 0);
        assertEquals("Interns", panel.lastShownView().getModel().getValue("name"));

        // The row is still there after the delete: the panel asks first and removes it only on the
        // answer below.
        panel.invokeOperation("deleteentry");
        assertEquals(1, panel.getModel().getEntryEntity("entryentity").size());
        panel.answerConfirm(MessageBoxResult.Yes);

        assertTrue(panel.getModel().getEntryEntity("entryentity").isEmpty());
        // A deleted rule leaves an empty string, not null, in the parent field.
        assertEquals("", rule(sysData));
        // The advanced bar is shown again once no row is left; with a stored row it is hidden (see
        // the next test).
        assertEquals(Boolean.TRUE, panel.visible.get("advconbaritemap"));
    }

    /** A stored rule shows as the row only under the org it was made for. */
    @Test
    void showsAStoredRuleOnlyUnderItsOrg() {
        JSONObject json = new JSONObject();
        json.put("rulename", "Interns");
        json.put("rule", RuleConfigEditTest.CONDITION);
        json.put("modifierfield", USER);
        json.put("org", BU);
        // Stores a rule made for BU in record 1; both views below load this same record.
        save("haos_staffsysdata", 1L, "staffspecialrule", json.toJSONString());

        FormView own = sysData(console(BU), 1L).lastShownView();
        // Under OTHER_BU the org in the JSON does not match, so no row is loaded and delete stays
        // hidden.
        FormView other = sysData(console(OTHER_BU), 1L).lastShownView();

        assertEquals("Interns", own.getModel().getEntryRowEntity("entryentity", 0).getString("rulename"));
        assertEquals(Boolean.FALSE, own.visible.get("advconbaritemap"));
        assertTrue(other.getModel().getEntryEntity("entryentity").isEmpty());
        assertEquals(Boolean.FALSE, other.visible.get("deleterule"));
    }
}
