package kd.hr.haos.opplugin.web.custroleemp;

import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.DEPEMP;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.HR;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.LEAD;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.OUT;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.OUTPERSON;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.PAY;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.REL;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.assertSuccess;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.day;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.load;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.messages;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.query;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.relation;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.run;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;
import kd.hr.haos.opplugin.web.customrole.CustomOpsFixture;

/** The member import's operations on its rows (haos_cusempposorgrel). */
class ImportPersonOpTest {
    private static final long CLERK = 831L;

    @BeforeEach
    void setUp() {
        CustomOpsFixture.setUp();
        CustomOpsFixture.role(LEAD, "R01", "Lead", HR);
        CustomOpsFixture.role(CLERK, "R02", "Clerk", PAY);
    }

    /** An imported row: a role of a team held by the employee of a position (outPerNumber null) or an outside person. */
    private static DynamicObject row(long depEmp, String outPerNumber, long orgTeam, long role) {
        DynamicObject row = Store.newObject(REL);
        row.set("datasource", depEmp != 0L);
        row.set("depemp", depEmp == 0L ? null : depEmp);
        row.set("outpernumber", outPerNumber);
        row.set("name", "Zhao");
        row.set("orgteam", orgTeam);
        row.set("customorole", role);
        row.set("startdate", day("2024-01-01"));
        return row;
    }

    /** A row of a new outside person; the person is made, the relation runs open-ended from index 1. */
    @Test
    void anImportedOutsidePersonIsBroughtIn() {
        assertSuccess(run("import_addperson", REL, row(0L, "OP03", HR, LEAD)));

        DynamicObject person = query(OUT, "number", "OP03").get(0);
        DynamicObject relation = query(REL, "outperson", person.getLong("id")).get(0);
        assertEquals(Arrays.asList(day("2999-12-31"), 1, "1", "1"), Arrays.asList(relation.getDate("sysenddate"),
                relation.getInt("index"), relation.getString("businessstatus"), relation.getString("datastatus")));
    }

    /** Two rows of one new outside person: one person is made and both relations point to it. */
    @Test
    void twoRowsOfOneNewOutsidePersonMakeOnePerson() {
        assertSuccess(run("import_addperson", REL, row(0L, "OP03", HR, LEAD), row(0L, "OP03", PAY, CLERK)));

        assertEquals(1, query(OUT, "number", "OP03").size());
        assertEquals(2, query(REL, "outperson", query(OUT, "number", "OP03").get(0).getLong("id")).size());
    }

    /** Employee rows: a role of another team, a position out of effect, a held role, dates in reverse. */
    @Test
    void employeeRowsAreChecked() {
        relation(860L, 0L, HR, LEAD, "2020-01-01", "2999-12-31");
        save("hrpi_depemp", 843L, "employee", 844L, "person", CustomOpsFixture.PERSON, "businessstatus", "0");
        DynamicObject reversed = row(DEPEMP, null, PAY, CLERK);
        reversed.set("sysenddate", day("2023-12-31"));

        assertEquals(Arrays.asList("任职结束日期不能小于任职开始日期。", "角色不在该组织下。", "该人员业务状态已经失效。",
                "Li Lei担任Lead已存在，请修改。"),
                messages(run("import_addperson", REL, reversed, row(DEPEMP, null, PAY, LEAD), row(843L, null, PAY, CLERK),
                        row(DEPEMP, null, HR, LEAD))));
    }

    /** Outside person rows: a missing number, a role of another team, a held role. */
    @Test
    void outsidePersonRowsAreChecked() {
        relation(861L, OUTPERSON, HR, LEAD, "2020-01-01", "2999-12-31");

        assertEquals(Arrays.asList("人员ID不能为空。", "角色不在该组织下。", "OP01担任Lead已存在，请修改。"),
                messages(run("import_addperson", REL, row(0L, null, HR, LEAD), row(0L, "OP01", PAY, LEAD),
                        row(0L, "OP01", HR, LEAD))));
    }

    /** An outside person's row brought in again: its new version, the person's new details and name. */
    @Test
    void aReimportedRowUpdatesTheRelationAndThePerson() {
        relation(861L, OUTPERSON, HR, LEAD, "2020-01-01", "2999-12-31");
        relation(863L, OUTPERSON, PAY, CLERK, "2020-01-01", "2999-12-31");
        DynamicObject row = load(REL, 861L);
        row.set("outpernumber", "OP01");
        row.set("name", "Wang Wu");
        row.set("phone", "333");
        row.set("perdesc", "Auditor");
        row.set("sysenddate", day("2030-12-31"));

        assertSuccess(run("import_updperson", REL, row));

        assertEquals(day("2030-12-31"), load(REL, 861L).getDate("sysenddate"));
        assertEquals("Wang Wu", load(REL, 863L).getString("name"));
        DynamicObject person = load(OUT, OUTPERSON);
        assertEquals(Arrays.asList("Wang Wu", "333", "Auditor"), Arrays.asList(person.getString("name"),
                person.getString("phone"), person.getString("description")));
    }
}
