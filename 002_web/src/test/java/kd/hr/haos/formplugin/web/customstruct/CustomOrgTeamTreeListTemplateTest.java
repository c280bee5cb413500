/*
 * Exercises the list of a project's teams with a tree of their places in the project beside it.
 * The tree follows the stored parent links and sort codes and labels disabled teams, and clicking
 * a node fills the list with that team's rows. The tests also cover the rows and tree a user sees
 * through their org permissions, tree search by text or id, refresh, and a project with no teams.
 */
package kd.hr.haos.formplugin.web.customstruct;

import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.EAST;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.HEAD;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.OLD;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.PROJECT;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.SALES;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.ids;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.openList;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.root;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.save;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.team;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.tree.TreeNode;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;

class CustomOrgTeamTreeListTemplateTest {

    @BeforeEach
    void setUp() {
        // No admin orgs are seeded, because this list only reads teams.
        CustomStructFixture.setUp();
    }

    /** The tree of the project's teams in sort order, disabled ones labelled; a node lists its team and those below. */
    @Test
    void buildsTheProjectsTreeAndListsTheChosenNode() {
        ListView list = openList();
        TreeNode head = root(list);
        // The root team is also the list's current node on opening.
        assertEquals(Arrays.asList("Head", String.valueOf(HEAD), String.valueOf(HEAD)),
                Arrays.asList(head.getText(), head.getId(), list.getTreeListView().getTreeModel().getCurrentNodeId()));
        // Children follow their sort codes: Old (2) comes before Sales (3).
        assertEquals(Arrays.asList("Old", "Sales"), texts(head.getChildren()));
        assertEquals("已停用", head.getChildren().get(0).getLabelPara().get(0).get("text"));
        assertTrue(head.getChildren().get(1).getLabelPara().isEmpty());
        assertEquals(Collections.singletonList("East"), texts(head.getChildren().get(1).getChildren()));
        // On opening, the rows hold Head, Old and Sales; East, two levels below Head, is not among
        // them.
        assertEquals(Arrays.asList(HEAD, OLD, SALES), ids(list.rows()));

        // With children included, clicking Sales lists Sales together with East, the team below
        // it.
        list.getModel().setValue("chkincludechild", true);
        list.clickNode(SALES);
        assertEquals(Arrays.asList(SALES, EAST), ids(list.rows()));
    }

    /** Without permission on every team: the permitted teams with their superiors, and the list of the permitted ones. */
    @Test
    void limitedUserSeesThePermittedTeams() {
        RequestContext.get().setCurrUserId(2L);
        save("perm_userorg", 2L, "user", 2L, "org", OLD);
        // User 2 is granted Old and East only; Head and Sales still appear in the tree as their
        // superiors.
        save("perm_userorg", 3L, "user", 2L, "org", EAST);
        ListView list = openList();
        assertEquals(Arrays.asList("Head", "Old", "Sales", "East"), Arrays.asList(root(list).getText(),
                root(list).getChildren().get(0).getText(), root(list).getChildren().get(1).getText(),
                root(list).getChildren().get(1).getChildren().get(0).getText()));
        // Only Old is listed: Head is current but not permitted, and East is not among Head's
        // rows.
        assertEquals(Collections.singletonList(OLD), ids(list.rows()));
        // The permission reaches the list control as exactly one data-permission filter.
        assertEquals(1, ((BillList) list.getControl("billlistap")).getDataPermQFilters().size());

        RequestContext.get().setCurrUserId(3L);
        // User 3 has no grant at all, so the tree falls back to the empty root "-1" and the list
        // stays empty.
        ListView none = openList();
        assertEquals("-1", root(none).getId());
        assertTrue(none.rows().isEmpty());
    }

    /** Searching by name or picking a match makes the team's node the current one; a refresh builds the tree anew. */
    @Test
    void searchFocusesTheTeamAndRefreshRebuildsTheTree() {
        ListView list = openList();
        // The text "as" matches East by part of its name, and the match also becomes the listed
        // node.
        assertEquals(Collections.singletonList("East"), texts(list.searchTree("as", null)));
        assertEquals(Collections.singletonList(EAST), ids(list.rows()));
        // A search by id with no text makes Sales current, so its rows include East below it.
        assertEquals(Collections.singletonList("Sales"), texts(list.searchTree(null, SALES)));
        assertEquals(Arrays.asList(SALES, EAST), ids(list.rows()));

        // West is written straight to the store, so it shows up only after the refresh rebuilds
        // the tree; with sort code 5 it comes last.
        team(75L, "West", "W", HEAD, "1", 5, "70!75", PROJECT);
        list.invokeOperation("refresh");
        assertEquals(1, list.treeRefreshCount);
        assertEquals(Arrays.asList("Old", "Sales", "West"), texts(root(list).getChildren()));
    }

    /** A project without teams has the empty root "-1". */
    @Test
    void projectWithoutTeamsHasTheEmptyRoot() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("haos_cusadminorgteam_ab");
        // No team belongs to project 62, and this list is opened by its bill form id.
        parameter.setCustomParam("struct_project_ids", "[62]");
        ListView list = (ListView) Host.open(parameter);
        // The empty root has null children rather than an empty list.
        assertEquals(Arrays.asList("-1", null), Arrays.asList(root(list).getId(), root(list).getChildren()));
    }
}
