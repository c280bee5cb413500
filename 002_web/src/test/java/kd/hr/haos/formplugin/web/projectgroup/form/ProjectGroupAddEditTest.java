/*
 * Tests the project team add form as the list opens it: the user clicks a tree node and a new
 * item, and the list shows the add form. The tests then set values, invoke operations and check
 * what was stored, what the form showed and what it handed back. ProjectGroupFormFixture.setUp
 * runs before each test and clears the store, so teams and code-rule numbers start fresh. The list
 * and the form share state: closing the form refreshes the list and gives back an unsaved number,
 * and each operation returns its key and new type to the list.
 */
package kd.hr.haos.formplugin.web.projectgroup.form;

import static kd.hr.haos.formplugin.web.projectgroup.ProjectGroupFormFixture.ADMIN_ORG;
import static kd.hr.haos.formplugin.web.projectgroup.ProjectGroupFormFixture.BU;
import static kd.hr.haos.formplugin.web.projectgroup.ProjectGroupFormFixture.LIMITED;
import static kd.hr.haos.formplugin.web.projectgroup.ProjectGroupFormFixture.OTHER_ADMIN_ORG;
import static kd.hr.haos.formplugin.web.projectgroup.ProjectGroupFormFixture.TEAM;
import static kd.hr.haos.formplugin.web.projectgroup.ProjectGroupFormFixture.current;
import static kd.hr.haos.formplugin.web.projectgroup.ProjectGroupFormFixture.day;
import static kd.hr.haos.formplugin.web.projectgroup.ProjectGroupFormFixture.ids;
import static kd.hr.haos.formplugin.web.projectgroup.ProjectGroupFormFixture.openList;
import static kd.hr.haos.formplugin.web.projectgroup.ProjectGroupFormFixture.team;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;
import kd.hr.haos.formplugin.web.projectgroup.ProjectGroupFormFixture;

class ProjectGroupAddEditTest {

    @BeforeEach
    void setUp() {
        // Runs before each test, so no test sees the records, user or business unit that another
        // test left behind.
        ProjectGroupFormFixture.setUp();
    }

    /** Opens the add form as the list does: the user picks a tree node and clicks a new item. */
    private static FormView openAdd(ListView list, long nodeId, String newType) {
        // The new items act on the tree's current node, so the node must be clicked before the
        // operation is invoked.
        list.clickNode(String.valueOf(nodeId));
        list.invokeOperation(newType);
        return list.lastShownView();
    }

    /** A root team with a cooperation row is added under an admin org through the list and the add form. */
    @Test
    void addsARootTeamUnderTheAdminOrg() {
        // The cooperation type must be stored before the type F7 below can pick it.
        ProjectGroupFormFixture.save("haos_teamcoopreltype", 1030L, "name", "Partner");
        ListView list = openList();
        FormView add = openAdd(list, ADMIN_ORG, "donothing_new_parent");
        add.changeValue("name", "Alpha");
        add.changeValue("establishmentdate", day("2024-01-01"));
        add.changeValue("projectname", "Apollo");
        add.changeValue("projectnumber", "AP");
        // Adds an empty cooperation row; the two F7 picks that follow fill in its type and org
        // team.
        add.invokeOperation("newentry");
        add.selectF7("coopreltype", 1030L);
        add.selectF7("cooporgteam", OTHER_ADMIN_ORG);

        OperationResult result = add.invokeOperation("donothing_save");
        // The refresh count is read after the save but before the close, so the later +1 comes
        // from the close and not from the save.
        int refreshed = list.refreshCount;
        add.close();

        // The supplier prints everything the form showed, but only when the save fails.
        assertTrue(result.isSuccess(), () -> add.shown.toString());
        // Only one team is stored, so its first record gives the boid whose current version is
        // checked.
        DynamicObject saved = current(Store.query(TEAM, null, null).get(0).getLong("boid"));
        // The code rule has prefix PT and length 3, so the first number it gives out is PT001.
        assertEquals("PT001", saved.getString("number"));
        assertEquals("Alpha", saved.getString("name"));
        assertEquals(ADMIN_ORG, saved.getLong("belongadminorg.id"));
        assertEquals(ADMIN_ORG, saved.getLong("parentorg.id"));
        // A team under an admin org is its own root team.
        assertEquals(saved.getLong("id"), saved.getLong("rootprojectteam.id"));
        // The team takes its business unit from the admin org; ADMIN_ORG was made in BU.
        assertEquals(BU, saved.getLong("org.id"));
        // Neither date field was entered on the form; both match the establishment date entered
        // above.
        assertEquals(day("2024-01-01"), saved.getDate("startdate"));
        assertEquals(day("2024-01-01"), saved.getDate("firstbsed"));
        assertEquals(1, saved.getInt("index"));
        assertEquals(1010L, saved.getLong("changetype.id"));
        // Under an admin org the form shows the admin org field and hides the parent team field.
        assertEquals(Boolean.TRUE, add.visible.get("belongadminorg"));
        assertEquals(Boolean.FALSE, add.visible.get("parentprojectteam"));
        assertEquals(refreshed + 1, list.refreshCount);
        // After the refresh, the list's rows hold only the new team.
        assertEquals(Arrays.asList(saved.getLong("id")), ids(list.rows()));
        // The cooperation row is saved as a relation that points to the team's boid.
        QFilter partner = new QFilter("orgteam.id", "=", saved.getLong("boid")).and("coopreltype.id", "=", 1030L);
        assertEquals(Arrays.asList(OTHER_ADMIN_ORG), Store.query("haos_teamcooprel", new QFilter[] {partner}, null)
                .stream().map(rel -> rel.getLong("cooporgteam.id")).collect(Collectors.toList()));
    }

