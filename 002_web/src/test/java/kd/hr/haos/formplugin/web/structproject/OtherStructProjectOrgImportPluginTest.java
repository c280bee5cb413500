package kd.hr.haos.formplugin.web.structproject;

import static kd.hr.haos.formplugin.web.structproject.StructFormsFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.BatchImport;
import kd.bos.standin.Store;

/**
 * Rows of a file imported into a structure project from its struct org list (OtherStructProjectOrgImportPlugin,
 * OtherStructProjectImportDataSaveNew, then the entity's import_save with its validators).
 */
class OtherStructProjectOrgImportPluginTest {
    private ListView list;

    @BeforeEach
    void setUp() {
        StructFormsFixture.setUp();
        list = openList();
    }

    private static JSONObject row(Object... cells) {
        JSONObject row = new JSONObject();
        for (int i = 0; i < cells.length; i += 2) {
            row.put((String) cells[i], cells[i + 1]);
        }
        return row;
    }

    private BatchImport.Result importRows(JSONObject... rows) {
        FormView start = BatchImport.openStartPage(list, "haos_structorgdetail");
        return BatchImport.run(start, List.of(rows));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> saved(BatchImport.Result result) {
        return (List<Map<String, Object>>) result.apiResult.getData();
    }

    /**
     * East moves under Hub, West joins under Sales and a new virtual org, numbered by the code rule, joins under
     * Sales; the import matches rows by number, offers number and name as keys and asks the list to refresh.
     */
    @Test
    void rowsMoveJoinAndAddOrgs() {
        save("bos_coderule", 1L, "bizobject", "haos_adminorghr", "prefix", "V", "length", 3);
        FormView start = BatchImport.openStartPage(list, "haos_structorgdetail");
        BatchImport.Result result = BatchImport.run(start, List.of(row("number", "E", "name", "East", "parentorg", "H"),
            row("number", "W", "name", "West", "parentorg", "S"),
            row("name", "Task force", "isvirtualorg", "是", "parentorg", "S", "org", "BU")));

        assertTrue(result.apiResult.isSuccess(), () -> result.logger.getMessages().toString());
        assertEquals("success", result.apiResult.getErrorCode());
        assertEquals("S!H!E", currentStruct(EAST).getString("structlongnumber"));
        assertEquals("S!W", currentStruct(WEST).getString("structlongnumber"));
        DynamicObject added = Store.query("haos_adminorgdetail",
            new QFilter[] {new QFilter("number", QCP.equals, "V001")}, null).get(0);
        assertTrue(added.getBoolean("isvirtualorg"));
        assertEquals("S!V001", currentStruct(added.getLong("id")).getString("structlongnumber"));
        assertEquals("overridenew", result.importType);
        Set<String> keys = new HashSet<>();
        result.keyFieldOptions.forEach(item -> keys.add(item.getValue()));
        assertEquals(Set.of("number", "name"), keys);
        assertEquals(Boolean.FALSE, start.visible.get("radiofield"));
        assertEquals("true", list.getPageCache().get("isimport"));
    }

    /** A virtual org number may come once in a file: a second virtual row with it is refused. */
    @Test
    void aVirtualNumberTwiceInTheFileIsRefused() {
        BatchImport.Result result = importRows(row("number", "V1", "name", "One", "isvirtualorg", "是", "parentorg", "S"),
            row("number", "V1", "name", "Two", "isvirtualorg", "是", "parentorg", "S"));

        assertEquals(List.of("组织编码[V1]在本模板已存在，请修改"), result.logger.getMessages().get(1));
        assertEquals(1, result.dataEntities.size());
        assertEquals("One", result.dataEntities.get(0).getString("name"));
    }

    /**
     * A virtual row left without a number (no code rule) fails with its own error and fails the import; the other
     * rows are saved.
     */
    @Test
    void onlyRowsWithTheirOwnErrorFail() {
        BatchImport.Result result = importRows(row("number", "W", "name", "West", "parentorg", "S"),
            row("name", "Task force", "isvirtualorg", "是", "parentorg", "S"));

        assertFalse(result.apiResult.isSuccess());
        assertNull(result.dataEntities.get(1).getString("number"));
        assertEquals(Boolean.TRUE, saved(result).get(0).get("success"));
        assertEquals("S!W", currentStruct(WEST).getString("structlongnumber"));
        assertEquals(Boolean.FALSE, saved(result).get(1).get("success"));
        assertEquals(List.of("如果您需要新增虚拟组织，请填写：行政组织编码。"), result.logger.getMessages().get(1));
    }

    /** A stored org's row without a parent takes it out of the project, whatever parent its record held. */
    @Test
    void aRowWithoutParentTakesTheOrgOut() {
        DynamicObject east = Store.load("haos_structorgdetail", EAST);
        east.set("parentorg", SALES);
        Store.save(east);

        assertTrue(importRows(row("number", "E", "name", "East")).apiResult.isSuccess());
        assertNull(currentStruct(EAST));
    }
}
