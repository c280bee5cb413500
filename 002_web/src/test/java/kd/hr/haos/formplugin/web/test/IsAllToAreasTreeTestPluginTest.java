/*
 * Checks that opening the list form haos_alltoareastreetest over haos_adminorgdetail sets the
 * custom parameter struct_project_is_to_all_areas to "true", and that the tree is rooted at the
 * project's root admin org. The store is filled by hand for user 1, who holds permission on all
 * orgs.
 */
package kd.hr.haos.formplugin.web.test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class IsAllToAreasTreeTestPluginTest {

    /**
     * Creates and stores an object of the entity with the given id; fields must alternate name and
     * value.
     */
    private static void save(String entity, long id, Object... fields) {
        DynamicObject object = Store.newObject(entity);
        object.set("id", id);
        for (int i = 0; i < fields.length; i += 2) {
            object.set((String) fields[i], fields[i + 1]);
        }
        Store.save(object);
    }

    /** On the test tree form the structure project is shown to all areas before the tree list plug-in starts. */
    @Test
    void tellsTheTreeToShowTheProjectToAllAreas() {
        // The store is cleared first, so records from other tests never reach the tree.
        Store.clear();
        RequestContext.get().setCurrUserId(1L);
        save("perm_userorg", 1L, "user", 1L, "allorg", Boolean.TRUE);
        save("haos_adminorgdetail", 100L, "name", "Group", "boid", 100L, "iscurrentversion", Boolean.TRUE,
            "datastatus", "1", "enable", "1", "structlongnumber", "G");
        // This struct record links admin org 100 to project 1010 with long number G, and the
        // project names 100 as its root org, so the tree root is the org named Group.
        save("haos_adminorgstruct", 1L, "structproject", 1010L, "adminorg", 100L, "structlongnumber", "G",
            "iscurrentversion", Boolean.TRUE, "datastatus", "1", "enable", "1");
        save("haos_structproject", 1010L, "name", "Admin structure", "enable", "1", "rootorg", 100L);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("haos_alltoareastreetest");
        parameter.setBillFormId("haos_adminorgdetail");
        ListView list = (ListView) Host.open(parameter);
        assertEquals("true", list.getFormShowParameter().getCustomParam("struct_project_is_to_all_areas"));
        assertEquals("Group", list.getTreeListView().getTreeModel().getRoot().getText());
    }
}
