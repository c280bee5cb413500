package kd.hr.haos.opplugin.web.customorgteam.validator;

import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.HR;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.PAY;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.PROJECT;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.ROOT;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.TEAM;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.assertSuccess;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.day;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.load;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.messages;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.run;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;
import kd.hr.haos.opplugin.web.customrole.CustomOpsFixture;

/** Job 102: saving new org teams (ot_his_newsave, as the form and the import hand them over). */
class CustomOrgTeamSaveValidatorTest {

    @BeforeEach
    void setUp() {
        CustomOpsFixture.setUp();
    }

    /** A new team as the form hands it over: shown number, parent, project, start date. */
    private static DynamicObject newTeam(long id, String name, String number, Long parent, String start) {
        DynamicObject team = Store.newObject(TEAM);
        team.set("id", id);
        team.set("name", name);
        team.set("number", number);
        team.set("parent", parent);
        team.set("structproject", PROJECT);
        team.set("enable", "1");
        team.set("bsed", day(start));
        return team;
    }

    /** Job 102: a new team under HR becomes a current version; a parent new in the same batch comes first. */
    @Test
    void newTeamsAreSaved() {
        assertSuccess(run("ot_his_newsave", TEAM, newTeam(870L, "Tax", "003", HR, "2024-01-01"),
                newTeam(871L, "VAT", "004", 870L, "2024-01-01")));

        DynamicObject saved = load(TEAM, 871L);
        assertEquals("VAT", saved.getString("name"));
        assertTrue(saved.getBoolean("iscurrentversion"));
        assertEquals("1", saved.getString("datastatus"));
    }

    /** A taken real number (prefix AB), a name of a sibling in effect, a start after today. */
    @Test
    void theNumberTheNameAndTheStartAreChecked() {
        assertEquals(Arrays.asList("编码已存在，请修改。", "2020-01-01至2999-12-31，[HR]下已存在简体中文名称[Pay]的组织，请修改",
                "生效时间不能晚于当前时间"),
                messages(run("ot_his_newsave", TEAM, newTeam(870L, "Tax", "001", HR, "2024-01-01"),
                        newTeam(871L, "Pay", "004", HR, "2024-01-01"), newTeam(872L, "Law", "005", HR, "2999-01-01"))));
    }

    /** Only the root goes without a parent and keeps it; a parent must be stored in the project and enabled. */
    @Test
    void theParentIsChecked() {
        save("haos_customotstruct", 1880L, "orgteam", 880L, "structproject", 811L, "enable", "1",
                "iscurrentversion", Boolean.TRUE, "datastatus", "1");
        DynamicObject payStruct = Store.load("haos_customotstruct", PAY + 1000L);
        payStruct.set("enable", "0");
        Store.save(payStruct);
        DynamicObject root = load(TEAM, ROOT);
        root.set("parent", HR);

        assertEquals(Arrays.asList("根节点不允许变更上级组织", "上级组织不能为空", "只可填写当前架构方案下的组织作为上级组织", "上级组织未启用",
                "上级组织不存在"),
                messages(run("ot_his_newsave", TEAM, root, newTeam(870L, "A", "003", null, "2024-01-01"),
                        newTeam(871L, "B", "004", 880L, "2024-01-01"), newTeam(872L, "C", "005", PAY, "2024-01-01"),
                        newTeam(873L, "D", "006", 874L, "2024-01-01"), newTeam(874L, "E", "007", HR, "2024-01-01"))));
    }
}
