/*
 * Tests the role list's "addhasrole" action. It opens the template list haos_addhasrole for the
 * list's classification. Confirming with btnok copies each chosen template into a new role of the
 * team clicked in the tree, closes the template list and refreshes the role list. An empty
 * selection, a user without add permission, or a template list opened without a role list behind
 * it must copy nothing.
 */
package kd.hr.haos.formplugin.web.customrole;

import static kd.hr.haos.formplugin.web.customrole.CustomRoleFormsFixture.HR;
import static kd.hr.haos.formplugin.web.customrole.CustomRoleFormsFixture.LIMITED;
import static kd.hr.haos.formplugin.web.customrole.CustomRoleFormsFixture.ROLE;
import static kd.hr.haos.formplugin.web.customrole.CustomRoleFormsFixture.ids;
import static kd.hr.haos.formplugin.web.customrole.CustomRoleFormsFixture.openList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class AddHasRoleListPluginTest {
    /**
     * The "ab" role list opened in setUp with team HR clicked. That click chooses the team that
     * every copy joins.
     */
    private ListView roles;

    @BeforeEach
    void setUp() {
        CustomRoleFormsFixture.setUp();
        roles = openList("haos_customorole_");
        roles.clickNode(HR);
    }

    /**
     * Clicks the action and returns the last view it showed, the template list.
     */
    private ListView openTemplates() {
        roles.clickItem("addhasrole");
        return (ListView) roles.lastShownView();
    }

    /**
     * Only copies made from templates have sourcetpl set; the fixture's own roles have none.
     * Sorting by number makes T1 come before T2.
     */
    private List<DynamicObject> rolesFromTemplates() {
        return Store.query(ROLE, new QFilter[] {new QFilter("sourcetpl", "is not null", null)}, "number");
    }

    /** The role list opens the templates of its classification; the chosen ones become roles of the tree's team. */
    @Test
    void chosenTemplatesBecomeRolesOfTheTeam() {
        ListView templates = openTemplates();
        assertEquals("haos_addhasrole", ((ListShowParameter) templates.getFormShowParameter()).getBillFormId());
        // T3 (92) belongs to classification 51, so only 90 and 91 are offered.
        assertEquals(Arrays.asList(91L, 90L), ids(templates.rows()));
        assertEquals(Arrays.asList("number", "name", "structtype.name"),
                templates.listColumns().stream().map(IListColumn::getListFieldKey).collect(Collectors.toList()));

        templates.select(90L, 91L);
        // Reads the refresh count before confirming, so the last assertion checks for exactly one
        // refresh.
        int refreshed = roles.refreshCount;
        templates.invokeOperation("btnok");

        List<DynamicObject> added = rolesFromTemplates();
        assertEquals(Arrays.asList("T1", "T2"), added.stream().map(role -> role.getString("number")).collect(Collectors.toList()));
        // Both copies belong to HR and point back to the template they came from.
        assertEquals(Arrays.asList(HR, HR, 90L, 91L), Arrays.asList(added.get(0).getLong("orgteam.id"),
                added.get(1).getLong("orgteam.id"), added.get(0).getLong("sourcetpl.id"), added.get(1).getLong("sourcetpl.id")));
        assertTrue(templates.closed);
        assertEquals(Collections.singletonList("保存成功"), roles.shown("success"));
        assertEquals(refreshed + 1, roles.refreshCount);
    }

    /** Nothing is copied without a selection, without add permission on the role form, or without a role list. */
    @Test
    void nothingIsCopiedWhereItMayNotBe() {
        ListView templates = openTemplates();
        // Three failing paths run in turn: no selection, then user LIMITED with a selection, then
        // a template list opened directly with no role list as its parent.
        templates.invokeOperation("btnok");
        RequestContext.get().setCurrUserId(LIMITED);
        templates.select(90L);
        templates.invokeOperation("btnok");
        ListShowParameter alone = new ListShowParameter();
        alone.setBillFormId("haos_addhasrole");
        ListView lone = (ListView) Host.open(alone);
        lone.select(91L);
        lone.invokeOperation("btnok");

        assertTrue(rolesFromTemplates().isEmpty());
        // The first two paths each showed one message, and neither list was closed.
        assertEquals(Collections.singletonList("请选择要执行的数据。"), templates.shown("tip"));
        assertEquals(Collections.singletonList("无该“新增”权限，请联系管理员。"), templates.shown("error"));
        assertFalse(templates.closed || lone.closed);
    }

    /** The role list lets only a user with add permission on its role form open the templates. */
    @Test
    void templatesOpenOnlyWithAddPermission() {
        RequestContext.get().setCurrUserId(LIMITED);

        // The click is refused and no form opens. The error names the form "Roles AB", the name
        // stored for haos_customorole_ab.
        assertFalse(roles.clickItem("addhasrole"));
        assertTrue(roles.shownForms.isEmpty());
        assertEquals(Collections.singletonList("无“Roles AB“的“新增“权限，请联系管理员。"), roles.shown("error"));
    }
}
