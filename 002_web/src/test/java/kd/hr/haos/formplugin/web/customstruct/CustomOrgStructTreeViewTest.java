package kd.hr.haos.formplugin.web.customstruct;

import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.SALES;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.texts;
import static kd.hr.haos.formplugin.web.customstruct.CustomTreeFixture.grant;
import static kd.hr.haos.formplugin.web.customstruct.CustomTreeFixture.open;
import static kd.hr.haos.formplugin.web.customstruct.CustomTreeFixture.root;
import static kd.hr.haos.formplugin.web.customstruct.CustomTreeFixture.tree;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Search;
import kd.bos.mvc.form.FormView;

/** The admin org tree (org_tree) of the "add from admin orgs" page, built by CustomOrgStructTreeView. */
class CustomOrgStructTreeViewTest {

    @BeforeEach
    void setUp() {
        CustomTreeFixture.setUp();
    }

    /** The admin org structure without its disabled orgs; a search in it goes to the match. */
    @Test
    void showsTheAdminOrgStructureAndSearchesIt() {
        FormView page = open("Head");
        TreeNode group = root(page, "org_tree");
        assertEquals("Group", group.getText());
        assertEquals(Collections.singletonList("Ops"), texts(group.getChildren()));
        assertEquals(Collections.singletonList("Desk"), texts(group.getTreeNode("201").getChildren()));

        page.<Search>getControl("searchap").enter("Desk");
        assertEquals("202", tree(page, "org_tree").getTreeState().getFocusNodeId());
    }

    /**
     * A user permitted on some admin orgs sees the part of the structure from their deepest common superior down to
     * them, the superiors disabled; disabled orgs only once the page shows them.
     */
    @Test
    void aPermittedPartShowsItsSuperiorsDisabled() {
        RequestContext.get().setCurrUserId(2L);
        grant(2L, 2L, 202L, false);
        grant(3L, 2L, 203L, false);
        FormView page = open("Head");
        TreeNode desk = root(page, "org_tree");
        assertEquals(Arrays.asList("Desk", false, null), Arrays.asList(desk.getText(), desk.isDisabled(), desk.getChildren()));

        page.getModel().setValue("chkshowdisable", true);
        TreeNode group = root(page, "org_tree");
        assertEquals(Arrays.asList("Ops", "Gone"), texts(group.getChildren()));
        assertTrue(group.isDisabled() && group.getTreeNode("201").isDisabled());
        assertEquals(Arrays.asList(false, false, "已停用"), Arrays.asList(group.getTreeNode("202").isDisabled(),
                group.getTreeNode("203").isDisabled(), group.getTreeNode("203").getLabelPara().get(0).get("text")));
    }

    /** Permission on teams alone gives no admin orgs: the tree shows the disabled placeholder root. */
    @Test
    void withoutAdminOrgsTheRootIsAPlaceholder() {
        RequestContext.get().setCurrUserId(2L);
        grant(2L, 2L, SALES, true);
        TreeNode placeholder = root(open("Head"), "org_tree");
        assertEquals(Arrays.asList("未初始化根组织", true), Arrays.asList(placeholder.getText(), placeholder.isDisabled()));
    }
}
