package kd.hr.haos.opplugin.web.structproject.validator;

import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.assertSuccess;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.messages;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.run;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.structConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;
import kd.hr.haos.opplugin.web.structproject.StructOpsFixture;

/** The rules of a struct config's save (StructProConfigValidator): one config per entity, no field twice. */
class StructProConfigValidatorTest {
    private static final String CONFIG = "haos_structconfig";

    @BeforeEach
    void setUp() {
        StructOpsFixture.setUp();
    }

    /** The stored config may be saved again; a second config of the same entity is refused. */
    @Test
    void aSecondConfigOfTheSameEntityIsRefused() {
        DynamicObject first = structConfig("haos_adminorgdetail", "name");
        assertSuccess(run("save", CONFIG, first));
        assertSuccess(run("save", CONFIG, Store.load(CONFIG, first.getLong("id"))));

        assertEquals(Collections.singletonList("实体haos_adminorgdetail已存在架构配置信息,请在原配置信息中修改配置"),
                messages(run("save", CONFIG, structConfig("haos_adminorgdetail", "number"))));
    }

    /** Each repeat of a field is an error of its own. */
    @Test
    void aFieldNamedTwiceIsRefusedOncePerRepeat() {
        assertEquals(Arrays.asList("存在重复的字段a,请确认!", "存在重复的字段a,请确认!"),
                messages(run("save", CONFIG, structConfig("haos_adminorgdetail", "a", "b", "a", "a"))));
    }
}
