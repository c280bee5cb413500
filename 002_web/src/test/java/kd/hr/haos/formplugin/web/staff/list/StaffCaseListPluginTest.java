/*
 * Checks that the staff case list updates each case's personnel and adminorg from person data, on
 * opening and again on every operation. persons() seeds the person data. Case 60 starts with only
 * its person. Case 61 starts with personnel 21 and Plant.
 */
package kd.hr.haos.formplugin.web.staff.list;

import static kd.hr.haos.formplugin.web.staff.StaffMiscFixture.PLANT;
import static kd.hr.haos.formplugin.web.staff.StaffMiscFixture.SALES;
import static kd.hr.haos.formplugin.web.staff.StaffMiscFixture.ids;
import static kd.hr.haos.formplugin.web.staff.StaffMiscFixture.save;
import static kd.hr.haos.formplugin.web.staff.StaffMiscFixture.year;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;
import kd.hr.haos.formplugin.web.staff.StaffMiscFixture;

class StaffCaseListPluginTest {

    @BeforeEach
    void setUp() {
        StaffMiscFixture.setUp();
        StaffMiscFixture.persons();
        // Case 60 has no personnel or org yet and is the older case.
        save("haos_staffcase", 60L, "person", 10L, "createtime", year(-1));
        save("haos_staffcase", 61L, "person", 11L, "personnel", 21L, "adminorg", PLANT, "createtime", year(0));
    }

    private static DynamicObject staffCase(long id) {
        return Store.load("haos_staffcase", id);
    }

    /** Opening the list brings each case's position record and company up to date, newest case first. */
    @Test
    void openingUpdatesCasesFromThePersonData() {
        ListView list = (ListView) Host.open("haos_staffcaselist");

        // The newer case, 61, comes first.
        assertEquals(Arrays.asList(61L, 60L), ids(list.rows()));
        // Case 60 takes position record 20 and Sales from person 10's data; case 61 keeps 21 and
        // Plant.
        assertEquals(Arrays.asList(20L, SALES), Arrays.asList(staffCase(60L).getLong("personnel.id"),
                staffCase(60L).getLong("adminorg.id")));
        assertEquals(Arrays.asList(21L, PLANT), Arrays.asList(staffCase(61L).getLong("personnel.id"),
                staffCase(61L).getLong("adminorg.id")));
    }

    /** Every operation updates them again: a person's new full-time position record moves the case. */
    @Test
    void operationsUpdateCasesAgain() {
        ListView list = (ListView) Host.open("haos_staffcaselist");
        // Added after the list opened: a new position record 22 for person 11, and a relation to
        // Sales with postype 40 and businessstatus "1".
        save("hrpi_depemp", 22L, "person", 11L);
        save("hrpi_empposorgrel", 31L, "person", 11L, "depemp", 22L, "postype", 40L, "company", SALES,
                "businessstatus", "1");

        list.invokeOperation("refresh");

        // The refresh moves case 61 to position record 22 and the company Sales.
        assertEquals(Arrays.asList(22L, SALES), Arrays.asList(staffCase(61L).getLong("personnel.id"),
                staffCase(61L).getLong("adminorg.id")));
    }
}
