/*
 * Exercises the page that adds admin orgs as new teams of a structure project. Each test opens the
 * team list, fires the list's toolbar operation to open the page, and checks admin orgs in the
 * left tree and teams in the right tree. It then clicks add, runs the save operation, and reads
 * the stored teams back by name. Before each test the store is reseeded with the fixture's teams
 * and admin orgs, so a team named Ops or Desk exists only if that test saved it.
 */
package kd.hr.haos.formplugin.web.customstruct;

import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.HEAD;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.PROJECT;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.SALES;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.TEAM;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.TEAMS_FORM;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.openList;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.root;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.save;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;
import kd.hr.hbp.common.util.HRDateTimeUtils;

class CustomOrgTeamAddByOrgEditPluginTest {

    @BeforeEach
    void setUp() {
        // This clears the store, so it must run before adminOrgs; in the other order the admin
        // orgs would be wiped.
        CustomStructFixture.setUp();
        CustomStructFixture.adminOrgs();
    }

    /** Opens the page from the team list as its toolbar does. */
    private static FormView openFrom(ListView list) {
        // The page is read back as the last view the list showed, so nothing else may be shown
        // between the invoke and lastShownView.
        list.invokeOperation("donothing_ot_addbyorg");
        return list.lastShownView();
    }

    private static TreeView tree(FormView page, String key) {
        return page.getControl(key);
    }

    /** Checks the nodes of a tree as the user does. */
    private static void check(FormView page, String key, long... ids) {
        for (long id : ids) {
            // The tree control is fetched again for each id, and ids are checked in the order
            // given.
            tree(page, key).check(String.valueOf(id));
        }
    }

    private static List<DynamicObject> teamsNamed(String name) {
        // The filter matches the exact name with no sort order, so callers take get(0) when one
        // team is expected and test isEmpty when none should exist.
        return Store.query(TEAM, new QFilter[] {new QFilter("name", QCP.equals, name)}, null);
    }

    /**
     * Admin orgs added under a team of the project are saved as its new teams with prefixed numbers, and the
     * list is built anew with them in its tree.
     */
    @Test
    void addsAdminOrgsAsNewTeams() {
        ListView list = openList();
        // Clicking Head first makes it the list's current node; the final assertion shows the node
        // is still current after the save rebuilds the tree.
        list.clickNode(HEAD);
        FormView page = openFrom(list);
        FormShowParameter parameter = page.getFormShowParameter();
        // The page id joins the form key with the list's page id, and adminorg carries the clicked
        // node's name, "Head".
        assertEquals(Arrays.asList("haos_cusotaddbyorg_" + list.getPageId(), "从行政组织添加-Teams", "Head", TEAMS_FORM, PROJECT),
                Arrays.<Object>asList(parameter.getPageId(), parameter.getCaption(), parameter.getCustomParam("adminorg"),
                        parameter.getCustomParam("entitytype.number"), parameter.getCustomParam("structproject")));
        // The left tree roots at the admin org Group and the right tree at the team Head; the
        // effective date defaults to today.
        assertEquals(Arrays.asList("Group", "Head", HRDateTimeUtils.getNowDate()), Arrays.asList(
                tree(page, "org_tree").getNodes().get(0).getText(), tree(page, "other_tree").getNodes().get(0).getText(),
                page.getModel().getValue("bsed")));

        // Desk sits below Ops in the admin structure, so adding both keeps that shape: Ops goes
        // under Sales and Desk under Ops, as the next assertions check.
        check(page, "org_tree", 201L, 202L);
        check(page, "other_tree", SALES);
        page.click("btn_addnode");
        // A successful add clears the left tree's selection, so the same orgs are not picked up
        // again.
        assertTrue(tree(page, "org_tree").getTreeState().getSelectedNodeId().isEmpty());
        assertTrue(page.invokeOperation("btnsave").isSuccess());

        DynamicObject ops = teamsNamed("Ops").get(0);
        DynamicObject desk = teamsNamed("Desk").get(0);
        assertEquals(Arrays.asList(SALES, ops.getLong("id"), PROJECT, HRDateTimeUtils.getNowDate()), Arrays.asList(
                ops.getLong("parent.id"), desk.getLong("parent.id"), desk.getLong("structproject.id"), desk.getDate("bsed")));
        // The prefix "ab" becomes "AB_" and is followed by the admin org's own number: Ops (P)
        // gives AB_P and Desk (D) gives AB_D.
        assertEquals(Arrays.asList("AB_P", "AB_D"), Arrays.asList(ops.getString("number"), desk.getString("number")));
        TreeNode opsNode = root(list).getTreeNode(String.valueOf(ops.getLong("id")));
        assertEquals(Arrays.asList(String.valueOf(SALES), Collections.singletonList("Desk")),
                Arrays.asList(opsNode.getParentid(), texts(opsNode.getChildren())));
        // A single save produces the success message, at least one tree refresh of the list and
        // the closing of the page.
        assertEquals(Arrays.asList(Collections.singletonList("保存成功。"), true, String.valueOf(HEAD), true),
                Arrays.asList(list.shown("success"), list.treeRefreshCount > 0,
                        list.getTreeListView().getTreeModel().getCurrentNodeId(), page.closed));
    }

