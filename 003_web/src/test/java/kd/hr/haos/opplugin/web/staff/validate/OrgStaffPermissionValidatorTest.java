/*
 * Checks the permission test on saving staffing plans, using perm_userorg rows stored after the
 * fixture setup and switching the current user before each save. A user who holds the new item can
 * add a plan but cannot save it again without a change permission. A user without the new item is
 * refused, unless the operation option sets sourceType to interface.
 */
package kd.hr.haos.opplugin.web.staff.validate;

import static kd.hr.haos.opplugin.web.staff.StaffOpsFixture.BU;
import static kd.hr.haos.opplugin.web.staff.StaffOpsFixture.SALES;
import static kd.hr.haos.opplugin.web.staff.StaffOpsFixture.YEAR_CYCLE;
import static kd.hr.haos.opplugin.web.staff.StaffOpsFixture.assertSuccess;
import static kd.hr.haos.opplugin.web.staff.StaffOpsFixture.day;
import static kd.hr.haos.opplugin.web.staff.StaffOpsFixture.messages;
import static kd.hr.haos.opplugin.web.staff.StaffOpsFixture.reload;
import static kd.hr.haos.opplugin.web.staff.StaffOpsFixture.run;
import static kd.hr.haos.opplugin.web.staff.StaffOpsFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;
import kd.hr.haos.opplugin.web.staff.StaffOpsFixture;

/** The permission check on saving staff information (OrgStaffPermissionValidator). */
class OrgStaffPermissionValidatorTest {
    private static final String STAFF = "haos_staff";
    /**
     * Permission item ids stored in perm_userorg; only user 10 is given NEW_ITEM.
     */
    private static final String NEW_ITEM = "47156aff000000ac";
    private static final String QUERY_ITEM = "47150e89000000ac";

    @BeforeEach
    void setUp() {
        StaffOpsFixture.setUp();
        // User 10 may add plans, user 11 may not; both may see every org.
        save("perm_userorg", 2L, "user", 10L, "permitem", NEW_ITEM);
        // Record ids user * 10 (100 and 110) do not collide with records 1 and 2.
        for (long user : new long[] {10L, 11L}) {
            save("perm_userorg", user * 10, "user", user, "permitem", QUERY_ITEM, "allorg", Boolean.TRUE);
        }
    }

    private static DynamicObject plan() {
        // A new pending plan of BU for 2025 with Sales as its only use org, not yet stored.
        DynamicObject plan = Store.newObject(STAFF);
        plan.set("name", "Plan 2025");
        plan.set("org", BU);
        plan.set("year", day("2025-01-01"));
        plan.set("staffcycle", YEAR_CYCLE);
        plan.set("enable", "10");
        plan.getDynamicObjectCollection("bentryentity").addNew().set("buseorg", SALES);
        return plan;
    }

    /** User 10 adds a plan, and may not change it without the change permission. */
    @Test
    void aUserWithTheNewPermissionAddsAPlanButMayNotChangeIt() {
        // Replaces the fixture's user, who may do everything.
        RequestContext.get().setCurrUserId(10L);
        DynamicObject plan = plan();

        assertSuccess(run("save", STAFF, plan));
        // The reloaded plan already has an id, so this save counts as a change, and user 10 holds
        // no change item.
        assertEquals(Collections.singletonList("无编制信息维护的变更权限,无法保存,请联系管理员!"),
                messages(run("save", STAFF, reload(STAFF, plan))));
    }

    /** A save from the interface (sourceType interface) is not checked. */
    @Test
    void aUserWithoutTheNewPermissionIsRefusedUnlessTheSaveComesFromTheInterface() {
        // User 11 has only the query item.
        RequestContext.get().setCurrUserId(11L);

        assertEquals(Collections.singletonList("无编制信息维护的新增权限,无法保存,请联系管理员!"),
                messages(run("save", STAFF, plan())));
        OperateOption fromInterface = OperateOption.create();
        // With sourceType set to interface, the permission check is skipped and the same plan
        // saves.
        fromInterface.setVariableValue("sourceType", "interface");
        assertSuccess(run("save", STAFF, fromInterface, plan()));
    }
}
