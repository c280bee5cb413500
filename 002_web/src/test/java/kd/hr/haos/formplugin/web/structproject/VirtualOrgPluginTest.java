package kd.hr.haos.formplugin.web.structproject;

import static kd.hr.haos.formplugin.web.structproject.StructFormsFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Sql;
import kd.bos.standin.Store;

/** A virtual org added to or edited in a structure adjustment (VirtualOrgPlugin, the dialog haos_virtualorg). */
class VirtualOrgPluginTest {
    private FormView page;
    private TreeView tree;

    @BeforeEach
    void setUp() {
        StructFormsFixture.setUp();
        ListView list = openList();
        list.invokeOperation("struct_edit");
        page = list.lastShownView();
        tree = page.getControl("other_tree");
    }

    /** The user adds a virtual org under the checked node of the right tree. */
    private FormView addUnder(long parentId) {
        tree.checkNode(new TreeNode("", String.valueOf(parentId), ""));
        page.click("add_org");
        return page.lastShownView();
    }

    /** The user double-clicks an org of the right tree. */
    private FormView edit(long parentId, long orgId) {
        tree.treeNodeDoubleClick(String.valueOf(parentId), String.valueOf(orgId));
        return page.lastShownView();
    }

    private DynamicObjectCollection rows() {
        return page.getModel().getEntryEntity("entryentity");
    }

    /**
     * A virtual org under Sales, numbered by the code rule, takes Sales's org; saved, it comes back to the page as a
     * row and as a node of the right tree.
     */
    @Test
    void aVirtualOrgIsAddedUnderTheCheckedNode() {
        save("bos_coderule", 1L, "bizobject", "haos_adminorghr", "prefix", "V", "length", 3);
        FormView dialog = addUnder(SALES);
        assertEquals("Sales", dialog.getModel().getValue("parentorg_name"));
        assertEquals(BU, dialog.getModel().getDataEntity().getLong("org.id"));
        assertEquals("V001", dialog.getModel().getValue("number"));
        assertEquals(Boolean.FALSE, dialog.enabled.get("number"));

        dialog.changeValue("name", "Task force");
        dialog.invokeOperation("btnsave");
        dialog.close();

        assertTrue(dialog.closed);
        assertEquals(1, rows().size());
        assertEquals("V001", rows().get(0).getString("number"));
        assertEquals("Task force", rows().get(0).getString("name"));
        assertEquals(BU, rows().get(0).getLong("org.id"));
        TreeNode added = tree.getNodes().get(tree.getNodes().size() - 1);
        assertEquals("Task force", added.getText());
        assertEquals(String.valueOf(SALES), added.getParentid());
        assertEquals("true", page.getPageCache().get("struct_project_change"));
    }

    /**
     * A new virtual org gets its id and is kept as a temporary virtual org, which a second edit updates; another new
     * org with its number is refused; the tree is rebuilt from the page; leaving the adjustment unsaved drops it.
     */
    @Test
    void aNewVirtualOrgGetsItsIdAndStaysTemporary() {
        long id = addVirtualOrg(page, SALES, "Task force", "T1");
        assertNotEquals(0L, id);
        assertEquals(String.valueOf(id), tree.getNodes().get(tree.getNodes().size() - 1).getId());
        DynamicObject temp = Store.load("haos_adminorgdetail", id);
        assertEquals(Arrays.asList("0", true, "T1", "Task force", BU), Arrays.asList(temp.getString("datastatus"),
            temp.getBoolean("isvirtualorg"), temp.getString("number"), temp.getString("name"), temp.getLong("org.id")));

        FormView second = addUnder(SALES);
        second.changeValue("name", "Task force 2");
        second.changeValue("number", "T1");
        assertFalse(second.invokeOperation("btnsave").isSuccess());
        assertEquals(List.of("有相同组织编码存在，请修改。"), second.shown("tip"));

        FormView again = edit(SALES, id);
        assertEquals("T1", again.getModel().getValue("number"));
        again.changeValue("name", "Task force B");
        again.invokeOperation("btnsave");
        again.close();
        assertEquals("Task force B", Store.load("haos_adminorgdetail", id).getString("name"));
        assertEquals(1, rows().size());
        assertEquals("Sales_Task force B", new OtherStructTreeView(tree, false).getCurrentLongName(String.valueOf(id)));

        page.close();
        page.answerConfirm(MessageBoxResult.Yes);
        assertNull(Store.load("haos_adminorgdetail", id));
    }

    /** Names with a separator and numbers taken by a stored org, the page or an open change bill are refused. */
    @Test
    void badNamesAndTakenNumbersAreRefused() {
        FormView dialog = addUnder(SALES);
        dialog.changeValue("name", "Task!force");
        dialog.changeValue("number", "E");
        assertFalse(dialog.invokeOperation("btnsave").isSuccess());
        assertEquals(2, dialog.shown("tip").size());
        assertTrue(dialog.shown("tip").get(0).contains("名称[Task!force]名称不允许有特殊的分隔符"), dialog.shown("tip").get(0));
        assertEquals("有相同组织编码存在，请修改。", dialog.shown("tip").get(1));
        assertNull(dialog.returnedData);

        Sql.execute("INSERT INTO t_homs_orgchgbill (fid, fbillno, fbillstatus) VALUES (?, ?, ?)", 1L, "B001", "B");
        Sql.execute("INSERT INTO t_homs_orgchgbillentry (fentryid, fid, fnumber, fchangesceneid) VALUES (?, ?, ?, ?)",
            1L, 1L, "T9", 1010L);
        dialog.changeValue("name", "Task force");
        dialog.changeValue("number", "T9");
        dialog.invokeOperation("btnsave");
        assertEquals("组织编码已存在在途组织调整单据[B001]中，请修改。", dialog.shown("tip").get(2));
    }

    /** A stored virtual org is edited from the right tree; the page's row of it is what a second edit shows. */
    @Test
    void aVirtualOrgIsEditedFromThePagesRow() {
        FormView dialog = edit(SALES, HUB);
        assertEquals("haos_virtualorg", dialog.getFormShowParameter().getFormId());
        assertEquals("H", dialog.getModel().getValue("number"));
        dialog.changeValue("name", "Hub 2");
        dialog.invokeOperation("btnsave");
        dialog.close();

        assertEquals("Hub 2", rows().get(0).getString("name"));
        assertEquals(HUB, rows().get(0).getLong("orgid"));
        TreeNode updated = tree.getUpdated().get(tree.getUpdated().size() - 1);
        assertEquals(String.valueOf(HUB), updated.getId());
        assertEquals("Hub 2", updated.getText());
        assertEquals("Hub 2", edit(SALES, HUB).getModel().getDataEntity().getString("name"));
        assertEquals("haos_adminorgedit", edit(SALES, EAST).getFormShowParameter().getFormId());
    }

    /** The parent may be any node of the right tree but the org itself and its children; leaving with changes asks. */
    @Test
    void parentChoicesAndLeavingWithChanges() {
        FormView dialog = edit(SALES, HUB);
        List<Long> offered = new ArrayList<>();
        Store.query("haos_adminorgdetail", dialog.selectF7("parentorg").getCustomQFilters().toArray(new QFilter[0]), "id")
            .forEach((DynamicObject org) -> offered.add(org.getLong("id")));
        assertEquals(List.of(SALES, EAST), offered);

        dialog.changeValue("description", "Hub of the matrix");
        dialog.close();
        assertFalse(dialog.closed);
        dialog.answerConfirm(MessageBoxResult.Yes);
        assertTrue(dialog.closed);
        assertTrue(rows().isEmpty());
    }
}