    /** New teams take the effective date chosen on the page. */
    @Test
    void newTeamsTakeTheChosenEffectiveDate() {
        FormView page = openFrom(openList());
        // Any date other than today's shows that the model's value, not the default, reaches the
        // saved team.
        Date chosen = HRDateTimeUtils.localDate2Date(LocalDate.of(2024, 3, 1));
        page.getModel().setValue("bsed", chosen);
        check(page, "org_tree", 201L);
        check(page, "other_tree", SALES);
        page.click("btn_addnode");
        assertTrue(page.invokeOperation("btnsave").isSuccess());

        assertEquals(chosen, teamsNamed("Ops").get(0).getDate("bsed"));
    }

    /**
     * The add needs left orgs and, once the tree has a root, exactly one team on the right to put them under; an added
     * org checked on the right is removed again.
     */
    @Test
    void addNeedsOrgsAndOneParentTeam() {
        FormView page = openFrom(openList());
        // The three clicks fail in turn: with nothing checked, with an org but no team, and with
        // two teams, where the tip reports the count 2.
        page.click("btn_addnode");
        check(page, "org_tree", 201L);
        page.click("btn_addnode");
        check(page, "other_tree", HEAD, SALES);
        page.click("btn_addnode");
        assertEquals(Arrays.asList("请从左树选择要添加的组织。", "请从右树选择一个组织作为上级组织。",
                "请从右树选择一个组织作为上级组织，当前已选数量：2。"), page.shown("tip"));
        // None of the refused adds changed the right tree, which still holds only Head.
        assertEquals(1, tree(page, "other_tree").getNodes().size());

        // With Head unchecked only Sales stays checked, so this add succeeds without a tip and 201
        // lands under Sales.
        tree(page, "other_tree").uncheckNodes(Arrays.asList(String.valueOf(HEAD)));
        page.click("btn_addnode");
        tree(page, "other_tree").uncheckNodes(Arrays.asList(String.valueOf(SALES)));
        check(page, "other_tree", 201L);
        page.click("btn_delnode");
        // The count is still 3, so neither the successful add nor the removal of the added org
        // showed a tip.
        assertEquals(3, page.shown("tip").size());
        assertNull(CustomTreeFixture.root(page, "other_tree").getTreeNode("201"));
    }

    /** Saving needs a change and the add permission on the team form; nothing is saved otherwise. */
    @Test
    void saveNeedsAChangeAndThePermission() {
        FormView page = openFrom(openList());
        // A page opened and saved without any edit is refused, with a tip instead of an error.
        assertFalse(page.invokeOperation("btnsave").isSuccess());
        assertEquals(Collections.singletonList("无信息修改，请确认"), page.shown("tip"));

        RequestContext.get().setCurrUserId(2L);
        // User 2 has a grant on all orgs for one permission item only, which does not satisfy the
        // save's permission check; the page still opens and the add still succeeds.
        save("perm_userorg", 2L, "user", 2L, "allorg", true, "permitem", "47150e89000000ac");
        FormView limited = openFrom(openList());
        check(limited, "org_tree", 201L);
        check(limited, "other_tree", SALES);
        limited.click("btn_addnode");
        assertFalse(limited.invokeOperation("btnsave").isSuccess());
        assertEquals(Collections.singletonList("无“管理组织”的“从行政组织添加”权限，请联系管理员。"), limited.shown("error"));
        // The refused save stored nothing, so no team named Ops exists.
        assertTrue(teamsNamed("Ops").isEmpty());
    }

    /** Leaving with unsaved changes asks first; a yes closes without saving. Showing disabled orgs rebuilds the left tree. */
    @Test
    void closingWithChangesAsksAndDisabledOrgsCanBeShown() {
        FormView page = openFrom(openList());
        // Setting the flag rebuilds the left tree, so the disabled org Gone appears beside Ops
        // under Group.
        page.getModel().setValue("chkshowdisable", true);
        TreeNode group = tree(page, "org_tree").getNodes().get(0);
        assertEquals(Arrays.asList("Ops", "Gone"), texts(group.getChildren()));

        page.getModel().setValue("bsed", new Date());
        // Changing the date marked the page as dirty, so this close only raises a confirmation and
        // leaves the page open until the answer.
        page.close();
        assertFalse(page.closed);
        assertEquals(1, page.shown("confirm").size());
        page.answerConfirm(MessageBoxResult.Yes);
        assertTrue(page.closed);
    }
}
