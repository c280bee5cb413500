/*
 * Exercises the cycle-copy dialogs opened from the staff form. Each test builds a month plan,
 * selects grid rows, runs a copy operation and fills the dialog's source month, target months and
 * sametimecopy flag. It then clicks OK and reads the counts back from the staff model, or reads
 * the months the dialog offers as targets. StaffMainFixture.setUp runs before every test, so each
 * test starts from the fixture's stored data, and any rule config or parameter a test changes does
 * not leak into the next test.
 */
package kd.hr.haos.formplugin.web.staff.form;

import static kd.hr.haos.formplugin.web.staff.StaffMainFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.haos.formplugin.web.staff.StaffMainFixture;

class OrgStaffEntryCopyEditTest {

    @BeforeEach
    void setUp() {
        StaffMainFixture.setUp();
    }

    /** A new month plan of the business unit (use orgs A, B, C); A has 5 in January and its position 2. */
    private static FormView monthPlan() {
        // Rewrites rule config 600 with the MONTH cycle, so the new plan opens as a monthly plan
        // and its bmonthstaffN and cmonthstaffN fields exist to copy between.
        save("haos_staffruleconfig", 600L, "org", BU, "year", thisYear(), "enable", "1", "staffcycle", MONTH,
                "staffproject", PROJECT);
        FormView view = openNew(STAFF);
        // The single row index is the use-org row, so January of row 0 (A) gets 5.
        view.getModel().setValue("bmonthstaff1", 5, 0);
        // The second index selects a position row under use-org row 0, so A's first position row
        // gets 2 in January.
        view.getModel().setValue("cmonthstaff1", 2, 0, 0);
        return view;
    }

    /** Opens the copy dialog of the staff form through its operation, after selecting rows of a grid. */
    private static FormView openCopy(FormView staff, String grid, String operation, int... rows) {
        ((EntryGrid) staff.getControl(grid)).selectRows(rows);
        // The copy reads the grid selection made just before, and lastShownView returns the dialog
        // this operation opened, so both calls must follow the selectRows call.
        staff.invokeOperation(operation);
        return staff.lastShownView();
    }

    private static void fill(FormView dialog, String source, String targets, boolean sameTimeCopy) {
        // The targets value is the multi-combo string: ",2,3," names February and March, and "2"
        // names February alone.
        dialog.changeValue("sourcecycle", source);
        dialog.changeValue("targetcycle", targets);
        dialog.changeValue("sametimecopy", sameTimeCopy);
    }

    private static List<String> targetItems(FormView dialog) {
        // Keeps the combo order, so the tests can compare the offered months with an ordered list.
        return ((MulComboEdit) dialog.getControl("targetcycle")).getComboItems().stream().map(ComboItem::getValue)
                .collect(Collectors.toList());
    }

    private static DynamicObject useOrgRow(FormView staff, int row) {
        return staff.getModel().getEntryEntity("bentryentity").get(row);
    }

    /** The use-org copy writes January into February and March of the selected row and its position row. */
    @Test
    void copiesAMonthOfTheSelectedUseOrgRows() {
        FormView staff = monthPlan();
        FormView dialog = openCopy(staff, "bentryentity", "copy_useorgdetail", 0);
        assertEquals("haos_useorgcyclecopy", dialog.getFormShowParameter().getFormId());

        // January goes into months 2 and 3, and sametimecopy true also carries the position rows
        // along, which is why A's position row gets 2 in March.
        fill(dialog, "1", ",2,3,", true);
        dialog.click("btnok");

        // Twelve months less the source month leave 11 targets, and January is not among them.
        assertEquals(11, targetItems(dialog).size());
        assertFalse(targetItems(dialog).contains("1"));
        DynamicObject useOrgA = useOrgRow(staff, 0);
        assertEquals(5, useOrgA.get("bmonthstaff2"));
        assertEquals(5, useOrgA.get("bmonthstaff3"));
        assertEquals(2, useOrgA.getDynamicObjectCollection("centryentity").get(0).get("cmonthstaff3"));
        // Row 1 (B) was not selected, so its February stays empty.
        assertNull(useOrgRow(staff, 1).get("bmonthstaff2"));
        assertTrue(dialog.closed);
        // The dialog pushed its changes to the parent staff view before closing.
        assertTrue(dialog.sentActions.contains(staff));
    }

