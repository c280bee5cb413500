/*
 * Drives the admin org list form through Host on the tree fixture's data, checking the tree beside
 * the list and the rows a node click gives. The tests then vary one input at a time: the user's
 * permission, the show-disabled and search-date fields, the structprojectid custom parameter, a
 * registered label extension, or records saved after the list has opened. Every test starts from a
 * fresh fixture as the admin user, who may see every org. A test that needs another user switches
 * before openList, because the tree and rows are built when the form opens.
 */
package kd.hr.haos.formplugin.web.adminorg;

import static kd.hr.haos.formplugin.web.adminorg.AdminOrgTreeFixture.EAST;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgTreeFixture.GROUP;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgTreeFixture.LABEL_POINT;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgTreeFixture.LIMITED;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgTreeFixture.OLD;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgTreeFixture.SALES;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgTreeFixture.SHUT;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgTreeFixture.VIEW;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgTreeFixture.WEST;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgTreeFixture.children;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgTreeFixture.ids;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgTreeFixture.labels;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgTreeFixture.openList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Extensions;
import kd.hr.haos.business.service.ext.TestAdminOrgTreeLablePluginExtend;
import kd.hr.hbp.common.util.HRDateTimeUtils;

class AdminOrgPermTreeListPluginTest {
    private static final String LIST = "haos_adminorglist";

    @BeforeEach
    void setUp() {
        // Clears Store and Extensions and makes the all-org admin user current, so a user switch
        // or a registered extension in one test never carries into the next.
        AdminOrgTreeFixture.setUp();
    }

    /** The tree of the admin org structure beside the list; a node lists itself and its children. */
    @Test
    void listsTheOrgsOfTheChosenNode() {
        ListView list = openList(LIST);
        TreeNode root = list.getTreeListView().getTreeModel().getRoot();
        assertEquals("Group", root.getText());
        assertEquals(Arrays.asList("East", "West"), children(root));
        // Old has enable "0", so East shows only Sales in the tree until show-disabled is ticked.
        assertEquals(Collections.singletonList("Sales"), children(root.getTreeNode(String.valueOf(EAST))));
        // West is the only org saved with both isvirtualorg and tobedisableflag set, and it
        // carries exactly these two labels.
        assertEquals(Arrays.asList("待停用", "虚拟组织"), labels(root.getTreeNode(String.valueOf(WEST))));
        // ids() sorts ascending, so the expected lists are ordered by id rather than by tree
        // order. With no node clicked, the rows are the root Group and its direct children East
        // and West.
        assertEquals(Arrays.asList(GROUP, EAST, WEST), ids(list.rows()));

        list.clickNode(String.valueOf(EAST));
        // Old is disabled and absent from the tree, yet it still appears in East's rows.
        assertEquals(Arrays.asList(EAST, SALES, OLD), ids(list.rows()));
        // The include-child box must be set before the click, since the click is what reloads the
        // rows. With it set, Group lists all six orgs down to Shut.
        list.getModel().setValue("chkincludechild", Boolean.TRUE);
        list.clickNode(String.valueOf(GROUP));
        assertEquals(Arrays.asList(GROUP, EAST, SALES, OLD, WEST, SHUT), ids(list.rows()));
    }

