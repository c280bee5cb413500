package kd.hr.haos.formplugin.web.adminorg.report;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.report.ReportView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

/**
 * The admin org report's data: Group (100, the root) with Sales (200), Plant (201) and the disabled Closed (203)
 * below it, Depot (202) below Plant, in the admin org structure 1010 (12-character struct numbers); one position of
 * each org (id org + 1000, the later created the higher the id). User 1 may see every org.
 */
public final class AdminOrgReportFixture {
    public static final String REPORT = "haos_adminorgreport";
    public static final long USER = 1L;
    public static final long GROUP = 100L;
    public static final long SALES = 200L;
    public static final long PLANT = 201L;
    public static final long DEPOT = 202L;
    public static final long CLOSED = 203L;

    private AdminOrgReportFixture() {
    }

    public static void setUp() {
        Store.clear();
        RequestContext.get().setCurrUserId(USER);
        save("perm_userorg", 0L, "user", USER, "allorg", true);
        save("bos_org", GROUP, "name", "Group");
        save("haos_structproject", 1010L, "name", "Admin org structure", "number", "1010", "enable", "1",
                "issyspreset", true);
        org(GROUP, "Group", 0L, "1", 1010L, "000000000001");
        org(SALES, "Sales", GROUP, "1", 1010L, "000000000001!000000000002");
        org(PLANT, "Plant", GROUP, "1", 1010L, "000000000001!000000000003");
        org(DEPOT, "Depot", PLANT, "1", 1010L, "000000000001!000000000003!000000000004");
        org(CLOSED, "Closed", GROUP, "0", 1010L, "000000000001!000000000005");
    }

    /**
     * An admin org (id = boid; name, number and sort code from the name), its row in the structure project, its sort
     * code and a position of it; enable "1" or "0" (disabled).
     */
    public static void org(long id, String name, long parent, String enable, long project, String longNumber) {
        Long parentId = parent == 0L ? null : parent;
        String structNumber = longNumber.substring(longNumber.lastIndexOf('!') + 1);
        if (Store.load("haos_adminorgdetail", id) == null) {
            save("haos_adminorgdetail", id, "name", name, "number", name.substring(0, 1), "boid", id,
                    "structnumber", structNumber, "iscurrentversion", true, "datastatus", "1", "initstatus", "2",
                    "enable", enable, "parentorg", parentId, "sortcode", longNumber);
            save("haos_orgsortcode", 0L, "adminorg", id, "sortcode", longNumber, "iscurrentversion", true,
                    "datastatus", "1", "initstatus", "2");
            save("hbpm_positionhr", id + 1000L, "name", name + " clerk", "number", "P" + id, "adminorg", id,
                    "iscurrentversion", true, "enable", "1", "datastatus", "1", "initstatus", "2", "createtime", new Date(id * 1000L));
        }
        save("haos_adminorgstruct", 0L, "adminorg", id, "parentorg", parentId, "structproject", project,
                "structlongnumber", longNumber, "level", longNumber.split("!").length, "iscurrentversion", true,
                "datastatus", "1", "initstatus", "2", "enable", enable);
    }

    /** Stores a record with the given id (a new one for 0) and field values (name, value, ...). */
    public static DynamicObject save(String entity, long id, Object... values) {
        DynamicObject object = Store.newObject(entity);
        if (id != 0L) {
            object.set("id", id);
        }
        for (int i = 0; i < values.length; i += 2) {
            object.set((String) values[i], values[i + 1]);
        }
        return Store.save(object);
    }

    public static ReportView open() {
        return (ReportView) Host.open(REPORT);
    }

    public static TreeView tree(ReportView report) {
        return report.getControl("treeviewap");
    }

    /** The root node (one without a parent) the report's tree was given last. */
    public static TreeNode root(ReportView report) {
        List<TreeNode> roots = tree(report).getNodes().stream()
                .filter(node -> node.getParentid() == null || node.getParentid().isEmpty()).collect(Collectors.toList());
        return roots.get(roots.size() - 1);
    }

    /** The texts of a node's children. */
    public static List<String> children(TreeNode node) {
        return node.getChildren().stream().map(TreeNode::getText).collect(Collectors.toList());
    }

    /** The names of the positions the report lists. */
    public static List<String> positions(ReportView report) {
        return report.rows.stream().map(row -> row.getString("name")).collect(Collectors.toList());
    }
}
