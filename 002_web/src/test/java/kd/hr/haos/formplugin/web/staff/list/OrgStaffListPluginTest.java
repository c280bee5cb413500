/*
 * Exercises the staff plan list haos_stafflist: column formatting, enabling with the person staff
 * sync, opening a plan to view or change, opening the remaining staff, and how delete reports its
 * result. Each test seeds plans through StaffMainFixture, opens the list, selects rows and invokes
 * operations. It then reads what the list did: shownForms records opened forms in order,
 * shown(kind) the messages of one kind, and refreshCount the refreshes.
 */
package kd.hr.haos.formplugin.web.staff.list;

import static kd.hr.haos.formplugin.web.staff.StaffMainFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.bos.schedule.api.JobDispatcher;
import kd.bos.standin.Store;
import kd.hr.haos.formplugin.web.staff.StaffMainFixture;

class OrgStaffListPluginTest {

    @BeforeEach
    void setUp() {
        StaffMainFixture.setUp();
    }

    private static ListView openList() {
        return (ListView) Host.open("haos_stafflist");
    }

    /**
     * shownForms grows in the order forms open, so its last entry is the form the latest action
     * opened.
     */
    private static FormShowParameter lastShown(ListView list) {
        return list.shownForms.get(list.shownForms.size() - 1);
    }

    /** The list formats the elastic count and the status, and enabling a plan starts the person staff sync. */
    @Test
    void formatsItsColumnsAndSyncsAfterEnabling() {
        // Elastic control "2" on 701 and "1" on 702 let the asserts below tell the percentage
        // format from the plain count.
        save(STAFF, 701L, "name", "Now", "year", thisYear(), "enable", "1", "staffelasticcontrol", "2",
                "staffelasticcount", 10);
        save(STAFF, 702L, "name", "Past", "year", yearsAgo(1), "enable", "1", "staffelasticcontrol", "1",
                "staffelasticcount", 4);
        storedPlan(703L, thisYear(), YEAR, "10");
        ListView list = openList();

        // 701 has control "2" and count 10, giving "10%"; 702 has control "1", so its 4 stays a
        // number.
        assertEquals("10%", list.column("staffelasticcount").get(701L));
        assertEquals(4, list.column("staffelasticcount").get(702L));
        // This year's enabled plan is in use and last year's has ended; 703, stored with "10" and
        // enabled only later, gets no status text.
        assertEquals("使用中", list.column("staffstatus").get(701L));
        assertEquals("已结束", list.column("staffstatus").get(702L));
        assertNull(list.column("staffstatus").get(703L));

        list.select(703L);
        // Enabling 703 must store enable "1", open the job progress form, report the sync message
        // and queue a task for the business unit.
        OperationResult result = list.invokeOperation("enable");

        // The message supplier prints everything the list showed, so a failing run explains
        // itself.
        assertTrue(result.isSuccess(), () -> list.shown.toString());
        assertEquals("1", Store.load(STAFF, 703L).getString("enable"));
        assertEquals(JobDispatcher.PROGRESS_FORM, lastShown(list).getFormId());
        assertEquals(Collections.singletonList("[批量同步]-员工占编信息任务完成"), list.shown("message"));
        // The first queued task's params must hold the business unit id in brackets, for example
        // "[" + BU + "]".
        assertTrue(Store.query(JobDispatcher.TASK_ENTITY, null, null).get(0).getString("params").contains("[" + BU + "]"));
    }

