/*
 * Drives the list of custom admin org teams: its rows under the current tree node, the role and
 * member counts, and the links and the change operation. It also covers number filters, disabling
 * and enabling, and closing the list inside the project tab page. CustomStructFixture lays down
 * the project's teams HEAD, OLD, SALES and EAST before each test. Stored numbers carry a prefix,
 * "AB_" in these tests, that the forms show without.
 */
package kd.hr.haos.formplugin.web.customstruct;

import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.EAST;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.HEAD;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.OLD;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.PROJECT;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.SALES;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.TEAM;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.TEAMS_FORM;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.ids;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.openList;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.root;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.save;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class CustAdminOrgTeamListPluginTest {

    @BeforeEach
    void setUp() {
        CustomStructFixture.setUp();
    }

    /** The chosen node's teams in sort order with their role and member counts; the links open team and counts. */
    @Test
    void listsTheNodesTeamsWithCountsAndOpensThem() {
        // Two current roles of SALES, counted below as rolenum 2.
        save("haos_customorole", 80L, "orgteam", SALES, "iscurrentversion", true, "datastatus", "1");
        save("haos_customorole", 81L, "orgteam", SALES, "iscurrentversion", true, "datastatus", "1");
        save("hrpi_depemp", 20L, "employee", 30L);
        // Relations 90 and 91 share depemp 20 and 92 is an outside person, so three relations
        // yield the expected personnum of 2: one person counted once plus the outside person.
        save("haos_cusempposorgrel", 90L, "orgteam", SALES, "datasource", true, "depemp", 20L, "iscurrentversion", true, "datastatus", "1");
        save("haos_cusempposorgrel", 91L, "orgteam", SALES, "datasource", true, "depemp", 20L, "iscurrentversion", true, "datastatus", "1");
        save("haos_cusempposorgrel", 92L, "orgteam", SALES, "datasource", false, "outperson", 40L, "iscurrentversion", true, "datastatus", "1");
        ListView list = openList();
        assertEquals(Arrays.asList(HEAD, OLD, SALES), ids(list.rows()));
        // Loading a page fills the count columns for the rows read next.
        list.loadPage(0, 20);
        assertEquals(Map.of(HEAD, 0, OLD, 0, SALES, 2), list.column("rolenum", list.rows()));
        assertEquals(Map.of(HEAD, 0, OLD, 0, SALES, 2), list.column("personnum", list.rows()));

        // The number link opens the team form read-only as a modal.
        list.clickLink("number", SALES);
        BaseShowParameter team = (BaseShowParameter) list.shownForms.get(0);
        assertEquals(Arrays.asList(TEAMS_FORM, SALES, OperationStatus.VIEW, ShowType.Modal), Arrays.asList(team.getFormId(),
                team.getPkId(), team.getStatus(), team.getOpenStyle().getShowType()));
        // The member-count link opens the member view with the team as parameter; the total of two
        // shown forms proves no other form opened.
        list.clickLink("personnum", SALES);
        FormShowParameter members = list.shownForms.get(1);
        assertEquals(Arrays.asList("haos_custempview", SALES), Arrays.asList(members.getFormId(), (Object) members.getCustomParam("orgteam")));
        assertEquals(2, list.shownForms.size());
    }

    /**
     * A change takes one enabled team and opens it for editing on the team form (its number shown without the prefix);
     * a confirmed move keeps the prefixed number and moves the team's place.
     */
    @Test
    void changeOpensOneEnabledTeam() {
        ListView list = openList();
        // Two rows give the one-row tip, the disabled OLD gives an error, and neither opens a
        // form.
        list.select(SALES, EAST);
        list.invokeOperation("donothing_ot_change");
        assertEquals(Collections.singletonList("仅能选择一条数据进行变更。"), list.shown("tip"));
        list.select(OLD);
        list.invokeOperation("donothing_ot_change");
        assertEquals(Collections.singletonList("组织已停用，不能进行变更"), list.shown("error"));
        assertTrue(list.shownForms.isEmpty());

        list.select(SALES);
        list.invokeOperation("donothing_ot_change");
        // One enabled team opens on the team form for editing.
        BaseShowParameter change = (BaseShowParameter) list.shownForms.get(0);
        assertEquals(Arrays.asList(TEAMS_FORM, SALES, OperationStatus.EDIT), Arrays.asList(change.getFormId(),
                change.getPkId(), change.getStatus()));

        list.select(EAST);
        list.invokeOperation("donothing_ot_change");
        FormView east = list.lastShownView();
        // EAST's stored number "AB_E" is shown as "E", without the prefix.
        assertEquals("E", east.getModel().getValue("number"));
        // Moving EAST under HEAD and confirming the change.
        east.getModel().setValue("parent", HEAD);
        assertTrue(east.invokeOperation("donothing_ot_confirm_change").isSuccess());
        // EAST's place record, read by the id the fixture gives it (EAST + 100).
        DynamicObject place = Store.load("haos_customotstruct", EAST + 100L);
        // After the confirm the stored number is prefixed again, the place points at HEAD and its
        // long number is "70!73".
        assertEquals(Arrays.asList("AB_E", HEAD, "70!73"), Arrays.asList(Store.load(TEAM, EAST).getString("number"),
                place.getLong("parentorgteam.id"), place.getString("structlongnumber")));
        // Under the root EAST now follows Old and Sales as a sibling.
        assertEquals(Arrays.asList("Old", "Sales", "East"), texts(root(list).getChildren()));
    }

    /** The list's number filter is typed without the prefix: an exact one is converted, others kept; the type filter goes. */
    @Test
    void numberFilterTakesTheShownNumber() {
        // The exact "S" is turned into the stored number of SALES, and the team type filter is
        // dropped; were it kept, type 99 would decide the rows.
        assertEquals(Collections.singletonList(SALES), ids(openList(new QFilter("number", QCP.equals, "S"),
                new QFilter("teamtype.id", QCP.equals, 99L)).rows()));
        // A like filter is kept as typed, and "S%" finds nothing because stored numbers begin with
        // the prefix.
        assertTrue(openList(new QFilter("number", QCP.like, "S%")).rows().isEmpty());
    }

    /** Disabling and enabling focus the tree's root and build tree and list anew. */
    @Test
    void disableAndEnableRefreshTreeAndList() {
        ListView list = openList();
        list.clickNode(SALES);
        list.select(EAST);
        list.invokeOperation("his_disable");
        // Disabling stores enable "0", moves the tree's focus from SALES to the root HEAD and
        // rebuilds the tree twice.
        assertEquals(Arrays.asList("0", String.valueOf(HEAD), 2), Arrays.asList(Store.load("haos_cusadminorgteam", EAST)
                .getString("enable"), list.getTreeListView().getTreeModel().getCurrentNodeId(), list.treeRefreshCount));
        list.invokeOperation("enable");
        assertEquals("1", Store.load("haos_cusadminorgteam", EAST).getString("enable"));
        // Enabling rebuilds it twice more, so the count reaches 4.
        assertEquals(4, list.treeRefreshCount);
    }

    /** The parent filter's selection list offers the project's teams. */
    @Test
    void parentFilterOffersTheProjectsTeams() {
        // The parent filter lists all four teams, OLD and the enabled teams alike.
        assertEquals(Arrays.asList(HEAD, OLD, SALES, EAST), ids(openList().filterF7("parent.name")));
    }

    /** Closing the list inside the project's maintenance page closes that page too. */
    @Test
    void closingInTheProjectPageClosesThePage() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("haos_structprojecttab");
        parameter.setCustomParam("structProjectId", String.valueOf(PROJECT));
        FormView tab = Host.open(parameter);
        ((Tab) tab.getControl("tabap")).selectTab("maintainorg");
        FormView list = tab.lastShownView();
        list.close();
        // Closing the list closes the tab page, and the list's first sent action targets that
        // page.
        assertEquals(Arrays.asList(true, tab), Arrays.asList(tab.closed, list.sentActions.get(0)));
    }
}