    /**
     * The list offers "show disabled" and the search date: disabled orgs join the tree; a past day shows the tree and
     * the versions valid on it.
     */
    @Test
    void disabledOrgsAndAPastDayCanBeChosen() throws Exception {
        Date from = HRDateTimeUtils.parseDate("2020-01-01");
        Date to = HRDateTimeUtils.parseDate("2999-12-31");
        // A past version of East named "East 2020", valid from 2020-01-01 to 2020-12-31. Version
        // 131 of Group lasts until 2999-12-31.
        history("haos_adminorgdetail", 130L, "name", "East 2020", "boid", EAST, "parentorg", GROUP, "structlongnumber",
            "G!E", "bsed", from, "bsled", HRDateTimeUtils.parseDate("2020-12-31"));
        history("haos_adminorgdetail", 131L, "name", "Group", "boid", GROUP, "structlongnumber", "G", "bsed", from, "bsled", to);
        // The struct records 132 and 133 place these past versions in structure project 1010. West
        // has no such record, so it drops out of the dated tree.
        history("haos_adminorgstruct", 132L, "adminorg", GROUP, "structproject", 1010L, "structlongnumber", "G", "bsed",
            from, "bsled", to);
        history("haos_adminorgstruct", 133L, "adminorg", EAST, "parentorg", GROUP, "structproject", 1010L,
            "structlongnumber", "G!E", "bsed", from, "bsled", to);
        ListView list = openList(LIST);
        assertEquals(Boolean.TRUE, list.visible.get("searchdate"));

        list.getModel().setValue("isshowdisabled", Boolean.TRUE);
        TreeNode root = list.getTreeListView().getTreeModel().getRoot();
        // Old precedes Sales here, which matches their sort codes G!E!O and G!E!S.
        assertEquals(Arrays.asList("Old", "Sales"), children(root.getTreeNode(String.valueOf(EAST))));
        list.getModel().setValue("searchdate", HRDateTimeUtils.parseDate("2020-06-01"));

        // The chosen date is kept in the page cache as JSON that reads back as the LocalDate
        // 2020-06-01.
        assertEquals(LocalDate.of(2020, 6, 1), JSON.parseObject(list.getPageCache().get("searchdate"), LocalDate.class));
        assertEquals(Collections.singletonList("East"), children(list.getTreeListView().getTreeModel().getRoot()));
        // 2020-06-01 falls inside the ranges of both past versions, so the rows are the version
        // ids 130 and 131, not the boids 110 and 100.
        assertEquals(Arrays.asList(130L, 131L), ids(list.rows()));
    }

    /**
     * Appends three key/value pairs (six entries) to the caller's fields, marking the record as a
     * non-current but valid and enabled version. The fixture's save then skips any null values.
     */
    private static void history(String entity, long id, Object... fields) {
        Object[] all = Arrays.copyOf(fields, fields.length + 6);
        System.arraycopy(new Object[] {"iscurrentversion", Boolean.FALSE, "datastatus", "1", "enable", "1"}, 0, all,
            fields.length, 6);
        AdminOrgTreeFixture.save(entity, id, all);
    }

    /** A user with East and its subordinates: the tree starts at East; list, quick filter and drop-down keep to them. */
    @Test
    void aLimitedUserSeesThePermittedOrgsOnly() {
        RequestContext.get().setCurrUserId(LIMITED);
        ListView list = openList(LIST);
        TreeNode root = list.getTreeListView().getTreeModel().getRoot();
        assertEquals("East", root.getText());
        assertEquals(Collections.singletonList("Sales"), children(root));
        // The limited user holds East with includesub, so Old is listed even though it is
        // disabled.
        assertEquals(Arrays.asList(EAST, SALES, OLD), ids(list.rows()));
        assertEquals(Arrays.asList(EAST, SALES, OLD), ids(list.filterColumn("parentorg.name")));
        // In the admin structure the parent quick filter has no type set, unlike the "enum"
        // drop-down it gets in another project.
        assertNull(((CommonFilterColumn) list.filterContainer().get(0)).getType());
        list.clickNode(String.valueOf(SALES));
        assertEquals(Collections.singletonList(SALES), ids(list.rows()));
    }

    /** Outside the admin org structure the parent quick filter is a drop-down of the permitted orgs' parents. */
    @Test
    void theParentFilterOfAnotherProjectOffersThePermittedParents() {
        RequestContext.get().setCurrUserId(LIMITED);
        // Project 2001 holds only East above Sales.
        CommonFilterColumn parentColumn = (CommonFilterColumn) openList(LIST, "structproject", String.valueOf(VIEW))
            .filterContainer().get(0);
        assertEquals("enum", parentColumn.getType());
        // Of the permitted orgs in project 2001, only East is a parent (of Sales), so the
        // drop-down has exactly one item.
        assertEquals(1, parentColumn.getComboItems().size());
        assertEquals(String.valueOf(EAST), parentColumn.getComboItems().get(0).getValue());
        assertEquals("East", parentColumn.getComboItems().get(0).getCaption().getLocaleValue());
    }

    /** An entity configured to ignore data rules gives every org. */
    @Test
    void anEntityThatIgnoresDataRulesShowsEveryOrg() {
        // This record names haos_adminorgdetail as the entity that ignores data rules, so the
        // limited user's tree starts at Group instead of East.
        AdminOrgTreeFixture.save("perm_ignoredatarule", 1L, "entity", "haos_adminorgdetail");
        RequestContext.get().setCurrUserId(LIMITED);
        ListView list = openList(LIST);
        assertEquals("Group", list.getTreeListView().getTreeModel().getRoot().getText());
    }

