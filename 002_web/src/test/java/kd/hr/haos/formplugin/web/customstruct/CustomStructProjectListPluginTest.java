/*
 * Exercises the list of structure projects opened for one structure type. The list shows only that
 * type's enabled projects. Running a maintain operation on a selected project opens the project's
 * tab page in a new main tab, carrying the project, its classification, the number prefix and the
 * operation's key. Opening the list without a type is cancelled.
 */
package kd.hr.haos.formplugin.web.customstruct;

import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.CLASSIFY;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.PROJECT;
import static kd.hr.haos.formplugin.web.customstruct.CustomStructFixture.ids;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;

class CustomStructProjectListPluginTest {

    @BeforeEach
    void setUp() {
        CustomStructFixture.setUp();
    }

    /**
     * The type id is passed as a String, just as the tests hand it over.
     */
    private static ListView open(String structTypeId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("haos_customstructprojectlist");
        parameter.setCustomParam("structTypeId", structTypeId);
        return (ListView) Host.open(parameter);
    }

    /** The type's enabled projects; maintaining one opens its maintenance page on the asked tab. */
    @Test
    void listsTheTypesEnabledProjectsAndOpensTheMaintenancePage() {
        ListView list = open(String.valueOf(CLASSIFY));
        // The disabled project Spare, also in the type's entry, is left out.
        assertEquals(Collections.singletonList(PROJECT), ids(list.rows()));

        // The operation acts on the selected row, so the selection must come first.
        list.select(PROJECT);
        list.invokeOperation("maintainrole");
        FormShowParameter page = list.shownForms.get(0);
        // The number prefix "ab" comes from the prefix record of classification 50, and the
        // caption is the project's name.
        assertEquals(Arrays.asList("haos_structprojecttab", ShowType.MainNewTabPage, "maintainrole", "ab", "[" + PROJECT + "]",
                CLASSIFY, "Teams"), Arrays.asList(page.getFormId(), page.getOpenStyle().getShowType(),
                page.getCustomParam("type"), page.getCustomParam("numberprefix"), page.getCustomParam("struct_project_ids"),
                page.getCustomParam("struct_project_classify_id"), page.getCaption()));
        FormView tab = list.lastShownView();
        // The tab page opens without being cancelled and shows the tab named by the operation.
        assertEquals(Arrays.asList(false, String.valueOf(PROJECT), "maintainrole"), Arrays.asList(tab.openCancelled,
                page.getCustomParam("structProjectId"), ((Tab) tab.getControl("tabap")).getCurrentTab()));
    }

    /** Without a structure type the list does not open; a type without projects lists none. */
    @Test
    void needsAStructureType() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("haos_customstructprojectlist");
        // Without the structTypeId parameter the open is cancelled.
        assertTrue(((ListView) Host.open(parameter)).openCancelled);
        // No record of type 51 is stored, so the list opens but is empty.
        assertTrue(open("51").rows().isEmpty());
    }
}
