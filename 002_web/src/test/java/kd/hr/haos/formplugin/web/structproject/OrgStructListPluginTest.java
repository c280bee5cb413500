/*
 * Tests the struct project list opened on project MATRIX. It covers the edit lock for struct_edit,
 * refusal for a deleted or changed project, the org chart, virtual org links and the virtual org
 * column. The lock binds the project to the page that first edited it. It is released when a form
 * whose close callback names OrgStructListPlugin with action "structproject" returns its message
 * and closes.
 */
package kd.hr.haos.formplugin.web.structproject;

import static kd.hr.haos.formplugin.web.structproject.StructTreeFixture.CREATOR;
import static kd.hr.haos.formplugin.web.structproject.StructTreeFixture.EAST;
import static kd.hr.haos.formplugin.web.structproject.StructTreeFixture.HUB;
import static kd.hr.haos.formplugin.web.structproject.StructTreeFixture.LIST;
import static kd.hr.haos.formplugin.web.structproject.StructTreeFixture.MATRIX;
import static kd.hr.haos.formplugin.web.structproject.StructTreeFixture.openList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Store;

class OrgStructListPluginTest {
    /**
     * The error another page sees while the project is locked.
     */
    private static final String LOCKED = "当前单据已在其他页签中打开，如需继续操作，请关闭单据后重试，或重新登录后，再次尝试。";

    @BeforeEach
    void setUp() {
        StructTreeFixture.setUp();
    }

    /**
     * Editing the structure locks the project for the page (the page edits again, another page is refused)
     * until the structure form closes with its message.
     */
    @Test
    void editingTheStructureLocksTheProjectForThePage() {
        ListView list = openList(LIST, MATRIX);
        // The first edit opens haos_otherstructdetail and takes the lock; a second edit on the
        // same page still succeeds.
        list.invokeOperation("struct_edit");
        assertEquals("haos_otherstructdetail", list.lastShownView().getFormShowParameter().getFormId());
        assertTrue(list.invokeOperation("struct_edit").isSuccess());

        ListView other = openList(LIST, MATRIX);
        // A second list page on the same project is refused, shows LOCKED and opens no form.
        assertFalse(other.invokeOperation("struct_edit").isSuccess());
        assertEquals(Collections.singletonList(LOCKED), other.shown("error"));
        assertTrue(other.shownForms.isEmpty());

        // the structure form closes with its message to the list plug-in that locked it
        FormShowParameter structure = new FormShowParameter();
        structure.setFormId("standin_child");
        // The callback's plugin class and action id "structproject" are how the list learns that
        // the structure form closed.
        structure.setCloseCallBack(new CloseCallBack(OrgStructListPlugin.class.getName(), "structproject"));
        list.showForm(structure);
        // The returned message becomes a success toast on close, and the lock is released so the
        // other page may edit.
        list.lastShownView().returnDataToParent("保存成功。");
        list.lastShownView().close();
        assertEquals(Collections.singletonList("保存成功。"), list.shown("success"));
        assertTrue(other.invokeOperation("struct_edit").isSuccess());
    }

    /** A project deleted, or whose root changed, since the list opened is not edited. */
    @Test
    void aDeletedOrChangedProjectIsNotEdited() {
        // This page is opened with rootorg EAST, so its root no longer matches the project's and
        // the edit is refused.
        ListView changed = openList(LIST, MATRIX, "rootorg", String.valueOf(EAST));
        changed.invokeOperation("struct_edit");
        assertEquals(Collections.singletonList("该管理架构根节点已被修改,请刷新页面后进入!"), changed.shown("error"));

        ListView deleted = openList(LIST, MATRIX);
        // The project is deleted after the page opened, so the edit finds it gone.
        Store.delete("haos_structproject", MATRIX);
        deleted.invokeOperation("struct_edit");
        assertEquals(Collections.singletonList("该管理架构已被删除,请刷新页面后进入!"), deleted.shown("error"));
        // Neither refused edit opens a form.
        assertTrue(changed.shownForms.isEmpty() && deleted.shownForms.isEmpty());
    }

    /** orgchart opens the project's org chart in a new tab. */
    @Test
    void theOrgChartOpensForTheProject() {
        ListView list = openList(LIST, MATRIX);
        list.invokeOperation("orgchart");
        // The chart gets the project id as a string in showStructProjectType and opens in a new
        // main tab.
        ListShowParameter chart = (ListShowParameter) list.shownForms.get(0);
        assertEquals("homs_orgchart", chart.getBillFormId());
        assertEquals(String.valueOf(MATRIX), chart.getCustomParam("showStructProjectType"));
        assertEquals(ShowType.MainNewTabPage, chart.getOpenStyle().getShowType());
    }

    /**
     * A virtual org's link opens its virtual org detail (with the right to it for the project's creator); another
     * org's link, and any link in a selection list, opens the struct org detail.
     */
    @Test
    void aVirtualOrgsLinkOpensItsDetail() {
        ListView list = openList(LIST, MATRIX);
        // HUB is the project's virtual org, so its link opens the virtual org detail.
        list.clickLink("name", HUB);
        FormShowParameter virtual = list.shownForms.get(0);
        assertEquals("haos_virtualorgdetail", virtual.getFormId());
        // The caption joins the project name and the org name with "-".
        assertEquals("Matrix-Hub", virtual.getCaption());
        assertEquals(OperationStatus.VIEW, virtual.getStatus());
        // Custom params: the project id as a string, edit "true", and custom_parent_f7_prop
        // "boid".
        assertEquals(Arrays.asList(String.valueOf(MATRIX), "true", "boid"), Arrays.asList(virtual.getCustomParam(
            "structproject"), virtual.getCustomParam("edit"), virtual.getCustomParam("custom_parent_f7_prop")));
        // The default user is not the project's creator and gets no right; CREATOR does, below.
        assertFalse(virtual.isHasRight());
        list.clickLink("name", EAST);
        // EAST is not virtual, so its link opens the struct org detail instead.
        assertEquals("haos_structorgdetail", list.shownForms.get(1).getFormId());

        RequestContext.get().setCurrUserId(CREATOR);
        ListView mine = openList(LIST, MATRIX);
        mine.clickLink("name", HUB);
        assertTrue(mine.shownForms.get(0).isHasRight());

        ListView lookUp = openList(LIST, MATRIX);
        ((ListShowParameter) lookUp.getFormShowParameter()).setLookUp(true);
        lookUp.clickLink("name", HUB);
        assertEquals("haos_structorgdetail", lookUp.shownForms.get(0).getFormId());
    }

    /** The virtual org column shows only for a project that holds virtual orgs. */
    @Test
    void theVirtualColumnFollowsTheProject() {
        // MATRIX holds HUB, so the isvirtualorg column shows; project 3001, rooted at EAST with no
        // virtual org, gets only number and name.
        assertEquals(Arrays.asList("number", "name", "isvirtualorg"), columns(openList(LIST, MATRIX)));
        StructTreeFixture.save("haos_structproject", 3001L, "name", "Plain", "enable", "1", "rootorg", EAST);
        assertEquals(Arrays.asList("number", "name"), columns(openList(LIST, 3001L)));
    }

    /**
     * Collects the list field keys in display order.
     */
    private static List<String> columns(ListView list) {
        List<String> keys = new ArrayList<>();
        list.listColumns().forEach(column -> keys.add(column.getListFieldKey()));
        return keys;
    }
}
