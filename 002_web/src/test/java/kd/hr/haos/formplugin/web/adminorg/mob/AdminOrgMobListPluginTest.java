/*
 * Checks the unbound text column "nodbstrfield" of the mobile admin org list, which shows for each
 * listed org the name of its company from "belongcompany". Each test rebuilds the fixture's four
 * orgs, where each org's company is its parent.
 */
package kd.hr.haos.formplugin.web.adminorg.mob;

import static kd.hr.haos.formplugin.web.adminorg.mob.AdminOrgMobFixture.DEPOT;
import static kd.hr.haos.formplugin.web.adminorg.mob.AdminOrgMobFixture.GROUP;
import static kd.hr.haos.formplugin.web.adminorg.mob.AdminOrgMobFixture.PLANT;
import static kd.hr.haos.formplugin.web.adminorg.mob.AdminOrgMobFixture.SALES;
import static kd.hr.haos.formplugin.web.adminorg.mob.AdminOrgMobFixture.date;
import static kd.hr.haos.formplugin.web.adminorg.mob.AdminOrgMobFixture.open;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.MobileListView;
import kd.bos.standin.Store;

class AdminOrgMobListPluginTest {
    private static final String FORM = "haos_adminorgmoblist";

    @BeforeEach
    void setUp() {
        AdminOrgMobFixture.setUp();
    }

    /** Each org's row shows its company; an org without one shows an empty text. */
    @Test
    void showsEachOrgsCompany() {
        MobileListView list = open(FORM);

        // Maps each row of the first page to the text in that column, keyed by the org id, as the
        // get calls below use it.
        Map<Object, Object> companies = list.column("nodbstrfield", list.page);

        // Group has no parent, so its company is null and the row shows "". Depot sits below
        // Plant, so it shows Plant.
        assertEquals(Arrays.asList("", "Group", "Group", "Plant"),
                Arrays.asList(companies.get(GROUP), companies.get(SALES), companies.get(PLANT), companies.get(DEPOT)));
    }

    /** The company is that of the version in force on query_date: Depot belonged to Sales until 2019. */
    @Test
    void companyFollowsTheQueryDate() {
        // Moves the current Depot version to start in 2020, so that it does not cover the query
        // date.
        DynamicObject depot = Store.load("haos_adminorgdetail", DEPOT);
        depot.set("bsed", date("2020-01-01"));
        Store.save(depot);
        // An older, non-current version with the same boid covers 2000 to 2019 with Sales as the
        // company. The date 2010-06-01 falls only in that range, so the row shows Sales instead of
        // Plant.
        AdminOrgMobFixture.save("haos_adminorgdetail", 1202L, "boid", DEPOT, "name", "Depot", "iscurrentversion", false,
                "belongcompany", SALES, "bsed", date("2000-01-01"), "bsled", date("2019-12-31"));

        MobileListView list = open(FORM, "query_date", "2010-06-01");

        assertEquals("Sales", list.column("nodbstrfield", list.page).get(DEPOT));
    }
}
