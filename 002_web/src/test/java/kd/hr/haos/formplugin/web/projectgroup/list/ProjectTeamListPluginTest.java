/*
 * Tests the project team list: its filters, and the checks on tree node, selection, permission and
 * enable state before it opens the add, change, relation and disable forms. The tests also cover
 * the disable confirm and page, and the cooperation relation form the list opens. Each test acts
 * as a user would (clickNode, select, invokeOperation). It then reads the opened forms from
 * shownForms and lastShownView, the messages from shown, and the stored state through current and
 * Store queries. Permissions come from the fixture: LIMITED may work on teams only in BU and
 * ADMIN_ORG, while ADMIN may work in every org.
 */
package kd.hr.haos.formplugin.web.projectgroup.list;

import static kd.hr.haos.formplugin.web.projectgroup.ProjectGroupFormFixture.ADMIN_ORG;
import static kd.hr.haos.formplugin.web.projectgroup.ProjectGroupFormFixture.LIMITED;
import static kd.hr.haos.formplugin.web.projectgroup.ProjectGroupFormFixture.OTHER_ADMIN_ORG;
import static kd.hr.haos.formplugin.web.projectgroup.ProjectGroupFormFixture.current;
import static kd.hr.haos.formplugin.web.projectgroup.ProjectGroupFormFixture.day;
import static kd.hr.haos.formplugin.web.projectgroup.ProjectGroupFormFixture.ids;
import static kd.hr.haos.formplugin.web.projectgroup.ProjectGroupFormFixture.openList;
import static kd.hr.haos.formplugin.web.projectgroup.ProjectGroupFormFixture.team;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;
import kd.hr.haos.formplugin.web.projectgroup.ProjectGroupFormFixture;

class ProjectTeamListPluginTest {

    @BeforeEach
    void setUp() {
        // Clears the store and sets the admin user before each test.
        ProjectGroupFormFixture.setUp();
    }

    /** The user fills the disable page that the list opened, effective on the given day, and confirms it. */
    private static void confirmDisable(FormView page, String day) {
        // The disable page needs its date, scene, reason and operate before btnok confirms it;
        // 1040 and 1 are the scene, reason and operate records the fixture stores.
        page.changeValue("bsed", day(day));
        page.changeValue("changescene", 1040L);
        page.changeValue("changereason", 1L);
        page.changeValue("changeoperate", 1040L);
        page.click("btnok");
    }

    /**
     * The list filters by project and opens the add and change forms; from the list: a team is disabled
     * from the date the user enters on the disable page.
     */
    @Test
    void filtersOpensTheFormsAndDisablesATeam() {
        long apollo = team("PT001", "Apollo", ADMIN_ORG);
        team("PT002", "Zeus", ADMIN_ORG);
        // The project filter is set when the list opens, so of the two teams only Apollo is shown.
        ListView list = openList(new QFilter("projectname", "=", "Apollo"));
        assertEquals(Arrays.asList(apollo), ids(list.rows()));

        list.clickNode(String.valueOf(ADMIN_ORG));
        list.invokeOperation("donothing_new_parent");
        FormShowParameter add = list.shownForms.get(0);
        assertEquals("haos_projectgroupadd", add.getFormId());
        // The add form gets the clicked admin org node as currentNodeId, as a string.
        assertEquals(String.valueOf(ADMIN_ORG), add.getCustomParam("currentNodeId"));
        list.select(apollo);
        list.invokeOperation("donothing_changeinfo");
        BillShowParameter change = (BillShowParameter) list.shownForms.get(1);
        assertEquals("haos_projectgroupchange", change.getFormId());
        // The change form opens on the selected team's id, with a caption built from a label and
        // the team's name.
        assertEquals(apollo, change.getPkId());
        assertEquals("项目团队-Team PT001", change.getCaption());
        // The change form is closed; the selection is still Apollo, so the relation item then
        // opens on it.
        list.lastShownView().close();
        list.invokeOperation("cooprel_change");
        assertEquals("haos_projteamcooprelalter", list.shownForms.get(2).getFormId());
        assertEquals("项目团队-Team PT001", list.shownForms.get(2).getCaption());

        list.invokeOperation("forbidden");
        FormView disablePage = list.lastShownView();
        assertEquals("haos_projectgroupforbidde", disablePage.getFormShowParameter().getFormId());
        // The disable page gets the selected ids as the selectIds parameter.
        assertEquals(Arrays.asList(apollo), disablePage.getFormShowParameter().getCustomParam("selectIds"));
        int refreshed = list.refreshCount;
        confirmDisable(disablePage, "2024-06-01");

        // The disable sets enable to 0, takes the page's date as the new bsed, and refreshes the
        // list once.
        assertEquals("0", current(apollo).getString("enable"));
        assertEquals(day("2024-06-01"), current(apollo).getDate("bsed"));
        assertEquals(refreshed + 1, list.refreshCount);
    }

