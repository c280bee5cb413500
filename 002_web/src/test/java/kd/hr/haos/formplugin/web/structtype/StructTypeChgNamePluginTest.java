/*
 * Opens the structure type list on the fixture's data, selects Region, clicks chgname, and drives
 * the rename dialog that the list shows. A successful save is checked across every record stored
 * under Region's id and across the form metadata it names, and the list must be refreshed once. A
 * clash with another type's name, or a user without the rename permission, leaves Region's name as
 * it was.
 */
package kd.hr.haos.formplugin.web.structtype;

import static kd.hr.haos.formplugin.web.structtype.StructTypeFixture.REGION;
import static kd.hr.haos.formplugin.web.structtype.StructTypeFixture.TYPE;
import static kd.hr.haos.formplugin.web.structtype.StructTypeFixture.name;
import static kd.hr.haos.formplugin.web.structtype.StructTypeFixture.save;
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
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

/** Renaming a structure type in its dialog (StructTypeChgNamePlugin), opened from the type list. */
class StructTypeChgNamePluginTest {
    private ListView list;
    private FormView dialog;

    @BeforeEach
    void setUp() {
        StructTypeFixture.setUp();
        list = (ListView) Host.open("haos_otherstructtypelist");
        list.select(REGION);
        list.clickItem("chgname");
        // The dialog is the view the list showed last, so the rename acts on the selected Region.
        dialog = list.lastShownView();
    }

    /** The type, its team type, classification, number prefix, prefix forms and menu item take the new name. */
    @Test
    void savingRenamesTheTypeAndWhatBelongsToIt() {
        dialog.changeValue("achgname", "Area");

        assertTrue(dialog.invokeOperation("btnsave").isSuccess());
        // The fixture stores the team type, classification, number prefix and menu item under
        // Region's own id 301, so name(…, REGION) reads each of them.
        List<String> names = Arrays.asList(name(TYPE, REGION), name("hbss_teamtype", REGION),
                name("haos_otclassify", REGION), name("hbss_numberprefix", REGION), name("bos_appmenu", REGION));
        assertEquals(Collections.nCopies(5, "Area"), names);
        assertEquals(Arrays.asList("haos_cusadminorgteam_rg", "haos_customorole_rg", "haos_cusempposorgrel_rg"),
                Store.query("bos_formmeta", null, null).stream().filter(meta -> "Area".equals(meta.getString("name")))
                        .map(meta -> meta.getString("number")).collect(Collectors.toList()));
        // Exactly one refresh, and the dialog's actions are sent to the list that opened it.
        assertEquals(1, list.refreshCount);
        assertTrue(dialog.sentActions.contains(list));
    }

    /** Another type's name, or a user without the rename permission, stops the save. */
    @Test
    void aNameInUseOrAMissingPermissionStopsTheSave() {
        // Line is disabled, yet its name still blocks the rename; keeping Region's current name
        // succeeds.
        dialog.changeValue("achgname", "Line");
        assertFalse(dialog.invokeOperation("btnsave").isSuccess());
        dialog.changeValue("achgname", "Region");
        assertTrue(dialog.invokeOperation("btnsave").isSuccess());

        // User 11 has a permission row with a permission item, but not the rename permission.
        // shown("error") keeps every message of the dialog, so it holds the Line clash from before
        // as well as the permission error.
        save("perm_userorg", 2L, "user", 11L, "permitem", "47150e89000000ac");
        RequestContext.get().setCurrUserId(11L);
        dialog.changeValue("achgname", "Area");
        assertFalse(dialog.invokeOperation("btnsave").isSuccess());
        assertEquals(Arrays.asList("变更名称与编码为LN01的名称相同", "无“架构类型”的“变更名称”权限，请联系管理员。"),
                dialog.shown("error"));
        assertEquals("Region", name(TYPE, REGION));
    }

    /** The close tip hides the tip panel. */
    @Test
    void theCloseTipHidesTheTips() {
        dialog.click("closetip");

        // Clicking closetip hides the tipflex panel.
        assertEquals(Boolean.FALSE, dialog.visible.get("tipflex"));
    }
}
