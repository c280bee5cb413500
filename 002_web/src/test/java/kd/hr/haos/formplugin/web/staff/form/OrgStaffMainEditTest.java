package kd.hr.haos.formplugin.web.staff.form;

import static kd.hr.haos.formplugin.web.staff.StaffMainFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;
import kd.hr.haos.formplugin.web.staff.StaffMainFixture;

class OrgStaffMainEditTest {

    @BeforeEach
    void setUp() {
        StaffMainFixture.setUp();
    }

    /**
     * A new plan lists the org's use orgs with their dimension rows, sums a year total and saves its duty rows;
     * the plan's details follow it.
     */
    @Test
    void fillsANewPlanAndSavesItsDutyRows() {
        FormView view = openNew(STAFF);
        DynamicObjectCollection rows = view.getModel().getEntryEntity("bentryentity");
        view.changeValue("name", "Plan");
        view.getModel().setValue("byearstaffnumwithsub", 20, 0);
        view.getModel().setValue("byearstaff", 5, 1);

        OperationResult result = view.invokeOperation("save");

        assertEquals(Arrays.asList(ORG_A, ORG_B, ORG_C), useOrgs(view));
        assertEquals(Collections.singletonList(POS_A), ids(rows.get(0).getDynamicObjectCollection("centryentity"), "cdutyworkrole"));
        assertEquals(Collections.singletonList(JOB), ids(rows.get(0).getDynamicObjectCollection("dentryentity"), "djob"));
        assertEquals(Collections.singletonList(LABOR), ids(rows.get(2).getDynamicObjectCollection("eentryentity"), "elaborreltype"));
        assertEquals(5, rows.get(0).getInt("bstaffnumwithsub"));
        assertTrue(result.isSuccess(), () -> view.shown.toString());
        DynamicObject saved = Store.load(STAFF, view.getModel().getDataEntity().getLong("id"));
        DynamicObjectCollection dutyRows = saved.getDynamicObjectCollection("aentryentity");
        assertEquals(1, dutyRows.size());
        assertEquals(ORG_A, dutyRows.get(0).getLong("adutyorg.id"));
        assertEquals(20, dutyRows.get(0).getInt("astaffcount"));
        assertEquals(OperationStatus.VIEW, view.status);
        assertEquals("编制信息-Plan", view.title);
        assertEquals(Boolean.TRUE, view.visible.get("bar_enable"));
        assertEquals(Boolean.FALSE, view.visible.get("bar_save"));
        List<DynamicObject> dutyDetails = Store.query("haos_dutyorgdetail", null, null);
        assertEquals(Arrays.asList(ORG_A, 20), Arrays.asList(dutyDetails.get(0).getLong("dutyorg.id"), dutyDetails.get(0).get("staffcount")));
        assertEquals(Arrays.asList(ORG_A, ORG_A, ORG_A), Store.query("haos_useorgdetail", null, "sequence").stream()
                .map(detail -> detail.getLong("dutyorg.id")).collect(Collectors.toList()));
    }

    /** A stored plan opens read-only with its use orgs and dimension rows from its details, and the total of B under A. */
    @Test
    void showsAStoredPlanFromItsDetails() {
        long staffId = storedPlan(700L, thisYear(), YEAR, "1");

        FormView view = openStored(STAFF, staffId, OperationStatus.VIEW);

        DynamicObjectCollection rows = view.getModel().getEntryEntity("bentryentity");
        assertEquals(Arrays.asList(ORG_A, ORG_B), useOrgs(view));
        assertEquals(20, rows.get(0).getInt("byearstaffnumwithsub"));
        assertEquals(5, rows.get(0).getInt("bstaffnumwithsub"));
        assertEquals(3, rows.get(0).getDynamicObjectCollection("centryentity").get(0).getInt("cyearstaff"));
        assertEquals(Collections.singletonList(JOB), ids(rows.get(0).getDynamicObjectCollection("dentryentity"), "djob"));
        assertEquals(Boolean.TRUE, view.visible.get("bar_disable"));
        assertEquals(Boolean.FALSE, view.visible.get("bar_save"));
        assertEquals("haos_staffshowdisable", view.shownForms.get(0).getFormId());
    }

    /** A plan whose edit lock another user holds shows no editing buttons and says why; a closed page's lock ends. */
    @Test
    void hidesTheEditingButtonsWhileAnotherUserHoldsTheLock() {
        long staffId = storedPlan(700L, thisYear(), YEAR, "1");
        openStored(STAFF, staffId, OperationStatus.VIEW).close();
        FormView reopened = openStored(STAFF, staffId, OperationStatus.VIEW);
        assertEquals(Collections.emptyList(), reopened.shown("tip"));
        reopened.close();
        save("standin_mutex", 1L, "entity", STAFF, "objid", String.valueOf(staffId), "operation", "modify", "user", 9L,
                "page", "other");

        FormView view = openStored(STAFF, staffId, OperationStatus.VIEW);

        for (String button : new String[] {"bar_save", "bar_modify", "bar_enable", "bar_disable"}) {
            assertEquals(Boolean.FALSE, view.visible.get(button), button);
        }
        assertEquals(1, view.shown("tip").size());
    }

