/*
 * Tests the project team change form, which the list opens for the one selected team from a change
 * item. The form presets a change operate, locks or opens fields by the team's place and the
 * chosen scene, and corrects an index out of range. While it is open it holds a lock record on the
 * team, so another user gets the form in view status; closing the form removes the lock.
 * Confirming an information change writes a new current version and keeps the old one as history.
 * Moving a team under another team asks a confirm first and moves it only on Yes.
 */
package kd.hr.haos.formplugin.web.projectgroup.form;

import static kd.hr.haos.formplugin.web.projectgroup.ProjectGroupFormFixture.ADMIN;
import static kd.hr.haos.formplugin.web.projectgroup.ProjectGroupFormFixture.ADMIN_ORG;
import static kd.hr.haos.formplugin.web.projectgroup.ProjectGroupFormFixture.LIMITED;
import static kd.hr.haos.formplugin.web.projectgroup.ProjectGroupFormFixture.TEAM;
import static kd.hr.haos.formplugin.web.projectgroup.ProjectGroupFormFixture.current;
import static kd.hr.haos.formplugin.web.projectgroup.ProjectGroupFormFixture.ids;
import static kd.hr.haos.formplugin.web.projectgroup.ProjectGroupFormFixture.openList;
import static kd.hr.haos.formplugin.web.projectgroup.ProjectGroupFormFixture.save;
import static kd.hr.haos.formplugin.web.projectgroup.ProjectGroupFormFixture.team;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;
import kd.hr.haos.formplugin.web.projectgroup.ProjectGroupFormFixture;

class ProjectGroupMDEditTest {

    @BeforeEach
    void setUp() {
        // Clears the store and sets the admin user before each test.
        ProjectGroupFormFixture.setUp();
    }

    /** Opens the change form as the list does: the user selects a team and clicks a change item. */
    private static FormView openChange(ListView list, long teamId, String item) {
        // The change items act on the selected row, so the team is selected before the item is
        // invoked.
        list.select(teamId);
        list.invokeOperation(item);
        return list.lastShownView();
    }

    /** A team's information is changed through the change form; the list's tree goes back to its root. */
    @Test
    void changesATeamsInformation() {
        long id = team("PT001", "Apollo", ADMIN_ORG);
        ListView list = openList();
        // A node is clicked first, so the test can see the tree go back to its root after the
        // confirm.
        list.clickNode(String.valueOf(ADMIN_ORG));
        FormView change = openChange(list, id, "donothing_changeinfo");
        // The information change starts with its change operate preset and the reason locked; the
        // reason opens only once a change scene is chosen.
        assertEquals(1030L, change.getModel().getDataEntity().getLong("changeoperate.id"));
        assertEquals(Boolean.FALSE, change.enabled.get("changereason"));

        change.changeValue("name", "Alpha");
        OperationResult result = change.invokeOperation("donothing_confirmchangeinfo");

        assertTrue(result.isSuccess(), () -> change.shown.toString());
        assertEquals("Alpha", current(id).getString("name"));
        QFilter history = new QFilter("boid", QCP.equals, id).and("iscurrentversion", QCP.equals, "0");
        // The version that was current before the confirm is kept as the one history record.
        assertEquals(1, Store.query(TEAM, new QFilter[] {history}, null).size());
        String root = list.getTreeListView().getTreeModel().getRoot().getId();
        // Both the tree's focus and its current node are back on the root.
        assertEquals(root, list.getTreeListView().getTreeView().getFocused().get(0).getId());
        assertEquals(root, list.getTreeListView().getTreeModel().getCurrentNodeId());
        // While the form is open there is one lock record on the team; after the close there is
        // none.
        assertEquals(1, Store.query(MutexHelper.ENTITY, null, null).size());
        change.close();
        assertTrue(Store.query(MutexHelper.ENTITY, null, null).isEmpty());
    }

    /** While one user changes a team, another user gets it to view only, until the first closes it. */
    @Test
    void aTeamInChangeIsLockedForOtherUsers() {
        long id = team("PT001", "Apollo", ADMIN_ORG);
        FormView first = openChange(openList(), id, "donothing_changeinfo");

        // Another user now opens the same team while ADMIN still holds the lock.
        RequestContext.get().setCurrUserId(LIMITED);
        FormView refused = openChange(openList(), id, "donothing_changeinfo");
        assertEquals(OperationStatus.VIEW, refused.getFormShowParameter().getStatus());
        // The refused user gets the form in view status and one tip.
        assertEquals(1, refused.shown("tip").size());

        // The first form is closed as the user who opened it.
        RequestContext.get().setCurrUserId(ADMIN);
        first.close();
        RequestContext.get().setCurrUserId(LIMITED);
        // Once the lock is gone, the other user opens the team in edit status, here through the
        // parent change item, with no tip.
        FormView second = openChange(openList(), id, "donothing_changeparent");
        assertEquals(OperationStatus.EDIT, second.getFormShowParameter().getStatus());
        assertTrue(second.shown("tip").isEmpty());
    }

