/*
 * Checks the form that lists the structure projects an admin org belongs to, opened under an admin
 * org detail page. Each test opens haos_orgstructentry for one org, then reads the
 * struct_project_entry rows as "project|parent|long name". It also checks what the entry form
 * hides on the parent page. Setup gives TEAM a row in project 3000, so every expected list also
 * proves that this row is left out.
 */
package kd.hr.haos.formplugin.web.adminorg;

import static kd.hr.haos.formplugin.web.adminorg.AdminOrgDetailFixture.ADMIN_STRUCT;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgDetailFixture.DEPT;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgDetailFixture.FINANCE;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgDetailFixture.SALES;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgDetailFixture.TEAM;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgDetailFixture.USER;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgDetailFixture.open;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgDetailFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/** The structures an admin org is in, on its detail page. */
class AdminorgDetailStructEntryPluginTest {
    /**
     * The admin org detail page, rebuilt for each test. Entry forms open under it, so its visible
     * map records what they hide on it.
     */
    private FormView page;

    @BeforeEach
    void setUp() {
        AdminOrgDetailFixture.setUp();
        // a project that doesn't take the admin orgs is never listed
        save("haos_structproject", 3000L, "name", "Other", "number", "03", "enable", "1", "rootorg", SALES);
        AdminOrgDetailFixture.struct(3000L, TEAM, SALES, "S!B");
        page = AdminOrgDetailFixture.page();
    }

    /**
     * The boid custom param carries the org id as a string. Extra key/value pairs, such as
     * "searchdate", are passed on to the fixture's open.
     */
    private FormView entries(long org, Object... params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("haos_orgstructentry");
        parameter.setCustomParam("boid", String.valueOf(org));
        return open(page, parameter, params);
    }

    /** Each row as "project|parent|long name". */
    private static List<String> rows(FormView view) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity("struct_project_entry")) {
            rows.add(row.getLong("struct_project.id") + "|" + row.getLong("struct_parent_org.id") + "|"
                    + row.getString("struct_long_name"));
        }
        return rows;
    }

    @Test
    void listsTheStructuresOfTheOrg() {
        FormView view = entries(TEAM);

        // Two rows in this order: the admin structure with DEPT as parent, then the finance view
        // under SALES. The project 3000 row is absent.
        assertEquals(List.of(ADMIN_STRUCT + "|" + DEPT + "|Sales_Dept A", FINANCE + "|" + SALES + "|Sales"), rows(view));
        // The entry must be sent to the client. When there are rows, nothing on the parent page is
        // hidden.
        assertTrue(view.updated.contains("struct_project_entry"));
        assertTrue(page.visible.isEmpty());
    }

    @Test
    void onlyTheStructuresTheUserMaySeeAndThoseValidOnTheSearchDate() {
        // With the user's only org permission on DEPT, the finance row (parent SALES) drops out
        // and the admin row (parent DEPT) stays.
        Store.delete("perm_userorg", 1L);
        save("perm_userorg", 2L, "user", USER, "org", DEPT);
        assertEquals(List.of(ADMIN_STRUCT + "|" + DEPT + "|Sales_Dept A"), rows(entries(TEAM)));

        // Struct rows are keyed by project id * 1000 + org id. The finance row's start moves to
        // 2022, and all orgs are granted. So for a 2021-06-30 search, only the date filter can
        // remove that row.
        DynamicObject finance = Store.load("haos_adminorgstruct", FINANCE * 1000 + TEAM);
        finance.set("bsed", AdminOrgDetailFixture.date("2022-01-01"));
        Store.save(finance);
        save("perm_userorg", 3L, "user", USER, "allorg", Boolean.TRUE);
        assertEquals(List.of(ADMIN_STRUCT + "|" + DEPT + "|Sales_Dept A"), rows(entries(TEAM, "searchdate", "2021-06-30")));
    }

    @Test
    void withoutStructuresTheParentHidesTheSection() {
        // Org 600 has no structures. The entry form hides structproject_flex on the parent and
        // sends the parent's actions.
        FormView outside = entries(600L);
        assertEquals(Boolean.FALSE, page.visible.get("structproject_flex"));
        assertTrue(outside.sentActions.contains(page));
        assertTrue(rows(outside).isEmpty());

        // The map is cleared so the next check sees only fresh values. Dropping permission row 1
        // shows that an org whose rows are all filtered out also hides the section.
        page.visible.clear();
        Store.delete("perm_userorg", 1L);
        entries(TEAM);
        assertEquals(Boolean.FALSE, page.visible.get("structproject_flex"));
    }
}
