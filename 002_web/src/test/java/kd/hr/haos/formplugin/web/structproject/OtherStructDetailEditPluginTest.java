package kd.hr.haos.formplugin.web.structproject;

import static kd.hr.haos.formplugin.web.structproject.StructFormsFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.org.utils.OrgTreeUtils;
import kd.bos.standin.Store;
import kd.hr.haos.business.service.otherstruct.model.OtherStructVO;

/** A structure project's structure adjusted on its adjustment page (OtherStructDetailEditPlugin). */
class OtherStructDetailEditPluginTest {
    private ListView list;
    private FormView page;

    @BeforeEach
    void setUp() {
        StructFormsFixture.setUp();
        save("hrcs_prompt", 1L, "formid", "haos_otherstructdetail", "propkey", "otherlap", "content", "Drag to move");
        list = openList();
        list.invokeOperation("struct_edit");
        page = list.lastShownView();
    }

    private TreeView tree(String key) {
        return page.getControl(key);
    }

    /** The user checks the node of this org in the tree. */
    private static void check(TreeView tree, long orgId) {
        tree.check(String.valueOf(orgId));
    }

    private static void clear(TreeView tree) {
        tree.uncheckNodes(tree.getTreeState().getSelectedNodeId());
    }

    /** The node of this org in the tree as the page keeps it, or null. */
    private static TreeNode node(TreeView tree, long orgId) {
        return OrgTreeUtils.getNode(new OtherStructTreeView(tree, false).getRootNode(), String.valueOf(orgId));
    }

    /** West is added from the admin org structure under Sales and the adjustment saved: the list hears it. */
    @Test
    void anOrgIsAddedFromTheLeftTreeAndSaved() {
        assertEquals("Matrix-调整架构", page.title);
        assertEquals("Matrix", ((Label) page.getControl("otherlap")).getText());
        assertEquals("Drag to move", ((Label) page.getControl("labelap2")).getTips().get(0).getContent().getLocaleValue());
        assertEquals(Boolean.FALSE, page.visible.get("btnenable"));
        assertNull(page.visible.get("add_org"));
        check(tree("org_tree"), WEST);
        check(tree("other_tree"), SALES);

        page.click("btn_addnode");
        assertEquals(String.valueOf(SALES), node(tree("other_tree"), WEST).getParentid());
        assertTrue(tree("org_tree").getTreeState().getSelectedNodeId().isEmpty());
        OperateOption option = OperateOption.create();
        page.invokeOperation("btnsave", option);

        List<OtherStructVO> saved = SerializationUtils.fromJsonStringToList(
            option.getVariableValue("other_struct_op_params"), OtherStructVO.class);
        assertEquals(1, saved.size());
        assertEquals(WEST, saved.get(0).getOrgId());
        assertEquals(SALES, saved.get(0).getParentId());
        assertTrue(page.closed);
        assertEquals("保存成功。", page.returnedData);
        assertEquals("false", list.getPageCache().get("root_change"));
        assertNull(list.getPageCache().get("edit_struct_clock"));
        assertEquals(SALES, currentStruct(WEST).getLong("parentorg.id"));
        assertEquals("S!W", currentStruct(WEST).getString("structlongnumber"));
        assertEquals("S!W", effectiveStruct(WEST).getString("structlongnumber"));
    }

    /** A new virtual org saved with the adjustment becomes an effective org in the structure. */
    @Test
    void aNewVirtualOrgBecomesEffectiveWithTheAdjustment() {
        long id = addVirtualOrg(page, SALES, "Task force", "T1");
        page.invokeOperation("btnsave");

        assertTrue(page.closed);
        assertEquals("1", Store.load("haos_adminorgdetail", id).getString("datastatus"));
        assertEquals("S!T1", currentStruct(id).getString("structlongnumber"));
    }

