/*
 * Checks that the staff report's position lookup on dutyworkrole.name is narrowed by the orgs
 * picked in adminorg.name. Setup seeds one position in Sales and one in Plant. The test picks
 * Sales, fires the lookup, runs the filter the plugin added against the store, and checks that the
 * lookup form receives the same filter.
 */
package kd.hr.haos.formplugin.web.staff.form;

import static kd.hr.haos.formplugin.web.staff.StaffMiscFixture.PLANT;
import static kd.hr.haos.formplugin.web.staff.StaffMiscFixture.SALES;
import static kd.hr.haos.formplugin.web.staff.StaffMiscFixture.ids;
import static kd.hr.haos.formplugin.web.staff.StaffMiscFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Store;
import kd.hr.haos.formplugin.web.staff.StaffMiscFixture;

class StaffReportPluginTestTest {

    @BeforeEach
    void setUp() {
        StaffMiscFixture.setUp();
        // Two positions in different orgs, so a filter by org can be seen keeping one and dropping
        // the other.
        save("hbpm_positionhr", 300L, "name", "Seller", "adminorg", SALES);
        save("hbpm_positionhr", 301L, "name", "Welder", "adminorg", PLANT);
    }

    /** The position lookup offers only positions of the picked orgs, and hands its filter to the lookup form. */
    @Test
    void positionLookupFollowsThePickedOrgs() {
        FormView report = Host.open("haos_staffreport");
        // Before any org is picked, the lookup carries no custom filter at all.
        assertTrue(report.selectF7("dutyworkrole.name").getCustomQFilters().isEmpty());
        MulBasedataDynamicObjectCollection orgs = new MulBasedataDynamicObjectCollection(null, null);
        // Each row of a multi-basedata value holds the picked org's id under fbasedataid_id.
        orgs.addNew().set("fbasedataid_id", SALES);
        report.changeValue("adminorg.name", orgs);

        BeforeF7SelectEvent lookup = report.selectF7("dutyworkrole.name");

        QFilter filter = lookup.getCustomQFilters().get(0);
        // The plugin's filter, run against the store, keeps 300 (Seller, Sales) and drops 301
        // (Welder, Plant).
        assertEquals(Collections.singletonList(300L), ids(Store.query("hbpm_positionhr", new QFilter[] {filter}, null)));
        // The lookup form gets the same filter in serialized form under bizQFilterKey, so both
        // sides restrict alike.
        assertEquals(filter.toSerializedString(), lookup.getFormShowParameter().getCustomParam("bizQFilterKey"));
    }
}
