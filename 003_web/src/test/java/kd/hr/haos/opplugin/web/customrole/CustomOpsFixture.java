package kd.hr.haos.opplugin.web.customrole;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Store;

/**
 * Data of the custom role and org team operation tests: a custom structure project (classification and number
 * prefix "ab") with the org teams Root (AB_000), HR (AB_001, under Root) and Pay (AB_002, under HR), all enabled
 * current versions from 2020-01-01 with their structure rows; an employee (Li Lei) and an
 * outside person (Wang, OP01); a user who may do everything.
 */
public final class CustomOpsFixture {
    public static final long CLASSIFY = 800L;
    public static final long PROJECT = 810L;
    public static final long ROOT = 820L;
    public static final long HR = 821L;
    public static final long PAY = 822L;
    public static final long LEAD = 830L;
    public static final long DEPEMP = 840L;
    public static final long EMPLOYEE = 841L;
    public static final long PERSON = 842L;
    public static final long OUTPERSON = 850L;
    public static final long USER = 9L;

    public static final String TEAM = "haos_cusadminorgteam";
    public static final String ROLE = "haos_customorole";
    public static final String REL = "haos_cusempposorgrel";
    public static final String OUT = "haos_outperson";

    private CustomOpsFixture() {
    }

    public static void setUp() {
        Store.clear();
        RequestContext.get().setCurrUserId(USER);
        save("perm_userorg", 1L, "user", USER, "allorg", Boolean.TRUE);
        save("hbss_numberprefix", CLASSIFY, "numberprefix", "ab");
        save("hbss_teamtype", CLASSIFY, "name", "Teams");
        save("haos_customstructproject", PROJECT, "name", "Teams", "otclassify", CLASSIFY, "enable", "1");
        team(ROOT, "Root", "AB_000", null, 1);
        team(HR, "HR", "AB_001", ROOT, 2);
        team(PAY, "Pay", "AB_002", HR, 3);
        save("hrpi_person", PERSON, "name", "Li Lei");
        save("hrpi_depemp", DEPEMP, "employee", EMPLOYEE, "person", PERSON, "businessstatus", "1");
        save(OUT, OUTPERSON, "number", "OP01", "name", "Wang", "phone", "111", "enable", "1", "status", "C");
    }

    /**
     * An enabled current team of the project from 2020-01-01 with its structure row (the root row when no parent; its
     * long number the parent's + "!" + its id).
     */
    public static DynamicObject team(long id, String name, String number, Long parent, int level) {
        String longNumber = parent == null ? String.valueOf(id)
                : load("haos_customotstruct", parent + 1000L).getString("structlongnumber") + "!" + id;
        save("haos_customotstruct", id + 1000L, "orgteam", id, "parentorgteam", parent, "structproject", PROJECT,
                "isroot", parent == null, "enable", "1", "structlongnumber", longNumber, "boid", id + 1000L,
                "iscurrentversion", Boolean.TRUE, "datastatus", "1");
        return save(TEAM, id, "name", name, "number", number, "parent", parent, "level", level, "enable", "1",
                "structproject", PROJECT, "otclassify", CLASSIFY, "teamtype", CLASSIFY, "boid", id,
                "iscurrentversion", Boolean.TRUE, "datastatus", "1", "bsed", day("2020-01-01"), "bsled", day("2999-12-31"));
    }

    /** A current role of a team from 2020-01-01 (the tests' role Lead of HR: role(LEAD, "R01", "Lead", HR)). */
    public static DynamicObject role(long id, String number, String name, long orgTeam) {
        return save(ROLE, id, "number", number, "name", name, "orgteam", orgTeam, "index", 1, "boid", id,
                "iscurrentversion", Boolean.TRUE, "datastatus", "1", "bsed", day("2020-01-01"));
    }

    /**
     * A current relation of a member (the employee when outPerson is 0, else that outside person) to a role of a
     * team, held from the start to the end day.
     */
    public static DynamicObject relation(long id, long outPerson, long orgTeam, long role, String start, String end) {
        DynamicObject relation = save(REL, id, "datasource", outPerson == 0L, "orgteam", orgTeam, "customorole", role,
                "startdate", day(start), "sysenddate", day(end), "index", 1, "businessstatus", "1", "boid", id,
                "iscurrentversion", Boolean.TRUE, "datastatus", "1", "bsed", day("2020-01-01"));
        relation.set(outPerson == 0L ? "depemp" : "outperson", outPerson == 0L ? DEPEMP : outPerson);
        relation.set("name", outPerson == 0L ? "Li Lei" : "Wang");
        return Store.save(relation);
    }

    /** Stores a record with the given id and field values (name, value, ...). */
    public static DynamicObject save(String entity, long id, Object... values) {
        DynamicObject object = Store.newObject(entity);
        object.set("id", id);
        for (int i = 0; i < values.length; i += 2) {
            object.set((String) values[i], values[i + 1]);
        }
        return Store.save(object);
    }

    public static DynamicObject load(String entity, long id) {
        return Store.load(entity, id);
    }

    public static Date day(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static OperationResult run(String operateKey, String entity, DynamicObject... data) {
        return run(operateKey, entity, OperateOption.create(), data);
    }

    public static OperationResult run(String operateKey, String entity, OperateOption option, DynamicObject... data) {
        return OperationServiceHelper.executeOperate(operateKey, entity, data, option);
    }

    public static void assertSuccess(OperationResult result) {
        assertTrue(result.isSuccess(), () -> messages(result).toString());
    }

    /** The error messages of a result, its own message last when it has one. */
    public static List<String> messages(OperationResult result) {
        List<String> messages = result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
                .collect(Collectors.toCollection(ArrayList::new));
        if (result.getMessage() != null) {
            messages.add(result.getMessage());
        }
        return messages;
    }

    /** The stored records of an entity whose field has the value. */
    public static List<DynamicObject> query(String entity, String field, Object value) {
        return Store.query(entity, new QFilter[] {new QFilter(field, QCP.equals, value)}, null);
    }

    /** The current, effective versions of an entity whose field has the value. */
    public static List<DynamicObject> current(String entity, String field, Object value) {
        return Store.query(entity, new QFilter[] {new QFilter(field, QCP.equals, value),
                new QFilter("iscurrentversion", QCP.equals, "1"), new QFilter("datastatus", QCP.equals, "1")}, null);
    }
}