    /** The user opens the relation form on the selected team from the list. */
    private static FormView openRelations(ListView list) {
        list.invokeOperation("cooprel_change");
        return list.lastShownView();
    }

    /** The user adds a cooperation row and picks its type and org team in their lists (null picks none). */
    private static void addRow(FormView relations, long type, Long orgTeam) {
        relations.invokeOperation("newentry");
        relations.selectF7("coopreltype", type);
        // An empty array picks no org team, which leaves the row unfinished.
        relations.selectF7("cooporgteam", orgTeam == null ? new Object[0] : new Object[] {orgTeam});
    }

    /** The team's current relations, as type->org team, each with the date it starts on. */
    private static Map<String, Date> relations(long team) {
        // Only enabled, current relations count.
        QFilter current = new QFilter("orgteam.id", QCP.equals, team).and("enable", QCP.equals, "1")
                .and("iscurrentversion", QCP.equals, "1");
        // Each key is type->org team; toMap throws on a duplicate key, so two current relations
        // with the same pair would fail here.
        return Store.query("haos_teamcooprel", new QFilter[] {current}, "coopreltype.id").stream()
                .collect(Collectors.toMap(rel -> rel.getLong("coopreltype.id") + "->" + rel.getLong("cooporgteam.id"),
                        rel -> rel.getDate("bsed")));
    }

    /**
     * From the list: the user adds three cooperation rows on the relation form (the type list offers no docking
     * type), deletes the last and saves; reopened, it shows them, a third added later closes none of them, each starts
     * on its page's date, and an unfinished row is refused.
     */
    @Test
    void cooperationRowsAreEditedAndSavedOnTheRelationForm() {
        long apollo = team("PT001", "Apollo", ADMIN_ORG);
        long zeus = team("PT002", "Zeus", ADMIN_ORG);
        long hermes = team("PT003", "Hermes", ADMIN_ORG);
        // Two relation types are stored with the same org team type row, so that the type F7 has
        // two types to choose from.
        for (long type : new long[] {1010L, 1030L}) {
            DynamicObject relationType = Store.newObject("haos_teamcoopreltype");
            relationType.set("id", type);
            relationType.getDynamicObjectCollection("orgteamtype").addNew().set("fbasedataid", 1020L);
            Store.save(relationType);
        }
        ListView list = openList();
        list.select(apollo);
        FormView first = openRelations(list);
        // The relation form presets the change operate 1050.
        assertEquals(1050L, first.getModel().getDataEntity().getLong("changeoperate.id"));
        // Rows saved on this page start on 2024-05-01.
        first.changeValue("bsed", day("2024-05-01"));
        addRow(first, 1030L, OTHER_ADMIN_ORG);
        addRow(first, 1030L, zeus);
        addRow(first, 1030L, hermes);
        ((EntryGrid) first.getControl("entryentity")).entryRowClick(2);
        first.invokeOperation("deleteentry");
        ListShowParameter types = (ListShowParameter) first.selectF7("coopreltype").getFormShowParameter();
        // Of the two stored types, only 1030 passes the type F7's filters.
        assertEquals(Arrays.asList(1030L), ids(Store.query("haos_teamcoopreltype",
                types.getListFilterParameter().getQFilters().toArray(new QFilter[0]), null)));
        // The org team F7 opens its own selection form, not the plain list.
        assertEquals("haos_proteamcoopf7", first.selectF7("cooporgteam").getFormShowParameter().getFormId());
        assertTrue(first.invokeOperation("donothing_save_rel").isSuccess(), () -> first.shown.toString());
        first.close();

        FormView second = openRelations(list);
        // Reopened, the form shows the two rows saved above, in the order they were added.
        assertEquals(Arrays.asList("1030->" + OTHER_ADMIN_ORG, "1030->" + zeus),
                second.getModel().getEntryEntity("entryentity").stream()
                        .map(row -> row.getLong("coopreltype.id") + "->" + row.getLong("cooporgteam.id"))
                        .collect(Collectors.toList()));
        second.changeValue("bsed", day("2024-06-01"));
        addRow(second, 1030L, hermes);
        assertTrue(second.invokeOperation("donothing_save_rel").isSuccess(), () -> second.shown.toString());

        // The 1010 relation to ADMIN_ORG from 2024-01-01 exists without being added in this test.
        // The earlier rows keep 2024-05-01, and only hermes starts on the second page's date.
        Map<String, Date> expected = Map.of("1010->" + ADMIN_ORG, day("2024-01-01"), "1030->" + OTHER_ADMIN_ORG,
                day("2024-05-01"), "1030->" + zeus, day("2024-05-01"), "1030->" + hermes, day("2024-06-01"));
        assertEquals(expected, relations(apollo));
        // The second save closed no relation: none is disabled.
        assertTrue(Store.query("haos_teamcooprel", new QFilter[] {new QFilter("enable", QCP.equals, "0")}, null).isEmpty());

        addRow(second, 1030L, null);
        // A row with no org team makes the save fail with one error, and the stored relations stay
        // as they were.
        assertFalse(second.invokeOperation("donothing_save_rel").isSuccess());
        assertEquals(Collections.singletonList("协作信息未填写完成，请填写"), second.shown("error"));
        assertEquals(expected, relations(apollo));
    }

