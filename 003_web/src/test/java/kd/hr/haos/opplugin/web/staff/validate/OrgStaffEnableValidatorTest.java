/*
 * Runs the "enable" operation on staffing plans and checks which plans are refused and with which
 * messages. Pending plans come either from a rule config save or from the fixture's staff helper,
 * which saves a plan with the given enable value and use orgs. Refusals cover a plan with no use
 * orgs, a use org already held by an enabled plan of the year, use orgs or names shared within one
 * batch, the name of an enabled plan, and an unfinished sync of the org.
 */
package kd.hr.haos.opplugin.web.staff.validate;

import static kd.hr.haos.opplugin.web.staff.StaffOpsFixture.BU;
import static kd.hr.haos.opplugin.web.staff.StaffOpsFixture.EAST;
import static kd.hr.haos.opplugin.web.staff.StaffOpsFixture.SALES;
import static kd.hr.haos.opplugin.web.staff.StaffOpsFixture.assertSuccess;
import static kd.hr.haos.opplugin.web.staff.StaffOpsFixture.messages;
import static kd.hr.haos.opplugin.web.staff.StaffOpsFixture.ruleConfig;
import static kd.hr.haos.opplugin.web.staff.StaffOpsFixture.run;
import static kd.hr.haos.opplugin.web.staff.StaffOpsFixture.staff;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;
import kd.hr.haos.business.domain.service.impl.staff.SyncPersonStaffServiceImpl;
import kd.hr.haos.opplugin.web.staff.StaffOpsFixture;

/** Enabling staff information (OrgStaffEnableValidator). */
class OrgStaffEnableValidatorTest {
    /**
     * Entity key of staffing plans.
     */
    private static final String STAFF = "haos_staff";

    @BeforeEach
    void setUp() {
        StaffOpsFixture.setUp();
    }

    /** The pending plan that a rule config save made is enabled. */
    @Test
    void aPendingPlanIsEnabled() {
        DynamicObject config = ruleConfig(new long[] {-SALES});
        // The save creates a pending plan, which is reached through the row's refstaff.
        assertSuccess(run("save", "haos_staffruleconfig", config));
        DynamicObject plan = Store.load("haos_staffruleconfig", config.getLong("id"))
                .getDynamicObjectCollection("entryentity").get(0).getDynamicObject("refstaff");

        assertSuccess(run("enable", STAFF, plan));

        // After enabling, the stored plan's enable is "1".
        assertEquals("1", Store.load(STAFF, plan.getLong("id")).getString("enable"));
    }

    @Test
    void aPlanWithoutUseOrgsOrWithAUseOrgOfAnEnabledPlanOfTheYearIsRefused() {
        // An enabled plan holding Sales, to clash with the plans below.
        staff("Plan A", "1", SALES);

        // Plan B is saved with no use-org rows.
        assertEquals(Collections.singletonList("Plan B中无有效的组织数据，请添加"),
                messages(run("enable", STAFF, staff("Plan B", "10"))));
        // Plan C lists East and Sales; Sales is held by enabled Plan A, and one message covers the
        // whole plan.
        assertEquals(Collections.singletonList("Plan C中的使用组织在2025年存在已启用的人力编制，不能重复设置"),
                messages(run("enable", STAFF, staff("Plan C", "10", EAST, SALES))));
    }

    /** Each plan of the batch gets the message. */
    @Test
    void plansSharingAUseOrgOrANameAreNotEnabledTogether() {
        assertEquals(Collections.nCopies(2, "所选编制信息中的使用组织重复，不能同时启用"),
                messages(run("enable", STAFF, staff("Plan A", "10", SALES), staff("Plan B", "10", EAST, SALES))));
        assertEquals(Collections.nCopies(2, "不能同时启用名称相同的人力编制"),
                messages(run("enable", STAFF, staff("Plan", "10", SALES), staff("Plan", "10", EAST))));
    }

    @Test
    void theNameOfAnEnabledPlanAndARunningSyncOfTheOrgAreRefused() {
        staff("Plan A", "1", SALES);
        // Marks a sync as running for BU, which adds the second message.
        new SyncPersonStaffServiceImpl().cacheSyncIngTag(BU, true);

        // The name clash with Plan A comes first, then the running sync.
        assertEquals(Arrays.asList("名称已存在，请修改", "组织体系管理组织下存在未完成的同步任务"),
                messages(run("enable", STAFF, staff("Plan A", "10", EAST))));
    }
}
