/*
 * Runs the staff form's entry import through importEntry. Each test passes a file map from an
 * import entry key to rows built by the row and number helpers. The returned event args hold the
 * row errors, keyed by entry and then by row number, and the tests compare them with the expected
 * messages. The rows and rowOf helpers then read the imported counts under a use-org row, so each
 * test checks both what was refused and what actually reached the page.
 */
package kd.hr.haos.formplugin.web.staff.form;

import static kd.hr.haos.formplugin.web.staff.StaffMainFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforeImportEntryEventArgs;
import kd.bos.form.plugin.importentry.resolving.ImportEntryData;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.haos.formplugin.web.staff.StaffMainFixture;

class OrgStaffEntryImportPluginTest {

    @BeforeEach
    void setUp() {
        StaffMainFixture.setUp();
    }

    /** A reference cell of the file: the record given by its number. */
    private static JSONObject number(String number) {
        // A reference cell names number as the property to match and carries the number to look
        // up.
        JSONObject cell = new JSONObject();
        cell.put("importprop", "number");
        cell.put("number", number);
        return cell;
    }

    /** A row of the file: its row number and cells (field, value, ...). */
    private static ImportEntryData row(int rowNum, Object... cells) {
        JSONObject data = new JSONObject();
        data.put("rowNum", rowNum);
        // The cells alternate field name and value. An odd count would read past the end at
        // cells[i + 1] and throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < cells.length; i += 2) {
            data.put((String) cells[i], cells[i + 1]);
        }
        // rowNum is the file row number that the import uses as the key of its row errors.
        return new ImportEntryData(data);
    }

    private static Map<String, List<ImportEntryData>> file(String entry, ImportEntryData... rows) {
        Map<String, List<ImportEntryData>> source = new LinkedHashMap<>();
        // The rows are copied into an ArrayList so that the list can grow or shrink, which the
        // fixed-size list from Arrays.asList cannot.
        source.put(entry, new ArrayList<>(Arrays.asList(rows)));
        return source;
    }

    private static DynamicObjectCollection rows(FormView staff, int useOrgRow, String entry) {
        // The first index picks the use-org row; the entry key then picks its position, job or
        // labor child rows.
        return staff.getModel().getEntryEntity("bentryentity").get(useOrgRow).getDynamicObjectCollection(entry);
    }

    private static DynamicObject rowOf(DynamicObjectCollection rows, String keyField, long id) {
        // Returns null when no row holds the id, so a missing row makes the following get call
        // throw NullPointerException.
        return rows.stream().filter(row -> row.getLong(keyField + ".id") == id).findFirst().orElse(null);
    }

    /** Job rows read from a file join the use orgs they name; a row with an unknown job is reported. */
    @Test
    void importsJobRowsIntoTheirUseOrgs() {
        FormView staff = openNew(STAFF);

        BeforeImportEntryEventArgs result = staff.importEntry("importmuldimendetail", file("dentryentity_import",
                row(2, "duseorg_import", number("A"), "djob_import", number("J02"), "dyearstaff_import", 3),
                row(3, "duseorg_import", number("AB"), "djob_import", number("J01"), "dyearstaff_import", 2),
                row(4, "duseorg_import", number("A"), "djob_import", number("J99"), "dyearstaff_import", 1)));

        // Only row 4 fails, because J99 names no job; rows 2 and 3 are imported.
        assertEquals(Collections.singletonMap("dentryentity_import", Collections.singletonMap(4, "职位编码填写不正确，请修改;")),
                result.getRowErrors());
        // Number A resolves to use-org row 0 and number AB to row 1.
        assertEquals(3, rowOf(rows(staff, 0, "dentryentity"), "djob", JOB_2).get("dyearstaff"));
        assertEquals(2, rowOf(rows(staff, 1, "dentryentity"), "djob", JOB).get("dyearstaff"));
        // A keeps its preset job row and gains J02, giving 2 rows; the refused J99 adds nothing.
        assertEquals(2, rows(staff, 0, "dentryentity").size());
        // The staging entry the file was read into is empty once the rows are moved.
        assertTrue(staff.getModel().getEntryEntity("dentryentity_import").isEmpty());
    }

    /** Use-org rows of a file update the counts of the page's use orgs; unknown and missing use orgs are reported. */
    @Test
    void importsUseOrgCountsIntoThePageRows() {
        FormView staff = openNew(STAFF);

        BeforeImportEntryEventArgs result = staff.importEntry("importuseorgdetail", file("bentryentity_import",
                row(2, "buseorg_import", number("AB"), "byearstaff_import", 7),
                row(3, "buseorg_import", number("ZZ"), "byearstaff_import", 1),
                row(4, "byearstaff_import", 1)));

        Map<Integer, String> errors = new HashMap<>();
        errors.put(3, "使用组织不在编制信息的使用组织中，请修改;");
        errors.put(4, "使用组织未填写，请修改;");
        assertEquals(errors, result.getRowErrors().get("bentryentity_import"));
        // AB matches page row 1 (B), so its year count becomes 7, while ZZ matches no page row and
        // row 4 names no use org at all.
        assertEquals(7, staff.getModel().getValue("byearstaff", 1));
        assertNull(staff.getModel().getValue("byearstaff", 0));
    }

    /** Use-org rows: a use org twice, a count that is no whole number, control fields against the header's rule. */
    @Test
    void refusesDuplicateUseOrgsBadCountsAndControlFieldsAgainstTheRule() {
        DynamicObject project = Store.load("haos_staffproject", PROJECT);
        // Turning on unitycontrolmode for the project is what makes row 5's control strategy and
        // elastic count be refused.
        project.set("unitycontrolmode", Boolean.TRUE);
        Store.save(project);
        FormView staff = openNew(STAFF);

        BeforeImportEntryEventArgs result = staff.importEntry("importuseorgdetail", file("bentryentity_import",
                row(2, "buseorg_import", number("A"), "byearstaff_import", 1),
                row(3, "buseorg_import", number("A"), "byearstaff_import", 2),
                row(4, "buseorg_import", number("AB"), "byearstaff_import", "1.5"),
                row(5, "buseorg_import", number("AC"), "bcontrolstrategy_import", "2", "belasticcount_import", 3)));

        Map<Integer, String> errors = result.getRowErrors().get("bentryentity_import");
        // Both rows that name A are reported, not only the second one.
        assertEquals("存在两行相同使用组织的数据[A]，请修改;", errors.get(2));
        assertEquals("存在两行相同使用组织的数据[A]，请修改;", errors.get(3));
        // The string "1.5" is no whole number, so row 4 is refused.
        assertEquals("年度编制数须为大于或等于0的整数;", errors.get(4));
        assertEquals("控制规则为统一控制模式，控编方式、弹性方式、弹性额度不允许修改;控编方式不是弹性控编时，弹性方式、弹性额度不允许填写;",
                errors.get(5));
        // Both of A's rows were refused, so A's year count stays empty.
        assertNull(staff.getModel().getValue("byearstaff", 0));
    }

    /** Dimension rows: a disabled job, a job outside the org's range, a job twice, an unknown use org, no job. */
    @Test
    void refusesDisabledForeignRepeatedAndMissingJobs() {
        // With enable "0" this job is disabled, which is the case that row 2 hits.
        save("hbjm_jobhr", 402L, "name", "Welder", "number", "J03", "enable", "0");
        save("bos_org", 101L, "name", "Factory");
        // J04 is created by org 101, outside the business unit, which is the case that row 3 hits.
        save("hbjm_jobhr", 403L, "name", "Pilot", "number", "J04", "enable", "1", "createorg", 101L);
        FormView staff = openNew(STAFF);

        BeforeImportEntryEventArgs result = staff.importEntry("importmuldimendetail", file("dentryentity_import",
                row(2, "duseorg_import", number("A"), "djob_import", number("J03")),
                row(3, "duseorg_import", number("A"), "djob_import", number("J04")),
                row(4, "duseorg_import", number("AB"), "djob_import", number("J01")),
                row(5, "duseorg_import", number("AB"), "djob_import", number("J01")),
                row(6, "duseorg_import", number("ZZ"), "djob_import", number("J01")),
                row(7, "duseorg_import", number("AC"))));

        Map<Integer, String> errors = new HashMap<>();
        errors.put(2, "职位已禁用，不允许导入;");
        errors.put(3, "数据不在用户权限范围内，不允许导入;");
        errors.put(4, "同一使用组织下存在两行相同的数据[J01]，请修改;");
        errors.put(5, "同一使用组织下存在两行相同的数据[J01]，请修改;");
        errors.put(6, "使用组织编码填写不正确，请修改;");
        errors.put(7, "职位未填写，请修改");
        assertEquals(errors, result.getRowErrors().get("dentryentity_import"));
    }

    /** A position must belong to the use org it is imported under (its number without POS_). */
    @Test
    void refusesAPositionUnderAnotherUseOrg() {
        DynamicObject seller = Store.load("hbpm_positionhr", POS_B);
        // The renumbered position answers to S01 in the file, and it belongs to B.
        seller.set("number", "POS_S01");
        Store.save(seller);
        FormView staff = openNew(STAFF);

        BeforeImportEntryEventArgs result = staff.importEntry("importmuldimendetail", file("centryentity_import",
                row(2, "cuseorg_import", number("A"), "cdutyworkrole_import", number("S01"), "cyearstaff_import", 1),
                row(3, "cuseorg_import", number("AB"), "cdutyworkrole_import", number("S01"), "cyearstaff_import", 4)));

        // Under A the position is refused; under AB (B) its count of 4 is written.
        assertEquals(Collections.singletonMap(2, "岗位编码填写不正确，请修改;"), result.getRowErrors().get("centryentity_import"));
        assertEquals(4, rowOf(rows(staff, 1, "centryentity"), "cdutyworkrole", POS_B).get("cyearstaff"));
    }

    /** Past months of a plan that was enabled are refused unless the org's parameter allows changing them. */
    @Test
    void refusesPastMonthsOfAnEnabledPlanUnlessAllowed() {
        // The stored monthly plan is of last year, so February is a past month.
        storedPlan(700L, yearsAgo(1), MONTH, "1");
        FormView staff = openStored(STAFF, 700L, OperationStatus.EDIT);

        BeforeImportEntryEventArgs refused = staff.importEntry("importuseorgdetail", file("bentryentity_import",
                row(2, "buseorg_import", number("AB"), "bmonthstaff2_import", 3)));
        // The same view imports the same row again once the business unit allows changing past
        // months.
        SystemParamServiceHelper.put("haos", BU, "staffpastmonthmodify", Boolean.TRUE);
        BeforeImportEntryEventArgs allowed = staff.importEntry("importuseorgdetail", file("bentryentity_import",
                row(2, "buseorg_import", number("AB"), "bmonthstaff2_import", 3)));

        assertEquals(Collections.singletonMap(2, "2月为历史月份，编制数不允许修改;"), refused.getRowErrors().get("bentryentity_import"));
        assertTrue(allowed.getRowErrors().isEmpty());
        // The allowed import wrote 3 into February of use-org row 1.
        assertEquals(3, staff.getModel().getValue("bmonthstaff2", 1));
    }

    /** The import is refused before any file is read when the plan lacks its staff project. */
    @Test
    void refusesTheImportOfAPlanWithoutStaffProject() {
        FormView staff = openNew(STAFF);
        // With the staff project cleared, importEntry returns null and only the tip lists the
        // missing rule field.
        staff.getModel().getDataEntity().set("staffproject", null);

        assertNull(staff.importEntry("importuseorgdetail", file("bentryentity_import",
                row(2, "buseorg_import", number("AB"), "byearstaff_import", 7))));
        assertEquals(Collections.singletonList("有内容未按要求填写：控编规则;"), staff.shown("tip"));
    }
}
