/*
 * Tests the structure type list: which columns it shows, and how the "chgname" button checks the
 * selection and the user's permission before it opens the rename dialog. Each test sets up the
 * fixture and opens the list again, so one test's selections, tips and shown forms never carry
 * into the next.
 */
package kd.hr.haos.formplugin.web.structtype;

import static kd.hr.haos.formplugin.web.structtype.StructTypeFixture.LINE;
import static kd.hr.haos.formplugin.web.structtype.StructTypeFixture.REGION;
import static kd.hr.haos.formplugin.web.structtype.StructTypeFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.list.IListColumn;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;

/** The structure type list (StructTypeListPlugin). */
class StructTypeListPluginTest {
    private ListView list;

    @BeforeEach
    void setUp() {
        StructTypeFixture.setUp();
        list = (ListView) Host.open("haos_otherstructtypelist");
    }

    /** The list leaves out its index, preset and log columns; "chgname" opens the rename dialog of the selected type. */
    @Test
    void renamingTheSelectedTypeOpensTheDialog() {
        assertEquals(Arrays.asList("number", "name", "enable"),
                list.listColumns().stream().map(IListColumn::getListFieldKey).collect(Collectors.toList()));

        // Selecting only REGION gives the one enabled row that renaming needs; the dialog then
        // gets that id as its custom parameter pkid and shows the type's current name in bchgname.
        list.select(REGION);
        assertTrue(list.clickItem("chgname"));

        FormShowParameter dialog = list.shownForms.get(0);
        assertEquals("haos_structnamechg", dialog.getFormId());
        assertEquals(REGION, (Long) dialog.getCustomParam("pkid"));
        assertEquals("Region", list.lastShownView().getModel().getDataEntity().getString("bchgname"));
    }

    /** One enabled row must be selected, and the user needs the rename permission. */
    @Test
    void renamingNeedsOneEnabledRowAndThePermission() {
        // The refusals come in this order: nothing selected, two rows selected, then only LINE,
        // which is not enabled; each adds one tip, so the expected list keeps that order.
        assertFalse(list.clickItem("chgname"));
        list.select(REGION, LINE);
        assertFalse(list.clickItem("chgname"));
        list.select(LINE);
        assertFalse(list.clickItem("chgname"));
        assertEquals(Arrays.asList("请选择一条数据。", "只能选中一行数据进行操作。", "LN01Line：只有可用状态才能变更名称"),
                list.shown("tip"));

        // User 11 gets one perm_userorg record that carries only a permission item. Selecting the
        // enabled REGION row then fails on the rename permission, which shows as an error rather
        // than a tip, and no dialog form is opened.
        save("perm_userorg", 2L, "user", 11L, "permitem", "47150e89000000ac");
        RequestContext.get().setCurrUserId(11L);
        list.select(REGION);
        assertFalse(list.clickItem("chgname"));
        assertEquals(Collections.singletonList("无“架构类型”的“变更名称”权限，请联系管理员。"), list.shown("error"));
        assertTrue(list.shownForms.isEmpty());
    }
}
