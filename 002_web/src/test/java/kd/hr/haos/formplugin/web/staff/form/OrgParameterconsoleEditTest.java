/*
 * Tests how a save from the org parameter console handles the org's special rule. A changed rule
 * replaces its policy record and runs a batch sync for the org. A rule of another org drops the
 * policy. A change is refused while a sync is flagged as running, or when no policy can be made.
 * Each test starts from the org's stored rule OLD with policy 50, and the console is open on that
 * org with stored record 1.
 */
package kd.hr.haos.formplugin.web.staff.form;

import static kd.hr.haos.formplugin.web.staff.StaffMiscFixture.BU;
import static kd.hr.haos.formplugin.web.staff.StaffMiscFixture.console;
import static kd.hr.haos.formplugin.web.staff.StaffMiscFixture.save;
import static kd.hr.haos.formplugin.web.staff.StaffMiscFixture.sysData;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.haos.business.domain.service.impl.staff.SyncPersonStaffServiceImpl;
import kd.hr.haos.formplugin.web.staff.StaffMiscFixture;

class OrgParameterconsoleEditTest {
    /**
     * Both views are opened in setUp. editRule writes into the parameter tab, and saves are
     * clicked on the console.
     */
    private FormView console;
    private FormView sysData;

    /** The org's stored special rule OLD with its policy 50; the console open on the org, its flows in effect. */
    @BeforeEach
    void setUp() {
        StaffMiscFixture.setUp();
        save("brm_policy", 50L, "rule", "OLD");
        // This stored parameter ties rule OLD to policy 50 and org 100, the business unit. It is
        // the starting rule that each test's save is compared with.
        SystemParamServiceHelper.put("haos", BU, "staffspecialrule", "{\"rule\":\"OLD\",\"policyid\":50,\"org\":100}");
        // With both flows in effect, no start activity is required, so these saves depend only on
        // the rule.
        save("haos_staffsysdata", 1L, "effectoccupation", Boolean.TRUE, "effectrelease", Boolean.TRUE);
        console = console(BU);
        sysData = sysData(console, 1L);
    }

    /**
     * The rule is written as a JSON string with the fixed name Interns and no policyid, so any
     * policy it needs must be made by the save.
     */
    private void editRule(String rule, long orgId) {
        JSONObject json = new JSONObject();
        json.put("rulename", "Interns");
        json.put("rule", rule);
        json.put("org", orgId);
        sysData.changeValue("staffspecialrule", json.toJSONString());
    }

    private static List<DynamicObject> policies() {
        return Store.query("brm_policy", null, "id");
    }

    /** Saving a changed rule adds its policy, drops the old one and runs the org's sync task. */
    @Test
    void savingAChangedRuleReplacesThePolicyAndSyncs() {
        editRule("NEW", BU);

        assertTrue(console.clickItem("save"));

        // Policy 50 is gone, and the only one left is the new policy, made for the rule scene.
        DynamicObject policy = policies().get(0);
        assertEquals(1, policies().size());
        assertEquals(Arrays.asList("NEW", "haos_staffrulescene"),
                Arrays.asList(policy.getString("rule"), policy.getString("scene")));
        // The saved rule JSON now carries the new policy's id as its policyid.
        JSONObject saved = JSONObject.parseObject(sysData.getModel().getDataEntity().getString("staffspecialrule"));
        assertEquals(policy.getLong("id"), saved.getLongValue("policyid"));
        assertEquals("[批量同步]-HR-员工占编信息", Store.query("standin_task", null, null).get(0).getString("name"));
        assertEquals(Collections.singletonList("[批量同步]-员工占编信息任务完成"), console.shown("message"));
        // Once the task has finished, the org's sync flag is cleared.
        assertFalse(new SyncPersonStaffServiceImpl().isOrgSyncIng(BU));
    }

    /** A rule of another org counts as removed: only the old policy goes. An unchanged rule runs no task. */
    @Test
    void removedRuleDropsThePolicyAndUnchangedRuleRunsNothing() {
        // Org 999 is not the business unit, so the rule counts as removed. Policy 50 is deleted
        // and no new policy is stored.
        editRule("NEW", 999L);
        console.clickItem("save");
        assertTrue(policies().isEmpty());

        // A second console reopens record 1 with rule OLD of org 100, matching the stored rule.
        // This save runs no task, so the single task comes from the first save.
        FormView again = console(BU);
        sysData(again, 1L).changeValue("staffspecialrule", "{\"rule\":\"OLD\",\"org\":100}");
        again.clickItem("save");

        assertEquals(1, Store.query("standin_task", null, null).size());
    }

    /** A change is refused while the org's last sync runs, and when its policy cannot be made. */
    @Test
    void refusedWhileSyncingOrWithoutAPolicy() {
        // Flags a sync of the business unit as running, so the rule change is refused with the
        // first tip.
        new SyncPersonStaffServiceImpl().cacheSyncIngTag(BU, true);
        editRule("NEW", BU);
        assertFalse(console.clickItem("save"));
        // With the flag cleared, a rule that has no rule text gets no policy, and the save is
        // refused with the second tip.
        new SyncPersonStaffServiceImpl().cacheSyncIngTag(BU, false);
        sysData.changeValue("staffspecialrule", "{\"rulename\":\"Interns\",\"org\":100}");
        assertFalse(console.clickItem("save"));

        // Neither refused save touches the policies, so policy 50 is still the only one.
        assertEquals(Collections.singletonList(50L), StaffMiscFixture.ids(policies()));
        assertEquals(Arrays.asList("上一次不占编规则修改未完成同步，请稍后再试", "修改不占编规则失败，请稍后再试"), console.shown("tip"));
    }
}
