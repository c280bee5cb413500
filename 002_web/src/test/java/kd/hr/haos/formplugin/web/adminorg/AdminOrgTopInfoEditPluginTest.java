/*
 * Opens the top-information form of an admin org detail page for a given org and checks what it
 * shows and what its buttons do. The form reads the org id from currentObjectPKId and the query
 * date from searchdate, fixed here at 2023-03-15. setUp adds two leaders to Sales: Ann as primary
 * from 2021 and Bob as part-time from 2022. Tests edit detail, permission and privacy records
 * before opening to vary the result. The "change" button opens the org F7, and the row picked
 * there is returned through returnDataToParent and close.
 */
package kd.hr.haos.formplugin.web.adminorg;

import static kd.hr.haos.formplugin.web.adminorg.AdminOrgDetailFixture.ANN;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgDetailFixture.BOB;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgDetailFixture.DEPT;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgDetailFixture.PART_TIME;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgDetailFixture.PRIMARY;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgDetailFixture.SALES;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgDetailFixture.TEAM;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgDetailFixture.USER;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgDetailFixture.charge;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgDetailFixture.open;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgDetailFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

/** The top information of an admin org's detail page. */
class AdminOrgTopInfoEditPluginTest {

    @BeforeEach
    void setUp() {
        AdminOrgDetailFixture.setUp();
        charge(40L, ANN, SALES, PRIMARY, "2021-01-01", null);
        charge(41L, BOB, SALES, PART_TIME, "2022-01-01", null);
    }

    /**
     * Builds the form's parameters and passes any further key/value params and the optional parent
     * page to the detail fixture's open.
     */
    private static FormView topInfo(FormView parent, long org, Object... params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("haos_adminorgtopinfo");
        parameter.setCustomParam("currentObjectPKId", String.valueOf(org));
        parameter.setCustomParam("searchdate", "2023-03-15");
        return open(parent, parameter, params);
    }

    private static String text(FormView view, String label) {
        return ((Label) view.getControl(label)).getText();
    }

    @Test
    void showsTheOrgAndItsLeaders() {
        // Gives the record SALES + 1 the org type 70, whose standard type 1010 is named
        // "Department", so the type label has a value and is made visible.
        save("haos_adminorgtypestd", 1010L, "name", "Department");
        save("haos_adminorgtype", 70L, "name", "Sales department", "adminorgtypestd", 1010L);
        DynamicObject version = Store.load("haos_adminorgdetail", SALES + 1);
        version.set("adminorgtype", 70L);
        Store.save(version);

        FormView view = topInfo(null, SALES);

        assertEquals("Sales", view.getModel().getValue("orgname"));
        // The age is counted up to the search date 2023-03-15, not to today.
        assertEquals("已成立3年2个月14天", text(view, "establishmentdate"));
        assertEquals("HR", text(view, "org"));
        assertEquals("ACME", text(view, "labelap02"));
        // Compare these counts with the test that narrows permission, where they fall to "0" and
        // "1".
        assertEquals("1", text(view, "labelap04"));
        assertEquals("2", text(view, "labelap06"));
        assertEquals("Sales department", text(view, "depaerttype"));
        assertEquals(Boolean.TRUE, view.visible.get("depaerttype"));
        // The to-be-disabled label is hidden explicitly, while the enabled label is left untouched
        // (null).
        assertEquals(Boolean.FALSE, view.visible.get("willstoplabelflex"));
        assertNull(view.visible.get("enablelabelflex"));
        // two leaders: the one shown is Bob (the last by number), and "more" shows
        assertEquals("Bob", text(view, "managername0"));
        assertEquals("", ((Image) view.getControl("imageap0")).getUrl());
        assertEquals(Boolean.TRUE, view.visible.get("moreap"));
        @SuppressWarnings("unchecked")
        Map<String, Object> tips = (Map<String, Object>) view.controlMetadata.get("imageap0").get("ctlTips");
        // The title joins Bob's name and number P002 with two spaces. The content gives
        // department, post and appointment type on lines separated by "\r\n".
        assertEquals("Bob  P002", tips.get("title"));
        assertEquals("部门：Sales\r\n岗位：Manager\r\n任职类型：兼职", tips.get("content"));
        // Filling the form on open must not mark the model as changed.
        assertFalse(view.getModel().getDataChanged());
    }

