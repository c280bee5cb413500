/*
 * Tests StaffOccupyServiceImpl.occupy on one batch of six requests against a staff plan saved in
 * the Store. The check covers the order in which requests draw on the remaining staff, the
 * special-rule and uncontrolled-org bypasses, and the reason text and dimension key given for each
 * refusal.
 */
package kd.hr.haos.business.service.staff.occupy.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;
import kd.hr.hbp.common.model.org.staff.StaffQueryInParam;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParam;

class StaffOccupyServiceImplTest {
    /**
     * Ids shared by fixture rows and requests. A refused job request's key joins the org and job
     * ids, giving 200-400.
     */
    private static final long SALES = 200L;
    private static final long PLANT = 201L;
    private static final long CLERK = 400L;

    /**
     * values alternate field name and value, so an odd count fails at values[i + 1].
     */
    private static void save(String entity, long id, Object... values) {
        DynamicObject object = Store.newObject(entity);
        object.set("id", id);
        for (int i = 0; i < values.length; i += 2) {
            object.set((String) values[i], values[i + 1]);
        }
        Store.save(object);
    }

    /**
     * This year's enabled plan: Sales may use 3 (1 held) and 1 clerk; Plant is not controlled.
     */
    @BeforeEach
    void setUp() {
        Store.clear();
        // The plan year is January 1 of the current year, so the plan falls in the same year as
        // the requests' effective date.
        Calendar year = Calendar.getInstance();
        year.set(year.get(Calendar.YEAR), Calendar.JANUARY, 1);
        save("haos_staff", 700L, "enable", "1", "year", year.getTime(), "staffcycle", 1020L, "org", 100L);
        save("haos_adminorgdetail", SALES, "name", "Sales", "boid", SALES);
        save("haos_adminorgdetail", PLANT, "name", "Plant", "boid", PLANT);
        save("hbjm_jobhr", CLERK, "name", "Clerk");
        // Both use-org rows belong to plan 700 and differ only in controlstrategy and yearstaff.
        save("haos_useorgdetail", 810L, "staff", 700L, "useorgbo", SALES, "controlstrategy", "1", "yearstaff", 3,
                "datastatus", "1", "enable", "1");
        save("haos_useorgdetail", 811L, "staff", 700L, "useorgbo", PLANT, "controlstrategy", "4", "yearstaff", 0,
                "datastatus", "1", "enable", "1");
        // Limits the Clerk job in Sales to 1.
        save("haos_muldimendetail", 820L, "staff", 700L, "useorg", SALES, "job", CLERK, "controlstrategy", "1",
                "yearstaff", 1, "datastatus", "1", "enable", "1");
        // One occupied record in Sales, so 2 of its 3 are free before any request runs.
        save("haos_personstaff", 830L, "useorgbo", SALES, "occupystatus", "1");
    }

    private static StaffQueryInParam request(long orgId, Long jobId, String serialKey) {
        StaffQueryInParam param = new StaffQueryInParam();
        param.setOrgTeamId(orgId);
        param.setJobId(jobId);
        param.setEffDate(new Date());
        // The serial key goes into the param's other map; occupy is given S1 as a special-rule
        // key, and the test expects a request carrying it to be marked special-rule.
        param.getOther().put("specialRuleSerialKey", serialKey);
        return param;
    }

    /**
     * The occupancy chains: requests take the remaining staff in turn, by use org and then by job; one refused by
     * the job takes no staff of the use org. A special-rule request and one of an uncontrolled org always pass.
     */
    @Test
    void requestsTakeTheRemainingStaffInTurn() {
        // Trace: Sales starts with 3 - 1 = 2 free. The first request takes the clerk slot and one
        // Sales slot, leaving 1; the second is refused by the job and takes nothing; the third
        // takes the last Sales slot; the S1 request and the Plant request pass; the sixth finds 0
        // left.
        List<StaffQueryOutParam> results = new StaffOccupyServiceImpl().occupy(Arrays.asList(request(SALES, CLERK, null),
                request(SALES, CLERK, null), request(SALES, null, null), request(SALES, null, "S1"),
                request(PLANT, null, null), request(SALES, null, null)), Collections.singletonList("S1"));

        assertEquals(Arrays.asList(true, false, true, true, true, false),
                results.stream().map(StaffQueryOutParam::isPass).collect(Collectors.toList()));
        // Each reason quotes the free count at that moment. The job refusal's key is org-job,
        // while the use-org refusal's key is the org id alone.
        assertEquals(Arrays.asList("职位[Clerk]编制不足，空余编制0人", "200-400"),
                Arrays.asList(results.get(1).getReason(), results.get(1).getDimensionCombKey()));
        assertEquals(Arrays.asList("[Sales]编制不足，空余直属编制0人", "200"),
                Arrays.asList(results.get(5).getReason(), results.get(5).getDimensionCombKey()));
        // Only the S1 request is expected to be flagged special-rule.
        assertTrue(results.get(3).isSpecialRule());
    }
}
