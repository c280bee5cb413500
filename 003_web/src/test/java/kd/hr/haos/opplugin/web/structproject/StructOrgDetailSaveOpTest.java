package kd.hr.haos.opplugin.web.structproject;

import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.EAST;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.HEAD;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.PROJECT;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.SALES;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.START;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.assertSuccess;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.currentStruct;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.standin.Store;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/** Saving an org on the struct org detail form moves it under the chosen parent (StructOrgDetailSaveOp). */
class StructOrgDetailSaveOpTest {
    private static final String DETAIL = "haos_structorgdetail";

    @BeforeEach
    void setUp() {
        StructOpsFixture.setUp();
    }

    /** Saves East with the given parent as the form does: the project id goes in the option as JSON text. */
    private static void saveWithParent(long orgId, long parentId) {
        DynamicObject org = Store.load(DETAIL, orgId);
        org.set("struct_parent_org", parentId);
        OperateOption option = OperateOption.create();
        option.setVariableValue("struct_project_ids", SerializationUtils.toJsonString(String.valueOf(PROJECT)));
        assertSuccess(run("savebtn", DETAIL, option, org));
    }

    /** In an enabled project the old row is kept as history and East's new row starts today under Head. */
    @Test
    void savingANewParentMovesTheOrgFromToday() {
        saveWithParent(EAST, HEAD);

        DynamicObject row = currentStruct(EAST);
        assertEquals(HEAD, row.getLong("parentorg.id"));
        assertEquals("H01!E01", row.getString("structlongnumber"));
        assertEquals(HRDateTimeUtils.truncateDate(new Date()), row.getDate("bsed"));
        DynamicObject old = Store.load("haos_adminorgstruct", EAST + 1000L);
        assertFalse(old.getBoolean("iscurrentversion"));
    }

    /** The same parent changes nothing; in a project not yet enabled the row is changed in place. */
    @Test
    void anUnchangedParentIsLeftAndAPendingProjectIsChangedInPlace() {
        saveWithParent(EAST, SALES);
        assertEquals(EAST + 1000L, currentStruct(EAST).getLong("id"));

        DynamicObject project = Store.load("haos_structproject", PROJECT);
        project.set("enable", "10");
        Store.save(project);
        saveWithParent(EAST, HEAD);
        DynamicObject row = currentStruct(EAST);
        assertEquals(EAST + 1000L, row.getLong("id"));
        assertEquals(HEAD, row.getLong("parentorg.id"));
        assertEquals(START, row.getDate("bsed"));
    }
}
