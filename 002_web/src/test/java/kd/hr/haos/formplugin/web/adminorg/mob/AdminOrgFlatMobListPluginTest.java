package kd.hr.haos.formplugin.web.adminorg.mob;

import static kd.hr.haos.formplugin.web.adminorg.mob.AdminOrgMobFixture.DEPOT;
import static kd.hr.haos.formplugin.web.adminorg.mob.AdminOrgMobFixture.GROUP;
import static kd.hr.haos.formplugin.web.adminorg.mob.AdminOrgMobFixture.PLANT;
import static kd.hr.haos.formplugin.web.adminorg.mob.AdminOrgMobFixture.SALES;
import static kd.hr.haos.formplugin.web.adminorg.mob.AdminOrgMobFixture.ids;
import static kd.hr.haos.formplugin.web.adminorg.mob.AdminOrgMobFixture.open;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.list.MobileListView;

class AdminOrgFlatMobListPluginTest {
    private static final String FORM = "haos_adminorgflatmoblist";

    /** Besides the fixture's orgs: a virtual org (203) and one whose initialisation is not finished (204). */
    @BeforeEach
    void setUp() {
        AdminOrgMobFixture.setUp();
        AdminOrgMobFixture.org(203L, "Project", "V", SALES, "G!S!V", 3);
        AdminOrgMobFixture.org(204L, "New", "N", SALES, "G!S!N", 3);
        AdminOrgMobFixture.save("haos_adminorgdetail", 203L, "name", "Project", "number", "V", "boid", 203L,
                "iscurrentversion", true, "datastatus", "1", "initstatus", "2", "isvirtualorg", true, "parentorg", SALES);
        AdminOrgMobFixture.save("haos_adminorgdetail", 204L, "name", "New", "number", "N", "boid", 204L,
                "iscurrentversion", true, "datastatus", "1", "initstatus", "1", "isvirtualorg", false, "parentorg", SALES);
    }

    /** Every current org whose initialisation is finished and that is no virtual org, in their order. */
    @Test
    void listsTheCurrentRealOrgs() {
        MobileListView list = open(FORM);

        assertEquals(Arrays.asList(DEPOT, GROUP, PLANT, SALES), ids(list.page));
    }

    /** query_level keeps the orgs of the admin org structure up to that level. */
    @Test
    void levelKeepsTheUpperOrgs() {
        MobileListView list = open(FORM, "query_level", "2");

        assertEquals(Arrays.asList(GROUP, PLANT, SALES), ids(list.page));
    }
}
