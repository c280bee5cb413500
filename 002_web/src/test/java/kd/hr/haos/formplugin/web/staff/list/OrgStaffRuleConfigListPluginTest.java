/*
 * Checks that the staff rule config list orders its rows by org and then by year, newest first,
 * and that its org filter column opens with no default value.
 */
package kd.hr.haos.formplugin.web.staff.list;

import static kd.hr.haos.formplugin.web.staff.StaffMiscFixture.BU;
import static kd.hr.haos.formplugin.web.staff.StaffMiscFixture.OTHER_BU;
import static kd.hr.haos.formplugin.web.staff.StaffMiscFixture.ids;
import static kd.hr.haos.formplugin.web.staff.StaffMiscFixture.save;
import static kd.hr.haos.formplugin.web.staff.StaffMiscFixture.year;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.filter.FilterColumn;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.hr.haos.formplugin.web.staff.StaffMiscFixture;

class OrgStaffRuleConfigListPluginTest {

    @BeforeEach
    void setUp() {
        StaffMiscFixture.setUp();
    }

    /** The configs come by org, then year, newest first, and the org filter opens empty. */
    @Test
    void listsByOrgThenYearWithoutOrgDefault() {
        save("haos_staffruleconfig", 1L, "org", BU, "year", year(0));
        save("haos_staffruleconfig", 2L, "org", OTHER_BU, "year", year(0));
        // A second config of BU, a year later than config 1, so the order within one org can be
        // seen.
        save("haos_staffruleconfig", 3L, "org", BU, "year", year(1));
        ListView list = (ListView) Host.open("haos_staffruleconfiglist");

        List<FilterColumn> columns = list.filterContainer();

        // OTHER_BU's row comes first; within BU, year(1) comes before year(0), giving 2, 3, 1.
        assertEquals(Arrays.asList(2L, 3L, 1L), ids(list.rows()));
        assertEquals("org.name", columns.get(0).getFieldName());
        // A null default leaves the list unfiltered by org when it opens.
        assertNull(columns.get(0).getDefaultValue());
    }
}
