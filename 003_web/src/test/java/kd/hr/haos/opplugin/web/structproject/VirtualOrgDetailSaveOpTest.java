/*
 * Saves a virtual org's detail with the btnsave operation and checks both its project row and its
 * admin org record. setUp adds the virtual org Pop and gives it a current row under Sales, so the
 * save is a move within the project rather than a join.
 */
package kd.hr.haos.opplugin.web.structproject;

import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.HEAD;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.SALES;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.assertSuccess;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.currentStruct;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.run;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.virtualOrgDetail;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

/** Saving a virtual org's detail (VirtualOrgDetailSaveOp, checked by VirtualOrgDetailSaveValidator). */
class VirtualOrgDetailSaveOpTest {
    private static final String DETAIL = "haos_virtualorgdetail";
    /**
     * An id beside the fixture's orgs 201 to 204.
     */
    private static final long POP = 205L;

    /** The virtual org Pop (V01) under Sales in the project. */
    @BeforeEach
    void setUp() {
        StructOpsFixture.setUp();
        StructOpsFixture.org(POP, "Pop", "V01", true);
        // The long number chains the numbers of Head, Sales and Pop.
        StructOpsFixture.struct(POP, SALES, "H01!S01!V01");
    }

    /** Pop, renamed, moves under Head; its admin org takes the new name. */
    @Test
    void savingTheDetailMovesTheVirtualOrgAndKeepsItsTexts() {
        // virtualOrgDetail passes Head as struct_parent_org, replacing Sales, together with the
        // new name.
        assertSuccess(run("btnsave", DETAIL, virtualOrgDetail(POP, "Pop-up", "V01", HEAD)));

        DynamicObject row = currentStruct(POP);
        assertEquals(HEAD, row.getLong("parentorg.id"));
        // With Sales dropped from the chain, H01!S01!V01 becomes H01!V01.
        assertEquals("H01!V01", row.getString("structlongnumber"));
        DynamicObject org = Store.load("haos_adminorgdetail", POP);
        assertEquals("Pop-up", org.getString("name"));
        // The virtual flag set by org(..., true) survives the rename.
        assertEquals(Boolean.TRUE, org.getBoolean("isvirtualorg"));
    }
}
