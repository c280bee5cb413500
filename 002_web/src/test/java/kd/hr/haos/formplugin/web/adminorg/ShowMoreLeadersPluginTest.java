/*
 * Checks the leader list, which receives its leaders as a JSON array in the "moreap" custom param.
 * It shows them in the leaderlist entry, one row per person. leaders builds three entries, two of
 * them for person 10 with different positions, and opens the form. rows renders each row as
 * space-separated fields, and rowOf finds a row by its first field. Privacy fields saved before
 * opening mask values in the list. The click_view button then shows the focus row plainly when the
 * user keeps org permission.
 */
package kd.hr.haos.formplugin.web.adminorg;

import static kd.hr.haos.formplugin.web.adminorg.AdminOrgDetailFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/** The leaders of an admin org, one row a person. */
class ShowMoreLeadersPluginTest {

    @BeforeEach
    void setUp() {
        AdminOrgDetailFixture.setUp();
    }

    /**
     * Builds one leader entry with the keys the form reads. The department is always "Sales".
     */
    private static Map<String, Object> leader(long person, String name, String number, String position, String postype) {
        Map<String, Object> leader = new HashMap<>();
        leader.put("person", person);
        leader.put("name", name);
        leader.put("number", number);
        leader.put("position", position);
        leader.put("postype", postype);
        leader.put("adminorg.name", "Sales");
        return leader;
    }

    private static FormView leaders() {
        List<Map<String, Object>> list = new ArrayList<>();
        // Two entries for the same person: they must merge into one row with both positions.
        list.add(leader(10L, "Ann", "P001", "Manager", "主任职"));
        list.add(leader(10L, "Ann", "P001", "Director", "主任职"));
        list.add(leader(11L, "Bob", "P002", "Deputy", "兼职"));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("haos_leaderlist");
        return AdminOrgDetailFixture.open(null, parameter, "moreap", JSON.toJSONString(list));
    }

    /** Each row as "name number department position type". */
    private static List<String> rows(FormView view) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity("leaderlist")) {
            rows.add(row.getString("personname") + " " + row.getString("personnumber") + " "
                    + row.getString("department") + " " + row.getString("posname") + " " + row.getString("postype"));
        }
        return rows;
    }

    /**
     * Compares the first space-separated field, so a name with a space never matches. Returns -1
     * when no row matches, and rows.get(-1) then throws.
     */
    private static int rowOf(FormView view, String name) {
        List<String> rows = rows(view);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).split(" ")[0].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    void oneRowAPersonWithTheirPositionsJoined() {
        FormView view = leaders();

        List<String> rows = rows(view);
        // Three entries give two rows. Ann's positions are joined in entry order with "、".
        assertEquals(2, rows.size());
        assertEquals("Ann P001 Sales Manager、Director 主任职", rows.get(rowOf(view, "Ann")));
        assertEquals("Bob P002 Sales Deputy 兼职", rows.get(rowOf(view, "Bob")));
        // With no privacy field set up, click_view is hidden.
        assertEquals(Boolean.FALSE, view.visible.get("click_view"));
    }

    @Test
    void maskedValuesAreShownPlainForTheFocusRow() {
        // Marking the person's number and the post type private in the LIST scene masks both
        // columns. The first character stays and each later character becomes a star: P002 becomes
        // P*** (four characters), and a two-character post type keeps one character plus a star.
        save("privacy_field", 1L, "entity", "hrpi_person", "field", "number", "scene", "LIST");
        save("privacy_field", 2L, "entity", "hrpi_depemp", "field", "postype", "scene", "LIST");
        FormView view = leaders();
        int bob = rowOf(view, "Bob");
        assertEquals("Bob P*** Sales Deputy 兼*", rows(view).get(bob));
        // Masked values leave click_view unset, so it is not hidden.
        assertNull(view.visible.get("click_view"));

        ((EntryGrid) view.getControl("leaderlist")).selectRows(bob);
        view.click("click_view");

        assertEquals("P002", view.getModel().getValue("personnumber", bob));
        assertEquals("兼职", view.getModel().getValue("postype", bob));

        // Without permission row 1, the same click leaves the number masked.
        Store.delete("perm_userorg", 1L);
        FormView other = leaders();
        ((EntryGrid) other.getControl("leaderlist")).selectRows(bob);
        other.click("click_view");
        assertEquals("P***", other.getModel().getValue("personnumber", bob));
    }
}
