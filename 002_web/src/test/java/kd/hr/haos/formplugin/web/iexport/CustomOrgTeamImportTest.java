/*
 * Tests the import of org teams into the custom structure project built by CustomImportFixture.
 * Each test may grant the team permission first, then opens the import start page from a list of
 * the project. It runs HRImport with rows of number, name, parent reference and start date. The
 * checks cover the context parameters the import set, the operation per group, each row's op type,
 * and the teams and structure rows stored. current picks the current version among teams of one
 * number, and load reads a team by id.
 */
package kd.hr.haos.formplugin.web.iexport;

import static kd.hr.haos.formplugin.web.iexport.CustomImportFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.HRImport;

class CustomOrgTeamImportTest {
    private static final String START = "haos_cusorgteamimpt";
    /**
     * The team entity with the project's number prefix ab appended; grants on it decide which team
     * the import reports as permitted.
     */
    private static final String PERM_ENTITY = "haos_cusadminorgteam_ab";

    @BeforeEach
    void setUp() {
        CustomImportFixture.setUp();
    }

    private static FormView openStart() {
        return start(START, PROJECT);
    }

    /**
     * Returns the first stored team of that number that is the current version, or null when there
     * is none; a number may have several stored versions.
     */
    private static DynamicObject current(String number) {
        for (DynamicObject team : stored(TEAM, "number", number)) {
            if (team.getBoolean("iscurrentversion")) {
                return team;
            }
        }
        return null;
    }

    /**
     * New teams join the project with prefixed numbers in their places under their parents, stored ones or ones
     * of the same file.
     */
    @Test
    void importsNewTeamsUnderTheirParents() {
        // Grants only Sales, so Sales' id becomes the permitted team in the context.
        grant(PERM_ENTITY, SALES);
        FormView start = openStart();
        // The start page passes the project id and its prefix ab as extension parameters.
        assertEquals(Map.of("structproject", (int) PROJECT, "numberprefix", "ab"), JSON.parseObject(HRImport.extParams(start)));

        // The rows give numbers and parent references without the prefix, and the teams are stored
        // as AB_M1 and AB_M2. M2's parent M1 exists only in this same file.
        HRImport.Result result = HRImport.run(start, "new", file(
                row("number", "M1", "name", "Marketing", "parent", ref("number", "S"), "bsed", "2024-01-01"),
                row("number", "M2", "name", "Market East", "parent", ref("number", "M1"), "bsed", "2024-01-01")));

        assertTrue(result.context.isEnableSequenceInstore());
        assertEquals(SALES, result.context.getCustomParams().get("hasPermOrgTeamBoId"));
        assertEquals(Collections.singletonMap("new", "ot_his_newsave"), result.operations);
        assertSucceeded(result, "new");
        DynamicObject marketing = current("AB_M1");
        assertEquals(SALES, marketing.getLong("parent.id"));
        assertEquals(PROJECT, marketing.getLong("structproject.id"));
        assertEquals(marketing.getLong("id"), current("AB_M2").getLong("parent.id"));
        DynamicObject place = stored("haos_customotstruct", "orgteam", marketing.getLong("id"))[0];
        // The structure row extends the long number of Sales, 1001!1002, with the new id, giving
        // 1001!1002!<marketing id>.
        assertEquals(Arrays.asList(SALES, PROJECT, ROOT + "!" + SALES + "!" + marketing.getLong("id")), Arrays.asList(
                place.getLong("parentorgteam.id"), place.getLong("structproject.id"), place.getString("structlongnumber")));

        // imported again, the team is found and left as it is
        HRImport.Result again = HRImport.run(openStart(), "new", file(
                row("number", "M1", "name", "Marketing", "parent", ref("number", "S"), "bsed", "2024-01-01")));
        // The second run finds AB_M1 and marks its row skip, so only one Marketing team is stored.
        assertEquals("skip", again.billDatas.get(0).getOpType());
        assertEquals(1, stored(TEAM, "name", "Marketing").length);
    }

