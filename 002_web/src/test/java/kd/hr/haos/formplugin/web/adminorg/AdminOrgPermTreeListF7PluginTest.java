package kd.hr.haos.formplugin.web.adminorg;

import static kd.hr.haos.formplugin.web.adminorg.AdminOrgTreeFixture.BILL_ONLY;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgTreeFixture.EAST;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgTreeFixture.LIMITED;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgTreeFixture.OLD;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgTreeFixture.SALES;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgTreeFixture.WEST;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgTreeFixture.children;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgTreeFixture.ids;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;

class AdminOrgPermTreeListF7PluginTest {
    private static final String F7 = "haos_orgtreelistf7";

    @BeforeEach
    void setUp() {
        AdminOrgTreeFixture.setUp();
        RequestContext.get().setCurrUserId(LIMITED);
    }

    private static FormView open(FormShowParameter parameter, String formId) {
        parameter.setFormId(formId);
        return Host.open(parameter);
    }

    /** The selection list a field of the opening page opens (the field's control key, the page's custom parameters). */
    private static ListView openF7(FormView opener, String controlKey, Object... customParams) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setLookUp(true);
        parameter.setBillFormId("haos_adminorgf7");
        parameter.setParentPageId(opener.getPageId());
        CloseCallBack closeCallBack = new CloseCallBack("opener", controlKey);
        closeCallBack.setControlKey(controlKey);
        parameter.setCloseCallBack(closeCallBack);
        for (int i = 0; i < customParams.length; i += 2) {
            parameter.setCustomParam((String) customParams[i], customParams[i + 1]);
        }
        return (ListView) open(parameter, F7);
    }

    /** An org field's selection list offers the enabled orgs the opening form permits, without operation columns. */
    @Test
    void offersTheEnabledOrgsTheOpeningFormPermits() {
        ListView f7 = openF7(open(new BaseShowParameter(), "homs_adminorgdetailrevise"), "parentorg");
        TreeNode root = f7.getTreeListView().getTreeModel().getRoot();
        assertEquals("East", root.getText());
        assertEquals(Collections.singletonList("Sales"), children(root));
        assertEquals(Arrays.asList(EAST, SALES), ids(f7.rows()));
        assertEquals(Arrays.asList(EAST, SALES), ids(f7.loadPage(0, 20)));
        List<String> columns = new java.util.ArrayList<>();
        for (IListColumn column : f7.listColumns()) {
            columns.add(column.getListFieldKey());
        }
        assertEquals(Arrays.asList("number", "name"), columns);
        assertNotNull(f7.getPageCache().get("perm_org_result_withsub"));
    }

    /** Choosing to show disabled orgs rebuilds the tree and lists them too. */
    @Test
    void showingDisabledOrgsRebuildsTheTree() {
        ListView f7 = openF7(open(new BaseShowParameter(), "homs_adminorgdetailrevise"), "parentorg");
        f7.changeValue("isshowdisabled", Boolean.TRUE);
        assertEquals(Arrays.asList("Old", "Sales"), children(f7.getTreeListView().getTreeModel().getRoot()));
        assertEquals(Arrays.asList(EAST, SALES, OLD), ids(f7.rows()));
    }

    /**
     * The permission follows the opener: a temporary org change bill list by its billFormId, another list or an org
     * detail page through the inherited answer for the opening entity (none here for the bill-only user).
     */
    @Test
    void thePermissionFollowsTheOpener() {
        RequestContext.get().setCurrUserId(BILL_ONLY);
        ListShowParameter billList = new ListShowParameter();
        billList.setCustomParam("billFormId", "homs_orgbatchchgbill");
        ListView f7 = openF7(open(billList, "homs_orgbatchchglist"), "disorg");
        assertEquals("West", f7.getTreeListView().getTreeModel().getRoot().getText());
        assertEquals(Collections.singletonList(WEST), ids(f7.rows()));

        ListView fromDetail = openF7(open(new BaseShowParameter(), "haos_adminorgdetail"), "filtercontainerap",
            "originallyF7ProKey", "parentorg");
        assertEquals("-1", fromDetail.getTreeListView().getTreeModel().getRoot().getId());
        assertEquals(Collections.emptyList(), ids(fromDetail.rows()));

        RequestContext.get().setCurrUserId(LIMITED);
        ListView permitted = openF7(open(new BaseShowParameter(), "haos_adminorgdetail"), "filtercontainerap",
            "originallyF7ProKey", "parentorg");
        assertEquals(Arrays.asList(EAST, SALES), ids(permitted.rows()));
    }

    /**
     * A search date makes the tree a history tree, whose list reads the versions valid on the date unless the
     * caller gives its own filter; a date that cannot be read leaves the current tree.
     */
    @Test
    void aSearchDateShowsTheVersionsOfTheDate() {
        FormView opener = open(new BaseShowParameter(), "homs_adminorgdetailrevise");
        assertEquals(Arrays.asList(EAST, SALES), ids(openF7(opener, "parentorg", "searchdate", "no date").rows()));
        assertEquals(Collections.emptyList(), ids(openF7(opener, "parentorg", "searchdate", new java.util.Date()).rows()));
        ListView own = openF7(opener, "parentorg", "searchdate", new java.util.Date(),
            "custom_list_data_status_bsed_filter", new QFilter("iscurrentversion", "=", "1").toSerializedString());
        assertEquals(Arrays.asList(EAST, SALES), ids(own.rows()));
    }
}
