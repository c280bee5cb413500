/*
 * Checks the "save" and "enable" operations on staff cases: a person's cases may not have
 * overlapping date ranges. Setup stores an audited, enabled case for person 900 from 2025-01-01 to
 * 2025-06-30, which the other cases are compared against. A case that starts on a day another case
 * starts or ends on counts as overlapping, and a null end date leaves the range open. Cases in the
 * same batch are compared with each other as well.
 */
package kd.hr.haos.opplugin.web.staff.validate;

import static kd.hr.haos.opplugin.web.staff.StaffOpsFixture.assertSuccess;
import static kd.hr.haos.opplugin.web.staff.StaffOpsFixture.day;
import static kd.hr.haos.opplugin.web.staff.StaffOpsFixture.messages;
import static kd.hr.haos.opplugin.web.staff.StaffOpsFixture.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;
import kd.hr.haos.opplugin.web.staff.StaffOpsFixture;

/**
 * Saving and enabling a staff case (StaffCaseSaveValidator, StaffCaseEnableValidator): a person's
 * cases may not overlap in their date ranges (both ends included; no end date is open-ended).
 */
class StaffCaseValidatorTest {
    /**
     * Entity key of staff cases; the two messages below are the expected overlap messages of save
     * and of enable.
     */
    private static final String CASE = "haos_staffcase";
    private static final String SAVE_OVERLAP = "当前生效日期范围内存在其他编制个例，不可重复设置。";
    private static final String ENABLE_OVERLAP = "所选编制个例生效日期范围与其他编制个例重复，不可启用。";
    /**
     * The audited case for person 900, loaded again after the audit so that it holds the stored
     * state.
     */
    private DynamicObject enabled;

    @BeforeEach
    void setUp() {
        StaffOpsFixture.setUp();
        StaffOpsFixture.save("hrpi_person", 900L, "name", "Li");
        StaffOpsFixture.save("hrpi_person", 901L, "name", "Wang");
        enabled = Store.save(staffCase(900L, "2025-01-01", "2025-06-30", "1"));
        // The case is stored first, so the audit runs on a record that already has an id.
        assertSuccess(run("audit", CASE, enabled));
        enabled = Store.load(CASE, enabled.getLong("id"));
    }

    private static DynamicObject staffCase(long person, String bsed, String bsled, String enable) {
        DynamicObject staffCase = Store.newObject(CASE);
        staffCase.set("person", person);
        staffCase.set("bsed", day(bsed));
        // A null end date is stored as null, making the range open-ended.
        staffCase.set("bsled", bsled == null ? null : day(bsled));
        staffCase.set("enable", enable);
        return staffCase;
    }

    @Test
    void aCaseAfterTheEnabledCaseIsSaved() {
        // Starts the day after the enabled case ends, so there is no overlap even with no end
        // date.
        DynamicObject later = staffCase(900L, "2025-07-01", null, "0");

        assertSuccess(run("save", CASE, later));

        assertEquals(day("2025-07-01"), Store.load(CASE, later.getLong("id")).getDate("bsed"));
    }

    /** A changed enabled case is not compared with its own stored range. */
    @Test
    void saveRefusesAReversedRangeAndOverlapsWithAnEnabledCaseOrInTheBatch() {
        assertEquals(Collections.singletonList("生效日期不能晚于失效日期。"),
                messages(run("save", CASE, staffCase(901L, "2025-05-01", "2025-04-30", "0"))));
        assertEquals(Collections.singletonList(SAVE_OVERLAP),
                messages(run("save", CASE, staffCase(900L, "2025-06-30", null, "0"))));
        assertEquals(Collections.nCopies(2, SAVE_OVERLAP), messages(run("save", CASE,
                staffCase(901L, "2025-01-01", "2025-03-31", "0"), staffCase(901L, "2025-03-31", null, "0"))));

        // Shortening the enabled case saves, because its own stored range is left out of the
        // check.
        enabled.set("bsled", day("2025-03-31"));
        assertSuccess(run("save", CASE, enabled));
    }

    @Test
    void aCaseAfterTheEnabledCaseIsEnabled() {
        // Stored before the enable, so that it has an id.
        DynamicObject later = Store.save(staffCase(900L, "2025-07-01", null, "0"));

        assertSuccess(run("enable", CASE, later));

        assertEquals("1", Store.load(CASE, later.getLong("id")).getString("enable"));
    }

    @Test
    void enableRefusesOverlapsWithAnEnabledCaseOrInTheBatch() {
        assertEquals(Collections.singletonList(ENABLE_OVERLAP),
                messages(run("enable", CASE, Store.save(staffCase(900L, "2024-01-01", "2025-01-01", "0")))));
        assertEquals(Arrays.asList(ENABLE_OVERLAP, ENABLE_OVERLAP), messages(run("enable", CASE,
                Store.save(staffCase(901L, "2025-01-01", null, "0")), Store.save(staffCase(901L, "2026-01-01", null, "0")))));
    }
}
