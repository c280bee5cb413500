package kd.hr.haos.opplugin.web.structproject.validator;

import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.BU;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.HEAD;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.OTHER;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.PROJECT;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.assertSuccess;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.messages;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.run;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.opplugin.web.structproject.StructOpsFixture;

/** Who may maintain a structure (OtherStructProjectPermValidator on the structure's save). */
class OtherStructProjectPermValidatorTest {
    private static final String STRUCTURE = "haos_structure";
    private static final String NO_RIGHT = "您没有架构方案【 ST01 】架构维护权限，请联系权限管理员分配后再进行操作。";

    @BeforeEach
    void setUp() {
        StructOpsFixture.setUp();
        // User 11 holds Head (the project's root), user 12 only Other, user 10 (the creator) BU.
        save("perm_userorg", 2L, "user", 11L, "org", HEAD);
        save("perm_userorg", 3L, "user", 12L, "org", OTHER);
        save("perm_userorg", 4L, "user", 10L, "org", BU);
    }

    private static DynamicObject structure(String enable) {
        return save(STRUCTURE, PROJECT, "number", "ST01", "name", "Matrix", "enable", enable, "org", BU,
                "creator", 10L, "rootorg", HEAD);
    }

    private static java.util.List<String> saveAs(long userId, DynamicObject structure) {
        RequestContext.get().setCurrUserId(userId);
        return messages(run("save", STRUCTURE, structure));
    }

    /** Rights on the project's orgs allow it; rights elsewhere do not, nor being the creator when creators keep none. */
    @Test
    void onlyAUserWithRightsOnTheProjectMaySave() {
        DynamicObject structure = structure("1");
        RequestContext.get().setCurrUserId(11L);
        assertSuccess(run("save", STRUCTURE, structure));
        RequestContext.get().setCurrUserId(StructOpsFixture.USER);
        assertSuccess(run("save", STRUCTURE, structure));

        assertEquals(Collections.singletonList(NO_RIGHT), saveAs(12L, structure));
        assertEquals(Collections.singletonList(NO_RIGHT), saveAs(10L, structure));
    }

    /** Saved together, each structure is checked: rights on the first do not let the second through. */
    @Test
    void eachStructureOfABatchIsChecked() {
        DynamicObject other = save(STRUCTURE, PROJECT + 1, "number", "ST02", "name", "Other", "enable", "1", "org", BU,
                "creator", 10L, "rootorg", OTHER);
        RequestContext.get().setCurrUserId(11L);

        assertEquals(Collections.singletonList("您没有架构方案【 ST02 】架构维护权限，请联系权限管理员分配后再进行操作。"),
                messages(run("save", STRUCTURE, structure("1"), other)));
    }

    /** A structure not yet enabled tells a user without rights to enable it first. */
    @Test
    void aStructureNotYetEnabledIsRefusedWithItsOwnMessage() {
        assertEquals(Collections.singletonList("架构未启用！请先启用架构并分配该架构的权限再进行维护。"),
                saveAs(12L, structure("10")));
    }
}
