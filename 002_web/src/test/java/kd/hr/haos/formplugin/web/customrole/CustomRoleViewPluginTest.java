/*
 * Opens the team role view for team HR with two roles that must stay hidden, one non-current and
 * one discarded, and checks that the entry grid lists only HR's remaining roles and that only that
 * grid is updated.
 */
package kd.hr.haos.formplugin.web.customrole;

import static kd.hr.haos.formplugin.web.customrole.CustomRoleFormsFixture.HR;
import static kd.hr.haos.formplugin.web.customrole.CustomRoleFormsFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;

class CustomRoleViewPluginTest {

    @BeforeEach
    void setUp() {
        CustomRoleFormsFixture.setUp();
    }

    /** The team's valid current roles show highest index first; old and discarded versions don't. */
    @Test
    void showsTheTeamsCurrentRoles() {
        // Not the current version; its index 9 is the highest, so it would be listed first if
        // kept.
        save(CustomRoleFormsFixture.ROLE, 84L, "number", "R05", "name", "Former", "orgteam", HR, "index", 9,
                "iscurrentversion", Boolean.FALSE, "datastatus", "1");
        // Current, but discarded (datastatus "-1"), so it must be left out.
        save(CustomRoleFormsFixture.ROLE, 85L, "number", "R06", "name", "Dropped", "orgteam", HR, "index", 8,
                "iscurrentversion", Boolean.TRUE, "datastatus", "-1");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("haos_custroleview");
        // The team comes in as the custom parameter orgteam; the view lists the roles of that team
        // only.
        parameter.setCustomParam("orgteam", HR);

        FormView view = Host.open(parameter);

        List<DynamicObject> rows = view.getModel().getEntryEntity("entryentity");
        // Rows flattened to number:name:index:team; LEAD with index 2 before CLERK with index 1
        // shows the descending index order.
        assertEquals(Arrays.asList("R01:Lead:2:HR", "R02:Clerk:1:HR"), rows.stream()
                .map(row -> row.getString("number") + ":" + row.getString("name") + ":" + row.getInt("index") + ":"
                        + row.getString("orgteam.name")).collect(Collectors.toList()));
        // Only the entry grid is sent to the client as updated.
        assertEquals(Arrays.asList("entryentity"), view.updated);
    }
}
