package kd.hr.haos.formplugin.web.structproject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

/**
 * Data of the structure form tests: in the admin org structure (1010) Group (G) above Sales (G!S) and West (G!W),
 * East (G!S!E) under Sales; the structure project MATRIX of BU (enabled since 2024-01-01, root Sales, virtual orgs
 * allowed) holds Sales above East and the virtual org Hub (H). Every org is a current admin org and struct org
 * detail (id = boid, established 2020-01-01); every struct row is in force since 2024-01-01, in both the rows by
 * admin org and by org team. The user ADMIN may do everything.
 */
final class StructFormsFixture {
    static final long ADMIN = 1L;
    static final long BU = 100L;
    static final long GROUP = 200L;
    static final long SALES = 210L;
    static final long EAST = 211L;
    static final long WEST = 220L;
    static final long HUB = 240L;
    static final long ADMIN_STRUCT = 1010L;
    static final long MATRIX = 3100L;
    static final String LIST = "haos_orgstructlist";
    static final Date START = day("2024-01-01");

    private StructFormsFixture() {
    }

    static void setUp() {
        Store.clear();
        RequestContext.get().setCurrUserId(ADMIN);
        save("perm_userorg", 1L, "user", ADMIN, "allorg", Boolean.TRUE);
        save("bos_org", BU, "name", "BU", "number", "BU", "enable", "1");
        org(GROUP, "Group", "G", false);
        org(SALES, "Sales", "S", false);
        org(EAST, "East", "E", false);
        org(WEST, "West", "W", false);
        org(HUB, "Hub", "H", true);
        save("haos_structproject", ADMIN_STRUCT, "name", "Admin structure", "number", "1010", "enable", "1",
            "rootorg", GROUP, "effdt", START);
        save("haos_structproject", MATRIX, "name", "Matrix", "number", "M01", "enable", "1", "effdt", START,
            "rootorg", SALES, "org", BU, "creator", ADMIN, "isincludevirtualorg", Boolean.TRUE);
        struct(ADMIN_STRUCT, GROUP, 0L, "G");
        struct(ADMIN_STRUCT, SALES, GROUP, "G!S");
        struct(ADMIN_STRUCT, EAST, SALES, "G!S!E");
        struct(ADMIN_STRUCT, WEST, GROUP, "G!W");
        struct(MATRIX, SALES, 0L, "S");
        struct(MATRIX, EAST, SALES, "S!E");
        struct(MATRIX, HUB, SALES, "S!H");
    }

    private static void org(long id, String name, String number, boolean virtual) {
        Object[] values = {"name", name, "number", number, "structnumber", number, "boid", id, "org", BU,
            "enable", "1", "datastatus", "1", "iscurrentversion", Boolean.TRUE, "isvirtualorg", virtual,
            "establishmentdate", day("2020-01-01")};
        save("haos_adminorgdetail", id, values);
        save("haos_structorgdetail", id, values);
    }

    private static void struct(long project, long org, long parent, String longNumber) {
        Object parentId = parent == 0L ? null : parent;
        Object[] common = {"structproject", project, "structlongnumber", longNumber, "iscurrentversion", Boolean.TRUE,
            "datastatus", "1", "enable", "1", "level", longNumber.split("!").length, "bsed", START,
            "bsled", day("2999-12-31"), "firstbsed", START};
        DynamicObject byOrg = fill(Store.newObject("haos_adminorgstruct"), common);
        byOrg.set("id", project * 1000 + org);
        byOrg.set("adminorg", org);
        byOrg.set("parentorg", parentId);
        Store.save(byOrg);
        DynamicObject byTeam = fill(Store.newObject("haos_adminorgstructure"), common);
        byTeam.set("id", project * 1000 + org + 500);
        byTeam.set("orgteam", org);
        byTeam.set("parentorgteam", parentId);
        Store.save(byTeam);
    }

    private static DynamicObject fill(DynamicObject object, Object... fields) {
        for (int i = 0; i < fields.length; i += 2) {
            object.set((String) fields[i], fields[i + 1]);
        }
        return object;
    }

    static DynamicObject save(String entity, long id, Object... fields) {
        DynamicObject object = fill(Store.newObject(entity), fields);
        object.set("id", id);
        return Store.save(object);
    }

    static Date day(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Opens the struct org list of MATRIX as the project's page does. */
    static ListView openList() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(LIST);
        parameter.setBillFormId("haos_structorgdetail");
        parameter.setCustomParam("struct_project_ids", "[" + MATRIX + "]");
        parameter.setCustomParam("rootorg", String.valueOf(SALES));
        parameter.setCustomParam("structproject", String.valueOf(MATRIX));
        return (ListView) Host.open(parameter);
    }

    /** On an adjustment page the user adds a virtual org below the node of this org: the org id the page keeps. */
    static long addVirtualOrg(FormView page, long parentId, String name, String number) {
        ((TreeView) page.getControl("other_tree")).checkNode(new TreeNode("", String.valueOf(parentId), ""));
        page.click("add_org");
        FormView dialog = page.lastShownView();
        dialog.changeValue("name", name);
        dialog.changeValue("number", number);
        dialog.invokeOperation("btnsave");
        dialog.close();
        DynamicObjectCollection rows = page.getModel().getEntryEntity("entryentity");
        return rows.get(rows.size() - 1).getLong("orgid");
    }

    /** The current row of an org in MATRIX (by admin org), or null. */
    static DynamicObject currentStruct(long orgId) {
        return struct(orgId, new QFilter("iscurrentversion", QCP.equals, Boolean.TRUE));
    }

    /** The effective version that the history model keeps beside an org's current row in MATRIX, or null. */
    static DynamicObject effectiveStruct(long orgId) {
        return struct(orgId, new QFilter("iscurrentversion", QCP.equals, Boolean.FALSE).and("datastatus", QCP.equals, "1"));
    }

    private static DynamicObject struct(long orgId, QFilter version) {
        List<DynamicObject> rows = Store.query("haos_adminorgstruct", new QFilter[] {
            new QFilter("adminorg", QCP.equals, orgId), new QFilter("structproject", QCP.equals, MATRIX), version}, null);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