    @Test
    void moreAndChangeOpenTheirForms() {
        FormView view = topInfo(null, SALES);

        view.click("moreap");
        FormView leaders = view.lastShownView();
        assertEquals("haos_leaderlist", leaders.getFormShowParameter().getFormId());
        assertEquals(2, leaders.getModel().getEntryEntity("leaderlist").size());

        view.click("change");
        // shownForms keeps every shown form in order: 0 is the leader list, so 1 is the F7 opened
        // by "change".
        ListShowParameter f7 = (ListShowParameter) view.shownForms.get(1);
        assertEquals("haos_orgtreelistf7", f7.getFormId());
        assertTrue(f7.isLookUp());
        // Under setUp's permission the F7 carries no list filter, only the structure project ids
        // as the text "[1010]".
        assertTrue(f7.getListFilterParameter().getQFilters().isEmpty());
        assertEquals("[1010]", f7.getCustomParam("struct_project_ids"));

        // the org picked in the F7 opens in the current form
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(DEPT));
        // Returning the picked DEPT row and closing the F7 fires the close callback, which opens
        // DEPT's detail as the third shown form.
        view.lastShownView().returnDataToParent(picked);
        view.lastShownView().close();
        BillShowParameter detail = (BillShowParameter) view.shownForms.get(2);
        assertEquals("haos_adminorgdetail", detail.getFormId());
        assertEquals(DEPT, detail.getPkId());
    }

    @Test
    void theChangeF7OffersOnlyPermittedOrgsAndCountsOnlyThem() {
        // Replaces permission record 1 with TEAM and its subordinates, which drops both counts by
        // one.
        Store.delete("perm_userorg", 1L);
        save("perm_userorg", 2L, "user", USER, "org", TEAM, "includesub", Boolean.TRUE);
        FormView view = topInfo(null, SALES);
        assertEquals("0", text(view, "labelap04"));
        assertEquals("1", text(view, "labelap06"));

        view.click("change");

        QFilter filter = ((ListShowParameter) view.shownForms.get(0)).getListFilterParameter().getQFilters().get(0);
        // The filter accepts a row by TEAM's boid whatever its long number, and a row whose long
        // number is S!A!B!C. It rejects DEPT at S!A.
        assertTrue(filter.matches(row("S!A!B!C", 530L)));
        assertTrue(filter.matches(row("X", TEAM)));
        assertFalse(filter.matches(row("S!A", DEPT)));
    }

    @Test
    void withoutPermittedOrgsTheChangeF7OffersNone() {
        Store.delete("perm_userorg", 1L);
        FormView view = topInfo(null, SALES);

        view.click("change");

        // With no permission record left, the filter still exists and rejects DEPT and Sales
        // alike.
        QFilter filter = ((ListShowParameter) view.shownForms.get(0)).getListFilterParameter().getQFilters().get(0);
        assertFalse(filter.matches(row("S!A", DEPT)));
        assertFalse(filter.matches(row("S", SALES)));
    }

    @Test
    void aLeaderWithTwoPostsCountsOnceAndTheLastLeaderIsShown() {
        // Gives Ann a second primary post in Sales. The shown leader stays Bob, and "more" stays
        // visible.
        charge(42L, ANN, SALES, PRIMARY, "2022-06-01", null);

        FormView view = topInfo(null, SALES);

        assertEquals("Bob", text(view, "managername0"));
        @SuppressWarnings("unchecked")
        Map<String, Object> tips = (Map<String, Object>) view.controlMetadata.get("imageap0").get("ctlTips");
        assertEquals("Bob  P002", tips.get("title"));
        assertEquals(Boolean.TRUE, view.visible.get("moreap"));
    }

    /**
     * An unsaved F7 row that carries only the two fields the permission filter tests,
     * structlongnumber and boid.
     */
    private static DynamicObject row(String structLongNumber, long boId) {
        DynamicObject row = Store.newObject("haos_orgtreelistf7");
        row.set("structlongnumber", structLongNumber);
        row.set("boid", boId);
        return row;
    }

    @Test
    void onARelatePageThePickedOrgRefreshesTheParent() {
        FormView page = AdminOrgDetailFixture.page();
        // The parent keeps this map by reference, so the assertion below can see the plugin write
        // DEPT's id into it.
        Map<String, String> pkFilter = new HashMap<>();
        pkFilter.put("boid", String.valueOf(SALES));
        page.getFormShowParameter().setCustomParam("customPKFilter", pkFilter);
        FormView view = topInfo(page, SALES, "is_relate_page", "true");

        view.click("change");
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        ListSelectedRow row = new ListSelectedRow(DEPT);
        // The name set here becomes the parent's title suffix.
        row.setName("Dept A");
        picked.add(row);
        view.lastShownView().returnDataToParent(picked);
        view.lastShownView().close();

        assertEquals(String.valueOf(DEPT), page.getFormShowParameter().getCustomParam("currentObjectPKId"));
        assertEquals(String.valueOf(DEPT), pkFilter.get("boid"));
        assertEquals("关联信息-Dept A", page.title);
        // The only action sent goes to the relate page, telling it to refresh.
        assertEquals(List.of(page), view.sentActions);
    }

    @Test
    void aMaskedLeaderNameIsShownPlainOnRequest() {
        // A privacy rule on hrpi_person's name in the LIST scene makes the leader's name show
        // masked as "B**".
        save("privacy_field", 1L, "entity", "hrpi_person", "field", "name", "scene", "LIST");
        FormView view = topInfo(null, SALES);
        assertEquals("B**", text(view, "managername0"));
        // The reveal button's visibility is not set when the form opens; clicking it shows the
        // plain name and hides the button.
        assertNull(view.visible.get("view_desensitize"));

        view.click("view_desensitize");

        assertEquals("Bob", text(view, "managername0"));
        assertEquals(Boolean.FALSE, view.visible.get("view_desensitize"));
    }

    @Test
    void statesAndMissingLeadersAreShown() {
        DynamicObject version = Store.load("haos_adminorgdetail", DEPT + 1);
        version.set("tobedisableflag", Boolean.TRUE);
        Store.save(version);
        // "visableChange" false hides the change button. DEPT has no leader records, so the
        // manager area is hidden too.
        FormView dept = topInfo(null, DEPT, "visableChange", "false");
        assertEquals(Boolean.FALSE, dept.visible.get("enablelabelflex"));
        assertNull(dept.visible.get("willstoplabelflex"));
        assertEquals(Boolean.FALSE, dept.visible.get("managerap"));
        assertEquals(Boolean.FALSE, dept.visible.get("change"));

        version = Store.load("haos_adminorgdetail", TEAM + 1);
        // TEAM saved as disabled hides both the enabled label and the to-be-disabled label.
        version.set("enable", "0");
        Store.save(version);
        FormView team = topInfo(null, TEAM);
        assertEquals(Boolean.FALSE, team.visible.get("willstoplabelflex"));
        assertEquals(Boolean.FALSE, team.visible.get("enablelabelflex"));
        assertNull(team.visible.get("canclelabelflex"));
    }
}
