/*
 * Checks the org tree list F7 haos_otherorgtreelistf7, opened in lookup mode from a struct list
 * page by the LIMITED user. With struct_project_visible "false" it shows no tree, and its rows are
 * only the project's orgs the user may see.
 */
package kd.hr.haos.formplugin.web.structproject;

import static kd.hr.haos.formplugin.web.structproject.StructTreeFixture.EAST;
import static kd.hr.haos.formplugin.web.structproject.StructTreeFixture.LIMITED;
import static kd.hr.haos.formplugin.web.structproject.StructTreeFixture.LIST;
import static kd.hr.haos.formplugin.web.structproject.StructTreeFixture.MATRIX;
import static kd.hr.haos.formplugin.web.structproject.StructTreeFixture.WEST;
import static kd.hr.haos.formplugin.web.structproject.StructTreeFixture.ids;
import static kd.hr.haos.formplugin.web.structproject.StructTreeFixture.openList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;

class OrgStructProjectPermTreeListF7PluginTest {

    /** The struct org list's parent filter selects among the project's orgs the user may see, with no tree. */
    @Test
    void offersThePermittedOrgsWithoutATree() {
        StructTreeFixture.setUp();
        RequestContext.get().setCurrUserId(LIMITED);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("haos_otherorgtreelistf7");
        parameter.setLookUp(true);
        // The parent page is an opened struct list on MATRIX.
        parameter.setParentPageId(openList(LIST, MATRIX).getPageId());
        // Project ids are passed as bracketed text, for example "[" + MATRIX + "]".
        parameter.setCustomParam("struct_project_ids", "[" + MATRIX + "]");
        parameter.setCustomParam("struct_project_visible", "false");
        ListView f7 = (ListView) Host.open(parameter);
        // With the project hidden, the tree model has no root.
        assertNull(f7.getTreeListView().getTreeModel().getRoot());
        // LIMITED gets East and West; Sales and Hub are left out.
        assertEquals(Arrays.asList(EAST, WEST), ids(f7.rows()));
    }
}
