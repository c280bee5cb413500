/*
 * Drives the two tree views of a MATRIX structure form against the fixture's stored orgs:
 * OrgStructTreeView builds the admin structure on org_tree, OtherStructTreeView the project on
 * other_tree. A tree is first built by a view constructed with true and initTree. Later steps then
 * act through fresh views constructed with false, which take the tree back from the form's page
 * cache as a later request would. A changed user, page filter or stored project takes effect only
 * after structureForm makes a new form and the tree is built again, which is why several tests
 * rebuild the form midway.
 */
package kd.hr.haos.formplugin.web.structproject;

import static kd.hr.haos.formplugin.web.structproject.StructTreeFixture.EAST;
import static kd.hr.haos.formplugin.web.structproject.StructTreeFixture.GROUP;
import static kd.hr.haos.formplugin.web.structproject.StructTreeFixture.HUB;
import static kd.hr.haos.formplugin.web.structproject.StructTreeFixture.LIMITED;
import static kd.hr.haos.formplugin.web.structproject.StructTreeFixture.MATRIX;
import static kd.hr.haos.formplugin.web.structproject.StructTreeFixture.OLD;
import static kd.hr.haos.formplugin.web.structproject.StructTreeFixture.SALES;
import static kd.hr.haos.formplugin.web.structproject.StructTreeFixture.WEST;
import static kd.hr.haos.formplugin.web.structproject.StructTreeFixture.children;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Extensions;
import kd.bos.standin.Store;
import kd.hr.haos.business.service.otherstruct.model.OtherStructVO;
import kd.sdk.hr.hrmp.haos.extpoint.IOtherStructTreeExtend;

/**
 * The trees of a project's structure form as its plug-in builds them: the admin org structure (OrgStructTreeView)
 * on org_tree, the project (OtherStructTreeView) on other_tree, each kept in the page cache between requests.
 */
class StructTreeViewTest {
    /**
     * Registering StarExtension under this key is what makes the project tree mark nodes in
     * nodeTextsShowCompaniesAndExtensions.
     */
    private static final String POINT = "kd.hr.haos.formplugin.web.structproject.OtherStructTreeView.point";
    /**
     * Replaced whenever a test needs a tree built afresh; tree() always reads controls from the
     * current form.
     */
    private FormView form;

    @BeforeEach
    void setUp() {
        // The fixture clears the store and sets the current user back to ADMIN, so a user switched
        // in one test does not carry into the next.
        StructTreeFixture.setUp();
        form = structureForm();
    }

    /** A structure form of MATRIX, its trees not built yet. */
    private static FormView structureForm() {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("haos_otherstructdetail");
        FormView view = new FormView(parameter);
        DynamicObject data = Store.newObject("haos_otherstructdetail");
        data.set("structproject", MATRIX);
        // A no-op change listener is enough because no test changes a field of this form.
        view.setModel(new FormDataModel(data, change -> { }));
        return view;
    }

    private TreeView tree(String key) {
        return form.getControl(key);
    }

    private TreeNode orgTree() {
        // Building with true reads the store; taking node 0 assumes the build produced a root,
        // which a user without any permitted org does not get (changesNeedPermission calls
        // initTree directly for that case).
        new OrgStructTreeView(tree("org_tree"), true).initTree();
        return tree("org_tree").getNodes().get(0);
    }

    private TreeNode projectTree() {
        new OtherStructTreeView(tree("other_tree"), true).initTree();
        return tree("other_tree").getNodes().get(0);
    }

    /**
     * The admin org structure without disabled orgs unless the page's filter shows them; for a user with East and
     * West their superiors shown disabled.
     */
    @Test
    void theOrgTreeShowsThePermittedPartOfTheAdminStructure() {
        // Old is disabled and left out by default, so Group's children are just Sales and West.
        TreeNode root = orgTree();
        assertEquals("Group", root.getText());
        assertEquals(Arrays.asList("Sales", "West"), children(root));
        assertEquals(Collections.singletonList("East"), children(root.getTreeNode(String.valueOf(SALES))));

        // A new form is needed because the filter flag in the page cache only counts when the tree
        // is built.
        form = structureForm();
        form.getPageCache().put("chkshowdisableorg_tree_filter", "true");
        TreeNode old = orgTree().getTreeNode(String.valueOf(OLD));
        assertEquals("已停用", old.getLabelPara().get(0).get("text"));

        // LIMITED holds only East and West, so Group and Sales appear disabled to keep the path to
        // them, and Old, disabled and not permitted, is absent.
        RequestContext.get().setCurrUserId(LIMITED);
        form = structureForm();
        root = orgTree();
        assertTrue(root.isDisabled() && root.getTreeNode(String.valueOf(SALES)).isDisabled());
        assertFalse(root.getTreeNode(String.valueOf(EAST)).isDisabled() || root.getTreeNode(String.valueOf(WEST)).isDisabled());
        assertNull(root.getTreeNode(String.valueOf(OLD)));
    }