    /** A row's link opens the plan read-only in its own page; modify opens one selected plan for a change. */
    @Test
    void opensAPlanForViewingOrForAChange() {
        storedPlan(701L, thisYear(), YEAR, "1");
        // A second plan of this year with enable "10", used here only so that two rows can be
        // selected.
        save(STAFF, 702L, "name", "Other", "year", thisYear(), "enable", "10");
        ListView list = openList();

        list.clickLink("name", 701L);
        BaseShowParameter view = (BaseShowParameter) lastShown(list);
        // The view page id is the list's page id followed by the plan id, so each plan gets its
        // own page.
        assertEquals(Arrays.asList(STAFF, 701L, OperationStatus.VIEW, BillOperationStatus.VIEW, list.getPageId() + 701L),
                Arrays.asList(view.getFormId(), view.getPkId(), view.getStatus(), view.getBillStatus(), view.getPageId()));

        list.select(701L, 702L);
        // With two rows selected, modify only shows a tip and opens nothing for a change.
        list.invokeOperation("donothing_modify");
        assertEquals(Collections.singletonList("只能选择一条数据进行变更"), list.shown("tip"));

        list.select(701L);
        list.invokeOperation("donothing_modify");
        BaseShowParameter change = (BaseShowParameter) lastShown(list);
        // The caption is "变更编制信息-" followed by the plan name, and the opened view is in edit
        // status.
        assertEquals(Arrays.asList(STAFF, 701L, "变更编制信息-Plan", OperationStatus.EDIT),
                Arrays.asList(change.getFormId(), change.getPkId(), change.getCaption(), list.lastShownView().status));
    }

    /** The remaining staff opens for one enabled plan of this year or later; other selections get a tip. */
    @Test
    void opensTheRemainingStaffOfOneEnabledPlanOfThisYear() {
        storedPlan(701L, thisYear(), YEAR, "1");
        save(STAFF, 702L, "name", "Past", "year", yearsAgo(1), "enable", "1");
        save(STAFF, 703L, "name", "Draft", "year", thisYear(), "enable", "10");
        ListView list = openList();

        // Five calls: none selected, two selected, the draft 703, last year's 702, then 701. The
        // first four each leave one tip in that order, and only the fifth opens the remaining
        // staff list.
        list.invokeOperation("donothing_openreport");
        list.select(701L, 702L);
        list.invokeOperation("donothing_openreport");
        list.select(703L);
        list.invokeOperation("donothing_openreport");
        list.select(702L);
        list.invokeOperation("donothing_openreport");
        list.select(701L);
        list.invokeOperation("donothing_openreport");

        assertEquals(Arrays.asList("请选择需要查询的编制信息", "不支持批量查询，请重新选择编制信息", "未启用的编制信息不能查询使用情况",
                "该功能开发中，敬请期待"), list.shown("tip"));
        ListShowParameter remain = (ListShowParameter) lastShown(list);
        assertEquals("haos_remainstafflist", remain.getBillFormId());
        // The plan id reaches the remaining staff list as the custom param "staff" and is read
        // there as a Long.
        assertEquals(701L, (Long) remain.getCustomParam("staff"));
    }

    /** Delete shows its result as its option says: a toast, a tip, or the result page that refreshes the list on close. */
    @Test
    void showsTheDeleteResultAsItsOptionSays() {
        ListView list = openList();
        // With no option, delete shows a success toast and refreshes once.
        list.invokeOperation("donothing_delete");
        assertEquals(Collections.singletonList("删除成功"), list.shown("success"));
        assertEquals(1, list.refreshCount);

        // With showConfirm "true", the option's message becomes a tip and the list refreshes
        // again, to 2.
        list.invokeOperation("donothing_delete", deleteOption("true"));
        assertEquals(Collections.singletonList("1 deleted"), list.shown("tip"));
        assertEquals(2, list.refreshCount);

        // With showConfirm "false", the option's title and message go to bos_operationresult as
        // title and errorMsg. The list refreshes only when that page closes, from 2 to 3.
        list.invokeOperation("donothing_delete", deleteOption("false"));
        FormShowParameter resultPage = lastShown(list);
        assertEquals(Arrays.asList("bos_operationresult", "Result", "1 deleted"), Arrays.asList(resultPage.getFormId(),
                resultPage.getCustomParam("title"), resultPage.getCustomParam("errorMsg")));
        assertEquals(2, list.refreshCount);
        list.lastShownView().close();
        assertEquals(3, list.refreshCount);
    }

    /**
     * Builds the option variables (title, message, showConfirm) that delete reads to choose how to
     * report.
     */
    private static OperateOption deleteOption(String showConfirm) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("title", "Result");
        option.setVariableValue("message", "1 deleted");
        option.setVariableValue("showConfirm", showConfirm);
        return option;
    }
}
