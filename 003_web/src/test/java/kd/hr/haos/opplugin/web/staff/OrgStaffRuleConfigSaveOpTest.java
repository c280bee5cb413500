/*
 * Checks that the "save" and "saveforchange" operations on a staff rule config create one pending
 * staffing plan per new rule row, with its use-org rows, position and labor relation type entries,
 * and detail records. Each test rebuilds the fixture data, builds configs with ruleConfig, runs
 * the operation through run and reads the results back with Store.load and query. A negative org
 * id passed to ruleConfig marks that row as including subordinates, so -SALES also brings in East.
 * The last three tests cover the validator that the save adds: a second enabled config for the
 * same org and year, a missing code rule, and overlapping org ranges are refused.
 */
package kd.hr.haos.opplugin.web.staff;

import static kd.hr.haos.opplugin.web.staff.StaffOpsFixture.EAST;
import static kd.hr.haos.opplugin.web.staff.StaffOpsFixture.POSITION;
import static kd.hr.haos.opplugin.web.staff.StaffOpsFixture.PROJECT;
import static kd.hr.haos.opplugin.web.staff.StaffOpsFixture.SALES;
import static kd.hr.haos.opplugin.web.staff.StaffOpsFixture.assertSuccess;
import static kd.hr.haos.opplugin.web.staff.StaffOpsFixture.messages;
import static kd.hr.haos.opplugin.web.staff.StaffOpsFixture.query;
import static kd.hr.haos.opplugin.web.staff.StaffOpsFixture.reload;
import static kd.hr.haos.opplugin.web.staff.StaffOpsFixture.ruleConfig;
import static kd.hr.haos.opplugin.web.staff.StaffOpsFixture.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.standin.Store;

/** Saving a staff rule config makes a pending staffing plan per new rule row (OrgStaffRuleConfigSaveOp). */
class OrgStaffRuleConfigSaveOpTest {
    /**
     * Entity key of the rule config, used for every operation run and every load in this class.
     */
    private static final String CONFIG = "haos_staffruleconfig";

    @BeforeEach
    void setUp() {
        // Clears Store and Sql and reloads BU, Sales, East, the position, the labor relation
        // types, the staff project and code rule 700, so no test sees another test's records.
        StaffOpsFixture.setUp();
    }

