/*
 * Imports three rows whose start dates each break a rule and checks the refusal messages in order.
 * setUp moves Sales' first joining date to 2024-03-01, after the project start. That way the
 * project rule and the joining rule give different dates for Sales.
 */
package kd.hr.haos.opplugin.web.structproject.validator;

import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.EAST;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.HEAD;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.SALES;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.day;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.importRow;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.messages;
import static kd.hr.haos.opplugin.web.structproject.StructOpsFixture.runImport;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;
import kd.hr.haos.opplugin.web.structproject.StructOpsFixture;

/** The start date of imported rows (OtherStructProjectOrgImportStartDateValidator). */
class OtherStructProjectOrgImportStartDateValidatorTest {

    @BeforeEach
    void setUp() {
        StructOpsFixture.setUp();
        // Sales first joined the project on 2024-03-01.
        DynamicObject salesRow = Store.load("haos_adminorgstruct", SALES + 1000L);
        // firstbsed is the date that the joining message quotes.
        salesRow.set("firstbsed", day("2024-03-01"));
        Store.save(salesRow);
    }

    /** Not after today, not before the project's start, not before the org first joined the project. */
    @Test
    void theStartDateMustLieBetweenTheOrgsJoiningAndToday() {
        DynamicObject east = importRow(EAST, SALES);
        // One day (86,400,000 ms) after now, so later than today.
        east.set("bsed", new Date(System.currentTimeMillis() + 86_400_000L));
        DynamicObject head = importRow(HEAD, 0L);
        // One day before the project's effdt of 2024-01-01. Head also first joined on that day, so
        // this breaks two rules and yields two messages.
        head.set("bsed", day("2023-12-31"));
        DynamicObject sales = importRow(SALES, HEAD);
        // After the project start but before Sales joined on 2024-03-01, so only the joining rule
        // fails.
        sales.set("bsed", day("2024-02-01"));

        // Messages follow row order, and for Head the project rule comes before the joining rule.
        assertEquals(Arrays.asList("生效日期不能晚于当前日期。", "生效日期不能早于矩阵架构的生效日期2024-01-01。",
                "生效日期不能早于该组织首次加入该架构的日期2024-01-01。",
                "生效日期不能早于该组织首次加入该架构的日期2024-03-01。"), messages(runImport(east, head, sales)));
    }
}
