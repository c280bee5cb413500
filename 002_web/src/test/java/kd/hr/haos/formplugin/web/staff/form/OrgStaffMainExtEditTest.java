/*
 * Tests the extended staffing-plan edit form (EXT), opening a stored plan in edit status through
 * StaffMainFixture and reading back the form model, its tree grid and the forms it shows. The
 * first test checks that opening the plan lists the use orgs from the structure, adds and marks
 * the new org C, and keeps the saved positions and totals. The second test disables org B and
 * opens the same plan twice: once before and once after the deductyearcount system parameter is
 * set for BU. Only the second view subtracts B's count.
 */
package kd.hr.haos.formplugin.web.staff.form;

import static kd.hr.haos.formplugin.web.staff.StaffMainFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.haos.formplugin.web.staff.StaffMainFixture;

class OrgStaffMainExtEditTest {

    @BeforeEach
    void setUp() {
        // Runs before each test; the orgs, positions and constants the assertions compare against
        // come from StaffMainFixture.
        StaffMainFixture.setUp();
    }

    /**
     * The extension loads the changed use orgs itself: the new org C is listed and marked, the saved totals
     * are kept, and no position rows are built beyond the saved ones.
     */
    @Test
    void loadsTheChangedUseOrgsWithoutBuildingPositions() {
        // Stores the plan the form loads; the returned id is the primary key openStored opens.
        long staffId = storedPlan(700L, thisYear(), YEAR, "1");

        FormView view = openStored(EXT, staffId, OperationStatus.EDIT);

        DynamicObjectCollection rows = view.getModel().getEntryEntity("bentryentity");
        // The third use org, C, comes only from the structure and not from the stored plan, so the
        // form must load it itself.
        assertEquals(Arrays.asList(ORG_A, ORG_B, ORG_C), useOrgs(view));
        // Only row 0 has the single saved position; row 1 staying empty shows that no position
        // rows are built for the other orgs.
        assertEquals(Collections.singletonList(POS_A), ids(rows.get(0).getDynamicObjectCollection("centryentity"), "cdutyworkrole"));
        assertTrue(rows.get(1).getDynamicObjectCollection("centryentity").isEmpty());
        assertEquals(20, rows.get(0).getInt("byearstaffnumwithsub"));
        assertEquals(5, rows.get(0).getInt("bstaffnumwithsub"));
        // The compare result travels as text in a custom parameter of the second form the view
        // shows, so the check is a substring search for C's adminOrgId.
        String compareResult = view.shownForms.get(1).getCustomParam("compareResult");
        assertTrue(compareResult.contains("\"adminOrgId\":" + ORG_C), compareResult);
        // Both cell styles fall on row 2, the third entry in the use org list above, so the
        // marking hits only the row of the added org.
        assertEquals(Arrays.asList(2, 2), ((TreeEntryGrid) view.getControl("bentryentity")).getCellStyles().stream()
                .map(style -> style.getRow()).collect(java.util.stream.Collectors.toList()));
    }

    /** With deductyearcount on, a use org gone from the structure takes its count off the total of its duty org. */
    @Test
    void deductsTheCountOfAGoneUseOrgOnlyWhenAsked() {
        long staffId = storedPlan(700L, thisYear(), YEAR, "1");
        // Rewrites B as disabled ("enable" "0") under BU with parent A, so it no longer counts as
        // part of the structure.
        save("haos_adminorgdetail", ORG_B, "name", "Sales", "number", "AB", "boid", ORG_B, "org", BU, "enable", "0",
                "iscurrentversion", Boolean.TRUE, "parentorg", ORG_A);
        // Opened before the parameter is set, this view shows that the total is not deducted by
        // default.
        FormView kept = openStored(EXT, staffId, OperationStatus.EDIT);
        // Turns deductyearcount on for the haos app and org BU, the org the stored plan's orgs
        // belong to.
        SystemParamServiceHelper.put("haos", BU, "deductyearcount", Boolean.TRUE);

        FormView deducted = openStored(EXT, staffId, OperationStatus.EDIT);

        assertEquals(Arrays.asList(ORG_A, ORG_C), useOrgs(deducted));
        assertEquals(20, kept.getModel().getEntryEntity("bentryentity").get(0).getInt("byearstaffnumwithsub"));
        // 20 − 15 = 5: the parent total A loses exactly the count that the dropped org B carried.
        assertEquals(15, deducted.getModel().getEntryEntity("bentryentity").get(0).getInt("byearstaffnumwithsub"));
    }
}
