package kd.hr.haos.formplugin.web.structtype;

import static kd.hr.haos.formplugin.web.structtype.StructTypeFixture.BU;
import static kd.hr.haos.formplugin.web.structtype.StructTypeFixture.REGION;
import static kd.hr.haos.formplugin.web.structtype.StructTypeFixture.day;
import static kd.hr.haos.formplugin.web.structtype.StructTypeFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

/** The structure type form with its entry of structure projects (StructTypeForm). */
class StructTypeFormTest {
    private ListView list;
    private FormView form;

    @BeforeEach
    void setUp() {
        StructTypeFixture.setUp();
        list = (ListView) Host.open("haos_otherstructtypelist");
        list.openBill(REGION, OperationStatus.EDIT);
        form = list.lastShownView();
    }

    private OperationStatus status() {
        return form.getFormShowParameter().getStatus();
    }

    private IDataModel model() {
        return form.getModel();
    }

    /** The form opens read-only with each project's values in its row; modify edits, save stores and views again. */
    @Test
    void theTypeIsShownEditedAndSaved() {
        assertEquals(OperationStatus.VIEW, status());
        DynamicObject north = model().getEntryRowEntity("entryentity", 0);
        assertEquals(Arrays.asList("CP01", "North", "1", BU, "Northern teams"), Arrays.asList(north.getString("struct_number"),
                north.getString("struct_name"), north.getString("struct_enable"), north.getLong("struct_org.id"),
                north.getString("struct_description")));
        assertEquals("0", model().getEntryRowEntity("entryentity", 1).getString("struct_enable"));
        assertFalse(model().getDataChanged());

        assertTrue(form.invokeOperation("modify").isSuccess());
        assertEquals(OperationStatus.EDIT, status());
        assertEquals(Collections.singletonList("entryentity"), form.updated);

        form.changeValue("name", "Regions");
        assertTrue(form.invokeOperation("save").isSuccess());
        assertEquals(OperationStatus.VIEW, status());
        assertEquals("Regions", Store.load(StructTypeFixture.TYPE, REGION).getString("name"));
        assertTrue(form.sentActions.contains(list));
    }

    /** While editing, at least one row stays, and a project with enabled org teams may not be deleted. */
    @Test
    void deletingKeepsOneRowAndProjectsWithEnabledTeams() {
        form.invokeOperation("modify");
        EntryGrid grid = form.getControl("entryentity");

        grid.selectRows(0, 1);
        assertFalse(form.clickItem("tb_del"));
        grid.selectRows(0);
        assertFalse(form.clickItem("tb_del"));
        grid.selectRows(1);
        assertTrue(form.clickItem("tb_del"));
        assertEquals(Arrays.asList("删除失败，要求至少有一个架构方案。", "删除失败，架构方案下有启用的组织。"), form.shown("tip"));
    }

    /**
     * While editing, a project with enabled org teams stays enabled, and an enabled project keeps its org and
     * date; a project not yet enabled may change its date.
     */
    @Test
    void enabledProjectsKeepTheirStateOrgAndDate() {
        form.invokeOperation("modify");

        form.changeValue("struct_enable", Boolean.FALSE);
        form.changeValue("struct_org", 101L);
        Date later = day("2025-01-01");
        model().setValue("struct_effectdate", later, 1);

        DynamicObject north = model().getEntryRowEntity("entryentity", 0);
        assertEquals(Arrays.asList("1", BU), Arrays.asList(north.getString("struct_enable"), north.getLong("struct_org.id")));
        assertEquals(later, model().getEntryRowEntity("entryentity", 1).getDate("struct_effectdate"));
        assertEquals(Arrays.asList("停用失败，架构方案下有启用的组织。", "已启用的架构方案不能修改“组织体系管理组织”。"), form.shown("tip"));
    }

    /** Without permission on all orgs, the org selection offers only the orgs the user holds for structure types. */
    @Test
    void theOrgSelectionIsLimitedToTheUsersOrgs() {
        save("perm_userorg", 2L, "user", 11L, "org", BU, "entity", StructTypeFixture.TYPE);
        RequestContext.get().setCurrUserId(11L);

        BeforeF7SelectEvent event = form.selectF7("struct_org");

        List<Object> offered = Store.query("bos_org", event.getCustomQFilters().toArray(new QFilter[0]), null).stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertEquals(Collections.singletonList(BU), offered);
    }
}