    /** A pending project's adjustment saved with btnenable is rebuilt from the right tree and enabled with it. */
    @Test
    void savingWithEnableEnablesThePendingProject() {
        page.close();
        DynamicObject project = Store.load("haos_structproject", MATRIX);
        project.set("enable", "10");
        Store.save(project);
        list.invokeOperation("struct_edit");
        page = list.lastShownView();
        assertEquals(Boolean.TRUE, page.visible.get("btnenable"));
        check(tree("other_tree"), HUB);
        page.click("btn_delnode");
        page.answerConfirm(MessageBoxResult.Yes);
        page.invokeOperation("btnenable");

        assertEquals("保存并启用方案成功。", page.returnedData);
        assertEquals("1", Store.load("haos_structproject", MATRIX).getString("enable"));
        assertEquals("1", currentStruct(EAST).getString("enable"));
        assertNull(currentStruct(HUB));
    }

    /** Adding, removing and adding a virtual org each want their nodes chosen first. */
    @Test
    void actionsWithoutTheirNodesAreRefused() {
        page.click("btn_addnode");
        check(tree("org_tree"), WEST);
        page.click("btn_addnode");
        page.click("btn_delnode");
        page.click("add_org");

        assertEquals(List.of("请从左树选择要添加的组织。", "请从右树选择一个组织作为上级组织。", "请从右树选择需要移除的组织。",
            "请从右树选择一个组织作为虚拟组织的上级组织。"), page.shown("tip"));
        assertNotNull(node(tree("other_tree"), SALES));
        assertTrue(page.shownForms.isEmpty());
    }

    /** The root of an enabled project stays; removing a virtual org is confirmed first, then done. */
    @Test
    void theRootStaysAndAVirtualOrgGoesOnceConfirmed() {
        check(tree("other_tree"), SALES);
        page.click("btn_delnode");
        assertEquals(List.of("只有待启用的架构允许更换根组织。"), page.shown("tip"));

        clear(tree("other_tree"));
        check(tree("other_tree"), HUB);
        page.click("btn_delnode");
        assertNotNull(node(tree("other_tree"), HUB));
        page.answerConfirm(MessageBoxResult.Yes);
        assertNull(node(tree("other_tree"), HUB));
    }

    /** A node dragged under another parent goes into the saved structure with that parent. */
    @Test
    void aDraggedNodeIsSavedUnderItsNewParent() {
        tree("other_tree").treeNodeDrag(String.valueOf(EAST), String.valueOf(HUB));
        OperateOption option = OperateOption.create();
        page.invokeOperation("btnsave", option);

        List<OtherStructVO> saved = SerializationUtils.fromJsonStringToList(
            option.getVariableValue("other_struct_op_params"), OtherStructVO.class);
        assertEquals(EAST, saved.get(0).getOrgId());
        assertEquals(HUB, saved.get(0).getParentId());
        assertEquals("S!H!E", currentStruct(EAST).getString("structlongnumber"));
        assertEquals("S!H!E", effectiveStruct(EAST).getString("structlongnumber"));
    }

    /** A node dragged to the top level of a tree that has its root goes back under the root. */
    @Test
    void aNodeDraggedToTheTopGoesUnderTheRoot() {
        tree("other_tree").treeNodeDrag(String.valueOf(EAST), String.valueOf(HUB));
        tree("other_tree").treeNodeDrag(String.valueOf(EAST), "");

        assertEquals(String.valueOf(SALES), node(tree("other_tree"), EAST).getParentid());
    }

    /** Closing with changes asks first; leaving without saving closes the page and frees the project. */
    @Test
    void closingWithChangesAsksFirst() {
        tree("other_tree").treeNodeDrag(String.valueOf(EAST), String.valueOf(HUB));
        page.close();
        assertFalse(page.closed);
        assertEquals(1, page.shown("confirm").size());

        page.answerConfirm(MessageBoxResult.Yes);
        assertTrue(page.closed);
        assertNull(list.getPageCache().get("edit_struct_clock"));
    }
}