    /** A sub team takes its root team and project from the parent team, and the next free index among its siblings. */
    @Test
    void subTeamFollowsItsParentTeam() {
        long root = team("PT001", "Apollo", ADMIN_ORG);
        long sibling = team("PT002", null, root);
        DynamicObject siblingTeam = current(sibling);
        // Gives the sibling index 5, so the next free index is 6 and not 2.
        siblingTeam.set("index", 5);
        Store.save(siblingTeam);

        // A sub team is added by clicking a team node, here root, with the sub-team item.
        FormView add = openAdd(openList(), root, "donothing_new_son");

        assertEquals(root, ((DynamicObject) add.getModel().getValue("parentprojectteam")).getLong("id"));
        assertEquals(root, ((DynamicObject) add.getModel().getValue("rootprojectteam")).getLong("id"));
        assertEquals("Apollo", add.getModel().getDataEntity().getString("projectname"));
        // The project name comes from the parent team and cannot be edited.
        assertEquals(Boolean.FALSE, add.enabled.get("projectname"));
        assertEquals(6, add.getModel().getDataEntity().getInt("index"));
        assertEquals(Boolean.FALSE, add.visible.get("belongadminorg"));
    }

    /** Numbers come from the code rule; a number not saved is recycled when the form closes and handed out again. */
    @Test
    void codeRuleNumbersAreRecycledWhenTheFormClosesUnsaved() {
        ListView list = openList();
        FormView first = openAdd(list, ADMIN_ORG, "donothing_new_parent");
        assertEquals("PT001", first.getModel().getValue("number"));
        // Closing the form unsaved gives PT001 back to the code rule, so the second form draws it
        // again.
        first.close();

        FormView second = openAdd(list, ADMIN_ORG, "donothing_new_parent");
        assertEquals("PT001", second.getModel().getValue("number"));
        second.changeValue("name", "Alpha");
        second.changeValue("projectname", "Apollo");
        second.changeValue("establishmentdate", day("2024-01-01"));
        assertTrue(second.invokeOperation("donothing_save").isSuccess(), () -> second.shown.toString());
        second.close();

        // PT001 was used by the save, so the third form draws PT002.
        FormView third = openAdd(list, ADMIN_ORG, "donothing_new_parent");
        assertEquals("PT002", third.getModel().getValue("number"));
    }

    /** The parent team and admin org F7s offer only what the user may manage. */
    @Test
    void f7sOfferOnlyPermittedTeamsAndAdminOrgs() {
        long mine = team("PT001", "Apollo", ADMIN_ORG);
        team("PT002", "Zeus", OTHER_ADMIN_ORG);
        // From here the user is LIMITED, who in the fixture may work on teams only in BU and
        // ADMIN_ORG.
        RequestContext.get().setCurrUserId(LIMITED);
        FormView add = openAdd(openList(), ADMIN_ORG, "donothing_new_parent");

        // With no value picked, selectF7 returns the event, and its custom filters are then run
        // against the store.
        BeforeF7SelectEvent teams = add.selectF7("parentprojectteam");
        BeforeF7SelectEvent orgs = add.selectF7("belongadminorg");

        assertEquals("parentprojectteam", teams.getFormShowParameter().getCustomParam("parentprojectteam"));
        // Of the two teams, only the one under ADMIN_ORG passes the LIMITED user's filters.
        assertEquals(Arrays.asList(mine), ids(Store.query(TEAM, teams.getCustomQFilters().toArray(new QFilter[0]), null)));
        List<DynamicObject> offeredOrgs = Store.query("haos_adminorgdetail", orgs.getCustomQFilters().toArray(new QFilter[0]), null);
        assertEquals(Arrays.asList(ADMIN_ORG), ids(offeredOrgs));
    }

    /** Every operation tells the list what was done and under which kind of parent. */
    @Test
    void operationsReturnTheirKeyAndNewTypeToTheList() {
        FormView add = openAdd(openList(), ADMIN_ORG, "donothing_new_parent");
        add.changeValue("name", "Alpha");
        add.changeValue("projectname", "Apollo");
        add.changeValue("establishmentdate", day("2024-01-01"));

        add.invokeOperation("donothing_saveandnew");
        // The parent view is taken before the close, because the list is what reacts to the
        // returned data.
        ListView list = (ListView) add.getParentView();
        add.close();

        assertEquals(Map.of("operateKey", "donothing_saveandnew", "newType", "donothing_new_parent"), add.returnedData);
        // The list answers save-and-new by opening a fresh add form; PT001 was used by the save,
        // so the new form draws PT002.
        FormView next = list.lastShownView();
        assertEquals("haos_projectgroupadd", next.getFormShowParameter().getFormId());
        assertEquals("PT002", next.getModel().getValue("number"));
    }
}
