/*
 * Drives the team form for new teams opened from the list, for stored teams opened by their number
 * link, and for the change operation. The tests check what the form shows and locks, what a save
 * stores and refuses, and how the list and tree follow a save. The helpers newForm, save and
 * messages open a blank form, fill and save it, and read the refusal texts, in that order.
 */
package kd.hr.haos.formplugin.web.customstruct;

import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.CLASSIFY;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.EAST;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.HEAD;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.OLD;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.PROJECT;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.SALES;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.TEAM;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.ids;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.openList;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.root;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;
import kd.hr.hbp.common.util.HRDateTimeUtils;

class CustAdminOrgTeamPluginTest {

    @BeforeEach
    void setUp() {
        CustomStructFixture.setUp();
    }

    /**
     * A new team opened from the list sits under the current node; once saved with the prefixed number the list
     * is built anew and shows it in its place.
     */
    @Test
    void newTeamUnderTheCurrentNodeIsSavedAndRefreshesTheList() {
        ListView list = openList();
        list.clickNode(SALES);
        list.rows();
        list.openBill(null, OperationStatus.ADDNEW);
        FormView form = list.lastShownView();
        // A new team opens as a modal under the clicked node SALES, in the list's project, with
        // parent required.
        assertEquals(Arrays.asList("新增组织", ShowType.Modal, SALES, PROJECT, true), Arrays.asList(
                form.getFormShowParameter().getCaption(), form.getFormShowParameter().getOpenStyle().getShowType(),
                form.getModel().getDataEntity().getLong("parent.id"), form.getModel().getDataEntity().getLong("structproject.id"),
                ((BasedataEdit) form.getControl("parent")).isMustInput()));

        // Saved as "W", it is stored as "AB_W".
        assertTrue(save(form, "West", "W").isSuccess());
        DynamicObject saved = Store.load(TEAM, form.getModel().getDataEntity().getLong("id"));
        assertEquals(Arrays.asList("West", SALES, "AB_W"), Arrays.asList(saved.getString("name"), saved.getLong("parent.id"),
                saved.getString("number")));
        // The save refreshes the list once more than before it, sends its first action to the list
        // and leaves the model with no pending change.
        assertEquals(Arrays.asList(1, list, false), Arrays.asList(list.refreshCount - 1, form.sentActions.get(0),
                form.getModel().getDataChanged()));

        // the team shows in the tree and the list below Sales; its number and its name there are taken
        String west = String.valueOf(saved.getLong("id"));
        // The tree gains the new node under SALES, found by the saved id.
        assertEquals(String.valueOf(SALES), root(list).getTreeNode(west).getParentid());
        list.clickNode(SALES);
        assertTrue(ids(list.rows()).contains(saved.getLong("id")));
        // Number "W" is already taken, so the save is refused with the duplicate-number message.
        assertEquals(Collections.singletonList("编码已存在，请修改。"), messages(save(newForm(list), "Westend", "W")));
        // Name "West" under Sales is refused for the span from today to 2999-12-31, the date
        // coming from the bsed set in save.
        assertEquals(Collections.singletonList(HRDateTimeUtils.formatDate(new Date())
                + "至2999-12-31，[Sales]下已存在简体中文名称[West]的组织，请修改"), messages(save(newForm(list), "West", "W2")));
        list.clickNode(west);
        // Under the new West node a new name and number save.
        assertTrue(save(newForm(list), "West Desk", "WD").isSuccess());
    }

    /**
     * A blank form opens under whatever node the list currently has.
     */
    private static FormView newForm(ListView list) {
        list.openBill(null, OperationStatus.ADDNEW);
        return list.lastShownView();
    }

    /** The user fills a new team's form and saves it. */
    private static OperationResult save(FormView form, String name, String number) {
        form.getModel().setValue("name", name);
        form.getModel().setValue("number", number);
        // bsed is truncated to today, so the validity span in messages starts at today's date.
        form.getModel().setValue("bsed", HRDateTimeUtils.truncateDate(new Date()));
        return form.invokeOperation("ot_his_newsave");
    }

    private static List<String> messages(OperationResult result) {
        // Collects the message of every error or validation entry of the result, in its order; a
        // successful save gives an empty list.
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    /** A stored team shows its number without the prefix; only a root's parent is locked and may stay empty. */
    @Test
    void storedTeamShowsItsNumberAndLocksOnlyTheRootsParent() {
        ListView list = openList();
        list.clickLink("number", SALES);
        FormView sales = list.lastShownView();
        // A team with a parent shows "S" without the prefix and keeps its parent enabled and
        // required.
        assertEquals(Arrays.asList("S", true, true), Arrays.asList(sales.getModel().getValue("number"),
                sales.enabled.get("parent"), ((BasedataEdit) sales.getControl("parent")).isMustInput()));
        list.clickLink("number", HEAD);
        FormView head = list.lastShownView();
        // The root HEAD has its parent locked and not required, so it may stay empty.
        assertEquals(Arrays.asList(false, false), Arrays.asList(head.enabled.get("parent"),
                ((BasedataEdit) head.getControl("parent")).isMustInput()));
    }

    /** The parent's selection list takes the list's project parameters and offers the project's teams only. */
    @Test
    void parentSelectionOffersTheProjectsTeams() {
        ListView list = openList();
        list.clickLink("number", EAST);
        BeforeF7SelectEvent event = list.lastShownView().selectF7("parent");
        // The project comes from the list's parameters, as the id list "[" + PROJECT + "]" and the
        // classify id.
        assertEquals(Arrays.asList("[" + PROJECT + "]", CLASSIFY), Arrays.asList(
                event.getFormShowParameter().getCustomParam("struct_project_ids"),
                event.getFormShowParameter().getCustomParam("struct_project_classify_id")));
        // The F7 filters yield all four teams, EAST itself and the disabled OLD included.
        assertEquals(Arrays.asList(HEAD, OLD, SALES, EAST),
                ids(Store.query(TEAM, event.getCustomQFilters().toArray(new QFilter[0]), "id")));
    }

    /** A change request makes the form editable; a refused save leaves the list as it is. */
    @Test
    void changeMakesTheFormEditableAndARefusedSaveKeepsTheList() {
        ListView list = openList();
        list.clickLink("number", SALES);
        FormView sales = list.lastShownView();
        sales.invokeOperation("donothing_ot_change");
        // donothing_ot_change switches the read-only form to EDIT.
        assertEquals(OperationStatus.EDIT, sales.status);

        list.openBill(null, OperationStatus.ADDNEW);
        FormView form = list.lastShownView();
        // A new team named Sales with the fresh number S2; this save is refused.
        form.getModel().setValue("name", "Sales");
        form.getModel().setValue("number", "S2");
        form.getModel().setValue("bsed", HRDateTimeUtils.truncateDate(new Date()));
        // Refresh count before the save, so the check below proves the refused save adds no
        // refresh.
        int refreshed = list.refreshCount;
        assertFalse(form.invokeOperation("ot_his_newsave").isSuccess());
        assertEquals(refreshed, list.refreshCount);
    }
}
