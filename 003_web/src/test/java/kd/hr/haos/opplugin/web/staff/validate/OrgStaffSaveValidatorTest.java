/*
 * Checks the "save" operation on staffing plans, with the plans built as the staff information
 * form would hand them over. Plans are saved, or refused over an existing enabled plan's name, an
 * unfinished sync of the org, a use org already held by an enabled plan of the same year, or a
 * total with subordinates below the entered count.
 */
package kd.hr.haos.opplugin.web.staff.validate;

import static kd.hr.haos.opplugin.web.staff.StaffOpsFixture.BU;
import static kd.hr.haos.opplugin.web.staff.StaffOpsFixture.SALES;
import static kd.hr.haos.opplugin.web.staff.StaffOpsFixture.YEAR_CYCLE;
import static kd.hr.haos.opplugin.web.staff.StaffOpsFixture.assertSuccess;
import static kd.hr.haos.opplugin.web.staff.StaffOpsFixture.day;
import static kd.hr.haos.opplugin.web.staff.StaffOpsFixture.messages;
import static kd.hr.haos.opplugin.web.staff.StaffOpsFixture.run;
import static kd.hr.haos.opplugin.web.staff.StaffOpsFixture.staff;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;
import kd.hr.haos.business.domain.service.impl.staff.SyncPersonStaffServiceImpl;
import kd.hr.haos.opplugin.web.staff.StaffOpsFixture;

/** Saving staff information (OrgStaffSaveValidator and the calibrators of OrgStaffValidContext). */
class OrgStaffSaveValidatorTest {
    /**
     * Entity key of staffing plans.
     */
    private static final String STAFF = "haos_staff";

    @BeforeEach
    void setUp() {
        StaffOpsFixture.setUp();
    }

    /** A plan as the staff information form hands it to its save: Sales as use org. */
    private static DynamicObject plan(String name, String enable) {
        // Not stored; Sales is its only use org.
        DynamicObject plan = Store.newObject(STAFF);
        plan.set("name", name);
        plan.set("org", BU);
        plan.set("year", day("2025-01-01"));
        plan.set("staffcycle", YEAR_CYCLE);
        plan.set("enable", enable);
        plan.getDynamicObjectCollection("bentryentity").addNew().set("buseorg", SALES);
        return plan;
    }

    @Test
    void aNewPlanIsSaved() {
        DynamicObject plan = plan("Plan 2025", "10");

        // A pending plan with a new name and a free org is saved as is.
        assertSuccess(run("save", STAFF, plan));

        assertEquals("Plan 2025", Store.load(STAFF, plan.getLong("id")).getString("name"));
    }

    @Test
    void theNameOfAnEnabledPlanAndARunningSyncOfTheOrgAreRefused() {
        // An enabled plan with only a name and no use orgs, stored through the fixture.
        staff("Plan 2025", "1");
        // The message is prefixed with the plan's name and a colon.
        assertEquals(Collections.singletonList("Plan 2025:名称已存在,请修改"),
                messages(run("save", STAFF, plan("Plan 2025", "10"))));

        // With the name clash gone, the running sync of BU is the only refusal.
        new SyncPersonStaffServiceImpl().cacheSyncIngTag(BU, true);
        assertEquals(Collections.singletonList("组织体系管理组织下存在未完成的同步任务"),
                messages(run("save", STAFF, plan("Other plan", "10"))));
    }

    /** An enabled plan may not take a use org that another enabled plan of the year holds. */
    @Test
    void aUseOrgHeldByAnotherEnabledPlanOfTheYearIsRefused() {
        staff("Plan A", "1", SALES);

        // Plan B is saved as enabled, so Sales, held by enabled Plan A in 2025, is refused.
        assertEquals(Collections.singletonList("Sales在2025年存在已启用的人力编制，不能重复设置"),
                messages(run("save", STAFF, plan("Plan B", "1"))));
    }

    /** The total with subordinates may not be below the org's own count plus its subordinates'. */
    @Test
    void aTotalWithSubordinatesBelowTheCountsIsRefused() {
        DynamicObject plan = plan("Plan 2025", "10");
        DynamicObject row = plan.getDynamicObjectCollection("bentryentity").get(0);
        // With 5 as the total including subordinates and 8 as the count, 5 is below 8, so the save
        // is refused and the message shows both numbers.
        row.set("byearstaffnumwithsub", 5);
        row.set("byearstaff", 8);

        assertEquals(Collections.singletonList("Sales含下级编制（5）不能小于下级组织编制数之和（8）"),
                messages(run("save", STAFF, plan)));
    }
}
