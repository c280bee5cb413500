/*
 * Tests the staff case form (haos_staffcase). Picking a position record through its lookup copies
 * the record's person into the case, and after a save the case has the number and the admin org. A
 * stored disabled case opens read-only with the position record locked, and clearing that field
 * leaves the person as stored. The person lookup gets no custom filters.
 */
package kd.hr.haos.formplugin.web.staff.form;

import static kd.hr.haos.formplugin.web.staff.StaffMiscFixture.SALES;
import static kd.hr.haos.formplugin.web.staff.StaffMiscFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.hr.haos.formplugin.web.staff.StaffMiscFixture;

class StaffCaseEditTest {

    @BeforeEach
    void setUp() {
        StaffMiscFixture.setUp();
        // Stores the person (10) and the position record (20) that the lookups and assertions
        // below rely on.
        StaffMiscFixture.persons();
    }

    /** A picked position record gives the case its person, and on save its number and company. */
    @Test
    void positionRecordGivesPersonNumberAndCompany() {
        FormView form = Host.open("haos_staffcase");
        // The lookup on personnel picks record 20; the plugin added three custom filters to it
        // beforehand.
        BeforeF7SelectEvent lookup = form.selectF7("personnel", 20L);
        assertEquals(3, lookup.getCustomQFilters().size());
        // The person is filled as soon as the record is picked, before any save.
        assertEquals(10L, form.getModel().getDataEntity().getLong("person.id"));

        form.invokeOperation("save");

        DynamicObject data = form.getModel().getDataEntity();
        // P001 and the SALES admin org are checked only after the save.
        assertEquals("P001", data.getString("number"));
        assertEquals(SALES, data.getLong("adminorg.id"));
    }

    /** A stored case keeps its position record and a disabled one opens read-only; the person lookup is not narrowed. */
    @Test
    void storedCaseLocksItsPositionRecord() {
        // "enable" "0" makes the stored case disabled, so it opens in view status even though it
        // is asked for in edit.
        save("haos_staffcase", 60L, "personnel", 20L, "person", 10L, "enable", "0");
        FormView form = StaffMiscFixture.open("haos_staffcase", 60L, OperationStatus.EDIT);
        // The change of the locked field must not clear the person, as the last assertion shows.
        form.changeValue("personnel", null);

        assertEquals(Boolean.FALSE, form.enabled.get("personnel"));
        assertEquals(OperationStatus.VIEW, form.status);
        // No custom filters are set on the person lookup of a stored case.
        assertTrue(form.selectF7("person").getCustomQFilters().isEmpty());
        assertEquals(10L, form.getModel().getDataEntity().getLong("person.id"));
    }
}
