package kd.hr.haos.formplugin.web.adminorg.report;

import static kd.hr.haos.formplugin.web.adminorg.report.AdminOrgReportFixture.GROUP;
import static kd.hr.haos.formplugin.web.adminorg.report.AdminOrgReportFixture.positions;
import static kd.hr.haos.formplugin.web.adminorg.report.AdminOrgReportFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.report.ReportView;
import kd.bos.standin.Host;

class DemoPositionReportListPluginTest {

    /**
     * Besides each org's position, positions of Group that are not listed: a disabled one, an old version, one made
     * by createmode 3, one whose initialisation is not finished; and a newer listed one.
     */
    @BeforeEach
    void setUp() {
        AdminOrgReportFixture.setUp();
        position(3001L, "Disabled", "0", true, "1", "2", null);
        position(3002L, "Old", "1", false, "1", "2", null);
        position(3003L, "Made", "1", true, "1", "2", "3");
        position(3004L, "Draft", "1", true, "1", "1", null);
        position(3005L, "Newer", "1", true, "1", "2", null);
    }

    private static void position(long id, String name, String enable, boolean current, String dataStatus,
            String initStatus, String createMode) {
        save("hbpm_positionhr", id, "name", name, "adminorg", GROUP, "enable", enable, "iscurrentversion", current,
                "datastatus", dataStatus, "initstatus", initStatus, "createmode", createMode, "createtime", new Date(id * 1000L));
    }

    /** Without orgs of its own the report lists the root org's current, enabled positions, newest first. */
    @Test
    void listsTheRootOrgsPositions() {
        ReportView report = (ReportView) Host.open("haos_positionreport");

        report.search();

        assertEquals(Arrays.asList("Newer", "Group clerk"), positions(report));
    }

    /** Orgs given by the report (orgIds) replace the root org. */
    @Test
    void listsThePositionsOfTheGivenOrgs() {
        ReportView report = (ReportView) Host.open("haos_positionreport");
        report.getQueryParam().getCustomParam().put("orgIds", Arrays.asList(AdminOrgReportFixture.SALES, AdminOrgReportFixture.DEPOT));

        report.search();

        assertEquals(Arrays.asList("Depot clerk", "Sales clerk"), positions(report));
    }
}
