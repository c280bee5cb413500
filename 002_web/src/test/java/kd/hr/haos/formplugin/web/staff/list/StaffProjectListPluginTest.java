/*
 * Checks the staff project list: the elastic count shows as a percentage or a plain number
 * according to its control, a row link opens the rule read-only in a new main tab with its own
 * page id, and a link to a missing rule opens nothing and shows an error.
 */
package kd.hr.haos.formplugin.web.staff.list;

import static kd.hr.haos.formplugin.web.staff.StaffMiscFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.hr.haos.formplugin.web.staff.StaffMiscFixture;

class StaffProjectListPluginTest {
    /**
     * Opened afresh in setUp for each test.
     */
    private ListView list;

    @BeforeEach
    void setUp() {
        StaffMiscFixture.setUp();
        save("haos_staffproject", 900L, "name", "Percent", "elasticcount", 15, "elasticcontrol", "2");
        save("haos_staffproject", 901L, "name", "Count", "elasticcount", 3, "elasticcontrol", "1");
        list = (ListView) Host.open("haos_staffprojectlist");
    }

    /** A row's link opens the rule read-only in a new tab of its own; a percentage shows with "%". */
    @Test
    void linkOpensTheRuleReadOnlyInANewTab() {
        // Column values keyed by row id, read before the link is clicked.
        Map<Object, Object> counts = list.column("elasticcount");
        list.clickLink("name", 900L);

        // Control "2" turns 15 into "15%"; control "1" leaves 3 as is.
        assertEquals(Arrays.asList("15%", 3), Arrays.asList(counts.get(900L), counts.get(901L)));
        assertEquals(1, list.shownForms.size());
        BaseShowParameter shown = (BaseShowParameter) list.shownForms.get(0);
        // The page id is the rule id, "_", then the list's page id, for example "900_" + pageId.
        assertEquals(Arrays.asList("haos_staffproject", 900L, OperationStatus.VIEW, ShowType.MainNewTabPage,
                "900_" + list.getPageId()), Arrays.asList(shown.getFormId(), shown.getPkId(), shown.getStatus(),
                        shown.getOpenStyle().getShowType(), shown.getPageId()));
    }

    /** A rule deleted since the list was read opens nothing. */
    @Test
    void deletedRuleOpensNothing() {
        // 999 was never saved, so it stands for a rule deleted after the list was read.
        list.clickLink("name", 999L);

        assertTrue(list.shownForms.isEmpty());
        assertEquals(Collections.singletonList("请检查，数据已被删除。"), list.shown("error"));
    }
}