    /** New teams are refused on the wrong kind of tree node, under a disabled team, and without permission. */
    @Test
    void newTeamsAreRefusedWhereTheyMayNotBeMade() {
        long apollo = team("PT001", "Apollo", ADMIN_ORG);
        long zeus = team("PT002", "Zeus", ADMIN_ORG);
        long plant = team("PT003", "Hermes", OTHER_ADMIN_ORG);
        ListView list = openList();
        list.select(zeus);
        // Zeus is disabled first, so a sub team under it can be refused below.
        list.invokeOperation("forbidden");
        confirmDisable(list.lastShownView(), "2024-06-01");
        // The count is taken here, so the assertion below shows that none of the five refused
        // items opened a form.
        int opened = list.shownForms.size();

        // Five refusals follow, in this order: a parent team on a team node; a sub team on an
        // admin org node; a sub team under disabled Zeus; LIMITED on OTHER_ADMIN_ORG; and LIMITED
        // on a team under it. Each shows one tip.
        list.clickNode(String.valueOf(apollo));
        list.invokeOperation("donothing_new_parent");
        list.clickNode(String.valueOf(ADMIN_ORG));
        list.invokeOperation("donothing_new_son");
        list.clickNode(String.valueOf(zeus));
        list.invokeOperation("donothing_new_son");
        RequestContext.get().setCurrUserId(LIMITED);
        list.clickNode(String.valueOf(OTHER_ADMIN_ORG));
        list.invokeOperation("donothing_new_parent");
        list.clickNode(String.valueOf(plant));
        list.invokeOperation("donothing_new_son");

        assertEquals(opened, list.shownForms.size());
        assertEquals(Arrays.asList("父项目团队必须成立在行政组织下，请左树选择对应行政组织", "子项目团队必须成立在项目团队下，请左树选择对应项目团队",
                "上级已禁用，请重新选择。", "没有该行政组织权限，请检查", "没有该项目团队权限，请检查"), list.shown("tip"));
    }

