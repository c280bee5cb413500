package kd.hr.haos.formplugin.web.structproject;

import static kd.hr.haos.formplugin.web.structproject.StructTreeFixture.ADMIN;
import static kd.hr.haos.formplugin.web.structproject.StructTreeFixture.CREATOR;
import static kd.hr.haos.formplugin.web.structproject.StructTreeFixture.EAST;
import static kd.hr.haos.formplugin.web.structproject.StructTreeFixture.GROUP;
import static kd.hr.haos.formplugin.web.structproject.StructTreeFixture.HUB;
import static kd.hr.haos.formplugin.web.structproject.StructTreeFixture.LIMITED;
import static kd.hr.haos.formplugin.web.structproject.StructTreeFixture.LIST;
import static kd.hr.haos.formplugin.web.structproject.StructTreeFixture.MATRIX;
import static kd.hr.haos.formplugin.web.structproject.StructTreeFixture.SALES;
import static kd.hr.haos.formplugin.web.structproject.StructTreeFixture.WEST;
import static kd.hr.haos.formplugin.web.structproject.StructTreeFixture.children;
import static kd.hr.haos.formplugin.web.structproject.StructTreeFixture.ids;
import static kd.hr.haos.formplugin.web.structproject.StructTreeFixture.openList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.events.QueryExceedMaxCountEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.standin.Store;

class OrgStructProjectPermTreeListPluginTest {

    @BeforeEach
    void setUp() {
        StructTreeFixture.setUp();
    }

    private static TreeNode root(ListView list) {
        return list.getTreeListView().getTreeModel().getRoot();
    }

    /**
     * The project's tree beside its orgs; a node lists itself and its children (with chkincludechild all
     * below it); editing the structure opens the project's structure form, whose trees show the admin org structure
     * and the project.
     */
    @Test
    void listsTheProjectsOrgsAndOpensItsStructure() {
        ListView list = openList(LIST, MATRIX);
        assertEquals("Sales", root(list).getText());
        assertEquals(Arrays.asList("East", "Hub", "West"), children(root(list)));
        assertEquals(Arrays.asList(SALES, EAST, WEST, HUB), ids(list.rows()));
        list.clickNode(String.valueOf(WEST));
        assertEquals(Collections.singletonList(WEST), ids(list.rows()));
        list.getModel().setValue("chkincludechild", Boolean.TRUE);
        list.clickNode(String.valueOf(SALES));
        assertEquals(Arrays.asList(SALES, EAST, WEST, HUB), ids(list.rows()));

        list.clickNode(String.valueOf(EAST));
        list.invokeOperation("struct_edit");
        FormView detail = list.lastShownView();
        FormShowParameter shown = detail.getFormShowParameter();
        assertEquals("haos_otherstructdetail_" + MATRIX + "_" + list.getPageId(), shown.getPageId());
        assertEquals(String.valueOf(MATRIX), shown.getCustomParam("id"));
        assertEquals("East", shown.getCustomParam("adminorg"));
        assertEquals(String.valueOf(GROUP), ((TreeView) detail.getControl("org_tree")).getNodes().get(0).getId());
        TreeNode project = ((TreeView) detail.getControl("other_tree")).getNodes().get(0);
        assertEquals(Arrays.asList("East", "Hub", "West"), children(project));
        assertEquals("true", list.getPageCache().get("edit_struct_clock"));
        detail.close();
        if (!detail.closed) {
            // the structure form asks before it closes
            detail.answerConfirm(MessageBoxResult.Yes);
        }
        assertNull(list.getPageCache().get("edit_struct_clock"));
    }

    /** A user with East and West: the tree, the rows, the parent filter's choices and its selection list keep to them. */
    @Test
    void aLimitedUserSeesThePermittedOrgsOnly() {
        RequestContext.get().setCurrUserId(LIMITED);
        ListView list = openList(LIST, MATRIX);
        assertEquals("Sales", root(list).getText());
        assertEquals(Arrays.asList("East", "West"), children(root(list)));
        assertEquals(Arrays.asList(EAST, WEST), ids(list.rows()));
        CommonFilterColumn parent = (CommonFilterColumn) list.filterContainer().get(0);
        assertEquals("enum", parent.getType());
        assertEquals(Arrays.asList("East", "West"), captions(parent.getComboItems()));
        assertEquals(Arrays.asList(EAST, WEST), ids(list.filterF7("struct_parent_org.id")));

        RequestContext.get().setCurrUserId(ADMIN);
        CommonFilterColumn all = (CommonFilterColumn) openList(LIST, MATRIX).filterContainer().get(0);
        assertEquals(Arrays.asList("Sales", "East", "Hub", "West"), captions(all.getComboItems()));
    }

    /**
     * West moved below East and a virtual org added there in a saved adjustment; a user who may see
     * East, West and the new org gets East as the root with both below it.
     */
    @Test
    void anAdjustmentShowsForALimitedUser() {
        ListView list = openList(LIST, MATRIX);
        list.invokeOperation("struct_edit");
        FormView detail = list.lastShownView();
        TreeView otherTree = detail.getControl("other_tree");
        otherTree.treeNodeDrag(String.valueOf(WEST), String.valueOf(EAST));
        long taskForce = StructFormsFixture.addVirtualOrg(detail, EAST, "Task force", "T");
        assertTrue(detail.invokeOperation("btnsave").isSuccess());
        StructTreeFixture.save("perm_userorg", 4L, "user", LIMITED, "org", taskForce);

        RequestContext.get().setCurrUserId(LIMITED);
        ListView limited = openList(LIST, MATRIX);
        assertEquals("East", root(limited).getText());
        assertEquals(Arrays.asList("Task force", "West"), children(root(limited)));
    }

