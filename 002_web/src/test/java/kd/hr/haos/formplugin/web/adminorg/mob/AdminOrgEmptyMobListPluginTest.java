package kd.hr.haos.formplugin.web.adminorg.mob;

import static kd.hr.haos.formplugin.web.adminorg.mob.AdminOrgMobFixture.GROUP;
import static kd.hr.haos.formplugin.web.adminorg.mob.AdminOrgMobFixture.PLANT;
import static kd.hr.haos.formplugin.web.adminorg.mob.AdminOrgMobFixture.SALES;
import static kd.hr.haos.formplugin.web.adminorg.mob.AdminOrgMobFixture.TO;
import static kd.hr.haos.formplugin.web.adminorg.mob.AdminOrgMobFixture.date;
import static kd.hr.haos.formplugin.web.adminorg.mob.AdminOrgMobFixture.ids;
import static kd.hr.haos.formplugin.web.adminorg.mob.AdminOrgMobFixture.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.list.MobileListView;

class AdminOrgEmptyMobListPluginTest {
    private static final String FORM = "haos_adminorgemptymoblist";

    /**
     * Versions of the orgs: Sales was "Sales Dept" until 2019 (1200), "Sales" since (1201); Plant (1202) and Group
     * (1203) throughout; a virtual org also named Sales (1204).
     */
    @BeforeEach
    void setUp() {
        AdminOrgMobFixture.setUp();
        version(1200L, SALES, "Sales Dept", "S", "2000-01-01", "2019-12-31", false);
        version(1201L, SALES, "Sales", "S", "2020-01-01", "2999-12-31", false);
        version(1202L, PLANT, "Plant", "P", "2000-01-01", "2999-12-31", false);
        version(1203L, GROUP, "Group", "G", "2000-01-01", "2999-12-31", false);
        version(1204L, 1204L, "Sales", "V", "2000-01-01", "2999-12-31", true);
    }

    private static void version(long id, long boId, String name, String number, String from, String to, boolean virtual) {
        AdminOrgMobFixture.save("haos_adminorgdetail", id, "boid", boId, "name", name, "number", number,
                "iscurrentversion", false, "datastatus", "1", "initstatus", "2", "isvirtualorg", virtual,
                "bsed", date(from), "bsled", TO.equals(date(to)) ? TO : date(to));
    }

    /** The list starts empty; typed text lists the versions in force today whose name or number it is. */
    @Test
    void listsTheOrgsNamedByTheTypedText() {
        MobileListView list = open(FORM);
        assertTrue(list.page.isEmpty());
        assertEquals(Boolean.TRUE, list.visible.get("emptypanelap"));

        assertTrue(list.searchText("Sales"));
        assertEquals(Collections.singletonList(1201L), ids(list.page));
        assertEquals(Boolean.TRUE, list.visible.get("listflexpanelap"));
        assertEquals(Boolean.FALSE, list.visible.get("emptypanelap"));

        list.searchText("P");
        assertEquals(Collections.singletonList(1202L), ids(list.page));
    }

    /** Emptied text shows the empty panel and cancels the search; the list keeps its rows. */
    @Test
    void emptyTextCancelsTheSearch() {
        MobileListView list = open(FORM);
        list.searchText("Sales");

        assertFalse(list.searchText(""));
        assertEquals(Boolean.TRUE, list.visible.get("emptypanelap"));
        assertEquals(Collections.singletonList(1201L), ids(list.page));
    }

    /** query_date picks the versions in force on that day; query_level keeps the orgs up to that level. */
    @Test
    void dateAndLevelNarrowTheVersions() {
        MobileListView past = open(FORM, "query_date", "2010-06-01");
        past.searchText("Sales");
        assertTrue(past.page.isEmpty());
        past.searchText("Sales Dept");
        assertEquals(Collections.singletonList(1200L), ids(past.page));

        MobileListView top = open(FORM, "query_level", "1");
        top.searchText("P");
        assertTrue(top.page.isEmpty());
        top.searchText("G");
        assertEquals(Arrays.asList(1203L), ids(top.page));
    }
}
