package kd.hr.haos.formplugin.web.iexport;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.HRImport;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

/**
 * Data of the import tests: a custom structure project (classification and number prefix "ab") with the org teams
 * Root (AB_R) and Sales (AB_S, under Root), effective current versions from 2020-01-01 with their structure rows; the
 * role R01 of Root and, stored after it, of Sales; the person P001 with position records in the admin orgs A and B, the
 * person P002 in B and C; the outside persons Bob (phone 111) and Bob (phone 123, O02). The user has no permission
 * record until a test grants one.
 */
public final class CustomImportFixture {
    public static final long USER = 7L;
    public static final long CLASSIFY = 10L;
    public static final long PROJECT = 101L;
    public static final long ROOT = 1001L;
    public static final long SALES = 1002L;
    public static final long ROOT_R01 = 2001L;
    public static final long SALES_R01 = 2002L;
    public static final long ORG_A = 3001L;
    public static final long ORG_B = 3002L;
    public static final long ORG_C = 3003L;
    public static final long DEPEMP_P1_A = 4001L;
    public static final long DEPEMP_P1_B = 4002L;
    public static final long DEPEMP_P2_B = 4003L;
    public static final long DEPEMP_P2_C = 4004L;
    public static final long BOB_111 = 5001L;
    public static final long BOB_123 = 5002L;

    public static final String TEAM = "haos_cusadminorgteam";
    public static final String ROLE = "haos_customorole";
    public static final String REL = "haos_cusempposorgrel";

    private CustomImportFixture() {
    }

    public static void setUp() {
        Store.clear();
        RequestContext.get().setCurrUserId(USER);
        save("hbss_numberprefix", CLASSIFY, "numberprefix", "ab");
        save("haos_customstructproject", PROJECT, "name", "Teams", "otclassify", CLASSIFY, "enable", "1");
        team(ROOT, "Root", "AB_R", null);
        team(SALES, "Sales", "AB_S", ROOT);
        role(ROOT_R01, "R01", "Lead", ROOT);
        role(SALES_R01, "R01", "Lead", SALES);
        for (long org : new long[] {ORG_A, ORG_B, ORG_C}) {
            save("haos_adminorgdetail", org, "name", "Org " + org, "boid", org, "iscurrentversion", Boolean.TRUE);
            save("haos_adminorghr", org, "name", "Org " + org, "boid", org, "iscurrentversion", Boolean.TRUE);
        }
        save("hrpi_person", 4101L, "number", "P001", "name", "Ann");
        save("hrpi_person", 4102L, "number", "P002", "name", "Tom");
        save("hrpi_depemp", DEPEMP_P1_A, "person", 4101L, "adminorg", ORG_A, "businessstatus", "1");
        save("hrpi_depemp", DEPEMP_P1_B, "person", 4101L, "adminorg", ORG_B, "businessstatus", "1");
        save("hrpi_depemp", DEPEMP_P2_B, "person", 4102L, "adminorg", ORG_B, "businessstatus", "1");
        save("hrpi_depemp", DEPEMP_P2_C, "person", 4102L, "adminorg", ORG_C, "businessstatus", "1");
        save("haos_outperson", BOB_111, "number", "O01", "name", "Bob", "phone", "111", "enable", "1", "status", "C");
        save("haos_outperson", BOB_123, "number", "O02", "name", "Bob", "phone", "123", "enable", "1", "status", "C");
    }

    /**
     * An effective current team of the project from 2020-01-01 with its structure row (the root row when no parent; the
     * long number, the parent's + "!" + its id, on both).
     */
    public static DynamicObject team(long id, String name, String number, Long parent) {
        String longNumber = parent == null ? String.valueOf(id)
                : Store.load("haos_customotstruct", parent + 100L).getString("structlongnumber") + "!" + id;
        save("haos_customotstruct", id + 100L, "orgteam", id, "parentorgteam", parent, "structproject", PROJECT,
                "isroot", parent == null, "enable", "1", "structlongnumber", longNumber, "boid", id + 100L,
                "iscurrentversion", Boolean.TRUE, "datastatus", "1");
        return save(TEAM, id, "name", name, "number", number, "parent", parent, "enable", "1", "structproject", PROJECT,
                "otclassify", CLASSIFY, "structlongnumber", longNumber, "boid", id, "iscurrentversion", Boolean.TRUE, "datastatus", "1", "initstatus", "2",
                "bsed", day("2020-01-01"), "bsled", day("2999-12-31"));
    }

    public static DynamicObject role(long id, String number, String name, long orgTeam) {
        return save(ROLE, id, "number", number, "name", name, "orgteam", orgTeam, "index", 1, "boid", id,
                "iscurrentversion", Boolean.TRUE, "datastatus", "1", "bsed", day("2020-01-01"));
    }

    /** The user's permission on the entity: on the given org (an org team or admin org boid), or every org for 0. */
    public static void grant(String entity, long org) {
        save("perm_userorg", org + 9000L, "user", USER, "entity", entity, "org", org, "allorg", org == 0L);
    }

    /**
     * The list the import starts from: the host's generic list (no plug-ins of its own), with the project in its
     * custom params (none for 0).
     */
    public static FormView list(long project) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        if (project != 0L) {
            parameter.setCustomParam("struct_project_ids", "[" + project + "]");
        }
        return Host.open(parameter);
    }

    /** The import start page opened from a list of the project's records. */
    public static FormView start(String startFormId, long project) {
        return HRImport.openStartPage(list(project), startFormId);
    }

    /** A row of the file: field, value, ... */
    public static JSONObject row(Object... cells) {
        JSONObject row = new JSONObject(new java.util.LinkedHashMap<>());
        for (int i = 0; i < cells.length; i += 2) {
            row.put((String) cells[i], cells[i + 1]);
        }
        return row;
    }

    /** A reference cell naming the record by one property. */
    public static JSONObject ref(String property, String value) {
        return row(property, value);
    }

    public static List<JSONObject> file(JSONObject... rows) {
        return Arrays.asList(rows);
    }

    /** The group's operation succeeded (else its messages show). */
    public static void assertSucceeded(HRImport.Result result, String group) {
        kd.bos.entity.operate.result.OperationResult operation = result.results.get(group);
        org.junit.jupiter.api.Assertions.assertTrue(operation.isSuccess(), () -> operation.getMessage() + " "
                + operation.getAllErrorOrValidateInfo().stream().map(info -> info.getMessage()).collect(java.util.stream.Collectors.toList()));
    }

    public static DynamicObject[] stored(String entity, String field, Object value) {
        return Store.query(entity, new QFilter[] {new QFilter(field, QCP.equals, value)}, null).toArray(new DynamicObject[0]);
    }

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
}
