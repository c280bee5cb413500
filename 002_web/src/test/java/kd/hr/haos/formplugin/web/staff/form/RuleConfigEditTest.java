/*
 * Tests the special rule dialog (haos_specialrule). The dialog receives a rule JSON object in the
 * "dy" parameter and an entry row index in "rowIndex", and loads the rule into the name field and
 * the rule condition control. On donothing_confirm it returns a map holding the row index and,
 * under rtnData, the name, the condition text and the current user. An empty or incomplete
 * condition produces one tip per fault and returns nothing.
 */
package kd.hr.haos.formplugin.web.staff.form;

import static kd.hr.haos.formplugin.web.staff.StaffMiscFixture.USER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.ext.hr.ruleengine.controls.RuleCondition;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.hr.haos.formplugin.web.staff.StaffMiscFixture;

class RuleConfigEditTest {
    /**
     * One complete condition with a param, an operator and a value; StaffInnerEditTest reuses it
     * as a valid rule.
     */
    static final String CONDITION = "{\"conditionList\":[{\"param\":\"age\",\"operators\":\"<\",\"value\":\"18\"}]}";

    @BeforeEach
    void setUp() {
        StaffMiscFixture.setUp();
    }

    /**
     * The row index 0 passed here is returned unchanged on confirm; rule may be null to open an
     * empty dialog.
     */
    private static FormView open(JSONObject rule) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("haos_specialrule");
        parameter.setCustomParam("dy", rule);
        parameter.setCustomParam("rowIndex", 0);
        return Host.open(parameter);
    }

    /** The dialog loads the rule it is given and gives back name, rule, user, time and row on confirm. */
    @Test
    void loadsTheRuleAndGivesItBack() {
        JSONObject rule = new JSONObject();
        rule.put("rulename", "Minors");
        rule.put("rule", CONDITION);
        FormView dialog = open(rule);
        // The control is bound to the haos_staffrulescene scene and shows the condition text
        // unchanged.
        RuleCondition condition = dialog.getControl("ruleconditionap");
        assertEquals("haos_staffrulescene", condition.getScene());
        assertEquals(CONDITION, condition.getValue());
        assertEquals("Minors", dialog.getModel().getValue("name"));

        // The name is changed after loading, so the returned name must come from the field and not
        // from the given rule.
        dialog.changeValue("name", "Interns");
        dialog.invokeOperation("donothing_confirm");

        // rtnData is nested inside the returned map, next to the rowIndex.
        Map<?, ?> returned = (Map<?, ?>) dialog.returnedData;
        Map<?, ?> data = (Map<?, ?>) returned.get("rtnData");
        assertEquals(0, returned.get("rowIndex"));
        // modifierfield is the fixture's current USER, not a value taken from the given rule.
        assertEquals(Arrays.asList("Interns", CONDITION, USER),
                Arrays.asList(data.get("rulename"), data.get("rule"), data.get("modifierfield")));
    }

    /** An empty or incomplete condition stops the operation with a tip for each fault. */
    @Test
    void refusesAnEmptyOrIncompleteCondition() {
        // With no rule there is no condition, so the first confirm gives the tip for a missing
        // condition.
        FormView dialog = open(null);
        dialog.invokeOperation("donothing_confirm");
        ((RuleCondition) dialog.getControl("ruleconditionap")).setValue("{\"conditionList\":[{\"param\":\"age\"}]}");
        // This condition has a param but no operator or value, so it yields two tips, each naming
        // the condition by its position, "Condition 1".
        dialog.invokeOperation("donothing_confirm");

        // Neither confirm returns data, because each fault stops the operation.
        assertNull(dialog.returnedData);
        assertEquals(Arrays.asList("请添加规则条件", "Condition 1 has no operators.", "Condition 1 has no value."),
                dialog.shown("tip"));
        // All three faults are shown as tips, never as errors.
        assertEquals(Collections.emptyList(), dialog.shown("error"));
    }
}
