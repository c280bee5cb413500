/*
 * Tests the root-row import check AdminOrgRootInitValitateServiceHelper.validateIsEmpty against
 * the Store, which is cleared before each test. setUp stores a platform root org numbered ROOT
 * along with its structure rows. root builds an unsaved import row bound to that org, and validate
 * feeds rows to the check and returns the messages it collected per row id. An empty result map
 * means every row passed.
 */
package kd.hr.haos.business.servicehelper;

import static kd.hr.haos.business.servicehelper.AdminOrgInitValidateServiceHelperTest.date;
import static kd.hr.haos.business.servicehelper.AdminOrgInitValidateServiceHelperTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

class AdminOrgRootInitValitateServiceHelperTest {
    private DynamicObject platformRoot;

    @BeforeEach
    void setUp() {
        // Clearing first stops records saved by an earlier test, such as the extra current-version
        // detail in the second test, from leaking into this one.
        Store.clear();
        DynamicObject view21 = save("bos_org_viewschema", "number", "21");
        DynamicObject view01 = save("bos_org_viewschema", "number", "01");
        platformRoot = save("bos_org", "number", "ROOT", "name", "Root");
        save("bos_org_structure", "org", platformRoot, "view", view21, "enable", "1");
        save("bos_adminorg_structure", "org", platformRoot, "view", view01, "isfreeze", false);
    }

    /**
     * The row is built but never saved, so it reaches the check only through validate. Its org is
     * the platform root saved in setUp, which the third test sets to null.
     */
    private DynamicObject root(long id, String number) {
        DynamicObject row = Store.newObject("haos_adminorgdetail");
        row.set("id", id);
        row.set("number", number);
        row.set("name", "Root");
        row.set("adminorgtype", save("haos_adminorgtype", "number", "GRP"));
        row.set("establishmentdate", date(2020));
        row.set("enable", "1");
        row.set("org", platformRoot);
        return row;
    }

    private static Map<Long, List<String>> validate(DynamicObject... rows) {
        // The linked map keeps the rows in argument order. raw holds one mutable map per row,
        // carrying only its id, and is passed as the third argument.
        Map<Long, DynamicObject> params = new LinkedHashMap<>();
        List<Map<String, Object>> raw = new ArrayList<>();
        Arrays.stream(rows).forEach(row -> {
            params.put(row.getLong("id"), row);
            raw.add(new HashMap<>(Map.of("id", row.getLong("id"))));
        });
        // The check writes its messages into this map, keyed by row id; a row with no problem gets
        // no entry.
        Map<Long, List<String>> result = new HashMap<>();
        AdminOrgRootInitValitateServiceHelper.validateIsEmpty(params, result, raw);
        return result;
    }

    @Test
    void theRootMatchingThePlatformRootPasses() {
        assertEquals(new HashMap<>(), validate(root(1L, "ROOT")));
    }

    @Test
    void onlyOneRootWithThePlatformNumberAndNoneYetStored() {
        // Both rows break the single-root rule. Row 2, numbered OTHER rather than ROOT, also fails
        // the number match, and that message comes first in its list.
        Map<Long, List<String>> twoRows = validate(root(1L, "ROOT"), root(2L, "OTHER"));
        assertEquals(List.of("根节点组织只能导入一条，请修改"), twoRows.get(1L));
        assertEquals(List.of("行政组织编码请与基础平台根节点组织编码保持一致", "根节点组织只能导入一条，请修改"), twoRows.get(2L));
        // Once a current-version detail record is stored, even a single matching row is rejected
        // as a second root.
        save("haos_adminorgdetail", "number", "R0", "iscurrentversion", true);
        assertEquals(List.of("根节点组织只能导入一条，请修改"), validate(root(1L, "ROOT")).get(1L));
    }

    @Test
    void rootToBeDisabledNeedsItsDateAndAnOrg() {
        DynamicObject row = root(1L, "ROOT");
        // Flagging the row as to be disabled with no disable date, and dropping its org, yields
        // the date message followed by the missing-field message.
        row.set("tobedisableflag", true);
        row.set("org", null);
        assertEquals(List.of("是否待停用为“是”，待停用日期必填，否则为空，请修改", "有内容未按要求填写：组织体系管理组织编码"),
                validate(row).get(1L));
    }
}