    /** A row for Sales with its subordinates gives a plan over Sales and East, with East under Sales and its details. */
    @Test
    void saveMakesAPendingPlanForTheRowAndChangeDeletesThePlanOfARemovedRow() {
        // One row with Sales; the negative id sets includesub on the row, so Sales' child East is
        // covered as well.
        DynamicObject config = ruleConfig(new long[] {-SALES});

        // The loads below read config's id, so this test relies on the save setting the id on the
        // object passed in.
        assertSuccess(run("save", CONFIG, config));

        DynamicObject row = Store.load(CONFIG, config.getLong("id")).getDynamicObjectCollection("entryentity").get(0);
        DynamicObject staff = Store.load("haos_staff", row.getLong("refstaff.id"));
        // The name is the org name followed by the config's year, 2025, and the fixed suffix.
        assertEquals("Sales2025年编制信息", staff.getString("name"));
        // Code rule 700 has prefix STF, and this is the first plan numbered in the test.
        assertEquals("STF0001", staff.getString("number"));
        // "10" is pending enable, as in the fixture's staff helper, where "1" means enabled.
        assertEquals("10", staff.getString("enable"));
        assertEquals(PROJECT, staff.getLong("staffproject.id"));
        DynamicObjectCollection useOrgRows = staff.getDynamicObjectCollection("bentryentity");
        // Sales comes first and East follows, because includesub expands the row to Sales'
        // subordinates.
        assertEquals(Arrays.asList(SALES, EAST), useOrgRows.stream().map(r -> r.getLong("buseorg.id")).collect(Collectors.toList()));
        assertEquals(0L, useOrgRows.get(0).getLong("pid"));
        // East's pid holds the id of the Sales row, so East stays under Sales in the plan's tree;
        // Sales itself has pid 0.
        assertEquals(useOrgRows.get(0).getLong("id"), useOrgRows.get(1).getLong("pid"));
        // POSITION belongs to East, so it shows up under East's row.
        assertEquals(Collections.singletonList(POSITION), ids(useOrgRows.get(1), "centryentity", "cdutyworkrole"));
        // Only 601 and 602 appear, because 603 is stored with enable "0".
        assertEquals(Arrays.asList(601L, 602L), ids(useOrgRows.get(0), "eentryentity", "elaborreltype"));
        // One use-org detail is stored for each of the two use-org rows.
        assertEquals(2, query("haos_useorgdetail", "staff", staff.getLong("id")).size());
        assertEquals(5, query("haos_muldimendetail", "staff", staff.getLong("id")).size());

        DynamicObject changed = Store.load(CONFIG, config.getLong("id"));
        // Clearing the rows and adding a plain East row makes the change save drop the Sales row
        // and add a new one.
        changed.getDynamicObjectCollection("entryentity").clear();
        StaffOpsFixture.addRow(changed, EAST);
        assertSuccess(run("saveforchange", CONFIG, changed));

        // The plan of the removed row is deleted, and so are its use-org details.
        assertNull(Store.load("haos_staff", staff.getLong("id")));
        assertTrue(query("haos_useorgdetail", "staff", staff.getLong("id")).isEmpty());
        DynamicObject newRow = Store.load(CONFIG, config.getLong("id")).getDynamicObjectCollection("entryentity").get(0);
        assertEquals("East2025年编制信息", newRow.getString("refstaff.name"));
        // The code rule continues from the first plan, so the new plan gets number 0002.
        assertEquals("STF0002", newRow.getString("refstaff.number"));
    }

    /** New rows get their ids before the save groups them: each row of a new config makes its own plan. */
    @Test
    void eachNewRowMakesItsOwnPlan() {
        // Two rows without subordinates in one new config.
        DynamicObject config = ruleConfig(new long[] {SALES}, new long[] {EAST});

        assertSuccess(run("save", CONFIG, config));

        // Each row gets its own plan, named after its own org, in row order.
        assertEquals(Arrays.asList("Sales2025年编制信息", "East2025年编制信息"), Store.load(CONFIG, config.getLong("id"))
                .getDynamicObjectCollection("entryentity").stream().map(r -> r.getString("refstaff.name"))
                .collect(Collectors.toList()));
    }

    /** Two configs of the org saved together: East under Sales keeps its parent row and each plan its own rows. */
    @Test
    void configsOfTheSameOrgSavedTogetherKeepTheirOwnUseOrgRows() {
        DynamicObject east = ruleConfig(new long[] {EAST});
        DynamicObject sales = ruleConfig(new long[] {-SALES});
        // Giving the Sales config the year 2026 keeps the two configs from clashing on org and
        // year.
        sales.set("year", StaffOpsFixture.day("2026-01-01"));

        // Both configs go through a single save run.
        assertSuccess(run("save", CONFIG, east, sales));

        DynamicObject eastStaff = Store.load("haos_staff", Store.load(CONFIG, east.getLong("id"))
                .getDynamicObjectCollection("entryentity").get(0).getLong("refstaff.id"));
        DynamicObjectCollection salesRows = Store.load("haos_staff", Store.load(CONFIG, sales.getLong("id"))
                .getDynamicObjectCollection("entryentity").get(0).getLong("refstaff.id")).getDynamicObjectCollection("bentryentity");
        assertEquals(Arrays.asList(SALES, EAST), salesRows.stream().map(r -> r.getLong("buseorg.id")).collect(Collectors.toList()));
        // East's row stays under Sales in the Sales plan, even though East's own config is saved
        // in the same run.
        assertEquals(salesRows.get(0).getLong("id"), salesRows.get(1).getLong("pid"));
        // East's plan keeps only its own use-org detail and does not take the Sales plan's rows.
        assertEquals(1, query("haos_useorgdetail", "staff", eastStaff.getLong("id")).size());
    }

