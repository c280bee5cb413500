package kd.hr.haos.opplugin.web.structproject;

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
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Store;
import kd.hr.hbp.common.cache.HRAppCache;

/**
 * Data of the structure project operation tests: a business unit BU, the admin orgs Head (H01), Sales (S01) under
 * it, East (E01) under Sales and Other (O01) outside the project, stored as admin orgs and as struct org details;
 * the structure project PROJECT (enabled since 2024-01-01, root Head, virtual orgs allowed) with its rows of Head,
 * Sales and East, each first joined on 2024-01-01; and a user who may do everything.
 */
public final class StructOpsFixture {
    public static final long BU = 100L;
    public static final long HEAD = 201L;
    public static final long SALES = 202L;
    public static final long EAST = 203L;
    public static final long OTHER = 204L;
    public static final long PROJECT = 500L;
    public static final long USER = 9L;
    public static final Date START = day("2024-01-01");
    private static final Date END = day("2999-12-31");
    private static final String IMPORT_ENTITY = "haos_structorgdetail";

    private StructOpsFixture() {
    }

    public static void setUp() {
        Store.clear();
        RequestContext.get().setCurrUserId(USER);
        save("perm_userorg", 1L, "user", USER, "allorg", Boolean.TRUE);
        save("bos_org", BU, "name", "BU", "number", "BU", "enable", "1");
        org(HEAD, "Head", "H01", false);
        org(SALES, "Sales", "S01", false);
        org(EAST, "East", "E01", false);
        org(OTHER, "Other", "O01", false);
        save("haos_structproject", PROJECT, "name", "Matrix", "number", "P01", "enable", "1", "effdt", START,
                "rootorg", HEAD, "org", BU, "creator", 1L, "isincludevirtualorg", Boolean.TRUE);
        struct(HEAD, 0L, "H01");
        struct(SALES, HEAD, "H01!S01");
        struct(EAST, SALES, "H01!S01!E01");
    }

    /** An effective admin org of BU, established on 2020-01-01, also stored as its struct org detail. */
    public static void org(long id, String name, String number, boolean virtual) {
        Object[] values = {"name", name, "number", number, "structnumber", number, "boid", id, "org", BU,
            "enable", "1", "datastatus", "1", "iscurrentversion", Boolean.TRUE, "isvirtualorg", virtual,
            "establishmentdate", day("2020-01-01")};
        save("haos_adminorgdetail", id, values);
        save("haos_structorgdetail", id, values);
    }

    /** The current rows of an org in PROJECT (by admin org and by org team), in force since START. */
    public static void struct(long orgId, long parentId, String longNumber) {
        Object parent = parentId == 0L ? null : parentId;
        save("haos_adminorgstruct", orgId + 1000L, "adminorg", orgId, "parentorg", parent, "structproject", PROJECT,
                "structlongnumber", longNumber, "level", longNumber.split("!").length, "enable", "1", "datastatus", "1",
                "iscurrentversion", Boolean.TRUE, "bsed", START, "bsled", END, "firstbsed", START);
        save("haos_adminorgstructure", orgId + 2000L, "orgteam", orgId, "parentorgteam", parent, "structproject",
                PROJECT, "structlongnumber", longNumber, "level", longNumber.split("!").length, "enable", "1",
                "datastatus", "1", "iscurrentversion", Boolean.TRUE, "bsed", START, "bsled", END);
    }

    /** An import row of a stored org (its struct org detail) with the given parent (0 for none). */
    public static DynamicObject importRow(long orgId, long parentId) {
        DynamicObject row = Store.load(IMPORT_ENTITY, orgId);
        row.set("parentorg", parentId == 0L ? null : parentId);
        return row;
    }

    /** An import row of a new virtual org of BU. */
    public static DynamicObject newVirtualRow(String number, String name, long parentId) {
        DynamicObject row = Store.newObject(IMPORT_ENTITY);
        row.set("number", number);
        row.set("name", name);
        row.set("isvirtualorg", Boolean.TRUE);
        row.set("parentorg", parentId == 0L ? null : parentId);
        row.set("org", BU);
        return row;
    }

    /** Imports the rows into PROJECT as the import does: the project id cached for this request, then import_save. */
    public static OperationResult runImport(DynamicObject... rows) {
        HRAppCache.get("haos").put("structproject" + RequestContext.get().getRequestId(), String.valueOf(PROJECT));
        return run("import_save", IMPORT_ENTITY, rows);
    }

    /** A virtual org's detail as its form hands it to the save: of BU, established 2020-01-01, effective today. */
    public static DynamicObject virtualOrgDetail(long id, String name, String number, long parentId) {
        DynamicObject detail = Store.newObject("haos_virtualorgdetail");
        detail.set("id", id);
        detail.set("structproject", PROJECT);
        detail.set("struct_parent_org", parentId);
        detail.set("name", name);
        detail.set("number", number);
        detail.set("establishmentdate", day("2020-01-01"));
        detail.set("org", BU);
        detail.set("bsed", new Date());
        return detail;
    }

    /** A new struct config of an entity (entitytype: the entity's reference, whose id is its number) naming fields. */
    public static DynamicObject structConfig(String entityNumber, String... propKeys) {
        DynamicObject entity = new DynamicObject(new DynamicObjectType("bos_entityobject"));
        entity.set("id", entityNumber);
        DynamicObject config = Store.newObject("haos_structconfig");
        config.set("entitytype", entity);
        for (String propKey : propKeys) {
            config.getDynamicObjectCollection("entryentity").addNew().set("propkey", propKey);
        }
        return config;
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

    /** The current row of an org in PROJECT of haos_adminorgstruct, or null. */
    public static DynamicObject currentStruct(long orgId) {
        List<DynamicObject> rows = Store.query("haos_adminorgstruct", new QFilter[] {
            new QFilter("adminorg", QCP.equals, orgId), new QFilter("structproject", QCP.equals, PROJECT),
            new QFilter("iscurrentversion", QCP.equals, Boolean.TRUE)}, null);
        return rows.isEmpty() ? null : rows.get(0);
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
}
