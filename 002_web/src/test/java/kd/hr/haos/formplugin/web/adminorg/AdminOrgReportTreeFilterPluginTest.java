/*
 * Checks the report's org tree filter, the form that opens from the report's "org_tree_filter"
 * button with a single show-disabled box. Ticking or unticking the box passes the choice to the
 * report as its "chkshowdisable" custom parameter, sends an action to the report, and rebuilds the
 * report's tree. When the filter opens again, it starts from the value the report last received.
 */
package kd.hr.haos.formplugin.web.adminorg;

import static kd.hr.haos.formplugin.web.adminorg.report.AdminOrgReportFixture.children;
import static kd.hr.haos.formplugin.web.adminorg.report.AdminOrgReportFixture.root;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.tree.TreeNode;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportView;
import kd.hr.haos.formplugin.web.adminorg.report.AdminOrgReportFixture;

class AdminOrgReportTreeFilterPluginTest {

    @BeforeEach
    void setUp() {
        AdminOrgReportFixture.setUp();
    }

    private static FormView openFilter(ReportView report) {
        // The click opens the filter form, and lastShownView returns that form so the tests can
        // work on it directly.
        report.click("org_tree_filter");
        return report.lastShownView();
    }

    /**
     * The report's filter opens unticked; ticking show-disabled hands the choice to the report and closes, and
     * the report's tree then shows the disabled org with its label.
     */
    @Test
    void tickingShowsTheDisabledOrgs() {
        ReportView report = AdminOrgReportFixture.open();
        FormView filter = openFilter(report);
        assertEquals("haos_reportorgtreefilter", filter.getFormShowParameter().getFormId());
        assertEquals(Boolean.FALSE, filter.getModel().getValue("chkshowdisable"));

        // Changing the box alone is enough: no button is clicked before the filter closes.
        filter.changeValue("chkshowdisable", true);

        assertTrue(filter.closed);
        // Exactly one action is sent, and it goes to the report itself.
        assertEquals(Collections.singletonList(report), filter.sentActions);
        assertEquals(Boolean.TRUE, report.getFormShowParameter().getCustomParam("chkshowdisable"));
        TreeNode root = root(report);
        // The disabled org Closed is added after Sales and Plant.
        assertEquals(Arrays.asList("Sales", "Plant", "Closed"), children(root));
        Map<String, String> label = root.getTreeNode(String.valueOf(AdminOrgReportFixture.CLOSED)).getLabelPara().get(0);
        assertEquals("已停用", label.get("text"));
    }

    /** The filter opens with the report's last choice; unticking hides the disabled org again. */
    @Test
    void reopensWithTheLastChoice() {
        ReportView report = AdminOrgReportFixture.open();
        // The first filter form closes on the change, so reopening creates a new form that reads
        // the report's stored value.
        openFilter(report).changeValue("chkshowdisable", true);
        FormView again = openFilter(report);
        assertEquals(Boolean.TRUE, again.getModel().getValue("chkshowdisable"));

        again.changeValue("chkshowdisable", false);

        assertEquals(Arrays.asList("Sales", "Plant"), children(root(report)));
        // The value is stored as Boolean.FALSE, not removed; assertFalse would throw on null.
        assertFalse((Boolean) report.getFormShowParameter().getCustomParam("chkshowdisable"));
    }
}
