package kd.hr.haos.opplugin.web.structproject;

import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.BU;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.HEAD;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.PROJECT;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.assertSuccess;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.run;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.standin.Store;

/** Saving a structure is allowed to a user who may maintain it (StructOrgPermSaveOp). */
class StructOrgPermSaveOpTest {
    static final String STRUCTURE = "haos_structure";
    static final long CREATOR = 10L;

    @BeforeEach
    void setUp() {
        StructOpsFixture.setUp();
        structure("1");
    }

    /** The structure of the project (same id), created by user 10, of BU, rooted at Head. */
    static DynamicObject structure(String enable) {
        return save(STRUCTURE, PROJECT, "number", "ST01", "name", "Matrix", "enable", enable, "org", BU,
                "creator", CREATOR, "rootorg", HEAD);
    }

    /** The creator of the structure saves it when creators keep their rights in BU and BU is in the creator's scope. */
    @Test
    void theCreatorSavesTheStructure() {
        save("perm_userorg", 2L, "user", CREATOR, "org", BU);
        SystemParamServiceHelper.put("haos", BU, "creatorhaspermission", Boolean.TRUE);
        RequestContext.get().setCurrUserId(CREATOR);
        DynamicObject structure = Store.load(STRUCTURE, PROJECT);
        structure.set("name", "Matrix 2");

        assertSuccess(run("save", STRUCTURE, structure));
        assertEquals("Matrix 2", Store.load(STRUCTURE, PROJECT).getString("name"));
    }
}
