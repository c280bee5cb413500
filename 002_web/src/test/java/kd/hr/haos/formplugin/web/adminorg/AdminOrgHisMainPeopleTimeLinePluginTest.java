/*
 * Tests the timeline form haos_hismainpeopletimeline, which draws one card per leader period of an
 * org from the appointments stored by AdminOrgDetailFixture and setUp. timeline opens the form for
 * an org with optional custom parameters. texts walks the controls the plug-in built at run time
 * and reads back label texts by key prefix. The tests cover card order and period text, cutting at
 * a search date with gaps, the blank panel, and name masking with the eye control.
 */
package kd.hr.haos.formplugin.web.adminorg;

import static kd.hr.haos.formplugin.web.adminorg.AdminOrgDetailFixture.ANN;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgDetailFixture.BOB;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgDetailFixture.DEPT;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgDetailFixture.PRIMARY;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgDetailFixture.SALES;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgDetailFixture.charge;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgDetailFixture.open;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgDetailFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

/** The main leader timeline of an admin org, built at run time from the leaders' appointments. */
class AdminOrgHisMainPeopleTimeLinePluginTest {

    @BeforeEach
    void setUp() {
        AdminOrgDetailFixture.setUp();
        // Ann leads Sales through 2020, Bob from 2021 on (the end date is the first day after the appointment)
        charge(40L, ANN, SALES, PRIMARY, "2020-01-01", "2021-01-01");
        charge(41L, BOB, SALES, PRIMARY, "2021-01-01", "2999-12-31");
    }

    private static FormView timeline(long org, Object... params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("haos_hismainpeopletimeline");
        // The form receives the org id as text, not as a number.
        parameter.setCustomParam("currentObjectPKId", String.valueOf(org));
        return open(null, parameter, params);
    }

    /** The texts ("name") of the built controls whose key starts with the prefix, in order. */
    private static List<String> texts(FormView view, String prefix) {
        List<String> texts = new ArrayList<>();
        // Controls are visited depth first, each parent before its items, so the list follows the
        // order in which the cards were built.
        view.customControls.forEach(control -> collect(control, prefix, texts));
        return texts;
    }

    @SuppressWarnings("unchecked")
    private static void collect(Map<String, Object> control, String prefix, List<String> texts) {
        if (String.valueOf(control.get("id")).startsWith(prefix)) {
            texts.add((String) control.get("name"));
        }
        // A control without items contributes only itself.
        for (Object item : (List<Object>) control.getOrDefault("items", new ArrayList<>())) {
            collect((Map<String, Object>) item, prefix, texts);
        }
    }

    @Test
    void showsTheLeadersLatestFirst() {
        FormView view = timeline(SALES);

        assertEquals("cardflex", view.customControls.get(0).get("id"));
        List<String> periods = texts(view, "timedesclabelap");
        assertEquals(2, periods.size());
        // Bob's open period runs to today, so its duration changes with the run date and only the
        // start is checked.
        assertTrue(periods.get(0).startsWith("2021-01-01 至今 ("), periods.get(0));
        // Ann's stored end, 2021-01-01, is the first day after her appointment, so the card shows
        // 2020-12-31 and exactly one year.
        assertEquals("2020-01-01 ~ 2020-12-31 (1年)", periods.get(1));
        assertEquals(List.of("Bob", "Ann"), texts(view, "personnamelabelap_"));
        assertEquals(List.of("Manager", "Manager"), texts(view, "positionname_"));
        assertEquals(List.of("主任职", "主任职"), texts(view, "postypeap_"));
        assertEquals(Boolean.TRUE, view.visible.get("cardflex"));
        assertEquals(Boolean.FALSE, view.visible.get("blankflex"));
        // the form's bill list never shows a row
        List<QFilter> filters = ((BillList) view.getControl("billlistap")).getFilterParameter().getQFilters();
        assertTrue(Store.query("hrpi_person", filters.toArray(new QFilter[0]), null).isEmpty());
    }

    @Test
    void aSearchDateCutsTheTimelineAndGapsShowNoLeader() {
        charge(42L, ANN, DEPT, PRIMARY, "2020-01-01", "2020-03-01");
        charge(43L, BOB, DEPT, PRIMARY, "2020-06-01", "2999-12-31");

        // On 2020-06-30 only Ann has started at Sales, and her period is cut at the search date:
        // January through June gives 6个月.
        FormView sales = timeline(SALES, "searchdate", "2020-06-30");
        assertEquals(List.of("2020-01-01 ~ 2020-06-30 (6个月)"), texts(sales, "timedesclabelap"));

        FormView dept = timeline(DEPT, "searchdate", "2020-06-30");
        // Dept A: Ann ends the day before 2020-03-01, which in the leap year 2020 is 02-29. March
        // to May has no appointment and becomes its own card, and Bob's period is cut at 06-30.
        assertEquals(List.of("2020-06-01 ~ 2020-06-30 (1个月)", "2020-03-01 ~ 2020-05-31 (3个月)",
                "2020-01-01 ~ 2020-02-29 (2个月)"), texts(dept, "timedesclabelap"));
        // Only the gap card carries the no-leader label.
        assertEquals(List.of("暂无负责人"), texts(dept, "nonpersonlabelap"));
    }

    @Test
    void anOrgWithoutLeadersShowsTheBlankPanel() {
        FormView view = timeline(DEPT);

        assertTrue(view.customControls.isEmpty());
        assertEquals(Boolean.FALSE, view.visible.get("cardflex"));
        assertEquals(Boolean.TRUE, view.visible.get("blankflex"));
    }

    @Test
    void maskedNamesAreShownPlainByTheEye() {
        // A privacy rule on the person name in the list scene masks each name to its first letter
        // plus two asterisks and adds one eye control per card.
        save("privacy_field", 1L, "entity", "hrpi_person", "field", "name", "scene", "LIST");
        FormView view = timeline(SALES);
        assertEquals(List.of("B**", "A**"), texts(view, "personnamelabelap_"));
        assertEquals(2, texts(view, "eye_").size());

        // Card index 1 is the second card, Ann's. Clicking its eye shows her name, leaves the
        // position text as it was and hides the eye.
        view.click("eye_1_0");

        assertEquals("Ann", ((Label) view.getControl("personnamelabelap_1_0")).getText());
        assertEquals("Manager", ((Label) view.getControl("positionname_1_0")).getText());
        assertEquals(Boolean.FALSE, view.visible.get("eye_1_0"));
    }

    @Test
    void withoutTheClickViewPermissionNoEyeIsShown() {
        save("privacy_field", 1L, "entity", "hrpi_person", "field", "name", "scene", "LIST");
        // Deleting the user's all-org permission record removes the right to reveal, so no eye is
        // drawn and the names stay masked.
        Store.delete("perm_userorg", 1L);

        assertTrue(texts(timeline(SALES), "eye_").isEmpty());
        assertFalse(texts(timeline(SALES), "personnamelabelap_").contains("Bob"));
    }
}