    /** The project is locked on a team under a team, which takes it from there, and open on a team under an admin org. */
    @Test
    void projectIsLockedOnlyUnderAParentTeam() {
        long root = team("PT001", "Apollo", ADMIN_ORG);
        long child = team("PT002", null, root);

        FormView rootChange = openChange(openList(), root, "donothing_changeinfo");
        FormView childChange = openChange(openList(), child, "donothing_changeinfo");

        // assertNotEquals is used because the flag may be TRUE or not set at all; either means the
        // field is open.
        assertNotEquals(Boolean.FALSE, rootChange.enabled.get("project"));
        assertEquals(Boolean.FALSE, childChange.enabled.get("project"));
    }

    /** Field rules: index range, change scene and reason, a parent team's place fields, city and country. */
    @Test
    void fieldRulesOfTheChangeForm() {
        long parent = team("PT001", "Apollo", ADMIN_ORG);
        DynamicObject parentTeam = current(parent);
        save("bd_country", 86L, "name", "China");
        save("bd_admindivision", 10L, "name", "Shenzhen", "country", 86L);
        // The parent team gets city 10 in country 86, so the city copied from it can be checked
        // below.
        parentTeam.set("city", 10L);
        Store.save(parentTeam);
        // Scene 7 carries its own change operate, 1020.
        save("haos_projchangescene", 7L, "name", "Reorg", "changeoperate", 1020L);
        long id = team("PT002", "Zeus", ADMIN_ORG);
        FormView change = openChange(openList(), id, "donothing_changeparent");
        // The parent change item presets the change operate 1020.
        assertEquals(1020L, change.getModel().getDataEntity().getLong("changeoperate.id"));

        change.changeValue("index", 0);
        // An index of 0 is out of range: the form sets 99999 and shows one tip.
        assertEquals(99999, change.getModel().getDataEntity().getInt("index"));
        assertEquals(1, change.shown("tip").size());

        change.changeValue("changeoperate", 1030L);
        change.changeValue("changescene", 7L);
        // Choosing scene 7 replaces the chosen operate 1030 with the scene's own 1020.
        assertEquals(1020L, change.getModel().getDataEntity().getLong("changeoperate.id"));
        assertEquals(Boolean.TRUE, change.enabled.get("changereason"));
        change.changeValue("changescene", null);
        // Clearing the scene locks the reason again.
        assertEquals(Boolean.FALSE, change.enabled.get("changereason"));

        BeforeF7SelectEvent parents = change.selectF7("parentprojectteam", parent);
        // The team being changed is not offered as its own parent, so the only team offered is the
        // other one.
        assertEquals(Arrays.asList(parent), ids(Store.query(TEAM, parents.getCustomQFilters().toArray(new QFilter[0]), null)));
        // Picking a parent team sets the parent org and the city from that team, and locks the
        // project.
        assertEquals(parent, change.getModel().getDataEntity().getLong("parentorg.id"));
        assertEquals(10L, change.getModel().getDataEntity().getLong("city.id"));
        assertEquals(Boolean.FALSE, change.enabled.get("project"));

        change.changeValue("city", null);
        change.changeValue("country", null);
        // With city and country cleared, picking city 10 fills in its country, 86.
        BeforeF7SelectEvent cities = change.selectF7("city", 10L);
        assertEquals("城市", cities.getFormShowParameter().getCaption());
        assertEquals(86L, change.getModel().getDataEntity().getLong("country.id"));
        // The city F7 gets no list filters here, because no country is set to limit it.
        assertEquals(Collections.emptyList(), ((ListShowParameter) cities.getFormShowParameter())
                .getListFilterParameter().getQFilters());
    }

    /** Moving a root team under another team through the change form asks first, and moves it on yes. */
    @Test
    void changeParentIsConfirmedThenTheTeamMoves() {
        long parent = team("PT001", "Apollo", ADMIN_ORG);
        long moved = team("PT002", "Gemini", ADMIN_ORG);
        FormView change = openChange(openList(), moved, "donothing_changeparent");
        change.changeValue("parentprojectteam", parent);

        // The first confirm only asks: the result is not a success, and the team stays under
        // ADMIN_ORG until the answer.
        OperationResult asked = change.invokeOperation("donothing_confirmchangeparent");

        assertEquals(false, asked.isSuccess());
        assertEquals(1, change.shown("confirm").size(), () -> change.shown.toString());
        assertEquals(ADMIN_ORG, current(moved).getLong("parentorg.id"));
        // On Yes the team moves. The parent is a root team, so it also becomes the moved team's
        // root.
        change.answerConfirm(MessageBoxResult.Yes);
        assertEquals(parent, current(moved).getLong("parentprojectteam.id"));
        assertEquals(parent, current(moved).getLong("rootprojectteam.id"));
    }
}