    /** The checks of OrgStaffRuleConfigValidator, which the save operation adds. */
    @Test
    void anEnabledConfigOfTheOrgAndYearAMissingCodeRuleAndOverlappingOrgRangesAreRefused() {
        DynamicObject enabled = ruleConfig(new long[] {SALES});
        // An enabled config of BU for 2025 is stored before the duplicate is tried.
        assertSuccess(run("save", CONFIG, enabled));
        // A second config of the same org and year is refused; the message names BU and the year.
        assertEquals(Collections.singletonList("BU在2025内已配置编制规则，不可重复配置"),
                messages(run("save", CONFIG, ruleConfig(new long[] {EAST}))));
        // Saved again, the enabled config is the only one of its org and year.
        assertSuccess(run("saveforchange", CONFIG, reload(CONFIG, enabled)));

        // Deleting the config removes the clash, and deleting code rule 700 leaves haos_staff with
        // no code rule, so the next save fails on the code rule check alone.
        Store.delete(CONFIG, enabled.getLong("id"));
        Store.delete("bos_coderule", 700L);
        assertEquals(Collections.singletonList("请先启用编制信息的编码规则"),
                messages(run("save", CONFIG, ruleConfig(new long[] {SALES}))));
    }

    /** An enabled config moved to the year of another enabled config of its org clashes with it. */
    @Test
    void anEnabledConfigMovedToTheYearOfAnotherIsRefused() {
        assertSuccess(run("save", CONFIG, ruleConfig(new long[] {SALES})));
        DynamicObject next = ruleConfig(new long[] {SALES});
        next.set("year", StaffOpsFixture.day("2026-01-01"));
        // Saving for 2026 does not clash with the 2025 config.
        assertSuccess(run("save", CONFIG, next));

        DynamicObject changed = Store.load(CONFIG, next.getLong("id"));
        // Moving the stored 2026 config back to 2025 makes it clash with the first config.
        changed.set("year", StaffOpsFixture.day("2025-01-01"));
        assertEquals(Collections.singletonList("BU在2025内已配置编制规则，不可重复配置"),
                messages(run("saveforchange", CONFIG, changed)));
    }

    /** A row under a row that includes subordinates overlaps it, in the same save or added to a saved config. */
    @Test
    void aRowUnderARowWithSubordinatesIsRefused() {
        // In one save, East under a Sales row that includes subordinates is refused with a single
        // message naming both orgs.
        assertEquals(Collections.singletonList("East为Sales的下级，组织范围重合，请修改"),
                messages(run("save", CONFIG, ruleConfig(new long[] {-SALES}, new long[] {EAST}))));

        DynamicObject config = ruleConfig(new long[] {-SALES});
        assertSuccess(run("save", CONFIG, config));
        DynamicObject changed = Store.load(CONFIG, config.getLong("id"));
        // The same overlap is refused when East is added to a config that is already stored.
        StaffOpsFixture.addRow(changed, EAST);
        assertEquals(Collections.singletonList("East为Sales的下级，组织范围重合，请修改"),
                messages(run("saveforchange", CONFIG, changed)));
    }

    /**
     * Collects the base data ids of a plan entry's rows, sorted so that row order does not matter.
     * Each id is read as field.id, or as field_id when field.id is 0; a row with neither gives 0.
     */
    private static List<Long> ids(DynamicObject useOrgRow, String entry, String field) {
        return useOrgRow.getDynamicObjectCollection(entry).stream().map(r -> r.getLong(field + ".id") != 0L
                ? r.getLong(field + ".id") : r.getLong(field + "_id")).sorted().collect(Collectors.toList());
    }
}
