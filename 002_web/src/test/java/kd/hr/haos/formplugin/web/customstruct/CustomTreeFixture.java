package kd.hr.haos.formplugin.web.customstruct;

import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.PROJECT;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.TEAMS_FORM;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

/**
 * The trees of the "add from admin orgs" page (haos_cusotaddbyorg): the admin org structure on org_tree
 * (CustomOrgStructTreeView) and the project's teams on other_tree (CustomStructTreeView). Data of CustomStructFixture
 * with its admin orgs; each team's struct number is the segment of the long numbers that stands for it (its id).
 */
final class CustomTreeFixture {
    private CustomTreeFixture() {
    }

    static void setUp() {
        CustomStructFixture.setUp();
        CustomStructFixture.adminOrgs();
        for (DynamicObject team : Store.query(CustomStructFixture.TEAM, null, null)) {
            team.set("structnumber", String.valueOf(team.getLong("id")));
            Store.save(team);
        }
    }

    /** Opens the page of the project Teams as its team list opens it, the list's current node being adminOrg. */
    static FormView open(String adminOrg) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("haos_cusotaddbyorg");
        parameter.setCustomParam("struct_project_ids", "[" + PROJECT + "]");
        parameter.setCustomParam("adminorg", adminOrg);
        parameter.setCustomParam("entitytype.number", TEAMS_FORM);
        parameter.setCustomParam("structproject", PROJECT);
        return Host.open(parameter);
    }

    static TreeView tree(FormView page, String key) {
        return page.getControl(key);
    }

    /** The root the tree was last given. */
    static TreeNode root(FormView page, String key) {
        java.util.List<TreeNode> nodes = tree(page, key).getNodes();
        return nodes.get(nodes.size() - 1);
    }

    /** The user checks exactly these nodes of the tree. */
    static void check(FormView page, String key, long... ids) {
        TreeView tree = tree(page, key);
        tree.uncheckNodes(tree.getTreeState().getSelectedNodeId());
        for (long id : ids) {
            tree.check(String.valueOf(id));
        }
    }

    /** A grant of the permission item of the team trees on one org or team (with those below it). */
    static void grant(long grantId, long user, long org, boolean includeSub) {
        CustomStructFixture.save("perm_userorg", grantId, "user", user, "org", org, "includesub", includeSub,
                "permitem", "47150e89000000ac");
    }
}
