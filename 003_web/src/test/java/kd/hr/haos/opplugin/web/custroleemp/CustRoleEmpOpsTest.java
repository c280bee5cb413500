/*
 * Drives the member form's save (btnsave) and edit (his_rolemodify) and the list's archive
 * (tblperexit) on haos_cusempposorgrel, then checks the relations and outside person records left
 * in the store. One form record carries a member (the employee, or an outside person named by
 * number) and one entryentity row per team and role. Each test starts from the fixture's data plus
 * Lead of HR and Clerk of PAY, so the relations a test adds first are the member's only stored
 * ones.
 */
package kd.hr.haos.opplugin.web.custroleemp;

import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.DEPEMP;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.HR;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.LEAD;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.OUT;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.OUTPERSON;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.PAY;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.PERSON;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.REL;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.assertSuccess;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.current;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.day;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.load;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.messages;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.query;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.relation;
import static kd.hr.haos.opplugin.web.customrole.CustomOpsFixture.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;
import kd.hr.haos.opplugin.web.customrole.CustomOpsFixture;

/** A member's roles on the member form (haos_cusempposorgrel), archiving a relation from the list. */
class CustRoleEmpOpsTest {
    /**
     * Id of the second role, next to the fixture's LEAD (830) and clear of its other ids.
     */
    private static final long CLERK = 831L;

    @BeforeEach
    void setUp() {
        CustomOpsFixture.setUp();
        CustomOpsFixture.role(LEAD, "R01", "Lead", HR);
        CustomOpsFixture.role(CLERK, "R02", "Clerk", PAY);
    }

    /** The member form's record: the employee (outPerNumber null) or an outside person, one entry row per role. */
    private static DynamicObject member(String outPerNumber, String name, long[]... rows) {
        DynamicObject member = Store.newObject(REL);
        member.set("datasource", outPerNumber == null);
        // The employee is given by its DEPEMP id, but an outside person only by number, so the
        // operation has to find or create the person from that number.
        member.set(outPerNumber == null ? "depemp" : "outpernumber", outPerNumber == null ? DEPEMP : outPerNumber);
        member.set("name", name);
        member.set("phone", "333");
        for (long[] row : rows) {
            DynamicObject entry = member.getDynamicObjectCollection("entryentity").addNew();
            entry.set("enorgteam", row[0]);
            entry.set("encustomorole", row[1]);
            // Any third element, whatever its value, moves the start to 2030-01-01, after the
            // fixed end of 2029-12-31; for example {HR, LEAD, 1} runs from 2030-01-01 to
            // 2029-12-31.
            entry.set("enstartdate", day(row.length > 2 ? "2030-01-01" : "2024-01-01"));
            entry.set("ensysenddate", day("2029-12-31"));
            // Every row gets index 1, so in an edit the single row pairs with the stored relation
            // of index 1.
            entry.set("enindex", 1);
        }
        return member;
    }

    /** A new outside person with two roles; the person is made and each row becomes a relation. */
    @Test
    void aNewOutsidePersonGetsARelationPerRow() {
        // OP02 is not in the store, so the save must create the person and make one relation for
        // each of the two rows.
        assertSuccess(run("btnsave", REL, member("OP02", "Zhao", new long[] {HR, LEAD}, new long[] {PAY, CLERK})));

        DynamicObject person = query(OUT, "number", "OP02").get(0);
        // A newly made person carries its own id as its master id.
        assertEquals(Arrays.asList("Zhao", "1", "C", person.getLong("id")), Arrays.asList(person.getString("name"),
                person.getString("enable"), person.getString("status"), person.getLong("masterid")));
        List<DynamicObject> relations = current(REL, "outperson", person.getLong("id"));
        // Compared as a set, because the query does not fix the order of the relations.
        assertEquals(new HashSet<>(Arrays.asList(HR, PAY)),
                relations.stream().map(relation -> relation.getLong("orgteam.id")).collect(Collectors.toSet()));
        assertEquals("1", relations.get(0).getString("businessstatus"));
    }