    /** The label extension registered for the extension point labels every node; the default adds nothing. */
    @Test
    void aRegisteredLabelExtensionLabelsTheNodes() {
        // The extension is registered before the list opens, so every label is computed with it.
        // The finally block clears it even if an assertion fails.
        Extensions.register(LABEL_POINT, TestAdminOrgTreeLablePluginExtend.class);
        try {
            TreeNode root = openList(LIST).getTreeListView().getTreeModel().getRoot();
            // West's own labels do not show on the root; the root carries only the extension's
            // label.
            assertEquals(Collections.singletonList("ext01"), labels(root));
            assertEquals(Collections.singletonList("ext01"), labels(root.getTreeNode(String.valueOf(EAST))));
            assertEquals(Collections.singletonList("ext01"), labels(root.getTreeNode(String.valueOf(SALES))));
        } finally {
            Extensions.clear();
        }
    }

    /** Expanding a node loads its children anew and labels it from its org (a node without its org is left bare). */
    @Test
    void expandingANodeReloadsItsChildren() {
        ListView list = openList(LIST);
        // Both records are saved after the list has opened. Old is moved under West in project
        // 1010 as G!W!O and saved again as enabled, so only a fresh read at expansion can find it.
        AdminOrgTreeFixture.save("haos_adminorgstruct", 9L, "structproject", 1010L, "adminorg", OLD, "parentorg", WEST,
            "structlongnumber", "G!W!O", "iscurrentversion", Boolean.TRUE, "datastatus", "1", "enable", "1");
        AdminOrgTreeFixture.save("haos_adminorgdetail", OLD, "name", "Old", "boid", OLD, "enable", "1",
            "iscurrentversion", Boolean.TRUE, "datastatus", "1");
        List<TreeNode> loaded = list.expandNode(String.valueOf(WEST));
        // Shut, which is still disabled, is not among the loaded children, so West yields just
        // Old.
        assertEquals(1, loaded.size());
        assertEquals("Old", loaded.get(0).getText());
        TreeNode west = list.getTreeListView().getTreeModel().getRoot().getTreeNode(String.valueOf(WEST));
        // Expanding West keeps the two labels it had when the tree was built.
        assertEquals(Arrays.asList("待停用", "虚拟组织"), labels(west));
    }

    /** Cells show the org's company information; a filter on it lists the orgs whose information matches. */
    @Test
    void companyInformationIsShownAndSearched() {
        ListView list = openList(LIST);
        list.clickNode(String.valueOf(EAST));
        DynamicObjectCollection page = list.loadPage(0, 20);
        // column() maps each row id to its cell value. East's company record 70 points to company
        // type 7, named "Subsidiary".
        assertEquals("Subsidiary", list.column("companytype.name", page).get(EAST));
        assertEquals("East", list.column("struct_parent_org.name", page).get(SALES));
        // In the admin structure no row count is cached, unlike project 2001, where "2" is stored.
        assertNull(list.getPageCache().get("list_count"));

        ListShowParameter parameter = (ListShowParameter) list.getFormShowParameter();
        // The filter is set on the existing show parameter; the next rows() call applies it and
        // returns only East.
        parameter.getListFilterParameter().setFilter(new QFilter("companytype.name", "=", "Subsidiary"));
        assertEquals(Collections.singletonList(EAST), ids(list.rows()));
        // Clearing the list drops the Subsidiary filter, so only the Holding filter applies next.
        parameter.getListFilterParameter().getQFilters().clear();
        parameter.getListFilterParameter().setFilter(new QFilter("companytype.name", "=", "Holding"));
        // No company type named "Holding" exists, so no org matches.
        assertEquals(Collections.emptyList(), ids(list.rows()));
    }

    /** Another structure project: its own tree with company suffixes, its rows read through the sort code view. */
    @Test
    void anotherProjectShowsItsOwnTreeAndRows() {
        ListView list = openList(LIST, "structproject", String.valueOf(VIEW));
        TreeNode root = list.getTreeListView().getTreeModel().getRoot();
        // East's text ends with Group's name in full-width brackets; Group is the belongcompany
        // saved for East.
        assertEquals("East（Group）", root.getText());
        assertEquals(Collections.singletonList("Sales"), children(root));
        assertEquals(Arrays.asList(EAST, SALES), ids(list.rows()));
        DynamicObjectCollection page = list.loadPage(0, 20);
        assertEquals(Arrays.asList(EAST, SALES), ids(page));
        // The cached count "2" equals the two rows of project 2001.
        assertEquals("2", list.getPageCache().get("list_count"));
    }
}