    /** A tree view of a later request rebuilds the tree from the page cache, the names read anew. */
    @Test
    void aTreeIsRestoredFromThePageCache() {
        // East is renamed after the tree is cached; the restored tree keeps its cached shape and
        // disabled flags but shows the new name.
        RequestContext.get().setCurrUserId(LIMITED);
        orgTree();
        DynamicObject east = Store.load("haos_adminorgdetail", EAST);
        east.set("name", "East 2");
        Store.save(east);
        TreeNode root = new OrgStructTreeView(tree("org_tree"), false).getRootNode();
        assertEquals(String.valueOf(GROUP), root.getId());
        assertTrue(root.isDisabled());
        assertEquals(Arrays.asList("Sales", "West"), children(root));
        assertEquals(Collections.singletonList("East 2"), children(root.getTreeNode(String.valueOf(SALES))));
    }

    /** The same text searched again goes to the next match; after the last the root; an unknown text is told. */
    @Test
    void searchStepsThroughTheMatches() {
        // "es" matches Sales, then West, in tree order; the third search wraps to the root and
        // reports the end. Each step uses a new view, so the position of the last match is kept
        // outside the view object.
        orgTree();
        TreeView orgTree = tree("org_tree");
        OrgStructTreeView view = new OrgStructTreeView(orgTree, false);
        view.search("es");
        assertEquals(String.valueOf(SALES), orgTree.getTreeState().getFocusNodeId());
        assertTrue(orgTree.getExpanded().contains(String.valueOf(GROUP)));
        new OrgStructTreeView(orgTree, false).search("es");
        assertEquals(String.valueOf(WEST), orgTree.getTreeState().getFocusNodeId());
        new OrgStructTreeView(orgTree, false).search("es");
        assertEquals(String.valueOf(GROUP), orgTree.getTreeState().getFocusNodeId());
        assertEquals(Collections.singletonList("已搜索到最后一个匹配项"), form.shown("success"));
        new OrgStructTreeView(orgTree, false).search("zz");
        assertEquals(Collections.singletonList("没有找到匹配项"), form.shown("tip"));
    }

    /**
     * The project's tree (Hub labelled virtual); West moved below East, Hub removed and Old added come back as a
     * parent change, a removal and an addition; a pending project gives its whole tree as additions.
     */
    @Test
    void theProjectTreeReportsItsChanges() {
        TreeNode root = projectTree();
        assertEquals(Arrays.asList("East", "Hub", "West"), children(root));
        assertEquals("虚拟组织", root.getTreeNode(String.valueOf(HUB)).getLabelPara().get(0).get("text"));
        // The no-data panel stays hidden because the tree has orgs.
        assertEquals(Boolean.FALSE, form.visible.get("nodataap"));

        TreeView projectTree = tree("other_tree");
        // West is already in the project, so adding it under East is a move; Old is not in it yet,
        // so adding it under Sales is an addition.
        select(projectTree, EAST);
        new OtherStructTreeView(projectTree, false).addNodes(new ArrayList<>(Collections.singletonList(String.valueOf(WEST))));
        select(projectTree, HUB);
        // deleteNodes returns the ids it removed, here only Hub, which has no children.
        assertEquals(Collections.singletonList(String.valueOf(HUB)), new OtherStructTreeView(projectTree, false).deleteNodes());
        select(projectTree, SALES);
        new OtherStructTreeView(projectTree, false).addNodes(new ArrayList<>(Collections.singletonList(String.valueOf(OLD))));

        // The ids the views report for West's move, Old's addition and Hub's removal.
        Map<Long, Long> changes = changes(new OtherStructTreeView(projectTree, false).getOtherStructList());
        Map<Long, Long> expected = new TreeMap<>();
        expected.put(WEST, 1020L);
        expected.put(OLD, 1010L);
        expected.put(HUB, 1040L);
        assertEquals(expected, changes);

        DynamicObject project = Store.load("haos_structproject", MATRIX);
        // With enable "10" the project counts as pending, and its rebuilt tree reports all four
        // orgs with the same type as Old's addition; the TreeMap lists them by org id.
        project.set("enable", "10");
        Store.save(project);
        form = structureForm();
        projectTree();
        assertEquals(Arrays.asList(1010L, 1010L, 1010L, 1010L),
            new ArrayList<>(changes(new OtherStructTreeView(tree("other_tree"), false).getOtherStructList()).values()));
    }