    /** Modify switches a viewed plan to the change status, but only for a user with the modify permission. */
    @Test
    void modifiesAViewedPlanOnlyWithThePermission() {
        long staffId = storedPlan(700L, thisYear(), YEAR, "1");
        FormView view = openStored(STAFF, staffId, OperationStatus.VIEW);
        RequestContext.get().setCurrUserId(LIMITED);
        view.clickItem("bar_modify");
        assertEquals(OperationStatus.VIEW, view.status);

        RequestContext.get().setCurrUserId(ADMIN);
        view.clickItem("bar_modify");

        assertEquals(OperationStatus.EDIT, view.status);
        assertEquals("变更编制信息-Plan", view.title);
        assertEquals(Boolean.TRUE, view.visible.get("bar_save"));
        assertEquals(Boolean.FALSE, view.visible.get("bar_disable"));
    }

    /** Another staff cycle after counts were entered must be confirmed: no keeps the old one, yes shows the months. */
    @Test
    void confirmsAnotherStaffCycleOnceCountsWereEntered() {
        Store.delete("haos_staffruleconfig", 600L);
        FormView view = openNew(STAFF);
        view.changeValue("staffcycle", YEAR);
        view.getModel().setValue("byearstaff", 3, 0);

        view.changeValue("staffcycle", MONTH);
        view.answerConfirm(MessageBoxResult.No);
        assertEquals(YEAR, view.getModel().getDataEntity().getLong("staffcycle.id"));

        view.changeValue("staffcycle", MONTH);
        view.answerConfirm(MessageBoxResult.Yes);

        assertEquals(2, view.shown("confirm").size());
        assertEquals(MONTH, view.getModel().getDataEntity().getLong("staffcycle.id"));
        assertEquals(Boolean.TRUE, view.visible.get("bmonthstaff1"));
        assertEquals(Boolean.FALSE, view.visible.get("byearstaff"));
    }

    /** Another management org must be confirmed and then reloads the use orgs; a cleared org is put back. */
    @Test
    void confirmsAnotherManagementOrgAndRefusesAnEmptyOne() {
        save("bos_org", 101L, "name", "Factory");
        save("haos_adminorgdetail", 210L, "name", "Works", "number", "W", "boid", 210L, "org", 101L, "enable", "1",
                "iscurrentversion", Boolean.TRUE);
        FormView view = openNew(STAFF);

        view.changeValue("org", null);
        assertEquals(BU, view.getModel().getDataEntity().getLong("org.id"));
        view.changeValue("org", 101L);
        view.answerConfirm(MessageBoxResult.No);
        assertEquals(BU, view.getModel().getDataEntity().getLong("org.id"));
        view.changeValue("org", 101L);
        view.answerConfirm(MessageBoxResult.Yes);

        assertEquals(Collections.singletonList("组织体系管理组织不能为空"), view.shown("tip"));
        assertEquals(101L, view.getModel().getDataEntity().getLong("org.id"));
        assertEquals(Collections.singletonList(210L), useOrgs(view));
    }

    /** Elastic control (strategy 3) shows the elastic fields as required; a negative elastic count is refused. */
    @Test
    void asksForElasticFieldsOnlyUnderElasticControl() {
        FormView view = openNew(STAFF);
        view.changeValue("staffcontrolstrategy", "3");
        assertEquals(Boolean.TRUE, view.visible.get("staffelasticcount"));
        assertTrue(((FieldEdit) view.getControl("staffelasticcount")).isMustInput());

        view.changeValue("staffelasticcount", -2);
        assertEquals(Collections.singletonList("弹性额度只能填写正整数，请修改"), view.shown("error"));
        assertEquals(0, view.getModel().getValue("staffelasticcount"));

        view.changeValue("staffelasticcount", 4);
        view.changeValue("staffcontrolstrategy", "1");
        assertEquals(Boolean.FALSE, view.visible.get("staffelasticcount"));
        assertEquals(0, view.getModel().getValue("staffelasticcount"));
    }

    /**
     * Sum writes the largest dimension total of each selected use org into its count, after a confirm; a sub org's
     * count adds up into the with-sub total of its parent.
     */
    @Test
    void sumsTheDimensionRowsOfTheSelectedUseOrgs() {
        FormView view = openNew(STAFF);
        EntryGrid useOrgGrid = view.getControl("bentryentity");
        useOrgGrid.selectRows();
        view.invokeOperation("donothing_sum");
        view.getModel().setValue("cyearstaff", 3, 0, 0);
        view.getModel().setValue("dyearstaff", 1, 0, 0);
        view.getModel().setValue("eyearstaff", 2, 0, 0);
        view.getModel().setValue("cyearstaff", 4, 0, 1);
        view.getModel().setValue("byearstaffnumwithsub", 20, 0);
        useOrgGrid.selectRows(0, 1);

        view.invokeOperation("donothing_sum");
        view.answerConfirm(MessageBoxResult.Yes);

        assertEquals(Collections.singletonList("请先选择需要汇总计算的组织编制明细数据"), view.shown("tip"));
        assertEquals(3, view.getModel().getValue("byearstaff", 0));
        assertEquals(4, view.getModel().getValue("byearstaff", 1));
        assertEquals(null, view.getModel().getValue("byearstaff", 2));
        assertEquals(4, view.getModel().getEntryEntity("bentryentity").get(0).getInt("bstaffnumwithsub"));
    }