    /** Months that hold counts already are overwritten only after a confirm; cancel keeps the dialog open. */
    @Test
    void confirmsBeforeOverwritingFilledMonths() {
        FormView staff = monthPlan();
        // February of A already holds 9, so copying January into it needs a confirm.
        staff.getModel().setValue("bmonthstaff2", 9, 0);
        FormView dialog = openCopy(staff, "bentryentity", "copy_useorgdetail", 0);
        fill(dialog, "1", "2", false);

        dialog.click("btnok");
        // After Cancel the 9 stays and the dialog stays open, so a second OK click is possible.
        dialog.answerConfirm(MessageBoxResult.Cancel);
        assertEquals(9, useOrgRow(staff, 0).get("bmonthstaff2"));
        assertFalse(dialog.closed);

        dialog.click("btnok");
        dialog.answerConfirm(MessageBoxResult.Yes);

        // Each OK click raises the same overwrite prompt, so it appears twice.
        assertEquals(Arrays.asList("将覆盖目标周期原有编制数据，请确认是否需要复制？", "将覆盖目标周期原有编制数据，请确认是否需要复制？"),
                dialog.shown("confirm"));
        assertEquals(5, useOrgRow(staff, 0).get("bmonthstaff2"));
        assertTrue(dialog.closed);
    }

    /** The dimension copy works on the selected rows of the current tab and, with sametimecopy, the org team's row. */
    @Test
    void copiesAMonthOfTheSelectedJobRowsAndTheOrgTeamRow() {
        FormView staff = monthPlan();
        // Setting orgteam to A focuses that use org, so the job grid shows A's job rows.
        staff.changeValue("orgteam", ORG_A);
        ((Tab) staff.getControl("tabap")).selectTab("tabpage_job");
        staff.getModel().setValue("dmonthstaff1", 1, 0, 0);
        ((EntryGrid) staff.getControl("bentryentity")).selectRows(0);
        FormView dialog = openCopy(staff, "dentryentity", "copy_muldimendetail", 0);
        assertEquals("haos_multicyclecopy", dialog.getFormShowParameter().getFormId());

        // With sametimecopy true, April of the job row gets 1 and the org team row A gets 5 from
        // its January. A's position row stays empty because only the current tab's dimension rows
        // are copied.
        fill(dialog, "1", "4", true);
        dialog.click("btnok");

        DynamicObject useOrgA = useOrgRow(staff, 0);
        assertEquals(1, useOrgA.getDynamicObjectCollection("dentryentity").get(0).get("dmonthstaff4"));
        assertEquals(5, useOrgA.get("bmonthstaff4"));
        assertNull(useOrgA.getDynamicObjectCollection("centryentity").get(0).get("cmonthstaff4"));
        assertTrue(dialog.closed);
    }

    /** On the job tab, a selected job row that holds counts in a target month is overwritten only after a confirm. */
    @Test
    void confirmsBeforeOverwritingFilledMonthsOfAJobRow() {
        FormView staff = monthPlan();
        ((Tab) staff.getControl("tabap")).selectTab("tabpage_job");
        staff.getModel().setValue("dmonthstaff1", 1, 0, 0);
        // April of the job row already holds 7. The confirm below is never answered, so the 7
        // stays and the dialog remains open.
        staff.getModel().setValue("dmonthstaff4", 7, 0, 0);
        ((EntryGrid) staff.getControl("bentryentity")).selectRows(0);
        FormView dialog = openCopy(staff, "dentryentity", "copy_muldimendetail", 0);
        fill(dialog, "1", "4", false);

        dialog.click("btnok");

        assertEquals(1, dialog.shown("confirm").size());
        assertEquals(7, useOrgRow(staff, 0).getDynamicObjectCollection("dentryentity").get(0).get("dmonthstaff4"));
        assertFalse(dialog.closed);
    }

    /**
     * An enabled month plan of this year offers only this and later months as targets, unless the org's parameter
     * allows changing past months.
     */
    @Test
    void offersOnlyOpenMonthsOfAnEnabledPlanOfThisYear() {
        storedPlan(700L, thisYear(), MONTH, "1");
        FormView staff = openStored(STAFF, 700L, OperationStatus.EDIT);
        FormView dialog = openCopy(staff, "bentryentity", "copy_useorgdetail", 0);
        // The open months depend on today's date: in May, for example, they run from 5 to 12.
        List<String> openMonths = IntStream.rangeClosed(LocalDate.now().getMonthValue(), 12).mapToObj(String::valueOf)
                .collect(Collectors.toList());
        assertEquals(openMonths, targetItems(dialog));
        dialog.changeValue("sourcecycle", "12");
        // Picking December as the source does not change the offered list.
        assertEquals(openMonths, targetItems(dialog));

        SystemParamServiceHelper.put("haos", BU, "staffpastmonthmodify", Boolean.TRUE);
        // This opens a second dialog on the same staff view after the parameter is on. It offers
        // no targets until a source is chosen, and then it offers all the other months: December
        // as the source leaves 1 to 11.
        FormView free = openCopy(staff, "bentryentity", "copy_useorgdetail", 0);
        assertTrue(targetItems(free).isEmpty());
        free.changeValue("sourcecycle", "12");
        assertEquals(IntStream.rangeClosed(1, 11).mapToObj(String::valueOf).collect(Collectors.toList()), targetItems(free));
    }
}
