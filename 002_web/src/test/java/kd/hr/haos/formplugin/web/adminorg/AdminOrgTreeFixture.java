package kd.hr.haos.formplugin.web.adminorg;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Extensions;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

/**
 * Data of the admin org tree list tests: in the admin org structure 1010 Group (G) with East (G!E, a company of
 * Group) above Sales (G!E!S) and Old (G!E!O, disabled), and West (G!W, virtual and to be disabled) above Shut
 * (G!W!X, disabled); the view 2001 holds East (E) above Sales (E!S). Every org a current record (id = boid), mirrored
 * as an HR admin org. The user 1 may do everything, the user 2 East with its subordinates, the user 3 West with its
 * subordinates in the temporary org change bill only.
 */
final class AdminOrgTreeFixture {
    static final long ADMIN = 1L;
    static final long LIMITED = 2L;
    static final long BILL_ONLY = 3L;
    static final long GROUP = 100L;
    static final long EAST = 110L;
    static final long SALES = 111L;
    static final long OLD = 112L;
    static final long WEST = 120L;
    static final long SHUT = 121L;
    static final long ADMIN_STRUCT = 1010L;
    static final long VIEW = 2001L;
    static final long COMPANY_TYPE = 1L;
    static final long DEPT_TYPE = 2L;
    static final String LABEL_POINT =
        "kd.hr.haos.formplugin.web.adminorg.template.AdminOrgPermTreeListBase.afterResetOrgNameByEnableInfo";

    private AdminOrgTreeFixture() {
    }

    static void setUp() {
        Store.clear();
        Extensions.clear();
        RequestContext.get().setCurrUserId(ADMIN);
        save("perm_userorg", 1L, "user", ADMIN, "allorg", Boolean.TRUE);
        save("perm_userorg", 2L, "user", LIMITED, "org", EAST, "includesub", Boolean.TRUE);
        save("perm_userorg", 3L, "user", BILL_ONLY, "org", WEST, "includesub", Boolean.TRUE, "entity", "homs_orgbatchchgbill");
        save("haos_adminorgtypestd", 1020L, "name", "公司");
        save("haos_adminorgtype", COMPANY_TYPE, "name", "Company", "adminorgtypestd", 1020L);
        save("haos_adminorgtype", DEPT_TYPE, "name", "Department");
        org(GROUP, "Group", "G", 0L, COMPANY_TYPE);
        org(EAST, "East", "E", GROUP, COMPANY_TYPE, "belongcompany", GROUP);
        org(SALES, "Sales", "S", EAST, DEPT_TYPE);
        org(OLD, "Old", "O", EAST, DEPT_TYPE, "enable", "0");
        org(WEST, "West", "W", GROUP, DEPT_TYPE, "isvirtualorg", Boolean.TRUE, "tobedisableflag", Boolean.TRUE);
        org(SHUT, "Shut", "X", WEST, DEPT_TYPE, "enable", "0");
        save("haos_structproject", ADMIN_STRUCT, "name", "Admin structure", "enable", "1", "rootorg", GROUP);
        save("haos_structproject", VIEW, "name", "East view", "enable", "1", "rootorg", EAST);
        struct(VIEW, EAST, 0L, "E");
        struct(VIEW, SALES, EAST, "E!S");
        save("haos_companytype", 7L, "name", "Subsidiary");
        save("haos_adminorgcompany", 70L, "adminorg", EAST, "companytype", 7L, "iscurrentversion", Boolean.TRUE,
            "datastatus", "1");
    }

    private static void org(long id, String name, String structNumber, long parent, long type, Object... more) {
        String longNumber = parent == 0L ? structNumber : Store.load("haos_adminorgdetail", parent).getString("structlongnumber")
            + "!" + structNumber;
        Object[] fields = {"name", name, "number", structNumber + "01", "boid", id, "iscurrentversion", Boolean.TRUE,
            "datastatus", "1", "enable", "1", "structnumber", structNumber, "structlongnumber", longNumber,
            "parentorg", parent == 0L ? null : parent, "adminorgtype", type, "sortcode", longNumber};
        save("haos_adminorgdetail", id, concat(fields, more));
        save("haos_adminorghr", id, "name", name, "number", structNumber + "01", "boid", id, "iscurrentversion",
            Boolean.TRUE, "datastatus", "1", "structnumber", structNumber, "parent", parent == 0L ? null : parent);
        struct(ADMIN_STRUCT, id, parent, longNumber);
    }

    private static void struct(long project, long org, long parent, String longNumber) {
        save("haos_adminorgstruct", project * 1000 + org, "structproject", project, "adminorg", org,
            "parentorg", parent == 0L ? null : parent, "structlongnumber", longNumber, "iscurrentversion", Boolean.TRUE,
            "datastatus", "1", "enable", "1");
    }

    private static Object[] concat(Object[] first, Object[] second) {
        Object[] all = new Object[first.length + second.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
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

    /** Opens a tree list form of the admin orgs as its menu does (its records' form named). */
    static ListView openList(String formId, Object... customParams) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setBillFormId("haos_adminorgdetail");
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

    /** The texts of a node's labels. */
    static List<String> labels(TreeNode node) {
        List<String> texts = new ArrayList<>();
        node.getLabelPara().forEach(label -> texts.add(label.get("text")));
        return texts;
    }
}