    /** An employee's relation takes the person of the position; a known outside person is renamed everywhere. */
    @Test
    void theEmployeesPersonIsSetAndAnOutsidePersonIsRenamed() {
        // Wang (OP01) already holds Lead in HR before the rename.
        relation(861L, OUTPERSON, HR, LEAD, "2020-01-01", "2999-12-31");

        assertSuccess(run("btnsave", REL, member(null, "Li Lei", new long[] {HR, LEAD})));
        // The number OP01 finds the existing person, who takes Clerk in PAY under the new name
        // Wang Wu.
        assertSuccess(run("btnsave", REL, member("OP01", "Wang Wu", new long[] {PAY, CLERK})));

        // The relation's person is taken from the person field of DEPEMP.
        assertEquals(PERSON, current(REL, "depemp", DEPEMP).get(0).getLong("person.id"));
        assertEquals("Wang Wu", load(OUT, OUTPERSON).getString("name"));
        assertEquals("Wang Wu", load(REL, 861L).getString("name"));
        // The old relation 861 plus the new PAY relation make 2.
        assertEquals(2, current(REL, "outperson", OUTPERSON).size());
    }

    /** Repeated rows, a held role of the member (employee or outside person) and rows ending before they start. */
    @Test
    void repeatedOrHeldRolesAndReversedDatesAreRefused() {
        relation(860L, 0L, HR, LEAD, "2020-01-01", "2999-12-31");
        relation(861L, OUTPERSON, HR, LEAD, "2020-01-01", "2999-12-31");

        // The second row repeats HR/Lead with reversed dates, so it produces the duplicate-row
        // message, then the first row hits the employee's existing relation 860, then the date
        // message follows; the order is fixed.
        assertEquals(Arrays.asList("分录存在相同的组织和角色数据，请修改。", "Li Lei担任Lead已存在，请修改。", "任职结束日期不能小于任职开始日期。"),
                messages(run("btnsave", REL, member(null, "Li Lei", new long[] {HR, LEAD}, new long[] {HR, LEAD, 1}))));
        // An outside person's held role is refused the same way, checked against relation 861.
        assertEquals(Collections.singletonList("Wang担任Lead已存在，请修改。"),
                messages(run("btnsave", REL, member("OP01", "Wang", new long[] {HR, LEAD}))));
    }

    /** The member's stored relations are paired with the rows in index order; one left over is discarded. */
    @Test
    void anEditedMemberKeepsARelationPerRow() {
        relation(860L, 0L, HR, LEAD, "2020-01-01", "2999-12-31");
        DynamicObject second = relation(862L, 0L, PAY, CLERK, "2020-01-01", "2999-12-31");
        // Gives the second stored relation index 2, so the single form row of index 1 pairs with
        // 860.
        second.set("index", 2);
        Store.save(second);

        assertSuccess(run("his_rolemodify", REL, member(null, "Li Lei", new long[] {PAY, CLERK})));

        DynamicObject edited = load(REL, 860L);
        // Relation 860 keeps its id but now points to PAY and Clerk.
        assertEquals(Arrays.asList(PAY, CLERK), Arrays.asList(edited.getLong("orgteam.id"), edited.getLong("customorole.id")));
        // Relation 862 has no row left to pair with, so it is discarded.
        assertEquals("-1", load(REL, 862L).getString("datastatus"));
    }

    /** A row more than stored becomes a new relation; the outside person's details are written back. */
    @Test
    void anEditedOutsidePersonGetsANewRelationAndNewDetails() {
        relation(861L, OUTPERSON, HR, LEAD, "2020-01-01", "2999-12-31");
        DynamicObject member = member("OP01", "Wang Wu", new long[] {HR, LEAD}, new long[] {PAY, CLERK});
        // Names the stored outside person, so the edit finds relation 861; the second row has no
        // stored partner and becomes a new relation.
        member.set("outperson", OUTPERSON);

        assertSuccess(run("his_rolemodify", REL, member));

        assertEquals(2, current(REL, "outperson", OUTPERSON).size());
        assertEquals("Wang Wu", load(REL, 861L).getString("name"));
        DynamicObject person = load(OUT, OUTPERSON);
        // The phone 333 set by member() is written back to the outside person along with the name.
        assertEquals(Arrays.asList("Wang Wu", "333"), Arrays.asList(person.getString("name"), person.getString("phone")));
    }

    /** The list archives a relation: every version is discarded. */
    @Test
    void anArchivedRelationIsDiscarded() {
        relation(860L, 0L, HR, LEAD, "2020-01-01", "2999-12-31");

        // The archive discards the relation (datastatus -1) instead of deleting it.
        assertSuccess(run("tblperexit", REL, load(REL, 860L)));

        assertEquals("-1", load(REL, 860L).getString("datastatus"));
    }
}
