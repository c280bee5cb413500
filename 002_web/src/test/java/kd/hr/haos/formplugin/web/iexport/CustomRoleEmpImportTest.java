package kd.hr.haos.formplugin.web.iexport;

import static kd.hr.haos.formplugin.web.iexport.CustomImportFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.HRImport;
import kd.bos.standin.Store;

class CustomRoleEmpImportTest {
    private static final String START = "haos_cusroleempimpt";
    private static final String PERM_ENTITY = "haos_cusempposorgrel_ab";

    @BeforeEach
    void setUp() {
        CustomImportFixture.setUp();
    }

    private static HRImport.Result run(String importType, com.alibaba.fastjson.JSONObject... rows) {
        return HRImport.run(start(START, PROJECT), importType, file(rows));
    }

    private static com.alibaba.fastjson.JSONObject employee(String personNumber) {
        return row("orgteam", ref("number", "S"), "customorole", ref("number", "R01"),
                "depemp", ref("person.number", personNumber), "startdate", "2024-01-01");
    }

    /**
     * Employees take the role of the row's team; of two position records of a person the one in an admin
     * org the user may see is kept (the later one when both are).
     */
    @Test
    void importsEmployeesIntoTheRolesOfTheirTeams() {
        grant(PERM_ENTITY, ORG_B);

        HRImport.Result result = run("new", employee("P001"), employee("P002"));

        assertEquals(Collections.singletonMap("new", "import_addperson"), result.operations);
        assertSucceeded(result, "new");
        DynamicObject ann = stored(REL, "depemp", DEPEMP_P1_B)[0];
        assertEquals(SALES_R01, ann.getLong("customorole.id"));
        assertEquals(SALES, ann.getLong("orgteam.id"));
        assertEquals("Ann", ann.getString("name"));
        assertTrue(ann.getBoolean("datasource"));
        assertEquals(1, stored(REL, "depemp", DEPEMP_P2_B).length);
    }

    /** When the user may see every admin org, the last position record of a person is kept. */
    @Test
    void withAllOrgsTheLastPositionRecordIsKept() {
        grant(PERM_ENTITY, 0L);

        HRImport.Result result = run("new", employee("P001"), employee("P002"));

        assertEquals(DEPEMP_P1_B, result.groups.get("new")[0].getLong("depemp.id"));
        assertEquals(DEPEMP_P2_C, result.groups.get("new")[1].getLong("depemp.id"));
    }

    /** When the user may see no admin org at all, no later position record wins: the first one is kept. */
    @Test
    void withoutAnyOrgTheFirstPositionRecordIsKept() {
        HRImport.Result result = run("new", employee("P001"), employee("P002"));

        assertEquals(DEPEMP_P1_A, result.groups.get("new")[0].getLong("depemp.id"));
        assertEquals(DEPEMP_P2_B, result.groups.get("new")[1].getLong("depemp.id"));
    }

    /** An outside person is the one of the row's name and phone. */
    @Test
    void matchesOutsidePersonsByNameAndPhone() {
        HRImport.Result result = run("new", row("orgteam", ref("number", "S"), "customorole", ref("number", "R01"),
                "outperson", ref("name", "Bob"), "name", "Bob", "phone", "123", "outpernumber", "O02"));

        DynamicObject submitted = result.groups.get("new")[0];
        assertFalse(submitted.getBoolean("datasource"));
        assertEquals(BOB_123, submitted.getLong("outperson.id"));
        assertSucceeded(result, "new");
        assertEquals(1, stored(REL, "outperson", BOB_123).length);
    }

    /** Rows of stored relations of outside persons are brought in again: the person takes the row's details. */
    @Test
    void updatesStoredRelationsOfOutsidePersons() {
        role(2003L, "R02", "Driver", SALES);
        save(REL, 6001L, "datasource", Boolean.FALSE, "outperson", BOB_123, "name", "Bob", "orgteam", SALES,
                "customorole", 2003L, "boid", 6001L, "iscurrentversion", Boolean.TRUE, "datastatus", "1",
                "businessstatus", "1", "bsed", day("2020-01-01"));

        HRImport.Result result = run("update", row("orgteam", ref("number", "S"), "customorole", ref("number", "R02"),
                "outperson", ref("number", "O02"), "name", "Bob", "phone", "123", "perdesc", "Night shift"));

        assertEquals(Collections.singletonMap("update", "import_updperson"), result.operations);
        assertSucceeded(result, "update");
        assertEquals("Night shift", Store.load("haos_outperson", BOB_123).getString("description"));
    }

    /** The template's reference sheets list no persons, roles or teams; other base data are listed. */
    @Test
    void referenceSheetsListNoPersonsRolesOrTeams() {
        FormView start = start(START, PROJECT);

        for (String baseData : new String[] {"haos_outperson", ROLE, TEAM, "hrpi_depempf7query"}) {
            assertNull(HRImport.templateRefData(start, baseData));
        }
        assertEquals(2, HRImport.templateRefData(start, "hrpi_person").length);
    }
}