    /**
     * Jobs picked in the lookup become job rows of the focused use org and may be deleted again; a job row of the
     * enabled plan may not.
     */
    @Test
    void addsJobRowsAndDeletesOnlyTheNewOnes() {
        long staffId = storedPlan(700L, thisYear(), YEAR, "1");
        FormView view = openStored(STAFF, staffId, OperationStatus.EDIT);
        view.invokeOperation("donothing_deletejob");
        view.invokeOperation("donothing_newjob");
        FormView lookup = view.lastShownView();
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(JOB_2));
        lookup.returnDataToParent(picked);
        lookup.close();
        assertEquals(Arrays.asList(JOB, JOB_2), ids(view.getModel().getEntryEntity("dentryentity"), "djob"));

        ((EntryGrid) view.getControl("dentryentity")).selectRows(0, 1);
        view.invokeOperation("donothing_deletejob");
        view.answerConfirm(MessageBoxResult.Yes);

        assertEquals(Collections.singletonList("请勾选需要删除的职位数据"), view.shown("tip"));
        assertEquals("hbjm_jobtreelistf7", ((ListShowParameter) lookup.getFormShowParameter()).getFormId());
        assertEquals(Collections.singletonList(JOB), ids(view.getModel().getEntryEntity("dentryentity"), "djob"));
        FormShowParameter resultPage = view.lastShownView().getFormShowParameter();
        assertEquals("bos_operationresult", resultPage.getFormId());
        assertEquals("共2条单据，删除成功1条，失败1条", resultPage.getCustomParam("title"));
        assertEquals("Clerk编制信息已启用，不可删除", resultPage.getCustomParam("errorMsg"));
    }

    /**
     * Clicking another use org row focuses it: its dimension rows are shown and it becomes the org team; the job tab
     * offers adding, deleting and exporting jobs.
     */
    @Test
    void focusesTheClickedUseOrg() {
        FormView view = openNew(STAFF);

        ((EntryGrid) view.getControl("bentryentity")).entryRowClick(1);
        ((Tab) view.getControl("tabap")).selectTab("tabpage_job");

        assertEquals(ORG_B, view.getModel().getDataEntity().getLong("orgteam.id"));
        assertEquals(Collections.singletonList(POS_B), ids(view.getModel().getEntryEntity("centryentity"), "cdutyworkrole"));
        assertEquals(Boolean.TRUE, view.visible.get("tabpage_position"));
        assertEquals(Boolean.TRUE, view.visible.get("addjob"));
        assertEquals(Boolean.FALSE, view.visible.get("exportposition"));
    }

    /** Import needs the org, year, cycle and staff project of the plan first. */
    @Test
    void refusesTheImportWithoutAStaffProject() {
        Store.delete("haos_staffruleconfig", 600L);
        FormView view = openNew(STAFF);

        OperationResult result = view.invokeOperation("importuseorgdetail");

        assertEquals(false, result.isSuccess());
        assertEquals(Collections.singletonList("有内容未按要求填写：填报期间、控编规则;"), view.shown("tip"));
    }

    /** A refused save leaves the new plan as it was: nothing stored, still in the add status. */
    @Test
    void keepsARefusedPlanInTheAddStatus() {
        FormView view = openNew(STAFF);
        view.changeValue("name", "Plan");
        RequestContext.get().setCurrUserId(LIMITED);

        OperationResult result = view.invokeOperation("save");

        assertEquals(false, result.isSuccess());
        assertEquals(OperationStatus.ADDNEW, view.status);
        assertEquals(null, Store.load(STAFF, view.getModel().getDataEntity().getLong("id")));
        assertEquals(null, view.title);
    }

    /** An enabled plan starts the sync of the person staff data of its org from the start of its year. */
    @Test
    void startsThePersonStaffSyncOnceEnabled() {
        long staffId = storedPlan(700L, thisYear(), YEAR, "10");
        FormView view = openStored(STAFF, staffId, OperationStatus.VIEW);

        OperationResult result = view.invokeOperation("enable");

        assertTrue(result.isSuccess(), () -> view.shown.toString());
        DynamicObject task = Store.query("standin_task", null, null).get(0);
        assertEquals("[批量同步]-员工占编信息", task.getString("name"));
        assertTrue(task.getString("params").contains("\"orgids\":[" + BU + "]"), task.getString("params"));
        assertTrue(task.getString("params").contains("\"startdate\":" + thisYear().getTime()), task.getString("params"));
        assertEquals(Collections.singletonList("[批量同步]-员工占编信息任务完成"), view.shown("message"));
    }
}