    /** A change needs exactly one enabled team; a disable of disabled teams only says so. */
    @Test
    void changesAndDisablesAreRefusedForWrongSelections() {
        long apollo = team("PT001", "Apollo", ADMIN_ORG);
        long zeus = team("PT002", "Zeus", ADMIN_ORG);
        ListView list = openList();
        // Nothing is selected yet, so this change is refused with the first tip.
        list.invokeOperation("donothing_changeinfo");
        // Two rows are selected, so the parent change is refused with the second tip.
        list.select(apollo, zeus);
        list.invokeOperation("donothing_changeparent");
        list.select(zeus);
        list.invokeOperation("forbidden");
        // The first disable page is closed unconfirmed, so nothing is disabled.
        list.lastShownView().close();
        list.invokeOperation("forbidden");
        // The second page disables Zeus; the disable and change that follow on the disabled team
        // each give a tip.
        confirmDisable(list.lastShownView(), "2024-06-01");
        list.invokeOperation("forbidden");
        list.invokeOperation("donothing_changeinfo");

        assertEquals("1", current(apollo).getString("enable"));
        assertEquals(Arrays.asList("请选择一行数据进行变更。", "只能选择一条数据。", "数据已为禁用状态", "不可变更已禁用的项目团队信息。"),
                list.shown("tip"));
        // Only the two disable pages were opened; every refused item opened nothing.
        assertEquals(2, list.shownForms.size());
    }

    /** Answering Yes to the disable confirm opens the disable page; No leaves it closed. */
    @Test
    void theDisableConfirmOpensTheDisablePageOnYes() {
        long apollo = team("PT001", "Apollo", ADMIN_ORG);
        ListView list = openList();
        // The list's first plugin gets the confirm answers, through a callback keyed forbidden.
        Object plugin = list.getPlugins().get(0);
        list.select(apollo);

        list.showConfirm("Disable?", MessageBoxOptions.YesNo, new ConfirmCallBackListener("forbidden", plugin));
        // No opens nothing; only the later Yes opens the page.
        list.answerConfirm(MessageBoxResult.No);
        list.showConfirm("Disable?", MessageBoxOptions.YesNo, new ConfirmCallBackListener("forbidden", plugin));
        list.answerConfirm(MessageBoxResult.Yes);

        assertEquals(1, list.shownForms.size());
        // The disable page opens in add-new status, with the selected team's id as pkId.
        assertEquals(OperationStatus.ADDNEW, list.shownForms.get(0).getStatus());
        assertEquals(apollo, list.shownForms.get(0).<Object>getCustomParam("pkId"));
    }

    /** The filter F7s and filter columns offer only what the user may manage. */
    @Test
    void filterF7sAndColumnsOfferOnlyPermittedData() {
        long apollo = team("PT001", "Apollo", ADMIN_ORG);
        long zeus = team("PT002", "Zeus", OTHER_ADMIN_ORG);
        ListView list = openList();
        // ADMIN sees both teams in the parent team filter F7.
        assertEquals(Arrays.asList(apollo, zeus), ids(list.filterF7("parentprojectteam.name")));

        RequestContext.get().setCurrUserId(LIMITED);
        List<DynamicObject> teams = list.filterF7("parentprojectteam.name");
        List<DynamicObject> orgs = list.filterF7("belongadminorg.name");
        // The filter column is limited like the filter F7s: LIMITED sees only ADMIN_ORG.
        List<DynamicObject> orgColumn = list.filterColumn("belongadminorg.name");

        assertEquals(Arrays.asList(apollo), ids(teams));
        assertEquals(Arrays.asList(ADMIN_ORG), ids(orgs));
        assertEquals(Arrays.asList(ADMIN_ORG), ids(orgColumn));
        assertNull(list.getFormShowParameter().getCustomParam("customHREntityNumber"));
        // The page cache holds the custom filters as a JSON map, keyed only by the admin org
        // column.
        assertEquals(Collections.singleton("belongadminorg.name"),
                SerializationUtils.fromJsonString(list.getPageCache().get("hisCustomQFilters"),
                        Map.class).keySet());
    }

    /** The parent column shows only parent teams, not admin orgs. */
    @Test
    void parentColumnShowsOnlyParentTeams() {
        long apollo = team("PT001", "Apollo", ADMIN_ORG);
        long sub = team("PT002", null, apollo);

        // The column's shown values, keyed by team id.
        Map<Object, Object> parents = openList().column("parentorg.name");

        // A team under an admin org shows an empty parent, not the org's name.
        assertEquals("", parents.get(apollo));
        // A sub team shows its parent team's name.
        assertEquals("Team PT001", parents.get(sub));
    }
}
