package kd.hr.haos.formplugin.web.adminorg.report;

import static kd.hr.haos.formplugin.web.adminorg.report.AdminOrgReportFixture.DEPOT;
import static kd.hr.haos.formplugin.web.adminorg.report.AdminOrgReportFixture.PLANT;
import static kd.hr.haos.formplugin.web.adminorg.report.AdminOrgReportFixture.SALES;
import static kd.hr.haos.formplugin.web.adminorg.report.AdminOrgReportFixture.children;
import static kd.hr.haos.formplugin.web.adminorg.report.AdminOrgReportFixture.open;
import static kd.hr.haos.formplugin.web.adminorg.report.AdminOrgReportFixture.positions;
import static kd.hr.haos.formplugin.web.adminorg.report.AdminOrgReportFixture.root;
import static kd.hr.haos.formplugin.web.adminorg.report.AdminOrgReportFixture.save;
import static kd.hr.haos.formplugin.web.adminorg.report.AdminOrgReportFixture.tree;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Search;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

class AdminOrgReportPluginTest {

    @BeforeEach
    void setUp() {
        AdminOrgReportFixture.setUp();
    }

    /**
     * The tree shows the root and its enabled children; the report lists the root's positions, a clicked
     * node's, and with the subordinates ticked those of the node and the orgs below it.
     */
    @Test
    void theTreeChoosesTheOrgsOfTheReport() {
        ReportView report = open();
        TreeNode root = root(report);
        assertEquals("Group", root.getText());
        assertEquals(Arrays.asList("Sales", "Plant"), children(root));

        report.search();
        assertEquals(Collections.singletonList("Group clerk"), positions(report));

        tree(report).treeNodeClick("100", "201");
        assertEquals(Collections.singletonList("Plant clerk"), positions(report));

        report.changeValue("chkincludechild", true);
        assertEquals(Arrays.asList("Depot clerk", "Plant clerk"), positions(report));
    }

    /**
     * A user who may see Sales and Plant (on positions; a grant on another entity does not count) gets their common
     * parent as the root with only them below it; the root's report is empty until a permitted org is clicked.
     */
    @Test
    void theTreeAndReportFollowThePermission() {
        RequestContext.get().setCurrUserId(2L);
        save("perm_userorg", 0L, "user", 2L, "org", SALES, "entity", "homs_position");
        save("perm_userorg", 0L, "user", 2L, "org", PLANT, "entity", "homs_position");
        save("perm_userorg", 0L, "user", 2L, "org", DEPOT, "entity", "haos_adminorgdetail");
        ReportView report = open();
        assertEquals("Group", root(report).getText());
        assertEquals(Arrays.asList("Sales", "Plant"), children(root(report)));

        report.search();
        assertTrue(report.rows.isEmpty());
        tree(report).treeNodeClick("100", "200");
        assertEquals(Collections.singletonList("Sales clerk"), positions(report));
    }

    /** A user who may see the leaves Sales and Depot finds Depot, which is not loaded yet, and gets its report. */
    @Test
    void aLimitedUserFindsAPermittedOrgBelowTheLoadedOnes() {
        RequestContext.get().setCurrUserId(2L);
        save("perm_userorg", 0L, "user", 2L, "org", SALES, "entity", "homs_position");
        save("perm_userorg", 0L, "user", 2L, "org", DEPOT, "entity", "homs_position");
        ReportView report = open();
        ((Search) report.getControl("searchap")).enter("Depot");
        assertEquals(Arrays.asList("202", Collections.emptyList(), Collections.singletonList("Depot clerk")),
                Arrays.asList(tree(report).getTreeState().getFocusNodeId(), report.shown("tip"), positions(report)));
    }

    /** A user who may see only the leaf Depot gets Depot as the root, a leaf, and its report. */
    @Test
    void aUserWithOneLeafOrgGetsItAsTheRoot() {
        RequestContext.get().setCurrUserId(2L);
        save("perm_userorg", 0L, "user", 2L, "org", DEPOT, "entity", "homs_position");
        ReportView report = open();
        assertEquals("Depot", root(report).getText());
        assertTrue(root(report).isLeaf());

        report.search();
        assertEquals(Collections.singletonList("Depot clerk"), positions(report));
    }

    /**
     * A search loads the found org's branch, focuses it and reports it; the same text again goes to the next match, and
     * after the last one tells that the search is done. No match shows a tip.
     */
    @Test
    void searchFindsAnOrgBelowTheLoadedOnes() {
        ReportView report = open();
        Search search = report.getControl("searchap");
        search.enter("a");
        Object first = tree(report).getTreeState().getFocusNodeId();
        search.enter("a");
        assertEquals(Arrays.asList("200", "201"), Arrays.asList(first, tree(report).getTreeState().getFocusNodeId()));
        search.enter("a");
        assertEquals(Collections.singletonList("已搜索到最后一个匹配项"), report.shown("success"));

        search.enter("Depot");
        TreeNode loaded = tree(report).getNodes().get(tree(report).getNodes().size() - 1);
        assertEquals(Arrays.asList("Depot", "201"), Arrays.asList(loaded.getText(), loaded.getParentid()));
        assertEquals("202", tree(report).getTreeState().getFocusNodeId());
        assertEquals(Collections.singletonList("Depot clerk"), positions(report));

        search.enter("Nothing");
        assertEquals(Collections.singletonList("没有找到匹配项"), report.shown("tip"));
    }

    /**
     * Another structure project builds its own tree (there Sales is the root with Depot below); clearing the project
     * keeps it. The project F7 offers the enabled projects over admin orgs, the system's first.
     */
    @Test
    void theStructureProjectChoosesTheTree() {
        save("haos_structproject", 2001L, "name", "Sales view", "number", "2001", "enable", "1", "syncorg", true);
        save("haos_structproject", 2002L, "name", "Old view", "number", "2002", "enable", "0", "syncorg", true);
        save("haos_structproject", 2003L, "name", "Team view", "number", "2003", "enable", "1");
        AdminOrgReportFixture.org(SALES, "Sales", 0L, "1", 2001L, "000000000002");
        AdminOrgReportFixture.org(DEPOT, "Depot", SALES, "1", 2001L, "000000000002!000000000004");
        ReportView report = open();

        report.changeValue("structproject", 2001L);
        assertEquals("Sales", root(report).getText());
        assertEquals(Collections.singletonList("Depot"), children(root(report)));
        report.changeValue("structproject", null);
        assertEquals(2001L, ((DynamicObject) report.getModel().getValue("structproject")).getLong("id"));

        BeforeF7SelectEvent f7 = report.selectF7("structproject");
        assertEquals(Arrays.asList(1010L, 2001L), ids(Store.query("haos_structproject",
                f7.getCustomQFilters().toArray(new QFilter[0]), null)));
        assertEquals("issyspreset desc, number asc",
                ((ListShowParameter) f7.getFormShowParameter()).getListFilterParameter().getOrderBy());
    }

    private static List<Object> ids(List<DynamicObject> rows) {
        return rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }
}