    /** The project's creator sees every org where the project's business unit grants creators; else nothing. */
    @Test
    void theCreatorSeesEveryOrgWhereCreatorsAreGranted() {
        RequestContext.get().setCurrUserId(CREATOR);
        assertEquals(Arrays.asList(SALES, EAST, WEST, HUB), ids(openList(LIST, MATRIX).rows()));
        SystemParamServiceHelper.put("haos", StructTreeFixture.BU, "creatorhaspermission", Boolean.FALSE);
        ListView list = openList(LIST, MATRIX);
        assertEquals("0", root(list).getId());
        assertEquals("未分配组织范围", root(list).getText());
        assertEquals(Collections.emptyList(), ids(list.rows()));
    }

    /**
     * After a child form moved East below West (page cache searchnode, modifyNodeId, oldModifyParentId), searchnode
     * picks East in the tree and refreshes the list; moved back, the old parent West is shown as a leaf again and
     * East's parent expanded; with the old parent as target it only forgets the keys.
     */
    @Test
    void searchnodePicksTheMovedNode() {
        ListView list = openList(LIST, MATRIX);
        TreeView tree = list.getTreeListView().getTreeView();
        moveEast(WEST, "S!W!E");
        moved(list, String.valueOf(EAST), String.valueOf(SALES));
        int refreshes = list.refreshCount;
        list.invokeOperation("searchnode");
        assertEquals(String.valueOf(EAST), list.getTreeListView().getTreeModel().getCurrentNodeId());
        assertEquals(String.valueOf(WEST), tree.getTreeState().getFocusNode().get("parentid"));
        assertTrue(list.refreshCount > refreshes);
        assertNull(list.getPageCache().get("searchnode"));

        moveEast(SALES, "S!E");
        moved(list, String.valueOf(EAST), String.valueOf(WEST));
        list.invokeOperation("searchnode");
        TreeNode west = tree.getUpdated().get(tree.getUpdated().size() - 1);
        assertEquals(String.valueOf(WEST), west.getId());
        assertTrue(west.isLeaf());
        assertEquals(String.valueOf(SALES), tree.getTreeState().getFocusNode().get("parentid"));
        assertTrue(tree.getExpanded().contains(String.valueOf(SALES)));

        moved(list, String.valueOf(SALES), String.valueOf(SALES));
        refreshes = list.refreshCount;
        list.invokeOperation("searchnode");
        assertEquals(refreshes, list.refreshCount);
        assertNull(list.getPageCache().get("modifyNodeId"));
        assertNull(list.getPageCache().get("oldModifyParentId"));
    }

    private static void moveEast(long parent, String longNumber) {
        DynamicObject row = Store.load("haos_adminorgstruct", MATRIX * 1000 + EAST);
        row.set("parentorg", parent);
        row.set("structlongnumber", longNumber);
        Store.save(row);
    }

    private static void rename(long orgId, String name) {
        DynamicObject org = Store.load("haos_adminorgdetail", orgId);
        org.set("name", name);
        Store.save(org);
    }

    private static void moved(ListView list, String target, String oldParent) {
        list.getPageCache().put("searchnode", target);
        list.getPageCache().put("modifyNodeId", String.valueOf(EAST));
        list.getPageCache().put("oldModifyParentId", oldParent);
    }

    /**
     * Expanding a node renames a virtual org's node from its org (other orgs keep their text); after the root changed
     * (page cache root_change) the first expansion builds the tree anew instead; a click on an unknown node picks the
     * root again.
     */
    @Test
    void nodesFollowTheirOrgs() {
        ListView list = openList(LIST, MATRIX);
        rename(HUB, "Hub 2");
        rename(EAST, "East 2");
        list.expandNode(String.valueOf(HUB));
        list.expandNode(String.valueOf(EAST));
        assertEquals("Hub 2", root(list).getTreeNode(String.valueOf(HUB)).getText());
        assertEquals("East", root(list).getTreeNode(String.valueOf(EAST)).getText());

        list.getPageCache().put("root_change", "true");
        StructTreeFixture.save("haos_adminorgstruct", 9L, "structproject", MATRIX, "adminorg", GROUP, "parentorg",
            SALES, "structlongnumber", "S!G", "iscurrentversion", Boolean.TRUE, "datastatus", "1", "enable", "1");
        assertEquals(Collections.emptyList(), list.expandNode(String.valueOf(SALES)));
        assertEquals(Arrays.asList("East 2", "Group", "Hub 2", "West"), children(root(list)));
        assertEquals(4, list.expandNode(String.valueOf(SALES)).size());

        list.clickNode("999");
        assertEquals(String.valueOf(SALES), list.getTreeListView().getTreeModel().getCurrentNodeId());
    }

    /** A page read keeps the list's count in the page cache; a count beyond the maximum is taken as 0 and stopped. */
    @Test
    void theListCountIsKept() {
        ListView list = openList(LIST, MATRIX);
        list.loadPage(0, 20);
        assertEquals("4", list.getPageCache().get("list_count"));
        QueryExceedMaxCountEvent exceeded = ((BillList) list.getControl("billlistap")).fireQueryExceedMaxCount(100000);
        assertEquals(0, exceeded.getDataCount());
        assertTrue(exceeded.isCancel());
    }

    private static List<String> captions(List<ComboItem> items) {
        List<String> captions = new ArrayList<>();
        items.forEach(item -> captions.add(item.getCaption().getLocaleValue()));
        return captions;
    }
}
