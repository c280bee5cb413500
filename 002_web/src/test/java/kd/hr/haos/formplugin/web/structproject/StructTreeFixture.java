package kd.hr.haos.formplugin.web.structproject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

/**
 * Data of the struct tree tests: in the admin org structure 1010 Group (G) above Sales (G!S), East (G!S!E), West
 * (G!W) and Old (G!O, disabled); the structure project MATRIX of the business unit BU (root Sales, virtual orgs
 * allowed, created by the user CREATOR, whose creator permission BU grants) holds Sales (S) above East (S!E), West
 * (S!W) and the virtual org Hub (S!H), each row with its version valid from 2020 on. Every org a current record (id = boid) of the admin orgs and of the struct
 * org details and of the HR admin orgs (a virtual one also of the virtual org details). The user ADMIN may do everything, LIMITED East and West only, CREATOR nothing of their own.
 */
final class StructTreeFixture {
    static final long ADMIN = 1L;
    static final long LIMITED = 2L;
    static final long CREATOR = 3L;
    static final long BU = 100L;
    static final long GROUP = 200L;
    static final long SALES = 210L;
    static final long EAST = 211L;
    static final long WEST = 220L;
    static final long OLD = 230L;
    static final long HUB = 240L;
    static final long ADMIN_STRUCT = 1010L;
    static final long MATRIX = 3000L;
    static final String LIST = "haos_orgstructlist";
    private static final Date FROM = new GregorianCalendar(2020, Calendar.JANUARY, 1).getTime();
    private static final Date UNTIL = new GregorianCalendar(2999, Calendar.DECEMBER, 31).getTime();

    private StructTreeFixture() {
    }

    static void setUp() {
        Store.clear();
        RequestContext.get().setCurrUserId(ADMIN);
        save("perm_userorg", 1L, "user", ADMIN, "allorg", Boolean.TRUE);
        save("perm_userorg", 2L, "user", LIMITED, "org", EAST);
        save("perm_userorg", 3L, "user", LIMITED, "org", WEST);
        save("bos_org", BU, "name", "BU");
        SystemParamServiceHelper.put("haos", BU, "creatorhaspermission", Boolean.TRUE);
        org(GROUP, "Group", "G", false, "1");
        org(SALES, "Sales", "S", false, "1");
        org(EAST, "East", "E", false, "1");
        org(WEST, "West", "W", false, "1");
        org(OLD, "Old", "O", false, "0");
        org(HUB, "Hub", "H", true, "1");
        save("haos_structproject", ADMIN_STRUCT, "name", "Admin structure", "enable", "1", "rootorg", GROUP);
        save("haos_structproject", MATRIX, "name", "Matrix", "number", "M01", "enable", "1", "rootorg", SALES,
            "org", BU, "creator", CREATOR, "isincludevirtualorg", Boolean.TRUE);
        struct(ADMIN_STRUCT, GROUP, 0L, "G");
        struct(ADMIN_STRUCT, SALES, GROUP, "G!S");
        struct(ADMIN_STRUCT, EAST, SALES, "G!S!E");
        struct(ADMIN_STRUCT, WEST, GROUP, "G!W");
        struct(ADMIN_STRUCT, OLD, GROUP, "G!O");
        struct(MATRIX, SALES, 0L, "S");
        struct(MATRIX, EAST, SALES, "S!E");
        struct(MATRIX, WEST, SALES, "S!W");
        struct(MATRIX, HUB, SALES, "S!H");
    }

    static void org(long id, String name, String number, boolean virtual, String enable) {
        Object[] values = {"name", name, "number", number, "structnumber", number, "boid", id, "org", BU,
            "enable", enable, "datastatus", "1", "iscurrentversion", Boolean.TRUE, "isvirtualorg", virtual};
        save("haos_adminorgdetail", id, values);
        save("haos_structorgdetail", id, values);
        save("haos_adminorghr", id, values);
        if (virtual) {
            save("haos_virtualorgdetail", id, values);
        }
    }

    /** An org's current row in a project and its version valid from 2020 on (in 1010 enabled as its org). */
    static void struct(long project, long org, long parent, String longNumber) {
        String enable = project == ADMIN_STRUCT ? Store.load("haos_adminorgdetail", org).getString("enable") : "1";
        for (boolean current : new boolean[] {true, false}) {
            save("haos_adminorgstruct", project * 1000 + org + (current ? 0L : 500L), "structproject", project,
                "adminorg", org, "parentorg", parent == 0L ? null : parent, "structlongnumber", longNumber,
                "iscurrentversion", current, "datastatus", "1", "enable", enable, "level", longNumber.split("!").length,
                "bsed", FROM, "bsled", UNTIL);
        }
    }

    static DynamicObject save(String entity, long id, Object... fields) {
        DynamicObject object = Store.newObject(entity);
        object.set("id", id);
        for (int i = 0; i < fields.length; i += 2) {
            if (fields[i + 1] != null) {
                object.set((String) fields[i], fields[i + 1]);
            }
        }
        return Store.save(object);
    }

    /** Opens a list of a project's orgs as the project's page does (struct_project_ids, structproject and rootorg). */
    static ListView openList(String formId, long project, Object... customParams) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setBillFormId("haos_structorgdetail");
        parameter.setCustomParam("struct_project_ids", "[" + project + "]");
        parameter.setCustomParam("structproject", String.valueOf(project));
        parameter.setCustomParam("rootorg", String.valueOf(Store.load("haos_structproject", project).getLong("rootorg.id")));
        for (int i = 0; i < customParams.length; i += 2) {
            parameter.setCustomParam((String) customParams[i], customParams[i + 1]);
        }
        return (ListView) Host.open(parameter);
    }

    static List<Long> ids(List<DynamicObject> rows) {
        List<Long> ids = new ArrayList<>();
        rows.forEach(row -> ids.add(row.getLong("id")));
        ids.sort(null);
        return ids;
    }

    /** The texts of a node's children, in order. */
    static List<String> children(TreeNode node) {
        List<String> texts = new ArrayList<>();
        if (node.getChildren() != null) {
            node.getChildren().forEach(child -> texts.add(child.getText()));
        }
        return texts;
    }
}
