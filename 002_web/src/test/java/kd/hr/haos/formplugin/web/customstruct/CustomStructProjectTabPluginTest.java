package kd.hr.haos.formplugin.web.customstruct;

import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.CLASSIFY;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.HEAD;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.PROJECT;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.TEAMS_FORM;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.root;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;

class CustomStructProjectTabPluginTest {
    private static final long MEMBER = 5L;

    @BeforeEach
    void setUp() {
        CustomStructFixture.setUp();
        RequestContext.get().setCurrUserId(MEMBER);
    }

    private static FormView open(Object structProjectId, String type) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("haos_structprojecttab");
        parameter.setCustomParam("structProjectId", structProjectId);
        parameter.setCustomParam("type", type);
        return Host.open(parameter);
    }

    /** Opens the page from the type's project list, as its maintain operations (maintainorg, maintainrole, ...) do. */
    private static FormView fromList(String operation) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("haos_customstructprojectlist");
        parameter.setCustomParam("structTypeId", String.valueOf(CLASSIFY));
        ListView list = (ListView) Host.open(parameter);
        list.select(PROJECT);
        list.invokeOperation(operation);
        return list.lastShownView();
    }

    /** A grant of the query item on one of the project's forms of the "ab" classification. */
    private static void grant(long id, String form) {
        save("perm_userorg", id, "user", MEMBER, "allorg", true, "entity", form, "permitem", "47150e89000000ac");
    }

    /**
     * Opened from the project list, the asked tab is shown first with its list, tabs without permission are
     * hidden; a tab shows its list of the project.
     */
    @Test
    void showsThePermittedTabsAndTheirLists() {
        grant(10L, TEAMS_FORM);
        grant(11L, "haos_customorole_ab");
        FormView page = fromList("maintainrole");
        Tab tab = page.getControl("tabap");
        assertEquals(Arrays.asList("maintainrole", false, null), Arrays.asList(tab.getCurrentTab(),
                page.visible.get("maintainperson"), page.visible.get("maintainorg")));

        assertEquals("haos_customorole_ab", ((ListShowParameter) page.shownForms.get(0)).getBillFormId());

        tab.selectTab("maintainorg");
        ListShowParameter list = (ListShowParameter) page.shownForms.get(1);
        assertEquals(Arrays.asList(TEAMS_FORM, ShowType.InContainer, "maintainorgflex", "[" + PROJECT + "]", CLASSIFY, "ab"),
                Arrays.asList(list.getBillFormId(), list.getOpenStyle().getShowType(), list.getOpenStyle().getTargetKey(),
                        list.getCustomParam("struct_project_ids"), list.getCustomParam("struct_project_classify_id"),
                        list.getCustomParam("numberprefix")));
        assertEquals(String.valueOf(HEAD), root((ListView) page.lastShownView()).getId());
    }

    /** An asked tab without permission gives way to the first permitted one. */
    @Test
    void askedTabWithoutPermissionGivesWay() {
        grant(10L, TEAMS_FORM);
        FormView page = fromList("maintainrole");
        assertEquals(Arrays.asList("maintainorg", false, false), Arrays.asList(((Tab) page.getControl("tabap"))
                .getCurrentTab(), page.visible.get("maintainrole"), page.visible.get("maintainperson")));
    }

    /** Without a project the page does not open; without permission on any tab it does not either, and says why. */
    @Test
    void needsAProjectAndAPermission() {
        FormView none = open(null, null);
        assertTrue(none.openCancelled);
        assertTrue(none.shown.isEmpty());
        FormView refused = open(String.valueOf(PROJECT), null);
        assertTrue(refused.openCancelled);
        assertEquals(Collections.singletonList("无该“架构方案”查看权限，请联系管理员。"), refused.shown("tip"));
    }
}
