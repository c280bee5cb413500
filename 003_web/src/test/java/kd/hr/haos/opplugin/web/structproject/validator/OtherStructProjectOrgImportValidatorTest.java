package kd.hr.haos.opplugin.web.structproject.validator;

import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.BU;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.EAST;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.HEAD;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.OTHER;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.PROJECT;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.SALES;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.importRow;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.messages;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.newVirtualRow;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.runImport;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Sql;
import kd.bos.standin.Store;
import kd.hr.haos.opplugin.web.structproject.StructOpsFixture;

/** The rules of a structure import's rows (OtherStructProjectOrgImportValidator). */
class OtherStructProjectOrgImportValidatorTest {
    private static final String NOT_EXIST = "行政组织不存在，若您需新增虚拟组织，则需填写[是否虚拟组织]为是。";

    @BeforeEach
    void setUp() {
        StructOpsFixture.setUp();
    }

    private static List<String> importing(DynamicObject... rows) {
        return messages(runImport(rows));
    }

    /** A new non-virtual row of an org that is no admin org. */
    private static DynamicObject unknownOrgRow() {
        DynamicObject row = newVirtualRow("X01", "Unknown", HEAD);
        row.set("isvirtualorg", Boolean.FALSE);
        return row;
    }

    private static void setProject(String field, Object value) {
        DynamicObject project = Store.load("haos_structproject", PROJECT);
        project.set(field, value);
        Store.save(project);
    }

    /** An org's number, a new org's parent, and a new virtual org's number, name and parent are required. */
    @Test
    void requiredValuesAreChecked() {
        DynamicObject east = importRow(EAST, SALES);
        east.set("number", "");
        DynamicObject empty = newVirtualRow("", "", 0L);

        assertEquals(Arrays.asList("有必填项未填写：行政组织编码。", "有必填项未填写：上级组织。",
                "如果您需要新增虚拟组织，请填写：行政组织编码。", "如果您需要新增虚拟组织，请填写：行政组织名称。",
                "如果您需要新增虚拟组织，请填写：上级组织。"), importing(east, importRow(OTHER, 0L), empty));
    }

    /** Unknown orgs are refused (with a hint when virtual orgs may be added), as are virtual flags that clash. */
    @Test
    void unknownOrgsAndClashingVirtualFlagsAreRefused() {
        StructOpsFixture.org(206L, "Pool", "V05", true);
        DynamicObject east = importRow(EAST, SALES);
        east.set("isvirtualorg", Boolean.TRUE);
        DynamicObject pool = importRow(206L, HEAD);

        assertEquals(Arrays.asList(NOT_EXIST, "不能将已有行政组织设置为虚拟组织。", "有相同行政组织编码存在，请修改。"),
                importing(unknownOrgRow(), east, pool));
        setProject("isincludevirtualorg", Boolean.FALSE);
        assertEquals(Collections.singletonList("行政组织不存在，请修改。"), importing(unknownOrgRow()));
    }

    /** The root keeps no parent, a parent must be in the structure, and no org may go below itself. */
    @Test
    void theStructureMustStayATree() {
        String circle = "不能设置自己或自己的下级组织为上级组织，请修改。";

        assertEquals(Arrays.asList("根组织不允许调整上级。", circle, "上级组织[O01/Other]不存在，请修改。", circle),
                importing(importRow(HEAD, SALES), importRow(EAST, OTHER), importRow(SALES, EAST)));
    }

    /** A new virtual org's name has no separator and its number is in no bill in process; a virtual org's org is enabled. */
    @Test
    void aNewVirtualOrgIsChecked() {
        Sql.execute("INSERT INTO t_homs_orgchgbill (fid, fbillno, fbillstatus) VALUES (?, ?, ?)", 1L, "B001", "D");
        Sql.execute("INSERT INTO t_homs_orgchgbillentry (fentryid, fid, fnumber, fchangesceneid) VALUES (?, ?, ?, ?)",
                2L, 1L, "V09", 1030L);

        assertEquals(Arrays.asList("组织编码已存在在途组织调整单据[B001]中，请修改。",
                "行政组织简体中文名称不允许有特殊的分隔符（!_\\），请修改。"),
                importing(newVirtualRow("V09", "Task_force", SALES)));
        StructOpsFixture.org(207L, "Crew", "V07", true);
        StructOpsFixture.struct(207L, SALES, "H01!S01!V07");
        save("bos_org", BU, "name", "BU", "number", "BU", "enable", "0");
        assertEquals(Collections.singletonList("组织体系管理组织被禁用。"), importing(importRow(207L, SALES)));
    }

    /** A user with rights on Head alone may not touch East, put it under Sales, or add orgs in BU. */
    @Test
    void rowsOutsideTheUsersRightsAreRefused() {
        save("perm_userorg", 2L, "user", 11L, "org", HEAD);
        RequestContext.get().setCurrUserId(11L);

        assertEquals(Arrays.asList("E01不在用户权限范围内，请修改。", "您无权限维护Matrix架构的行政组织E01，请修改。",
                "上级组织不在用户权限范围内，请修改。", "您无权限在组织体系管理组织BU下新增组织。"),
                importing(importRow(EAST, SALES), newVirtualRow("V09", "Crew", HEAD)));
        setProject("enable", "10");
        assertEquals(Arrays.asList("E01不在用户权限范围内，请修改。", "您无权限维护Matrix架构的行政组织E01，请修改。",
                "上级组织不在用户权限范围内，请修改。"), importing(importRow(EAST, SALES)));
    }
}