    /**
     * A user may change only the orgs of the project permitted when the tree was built, and not one above an org they
     * may not change, which the message names; orgs outside the project are free; a user without a permitted org sees
     * the no-data panel.
     */
    @Test
    void changesNeedPermission() {
        RequestContext.get().setCurrUserId(LIMITED);
        projectTree();
        OtherStructTreeView view = new OtherStructTreeView(tree("other_tree"), false);
        // checkPerm returns true when the change is refused: Sales is in the project but not
        // permitted, so the tip names it. East is permitted and Old is outside the project, so the
        // next call returns false.
        assertTrue(view.checkPerm(Collections.singletonList(String.valueOf(SALES))));
        assertEquals(Collections.singletonList("[Sales/S]已存在右树中，您无权变更该组织。"), form.shown("tip"));
        assertFalse(view.checkPerm(Arrays.asList(String.valueOf(EAST), String.valueOf(OLD))));

        // Now Sales itself is permitted, but its child Hub is not, so Sales still may not be
        // removed.
        StructTreeFixture.save("perm_userorg", 4L, "user", LIMITED, "org", SALES);
        form = structureForm();
        projectTree();
        assertTrue(new OtherStructTreeView(tree("other_tree"), false).checkPerm(Collections.singletonList(String.valueOf(SALES))));
        assertEquals(Collections.singletonList("检测到组织[Sales]存在下级组织，但您没有移除这些下级组织的权限，无法移除组织[Sales]。"),
            form.shown("tip"));

        // Westside with its child Far: LIMITED may change Westside but not Far, so the list with
        // West and Westside is refused and the tip names Westside.
        StructTreeFixture.org(250L, "Westside", "WX", false, "1");
        StructTreeFixture.struct(MATRIX, 250L, SALES, "S!WX");
        StructTreeFixture.org(251L, "Far", "F", false, "1");
        StructTreeFixture.struct(MATRIX, 251L, 250L, "S!WX!F");
        StructTreeFixture.save("perm_userorg", 5L, "user", LIMITED, "org", 250L);
        form = structureForm();
        projectTree();
        assertTrue(new OtherStructTreeView(tree("other_tree"), false).checkPerm(Arrays.asList(String.valueOf(WEST), "250")));
        assertEquals(Collections.singletonList("检测到组织[Westside]存在下级组织，但您没有移除这些下级组织的权限，无法移除组织[Westside]。"),
            form.shown("tip"));

        // User 9 has no perm_userorg row, so no root is built; the no-data panel shows and
        // flexpanelap7 hides.
        RequestContext.get().setCurrUserId(9L);
        form = structureForm();
        new OtherStructTreeView(tree("other_tree"), true).initTree();
        assertNull(new OtherStructTreeView(tree("other_tree"), false).getRootNode());
        assertEquals(Boolean.TRUE, form.visible.get("nodataap"));
        assertEquals(Boolean.FALSE, form.visible.get("flexpanelap7"));
    }

    /** A company's node shows its company (unless the page hides it); an extension registered for the point marks nodes. */
    @Test
    void nodeTextsShowCompaniesAndExtensions() {
        // West gets an org type under the stored type standard and Group as its company, which
        // makes its node read West（Group）.
        StructTreeFixture.save("haos_adminorgtypestd", 1020L, "name", "公司");
        StructTreeFixture.save("haos_adminorgtype", 5L, "name", "Company", "adminorgtypestd", 1020L);
        DynamicObject west = Store.load("haos_adminorgdetail", WEST);
        west.set("adminorgtype", 5L);
        west.set("belongcompany", GROUP);
        Store.save(west);
        Extensions.register(POINT, StarExtension.class);
        try {
            TreeNode root = projectTree();
            assertEquals(Arrays.asList("East*", "Hub", "West（Group）"), children(root));
            form = structureForm();
            form.getFormShowParameter().setCustomParam("company_name_visible", "false");
            assertEquals(Arrays.asList("East*", "Hub", "West"), children(projectTree()));
        } finally {
            // Clearing in finally keeps the star extension out of every other test, even when an
            // assertion fails.
            Extensions.clear();
        }
    }

    /** An extension of the project tree that marks East with a star. */
    public static class StarExtension implements IOtherStructTreeExtend {
        @Override
        public Map<Long, Map<String, String>> beforePoint(List<Long> orgIdList) {
            // beforePoint gets the ids of the tree's orgs and returns a map per org; only East
            // gets an entry.
            Map<Long, Map<String, String>> result = new HashMap<>();
            if (orgIdList.contains(EAST)) {
                result.put(EAST, Collections.singletonMap("mark", "*"));
            }
            return result;
        }

        @Override
        public void afterPoint(TreeNode node, Map<String, String> extendResult) {
            // Nodes without an entry get null, so only East is starred.
            if (extendResult != null) {
                node.setText(node.getText() + extendResult.get("mark"));
            }
        }
    }

    private static void select(TreeView tree, long orgId) {
        // Every checked node is unchecked first so that only the given org stays selected for the
        // next add or delete.
        tree.getTreeState().getSelectedNodeId().forEach(tree::unCheckNodeWithoutChild);
        tree.check(String.valueOf(orgId));
    }

    /**
     * Keyed by org id, so the comparison ignores the order of the list; a later entry of the same
     * org would replace an earlier one.
     */
    private static Map<Long, Long> changes(List<OtherStructVO> list) {
        Map<Long, Long> changes = new TreeMap<>();
        list.forEach(vo -> changes.put(vo.getOrgId(), vo.getChangeTypeId()));
        return changes;
    }
}
