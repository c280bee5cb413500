package kd.hr.haos.formplugin.web.iexport;

import static kd.hr.haos.formplugin.web.iexport.CustomImportFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.standin.HRImport;
import kd.bos.standin.Store;

class CustomRoleImportTest {
    private static final String START = "haos_cusroleimpt";

    @BeforeEach
    void setUp() {
        CustomImportFixture.setUp();
    }

    /** New roles join the teams the rows name by their shown numbers; a new import asks no add permission. */
    @Test
    void importsNewRoles() {
        HRImport.Result result = HRImport.run(start(START, PROJECT), "new",
                file(row("number", "R05", "name", "Helper", "orgteam", ref("number", "S"))));

        assertEquals(Map.of("new", "save"), result.operations);
        assertSucceeded(result, "new");
        assertEquals(SALES, stored(ROLE, "number", "R05")[0].getLong("orgteam.id"));
    }

    /** An import of new and stored rows adds the new roles (the user needs the add permission) and changes the others. */
    @Test
    void importsNewAndChangedRoles() {
        grant(ROLE, 0L);

        HRImport.Result result = HRImport.run(start(START, PROJECT), "overridenew", file(
                row("number", "R05", "name", "Helper", "orgteam", ref("number", "S")),
                row("number", "R01", "name", "Chief", "orgteam", ref("number", "S"))));

        assertEquals(Map.of("new", "save", "update", "his_rolemodify"), result.operations);
        assertSucceeded(result, "new");
        assertSucceeded(result, "update");
        assertEquals("Chief", Store.load(ROLE, SALES_R01).getString("name"));
    }

    /** A new import leaves stored roles alone: their rows are skipped and nothing is submitted. */
    @Test
    void newImportSkipsStoredRoles() {
        HRImport.Result result = HRImport.run(start(START, PROJECT), "new",
                file(row("number", "R01", "name", "Chief", "orgteam", ref("number", "S"))));

        assertEquals("skip", result.billDatas.get(0).getOpType());
        assertTrue(result.operations.isEmpty());
        assertEquals("Lead", Store.load(ROLE, SALES_R01).getString("name"));
    }

    /** Started where no project is named, the team's shown number gets no prefix and is not found. */
    @Test
    void withoutProjectTheTeamIsNotFound() {
        HRImport.Result result = HRImport.run(start(START, 0L), "new",
                file(row("number", "R06", "name", "Helper", "orgteam", ref("number", "S"))));

        assertTrue(result.rowErrors.containsKey(0));
        assertTrue(result.operations.isEmpty());
    }

    /** The template's reference sheet lists no teams. */
    @Test
    void referenceSheetListsNoTeams() {
        FormView start = start(START, PROJECT);

        assertNull(HRImport.templateRefData(start, TEAM));
    }
}