    /** Without a permitted team the project's root stands in; a parent found nowhere is left empty and refused. */
    @Test
    void withoutPermissionTheRootStandsInAndAnUnknownParentIsLeftEmpty() {
        // With no grant, the context sets no_perm and reports AB_R, the number of the project's
        // root.
        HRImport.Result result = HRImport.run(openStart(), "new",
                file(row("number", "M3", "name", "Ghost", "parent", ref("number", "X"), "bsed", "2024-01-01")));

        assertEquals(Boolean.TRUE, result.context.getCustomParams().get("no_perm"));
        assertEquals("AB_R", result.context.getCustomParams().get("hasPermOrgNumber"));
        // Parent X matches no stored or imported team, so the grouped object has no parent, the
        // new operation fails and no AB_M3 is stored.
        assertNull(result.groups.get("new")[0].getDynamicObject("parent"));
        assertFalse(result.results.get("new").isSuccess());
        assertNull(current("AB_M3"));
    }

    /** A user who may see every team gets the project's root as the team that stands in. */
    @Test
    void withAllTeamsTheRootStandsIn() {
        // Org 0 sets allorg in the fixture's grant, so the root's id is reported and no_perm is
        // never set.
        grant(PERM_ENTITY, 0L);

        HRImport.Result result = HRImport.run(openStart(), "new",
                file(row("number", "M4", "name", "Support", "parent", ref("number", "R"), "bsed", "2024-01-01")));

        assertEquals(ROOT, result.context.getCustomParams().get("hasPermOrgTeamBoId"));
        assertFalse(result.context.getCustomParams().containsKey("no_perm"));
        assertEquals(ROOT, current("AB_M4").getLong("parent.id"));
    }

    /** An update import confirms changes of effective stored teams; rows of teams not stored are skipped. */
    @Test
    void updatesStoredTeamsAndSkipsUnknownOnes() {
        // AB_D is a current team but has datastatus 0, where the fixture's teams have 1. The
        // update row for D is skipped, while the row for S is updated.
        save(TEAM, 1009L, "number", "AB_D", "name", "Draft", "iscurrentversion", Boolean.TRUE, "datastatus", "0");

        HRImport.Result result = HRImport.run(openStart(), "update", file(
                row("number", "S", "name", "Sales East", "parent", ref("number", "R")),
                row("number", "D", "name", "Draft 2", "parent", ref("number", "R"))));

        assertEquals("update", result.billDatas.get(0).getOpType());
        assertEquals("skip", result.billDatas.get(1).getOpType());
        // The op type of each row is set before the update group runs the confirm-change
        // operation.
        assertEquals(Collections.singletonMap("update", "donothing_ot_confirm_change"), result.operations);
        assertSucceeded(result, "update");
        // Only the name changes; the number keeps its prefix as AB_S.
        assertEquals(Arrays.asList("Sales East", "AB_S"), Arrays.asList(load(SALES).getString("name"),
                load(SALES).getString("number")));
    }

    /** Started where no project is named, numbers keep no prefix, so a parent given by its shown number is not found. */
    @Test
    void withoutProjectNumbersGetNoPrefix() {
        // Project 0 puts no project ids into the list's custom params.
        FormView start = start(START, 0L);

        HRImport.Result result = HRImport.run(start, "new",
                file(row("number", "M5", "name", "Ops", "parent", ref("number", "S"))));

        // There are no extension parameters, so the parent is looked up as S, not AB_S. The row is
        // refused before any operation runs.
        assertNull(HRImport.extParams(start));
        assertTrue(result.rowErrors.containsKey(0));
        assertTrue(result.operations.isEmpty());
    }

    /** The template's reference sheet lists no teams. */
    @Test
    void referenceSheetListsNoTeams() {
        // For the team entity, the template's reference data is null.
        assertNull(HRImport.templateRefData(openStart(), TEAM));
    }

    private static DynamicObject load(long id) {
        return kd.bos.standin.Store.load(TEAM, id);
    }
}
