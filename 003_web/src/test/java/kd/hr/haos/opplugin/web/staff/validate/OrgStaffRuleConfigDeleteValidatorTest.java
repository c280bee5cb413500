/*
 * Checks the "delete" operation on staff rule configs: a config is deleted only while every plan
 * its rows created is still pending enable. Configs are saved first, so their rows carry plans,
 * and they are reloaded before the delete so it sees the stored rows.
 */
package kd.hr.haos.opplugin.web.staff.validate;

import static kd.hr.haos.opplugin.web.staff.StaffOpsFixture.EAST;
import static kd.hr.haos.opplugin.web.staff.StaffOpsFixture.SALES;
import static kd.hr.haos.opplugin.web.staff.StaffOpsFixture.assertSuccess;
import static kd.hr.haos.opplugin.web.staff.StaffOpsFixture.messages;
import static kd.hr.haos.opplugin.web.staff.StaffOpsFixture.reload;
import static kd.hr.haos.opplugin.web.staff.StaffOpsFixture.ruleConfig;
import static kd.hr.haos.opplugin.web.staff.StaffOpsFixture.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;
import kd.hr.haos.opplugin.web.staff.StaffOpsFixture;

/** Deleting a staff rule config (OrgStaffRuleConfigDeleteValidator). */
class OrgStaffRuleConfigDeleteValidatorTest {
    private static final String CONFIG = "haos_staffruleconfig";

    @BeforeEach
    void setUp() {
        StaffOpsFixture.setUp();
    }

    @Test
    void aConfigWhosePlansArePendingIsDeleted() {
        DynamicObject config = ruleConfig(new long[] {SALES});
        // The save creates a pending plan for the single Sales row.
        assertSuccess(run("save", CONFIG, config));

        // Reloading passes the stored config, rows and ids included, to the delete.
        assertSuccess(run("delete", CONFIG, reload(CONFIG, config)));

        assertNull(Store.load(CONFIG, config.getLong("id")));
    }

    /** Each row whose plan is past pending enable gives a message naming the row's orgs. */
    @Test
    void aConfigWithAPlanPastPendingEnableIsRefused() {
        DynamicObject config = ruleConfig(new long[] {SALES}, new long[] {EAST});
        assertSuccess(run("save", CONFIG, config));
        DynamicObject plan = Store.load(CONFIG, config.getLong("id")).getDynamicObjectCollection("entryentity").get(1)
                .getDynamicObject("refstaff");
        // The East row's plan is set to enabled directly in the store, without running an
        // operation.
        plan.set("enable", "1");
        Store.save(plan);

        // Only East's row is reported, since the Sales row's plan is still pending.
        assertEquals(Collections.singletonList("East关联编制信息不为待启用，不可删除。"),
                messages(run("delete", CONFIG, reload(CONFIG, config))));
    }
}
