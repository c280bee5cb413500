package kd.hr.haos.formplugin.web.customstruct;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Store;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * Data of the custom structure tests: the structure type 50 (classification, number prefix "ab") with the enabled
 * project Teams (60) and the disabled project Spare (61) in its entry; the teams of Teams, effective 2020-01-01 to 2999-12-31:
 * Head (AB_H, the root), below it Old (AB_O, disabled) and Sales (AB_S), below Sales East (AB_E), each with its place
 * (haos_customotstruct); the team Far, root of Spare; the user 1 who may do everything.
 */
public final class CustomStructFixture {
    public static final long USER = 1L;
    public static final long CLASSIFY = 50L;
    public static final long PROJECT = 60L;
    public static final long SPARE = 61L;
    public static final long HEAD = 70L;
    public static final long OLD = 71L;
    public static final long SALES = 72L;
    public static final long EAST = 73L;
    public static final long FAR = 74L;
    public static final String TEAM = "haos_cusadminorgteam";
    public static final String TEAMS_FORM = "haos_cusadminorgteam_ab";
    public static final Date START = HRDateTimeUtils.truncateDate(new Date(120, 0, 1));
    public static final Date END = HRDateTimeUtils.truncateDate(new Date(1099, 11, 31));

    private CustomStructFixture() {
    }

    public static void setUp() {
        Store.clear();
        RequestContext.get().setCurrUserId(USER);
        save("perm_userorg", 1L, "user", USER, "allorg", Boolean.TRUE);
        save("hbss_numberprefix", CLASSIFY, "numberprefix", "ab");
        save("haos_customstructproject", PROJECT, "name", "Teams", "otclassify", CLASSIFY, "enable", "1");
        save("haos_customstructproject", SPARE, "name", "Spare", "otclassify", CLASSIFY, "enable", "0");
        DynamicObject type = Store.newObject("haos_otherstructtype");
        type.set("id", CLASSIFY);
        type.set("name", "Region");
        type.getDynamicObjectCollection("entryentity").addNew().set("structproject", PROJECT);
        type.getDynamicObjectCollection("entryentity").addNew().set("structproject", SPARE);
        Store.save(type);
        team(HEAD, "Head", "H", null, "1", 1, "70", PROJECT);
        team(OLD, "Old", "O", HEAD, "0", 2, "70!71", PROJECT);
        team(SALES, "Sales", "S", HEAD, "1", 3, "70!72", PROJECT);
        team(EAST, "East", "E", SALES, "1", 4, "70!72!73", PROJECT);
        team(FAR, "Far", "F", null, "1", 5, "74", SPARE);
    }

    /** A current team of a project with its place in the project (long number, root when it has no parent). */
    public static void team(long id, String name, String number, Long parent, String enable, int sortCode,
            String longNumber, long project) {
        save(TEAM, id, "name", name, "number", "AB_" + number, "parent", parent, "enable", enable, "sortcode", sortCode,
                "structproject", project, "otclassify", CLASSIFY, "structlongnumber", longNumber, "bsed", START, "bsled", END,
                "level", longNumber.split("!").length, "boid", id, "iscurrentversion", Boolean.TRUE, "datastatus", "1");
        save("haos_customotstruct", id + 100L, "orgteam", id, "parentorgteam", parent, "structproject", project,
                "otclassify", CLASSIFY, "structlongnumber", longNumber, "isroot", parent == null, "enable", enable,
                "level", longNumber.split("!").length,
                "boid", id + 100L, "iscurrentversion", Boolean.TRUE, "datastatus", "1");
    }

    /**
     * The admin org structure 1010: Group (G) above Ops (G!P) above Desk (G!P!D), and Gone (G!X, disabled); each a
     * current admin org (id = boid) with its current row.
     */
    public static void adminOrgs() {
        adminOrg(200L, "Group", "G", null, "1", "G");
        adminOrg(201L, "Ops", "P", 200L, "1", "G!P");
        adminOrg(202L, "Desk", "D", 201L, "1", "G!P!D");
        adminOrg(203L, "Gone", "X", 200L, "0", "G!X");
    }

    private static void adminOrg(long id, String name, String number, Long parent, String enable, String longNumber) {
        save("haos_adminorgdetail", id, "name", name, "number", number, "structnumber", number, "enable", enable,
                "boid", id, "iscurrentversion", Boolean.TRUE, "datastatus", "1");
        save("haos_adminorgstruct", id + 1000L, "structproject", 1010L, "adminorg", id, "parentorg", parent,
                "structlongnumber", longNumber, "level", longNumber.split("!").length, "enable", enable,
                "iscurrentversion", Boolean.TRUE, "datastatus", "1");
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

    /** Opens the team list of the "ab" forms by its form id, with the project's parameters and the list's own filters. */
    public static ListView openList(QFilter... filters) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(TEAMS_FORM);
        parameter.setCustomParam("struct_project_ids", "[" + PROJECT + "]");
        parameter.setCustomParam("struct_project_classify_id", CLASSIFY);
        parameter.setCustomParam("numberprefix", "ab");
        for (QFilter filter : filters) {
            parameter.getListFilterParameter().setFilter(filter);
        }
        return (ListView) Host.open(parameter);
    }

    public static List<Object> ids(List<DynamicObject> objects) {
        return objects.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /** The names of the nodes. */
    public static List<String> texts(List<TreeNode> nodes) {
        return nodes.stream().map(TreeNode::getText).collect(Collectors.toList());
    }

    /** The tree beside the list. */
    public static TreeNode root(ListView list) {
        return list.getTreeListView().getTreeModel().getRoot();
    }
}
