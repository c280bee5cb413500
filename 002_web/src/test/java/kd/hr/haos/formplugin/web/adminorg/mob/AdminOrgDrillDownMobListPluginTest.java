package kd.hr.haos.formplugin.web.adminorg.mob;

import static kd.hr.haos.formplugin.web.adminorg.mob.AdminOrgMobFixture.DEPOT;
import static kd.hr.haos.formplugin.web.adminorg.mob.AdminOrgMobFixture.GROUP;
import static kd.hr.haos.formplugin.web.adminorg.mob.AdminOrgMobFixture.PLANT;
import static kd.hr.haos.formplugin.web.adminorg.mob.AdminOrgMobFixture.SALES;
import static kd.hr.haos.formplugin.web.adminorg.mob.AdminOrgMobFixture.each;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.MobileListView;
import kd.bos.standin.Host;

class AdminOrgDrillDownMobListPluginTest {
    private static final String FORM = "haos_adminorgddmoblist";
    private static final String CONTROL = "kdorgdrildownmoblistap";

    @BeforeEach
    void setUp() {
        AdminOrgMobFixture.setUp();
    }

    /** What the list's custom control was given last: its data. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(MobileListView list) {
        Map<String, Object> response = (Map<String, Object>) ((CustomControl) list.getControl(CONTROL)).getData();
        return (Map<String, Object>) response.get("data");
    }

    /**
     * One top org lists the common root first, then its children with their companies; a click drills into
     * an org and the navigation bar follows; confirm returns the picked orgs and closes the list.
     */
    @Test
    void drillsDownAndReturnsThePick() {
        MobileListView list = AdminOrgMobFixture.open(FORM);
        Map<String, Object> first = data(list);
        assertEquals(Arrays.asList("Group", "Sales", "Plant"), each(first.get("org"), "name"));
        assertEquals(Arrays.asList(false, false, true), each(first.get("org"), "hasSub"));
        assertEquals(Arrays.asList("", "Group", "Group"), each(first.get("org"), "longName"));
        assertEquals(Collections.singletonList("选择组织"), each(first.get("navigationBar"), "name"));

        list.customEvent(CONTROL, "navigate", "{\"orgId\":\"" + PLANT + "\"}");
        Map<String, Object> plant = data(list);
        assertEquals(Collections.singletonList("Depot"), each(plant.get("org"), "name"));
        assertEquals(Arrays.asList("选择组织", "Plant"), each(plant.get("navigationBar"), "name"));

        list.customEvent(CONTROL, "confirm", "[\"" + DEPOT + "\",\"" + SALES + "\"]");
        assertEquals(Arrays.asList(SALES, DEPOT), Arrays.asList(((ListSelectedRowCollection) list.returnedData).getPrimaryKeyValues()));
        assertTrue(list.closed);
    }

    /** A click on an org of the bar cuts the bar after it; the default org starts the list again. */
    @Test
    void theNavigationBarLeadsBack() {
        MobileListView list = AdminOrgMobFixture.open(FORM);
        list.customEvent(CONTROL, "navigate", "{\"orgId\":\"" + GROUP + "\"}");
        list.customEvent(CONTROL, "navigate", "{\"orgId\":\"" + PLANT + "\"}");
        list.customEvent(CONTROL, "navigate", "{\"orgId\":\"" + GROUP + "\"}");
        assertEquals(Arrays.asList("选择组织", "Group"), each(data(list).get("navigationBar"), "name"));
        assertEquals(Arrays.asList("Sales", "Plant"), each(data(list).get("org"), "name"));

        list.customEvent(CONTROL, "navigate", "{\"orgId\":\"-1\"}");
        assertEquals(Collections.singletonList("选择组织"), each(data(list).get("navigationBar"), "name"));
        assertEquals(Arrays.asList("Group", "Sales", "Plant"), each(data(list).get("org"), "name"));
    }

    /**
     * Without a single top org the top orgs are the first page; a search lists the orgs whose name or number holds
     * the text, with the request number it came with, and its next page is empty.
     */
    @Test
    void severalTopOrgsAndSearch() {
        AdminOrgMobFixture.org(300L, "Holding", "H", 0L, "H", 1);
        MobileListView list = AdminOrgMobFixture.open(FORM);
        assertEquals(Arrays.asList("Group", "Holding"), each(data(list).get("org"), "name"));

        list.customEvent(CONTROL, "search", "{\"inputStr\":\"Pl\",\"requestNumber\":\"7\"}");
        assertEquals(Collections.singletonList("Plant"), each(data(list).get("org"), "name"));
        assertEquals("7", data(list).get("requestNumber"));
        list.customEvent(CONTROL, "searchNextPage", null);
        assertTrue(each(data(list).get("org"), "name").isEmpty());
    }

    /** The parent's picked org is echoed as selected; confirming none returns rows that clear the parent's field. */
    @Test
    void echoesTheParentsPickAndClearsOnNone() {
        FormView parent = Host.open("haos_adminorgdetail");
        parent.getModel().setValue("parentorg", PLANT);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(FORM);
        CloseCallBack callBack = new CloseCallBack(parent, "parentorg");
        callBack.setControlKey("parentorg");
        parameter.setCloseCallBack(callBack);
        parent.showForm(parameter);
        MobileListView list = (MobileListView) parent.lastShownView();

        assertEquals(1, data(list).get("selectedCount"));
        assertEquals(Collections.singletonList("Plant"), each(data(list).get("selectedOrg"), "name"));

        list.customEvent(CONTROL, "confirm", "[]");
        assertTrue(((ListSelectedRowCollection) list.returnedData).isClearFlag());
    }
}
