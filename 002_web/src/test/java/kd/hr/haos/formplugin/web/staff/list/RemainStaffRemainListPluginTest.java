/*
 * Checks the remaining staff list for plan 700: which rows it shows, their counts and parent org
 * path, paging and its total count, and the refusal of refresh and export once the plan is not
 * enabled. Rows come from the plan's duty org and use org details. Counts come from person staff
 * records by org, occupy status and in-transit type.
 */
package kd.hr.haos.formplugin.web.staff.list;

import static kd.hr.haos.formplugin.web.staff.StaffMiscFixture.BU;
import static kd.hr.haos.formplugin.web.staff.StaffMiscFixture.PLANT;
import static kd.hr.haos.formplugin.web.staff.StaffMiscFixture.SALES;
import static kd.hr.haos.formplugin.web.staff.StaffMiscFixture.ids;
import static kd.hr.haos.formplugin.web.staff.StaffMiscFixture.save;
import static kd.hr.haos.formplugin.web.staff.StaffMiscFixture.year;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;
import kd.hr.haos.formplugin.web.staff.StaffMiscFixture;

class RemainStaffRemainListPluginTest {
    /**
     * The order in which counts() reads each row's fields; every expected list below follows it.
     */
    private static final String[] COUNTS = {"staffcount", "remaincount", "occupycount", "intranentrystaffcount",
        "intranoutstaffcount", "intrandepartstaffcount"};

    /**
     * This year's enabled plan 700 of the business unit: Sales the duty org of 10, use orgs Sales (5) and Plant (3)
     * under it, and Depot without control. Sales holds 2 and has 1 entry in transit; Plant 1 departure in transit.
     */
    @BeforeEach
    void setUp() {
        StaffMiscFixture.setUp();
        save("haos_adminorgdetail", 202L, "name", "Depot", "boid", 202L, "org", BU);
        save("haos_staff", 700L, "name", "Plan", "enable", "1", "org", BU, "year", year(0), "staffcycle", 1020L,
                "modifytime", new Date());
        save("haos_dutyorgdetail", 800L, "staff", 700L, "dutyorg", SALES, "staffcount", 10, "datastatus", "1",
                "enable", "1");
        useOrg(810L, SALES, "1", 5);
        useOrg(811L, PLANT, "1", 3);
        // Depot is the only use org with control strategy "4" and no duty org, and the list leaves
        // it out.
        useOrg(812L, 202L, "4", 9);
        // Sales gets three records, one of them in transit with type "1"; Plant gets one record in
        // transit with type "4".
        personStaff(SALES, "1", null);
        personStaff(SALES, "1", null);
        personStaff(SALES, "2", "1");
        personStaff(PLANT, "3", "4");
    }

    private static void useOrg(long id, long orgId, String controlStrategy, int yearStaff) {
        // Depot (202) gets no duty org, while the controlled use orgs sit under the Sales duty
        // org.
        save("haos_useorgdetail", id, "staff", 700L, "useorg", orgId, "useorgbo", orgId, "dutyorg",
                orgId == 202L ? null : SALES, "controlstrategy", controlStrategy, "yearstaff", yearStaff, "datastatus", "1",
                "enable", "1");
    }

    private static void personStaff(long orgId, String occupyStatus, String inTransitType) {
        save("haos_personstaff", 0L, "useorgbo", orgId, "occupystatus", occupyStatus, "intransittype", inTransitType);
    }

    private static ListView open() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("haos_remainstafflist");
        // The list finds its plan through the custom param "staff", as the staff list passes it.
        parameter.setCustomParam("staff", 700L);
        return (ListView) Host.open(parameter);
    }

    private static List<Object> counts(DynamicObject row) {
        return Arrays.stream(COUNTS).map(row::get).collect(Collectors.toList());
    }

    /** The duty org, then the controlled use orgs, each with its counts and the parent org path. */
    @Test
    void showsDutyThenUseOrgsWithTheirCounts() {
        ListView list = open();
        DynamicObjectCollection page = list.loadPage(0, 10);

        assertEquals("Plan-当前编制使用情况", list.getFormShowParameter().getCaption());
        // The duty org row 800 comes first with stafftype "1", then use orgs 810 and 811 with "2";
        // 812 is absent.
        assertEquals(Arrays.asList(800L, 810L, 811L), ids(page));
        assertEquals(Arrays.asList("1", "2", "2"), Arrays.asList(page.get(0).getString("stafftype"),
                page.get(1).getString("stafftype"), page.get(2).getString("stafftype")));
        // Remaining is staff minus occupied. Duty row: 10 − 4 = 6, with 1 entry and 1 departure in
        // transit. Sales: 5 − 3 = 2 with 1 entry. Plant: 3 − 1 = 2 with 1 departure.
        assertEquals(Arrays.asList(10, 6, 4, 1, 0, 1), counts(page.get(0)));
        assertEquals(Arrays.asList(5, 2, 3, 1, 0, 0), counts(page.get(1)));
        assertEquals(Arrays.asList(3, 2, 1, 0, 0, 1), counts(page.get(2)));
        // Rows for the duty org and for Sales show "Sales"; Plant shows its parent path
        // "Sales_Plant".
        assertEquals(Arrays.asList("Sales", "Sales", "Sales_Plant"),
                Arrays.asList(list.column("parentorglongname", page).values().toArray()));
        // The query result counts all three rows.
        assertEquals(3L, list.dataProvider.getQueryResult().getDataCount());
    }

    /** A page holds only its rows; the count stays that of all rows. */
    @Test
    void pagesKeepTheTotalCount() {
        ListView list = open();

        // Starting at row 2 with room for 5 returns only the third row, 811, yet the count stays
        // 3.
        assertEquals(Collections.singletonList(811L), ids(list.loadPage(2, 5)));
        assertEquals(3L, list.dataProvider.getQueryResult().getBillDataCount());
    }

    /** A plan that is not enabled can be neither refreshed nor exported. */
    @Test
    void refreshAndExportAreRefusedForAPlanNotEnabled() {
        ListView list = open();
        // A page cache entry set before the first refresh, which runs while the plan is still
        // enabled; the cache ends up empty.
        list.getPageCache().put("key", "value");
        list.invokeOperation("refresh");
        DynamicObject plan = Store.load("haos_staff", 700L);
        // The plan is disabled in the store after the list opened, so each operation must read the
        // plan's current state.
        plan.set("enable", "0");
        Store.save(plan);
        list.invokeOperation("refresh");
        list.invokeOperation("exportlist");

        // Only the first refresh ran; the later refresh and the export each leave one tip instead.
        assertEquals(1, list.refreshCount);
        assertEquals(Collections.emptyMap(), list.getPageCache().getAll());
        assertEquals(Arrays.asList("未启用的编制信息不能查询使用情况", "未启用的编制信息不能引出数据"), list.shown("tip"));
    }
}
