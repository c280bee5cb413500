package kd.hr.haos.opplugin.web.structproject;

import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.EAST;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.HEAD;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.SALES;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.assertSuccess;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.currentStruct;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

/**
 * The import's operation: the rows of a structure import are saved into the project (OtherStructProjectOrgImportSaveOp,
 * checked by OtherStructProjectOrgImportStartDateValidator and OtherStructProjectOrgImportValidator).
 */
class OtherStructProjectOrgImportSaveOpTest {

    @BeforeEach
    void setUp() {
        StructOpsFixture.setUp();
    }

    /** East moves under Head, a new virtual org joins under Sales, Sales stays as it is. */
    @Test
    void importedRowsMoveAddAndKeepOrgs() {
        DynamicObject east = StructOpsFixture.importRow(EAST, HEAD);
        DynamicObject taskForce = StructOpsFixture.newVirtualRow("V09", "Task force", SALES);
        DynamicObject sales = StructOpsFixture.importRow(SALES, HEAD);

        OperationResult result = StructOpsFixture.runImport(east, taskForce, sales);

        assertSuccess(result);
        assertTrue(result.getSuccessPkIds().containsAll(List.of(EAST, SALES, taskForce.getLong("id"))));
        assertEquals("H01!E01", currentStruct(EAST).getString("structlongnumber"));
        assertEquals(SALES + 1000L, currentStruct(SALES).getLong("id"));
        DynamicObject added = Store.query("haos_adminorgdetail",
                new QFilter[] {new QFilter("number", QCP.equals, "V09")}, null).get(0);
        assertTrue(added.getBoolean("isvirtualorg"));
        assertEquals("Task force", added.getString("name"));
        assertEquals("H01!S01!V09", currentStruct(added.getLong("id")).getString("structlongnumber"));
    }

    /** Sales moves under an org that joins the project; East below it gets a new version and keeps its earlier one. */
    @Test
    void aMovedOrgsSubordinateKeepsItsHistory() {
        StructOpsFixture.org(204L, "North", "N01", false);

        assertSuccess(StructOpsFixture.runImport(StructOpsFixture.importRow(204L, HEAD)));
        assertSuccess(StructOpsFixture.runImport(StructOpsFixture.importRow(SALES, 204L)));

        assertEquals("H01!N01!S01!E01", currentStruct(EAST).getString("structlongnumber"));
        DynamicObject earlier = Store.load("haos_adminorgstruct", EAST + 1000L);
        assertEquals("H01!S01!E01", earlier.getString("structlongnumber"));
        assertFalse(earlier.getBoolean("iscurrentversion"));
    }

    /** A row without a parent takes the org and every org below it out of the project. */
    @Test
    void aRowWithoutParentTakesTheOrgAndItsSubordinatesOut() {
        assertSuccess(StructOpsFixture.runImport(StructOpsFixture.importRow(SALES, 0L)));

        assertNull(currentStruct(SALES));
        assertNull(currentStruct(EAST));
        assertEquals(HEAD + 1000L, currentStruct(HEAD).getLong("id"));
    }
}
