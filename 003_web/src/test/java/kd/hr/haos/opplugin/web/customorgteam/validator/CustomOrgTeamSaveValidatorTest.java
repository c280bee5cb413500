package kd.hr.haos.opplugin.web.customorgteam.validator;

import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.HR;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.PAY;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.PROJECT;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.ROOT;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.TEAM;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.assertSuccess;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.current;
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

/** Saving new org teams (ot_his_newsave, as the form and the import hand them over). */
class CustomOrgTeamSaveValidatorTest {

    @BeforeEach
    void setUp() {
        CustomOpsFixture.setUp();
    }

    /** A new team as the form hands it over: shown number, parent (a stored team's id or a team of the batch), project, start date. */
    private static DynamicObject newTeam(String name, String number, Object parent, String start) {
        DynamicObject team = Store.newObject(TEAM);
        team.set("name", name);
        team.set("number", number);
        team.set("parent", parent);
        team.set("structproject", PROJECT);
        team.set("enable", "1");
        team.set("bsed", day(start));
        return team;
    }

    /**
     * A new team under HR becomes a current version with the prefixed number and its place below HR; a parent
     * new in the same batch comes first. Then the stored numbers and names are taken, and a child of a new team is saved.
     */
    @Test
    void newTeamsAreSaved() {
        DynamicObject tax = newTeam("Tax", "003", HR, "2024-01-01");
        assertSuccess(run("ot_his_newsave", TEAM, tax, newTeam("VAT", "004", tax, "2024-01-01")));

        DynamicObject saved = current(TEAM, "number", "AB_004").get(0);
        assertEquals("VAT", saved.getString("name"));
        assertTrue(saved.getBoolean("iscurrentversion"));
        assertEquals("1", saved.getString("datastatus"));
        long taxId = tax.getLong("id");
        DynamicObject place = current("haos_customotstruct", "orgteam", saved.getLong("id")).get(0);
        assertEquals(Arrays.asList(taxId, PROJECT, "820!821!" + taxId + "!" + saved.getLong("id"), "1"), Arrays.asList(
                place.getLong("parentorgteam.id"), place.getLong("structproject.id"), place.getString("structlongnumber"),
                place.getString("enable")));

        assertEquals(Arrays.asList("编码已存在，请修改。", "2024-01-01至2999-12-31，[Tax]下已存在简体中文名称[VAT]的组织，请修改"),
                messages(run("ot_his_newsave", TEAM, newTeam("VAT 2", "004", taxId, "2024-01-01"),
                        newTeam("VAT", "005", taxId, "2024-01-01"))));
        assertSuccess(run("ot_his_newsave", TEAM, newTeam("Returns", "006", saved.getLong("id"), "2024-01-01")));
    }

    /** A taken real number (prefix AB), a name of a sibling in effect, a start after today. */
    @Test
    void theNumberTheNameAndTheStartAreChecked() {
        assertEquals(Arrays.asList("编码已存在，请修改。", "2020-01-01至2999-12-31，[HR]下已存在简体中文名称[Pay]的组织，请修改",
                "生效时间不能晚于当前时间"),
                messages(run("ot_his_newsave", TEAM, newTeam("Tax", "001", HR, "2024-01-01"),
                        newTeam("Pay", "004", HR, "2024-01-01"), newTeam("Law", "005", HR, "2999-01-01"))));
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
        DynamicObject e = newTeam("E", "007", HR, "2024-01-01");

        assertEquals(Arrays.asList("根节点不允许变更上级组织", "上级组织不能为空", "只可填写当前架构方案下的组织作为上级组织", "上级组织未启用",
                "上级组织不存在"),
                messages(run("ot_his_newsave", TEAM, root, newTeam("A", "003", null, "2024-01-01"),
                        newTeam("B", "004", 880L, "2024-01-01"), newTeam("C", "005", PAY, "2024-01-01"),
                        newTeam("D", "006", e, "2024-01-01"), e)));
    }
}
