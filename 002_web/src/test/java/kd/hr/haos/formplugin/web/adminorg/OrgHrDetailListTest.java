/*
 * Checks the list of persons and their org relations in two ways: which columns it shows for a
 * structure project, and which relation versions it lists. Setup stores relation 1 as a current
 * version (Ann) plus a 2020 version (Ann 2020), and relation 2 (Bob) only as current. list opens
 * the list through the fixture. columns sets the project on the model, then reads the list field
 * keys. names returns row names sorted, so the checks ignore row order.
 */
package kd.hr.haos.formplugin.web.adminorg;

import static kd.hr.haos.formplugin.web.adminorg.AdminOrgDetailFixture.ADMIN_STRUCT;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgDetailFixture.FINANCE;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgDetailFixture.date;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgDetailFixture.open;
import static kd.hr.haos.formplugin.web.adminorg.AdminOrgDetailFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/** The list of persons and their org relations (OrgHrDetailList on OrgDetailCommonListPlugin). */
class OrgHrDetailListTest {

    @BeforeEach
    void setUp() {
        AdminOrgDetailFixture.setUp();
        // relation 1: its current version and a version of 2020; relation 2 only current
        save("haos_orghrdetail", 1L, "name", "Ann", "iscurrentversion", Boolean.TRUE);
        save("haos_orghrdetail", 2L, "name", "Ann 2020", "iscurrentversion", Boolean.FALSE, "datastatus", "2",
                "bsed", date("2020-01-01"), "bsled", date("2020-12-31"));
        save("haos_orghrdetail", 3L, "name", "Bob", "iscurrentversion", Boolean.TRUE);
    }

    /**
     * A null parent opens the list on its own. lookUp switches lookup mode, and only then does
     * searchdate pick versions.
     */
    private static ListView list(FormView parent, boolean lookUp, Object... params) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("haos_orghrdetaillist");
        parameter.setLookUp(lookUp);
        return (ListView) open(parent, parameter, params);
    }

    private static List<String> columns(ListView view, Long structProject) {
        // The project is set before the columns are read, because the columns shown depend on it.
        view.getModel().setValue("structproject", structProject);
        return view.listColumns().stream().map(IListColumn::getListFieldKey).collect(Collectors.toList());
    }

    private static List<String> names(ListView view) {
        return view.rows().stream().map(row -> row.getString("name")).sorted().collect(Collectors.toList());
    }

    @Test
    void theColumnsFollowTheStructureProject() {
        // ADMIN_STRUCT shows only the name. FINANCE adds the parent org name. Passing isvirtualorg
        // "1" adds the virtual-org column as well.
        assertEquals(List.of("name"), columns(list(null, false), ADMIN_STRUCT));
        assertEquals(List.of("name", "struct_parent_org.name"), columns(list(null, false), FINANCE));
        assertEquals(List.of("name", "struct_parent_org.name", "isvirtualorg"),
                columns(list(null, false, "isvirtualorg", "1"), FINANCE));
    }

    @Test
    void virtualOrgsShowFromAListOfAProjectWithVirtualOrgsOnly() {
        FormView parentList = list(null, false);
        // Opened from another list, a FINANCE list shows isvirtualorg without the param. Opened
        // from the admin org detail page, it does not. With no project, only the name column
        // remains.
        assertEquals(List.of("name", "struct_parent_org.name", "isvirtualorg"), columns(list(parentList, false), FINANCE));
        assertEquals(List.of("name", "struct_parent_org.name"), columns(list(AdminOrgDetailFixture.page(), false), FINANCE));
        assertEquals(List.of("name"), columns(list(parentList, false), null));
    }

    @Test
    void aLookupShowsTheVersionsOfItsSearchDate() {
        // Outside a lookup, searchdate is ignored and the current versions show. A lookup from the
        // scheme filter column also shows the current versions.
        assertEquals(List.of("Ann", "Bob"), names(list(null, false, "searchdate", "2020-06-30")));
        assertEquals(List.of("Ann", "Bob"), names(list(null, true, "isFromSchemeFilterColumn", "true")));
        // A 2020-06-30 lookup lists only the version whose bsed to bsled covers that day, which is
        // Ann 2020. Bob has no such version.
        assertEquals(List.of("Ann 2020"), names(list(null, true, "searchdate", "2020-06-30")));
        // Today's date, formatted the way HRDateTimeUtils formats it, selects the current versions
        // again.
        String today = HRDateTimeUtils.formatDate(new java.util.Date());
        assertEquals(List.of("Ann", "Bob"), names(list(null, true, "searchdate", today)));
        // An unparsable searchdate in a lookup throws KDBizException; it does not fall back to the
        // current versions.
        assertThrows(KDBizException.class, () -> list(null, true, "searchdate", "June"));
    }
}
