package kd.hr.haos.formplugin.web.customstruct;

import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.EAST;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.HEAD;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.OLD;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.PROJECT;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.SALES;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.TEAMS_FORM;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.texts;
import static kd.hr.haos.formplugin.web.customstruct.CustomTreeFixture.check;
import static kd.hr.haos.formplugin.web.customstruct.CustomTreeFixture.grant;
import static kd.hr.haos.formplugin.web.customstruct.CustomTreeFixture.open;
import static kd.hr.haos.formplugin.web.customstruct.CustomTreeFixture.root;
import static kd.hr.haos.formplugin.web.customstruct.CustomTreeFixture.tree;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.tree.TreeNode;
import kd.bos.mvc.form.FormView;

/** The team tree (other_tree) of the "add from admin orgs" page, built and changed by CustomStructTreeView. */
class CustomStructTreeViewTest {

    @BeforeEach
    void setUp() {
        CustomTreeFixture.setUp();
    }

    /** The tree of a later request, restored from the page cache. */
    private static CustomStructTreeView view(FormView page) {
        return new CustomStructTreeView(tree(page, "other_tree"), false, TEAMS_FORM, PROJECT);
    }

    private static List<String> childIds(TreeNode node) {
        List<String> ids = new ArrayList<>();
        if (node.getChildren() != null) {
            node.getChildren().forEach(child -> ids.add(child.getId()));
        }
        return ids;
    }

    /** The changes of the tree against the one built on opening: org id -> [change type, parent id]. */
    private static Map<Long, List<Long>> changes(FormView page) {
        Map<Long, List<Long>> changes = new TreeMap<>();
        view(page).getOtherStructList().forEach(vo -> changes.put(vo.getOrgId(), Arrays.asList(vo.getChangeTypeId(), vo.getParentId())));
        return changes;
    }

    /**
     * The project's teams (disabled ones too) with the list's current node found; admin orgs added under a
     * team keep their own order and become the tree's additions.
     */
    @Test
    void showsTheTeamsAndTakesAdminOrgs() {
        FormView page = open("East");
        TreeNode head = root(page, "other_tree");
        assertEquals(Arrays.asList("Head", Arrays.asList("Old", "Sales"), Collections.singletonList("East")),
                Arrays.asList(head.getText(), texts(head.getChildren()), texts(head.getTreeNode(String.valueOf(SALES)).getChildren())));
        assertEquals(String.valueOf(EAST), tree(page, "other_tree").getTreeState().getFocusNodeId());
        assertEquals(Boolean.FALSE, page.visible.get("nodataap"));

        check(page, "org_tree", 201L, 202L);
        check(page, "other_tree", SALES);
        page.click("btn_addnode");
        TreeNode sales = view(page).getRootNode().getTreeNode(String.valueOf(SALES));
        assertEquals(Arrays.asList(String.valueOf(EAST), "201"), childIds(sales));
        assertEquals(Collections.singletonList("202"), childIds(sales.getTreeNode("201")));
        Map<Long, List<Long>> expected = new TreeMap<>();
        expected.put(201L, Arrays.asList(1010L, SALES));
        expected.put(202L, Arrays.asList(1010L, 201L));
        assertEquals(expected, changes(page));
    }

    /**
     * A user sees the teams they are permitted on, from the deepest common superior down, the superiors disabled;
     * with a grant on a team and those below it, that part alone; with no team of the project, no tree at all.
     */
    @Test
    void showsThePermittedTeams() {
        RequestContext.get().setCurrUserId(2L);
        grant(2L, 2L, EAST, false);
        grant(3L, 2L, OLD, false);
        TreeNode head = root(open("Head"), "other_tree");
        assertEquals(Arrays.asList(true, false, true, false), Arrays.asList(head.isDisabled(),
                head.getTreeNode(String.valueOf(OLD)).isDisabled(), head.getTreeNode(String.valueOf(SALES)).isDisabled(),
                head.getTreeNode(String.valueOf(EAST)).isDisabled()));

        RequestContext.get().setCurrUserId(3L);
        grant(4L, 3L, SALES, true);
        TreeNode sales = root(open("Head"), "other_tree");
        assertEquals(Arrays.asList("Sales", false, Collections.singletonList("East"), false),
                Arrays.asList(sales.getText(), sales.isDisabled(), texts(sales.getChildren()), sales.getChildren().get(0).isDisabled()));

        RequestContext.get().setCurrUserId(4L);
        grant(5L, 4L, 201L, true);
        FormView page = open("Head");
        assertNull(view(page).getRootNode());
        assertEquals(Arrays.asList(true, false), Arrays.asList(page.visible.get("nodataap"), page.visible.get("flexpanelap7")));
    }

    /**
     * Only added orgs move or go: a drag of a team or onto the dragged node's own descendant is ignored, removing a team
     * is refused; an added org removed takes the orgs below it and leaves the additions.
     */
    @Test
    void onlyAddedOrgsMoveOrGo() {
        FormView page = open("Head");
        check(page, "org_tree", 201L, 202L);
        check(page, "other_tree", SALES);
        page.click("btn_addnode");
        tree(page, "other_tree").treeNodeDrag(String.valueOf(EAST), String.valueOf(HEAD));
        tree(page, "other_tree").treeNodeDrag("201", "202");
        TreeNode sales = view(page).getRootNode().getTreeNode(String.valueOf(SALES));
        assertEquals(Arrays.asList(Arrays.asList(String.valueOf(EAST), "201"), Collections.singletonList("202")),
                Arrays.asList(childIds(sales), childIds(sales.getTreeNode("201"))));
        tree(page, "other_tree").treeNodeDrag("202", String.valueOf(EAST));
        assertEquals(Collections.singletonList("202"), childIds(view(page).getRootNode().getTreeNode(String.valueOf(EAST))));

        check(page, "other_tree", EAST);
        page.click("btn_delnode");
        assertEquals(Collections.singletonList("只可移除新增的组织"), page.shown("error"));
        assertTrue(view(page).getRootNode().getTreeNode(String.valueOf(EAST)) != null && !page.closed);

        tree(page, "other_tree").treeNodeDrag("202", "201");
        check(page, "other_tree", 201L);
        page.click("btn_delnode");
        assertFalse(childIds(view(page).getRootNode().getTreeNode(String.valueOf(SALES))).contains("201"));
        assertTrue(tree(page, "other_tree").getTreeState().getSelectedNodeId().isEmpty());
        assertEquals(Collections.emptyMap(), changes(page));
    }
}
