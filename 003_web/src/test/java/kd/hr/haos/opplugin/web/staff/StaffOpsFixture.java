package kd.hr.haos.opplugin.web.staff;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Sql;
import kd.bos.standin.Store;
import kd.hr.haos.business.application.impl.staff.StaffInfoApplicationImpl;

/**
 * Data of the staffing operation tests: a business unit (BU) with the admin orgs Sales (S01) and its child East
 * (S01!S02) in the admin org structure, a position of East, two labor relation types, the staff dimensions, a staff
 * project over positions and labor relation types, a code rule for staffing plans, and a user who may do everything.
 */
public final class StaffOpsFixture {
    public static final long BU = 100L;
    public static final long SALES = 201L;
    public static final long EAST = 202L;
    public static final long POSITION = 301L;
    public static final long PROJECT = 400L;
    public static final long YEAR_CYCLE = 1020L;
    public static final long USER = 9L;

    private StaffOpsFixture() {
    }

    public static void setUp() {
        Store.clear();
        Sql.clear();
        RequestContext.get().setCurrUserId(USER);
        save("perm_userorg", 1L, "user", USER, "allorg", Boolean.TRUE);
        save("bos_org", BU, "name", "BU");
        DynamicObject sales = adminOrg(SALES, "Sales", "S01", null, "001");
        adminOrg(EAST, "East", "S02", sales, "002");
        struct(SALES, "S01");
        struct(EAST, "S01!S02");
        save("hbjm_jobhr", 501L, "name", "Clerk");
        save("hbpm_positionhr", POSITION, "name", "East clerk", "adminorg", EAST, "job", 501L, "enable", "1",
                "iscurrentversion", Boolean.TRUE);
        save("hbss_laborreltype", 601L, "name", "Employee", "enable", "1");
        save("hbss_laborreltype", 602L, "name", "Intern", "enable", "1");
        save("hbss_laborreltype", 603L, "name", "Retired", "enable", "0");
        for (long dimension : new long[] {1010L, 1020L, 1050L}) {
            save("haos_staffdimension", dimension, "name", "D" + dimension, "enable", "1");
        }
        save("haos_staffcycle", YEAR_CYCLE, "name", "Year", "number", "1020_S");
        DynamicObject project = Store.newObject("haos_staffproject");
        project.set("id", PROJECT);
        project.set("name", "Rule");
        project.set("number", "SP01");
        project.set("enable", "1");
        project.set("controlstrategy", "1");
        project.getDynamicObjectCollection("staffdimension").addNew().set("fbasedataid", 1010L);
        project.getDynamicObjectCollection("staffdimension").addNew().set("fbasedataid", 1050L);
        Store.save(project);
        save("bos_coderule", 700L, "bizobject", "haos_staff", "enable", "1", "prefix", "STF");
    }

    /** An enabled current admin org of BU, with its sort code, as the rule config save reads it; its parent is stored as an id. */
    private static DynamicObject adminOrg(long id, String name, String structNumber, DynamicObject parent, String sortCode) {
        DynamicObject sort = new DynamicObject(new DynamicObjectType("haos_orgsortcode"));
        sort.set("sortcode", sortCode);
        sort.set("datastatus", "1");
        sort.set("iscurrentversion", "0");
        return save("haos_adminorgdetail", id, "name", name, "number", structNumber, "boid", id, "org", BU,
                "structnumber", structNumber, "enable", "1", "initstatus", "2", "datastatus", "1",
                "iscurrentversion", Boolean.FALSE, "parent", parent == null ? null : parent.getPkValue(), "parentorg", parent,
                "haos_orgsortcode", sort);
    }

    private static void struct(long orgId, String structLongNumber) {
        save("haos_adminorgstruct", orgId + 1000L, "adminorg", orgId, "structproject", 1010L, "structlongnumber",
                structLongNumber, "iscurrentversion", Boolean.TRUE, "bsed", day("2000-01-01"));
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

    public static Date day(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A new rule config of BU for 2025 and the staff project as its form hands it to the save (no ids yet), one rule
     * row per group of admin orgs; a row's include-sub flag is true when its first org is negative (the org is -id).
     */
    public static DynamicObject ruleConfig(long[]... rows) {
        DynamicObject config = Store.newObject("haos_staffruleconfig");
        config.set("org", BU);
        config.set("year", day("2025-01-01"));
        config.set("staffcycle", YEAR_CYCLE);
        config.set("enable", "1");
        config.set("staffproject", PROJECT);
        for (long[] orgs : rows) {
            addRow(config, orgs);
        }
        return config;
    }

    public static DynamicObject addRow(DynamicObject config, long... orgs) {
        DynamicObject row = config.getDynamicObjectCollection("entryentity").addNew();
        row.set("includesub", orgs[0] < 0);
        for (long org : orgs) {
            row.getDynamicObjectCollection("staffruleorg").addNew().set("fbasedataid", Math.abs(org));
        }
        return row;
    }

    /**
     * A staffing plan of BU for 2025 with one use-org row per admin org, saved with its details (as a rule config
     * save makes it); enable 1 for enabled, 10 for pending enable.
     */
    public static DynamicObject staff(String name, String enable, long... useOrgs) {
        DynamicObject staff = Store.newObject("haos_staff");
        staff.set("name", name);
        staff.set("org", BU);
        staff.set("year", day("2025-01-01"));
        staff.set("staffcycle", YEAR_CYCLE);
        staff.set("enable", enable);
        for (long useOrg : useOrgs) {
            staff.getDynamicObjectCollection("bentryentity").addNew().set("buseorg", useOrg);
        }
        new StaffInfoApplicationImpl().saveStaffInfo(new DynamicObject[] {staff});
        return Store.load("haos_staff", staff.getLong("id"));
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

    public static DynamicObject[] reload(String entity, DynamicObject... objects) {
        return Arrays.stream(objects).map(object -> Store.load(entity, object.getLong("id"))).toArray(DynamicObject[]::new);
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

    public static List<DynamicObject> query(String entity, String field, Object value) {
        return Store.query(entity, new QFilter[] {new QFilter(field, QCP.equals, value)}, null);
    }
}
