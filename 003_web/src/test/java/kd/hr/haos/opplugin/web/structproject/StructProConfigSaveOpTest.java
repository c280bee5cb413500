/*
 * Saves a new struct config naming two fields of haos_adminorgdetail through the save operation
 * and checks what was stored.
 */
package kd.hr.haos.opplugin.web.structproject;

import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.assertSuccess;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.run;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.structConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

/** Saving a struct config (StructProConfigSaveOp, checked by StructProConfigValidator). */
class StructProConfigSaveOpTest {
    static final String CONFIG = "haos_structconfig";

    @BeforeEach
    void setUp() {
        StructOpsFixture.setUp();
    }

    @Test
    void aConfigOfAnEntityIsSaved() {
        // structConfig sets entitytype to a reference whose id is the entity number and adds one
        // entry per field key.
        DynamicObject config = structConfig("haos_adminorgdetail", "name", "number");

        assertSuccess(run("save", CONFIG, config));
        DynamicObject stored = Store.load(CONFIG, config.getLong("id"));
        // entitytype.id reads the referenced entity's id, which is its number here.
        assertEquals("haos_adminorgdetail", stored.getString("entitytype.id"));
        // Two entries, one for each key passed: name and number.
        assertEquals(2, stored.getDynamicObjectCollection("entryentity").size());
    }
}
