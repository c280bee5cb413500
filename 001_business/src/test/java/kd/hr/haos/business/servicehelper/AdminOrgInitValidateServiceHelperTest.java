/*
 * Tests the admin org import checks in AdminOrgInitValidateServiceHelper. setUp stores management
 * org ORG1 for user 1, four org type standards with three org types, and a current, enabled
 * company-type parent, Head (number P01). row() builds an unsaved import row that passes every
 * check. Each test breaks one thing and looks for the expected message in the per-row error map
 * that validate() fills. rawRows keeps the raw import cells beside the rows and is passed to
 * validateIsEmpty and validateDatabaseEnable.
 */
package kd.hr.haos.business.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class AdminOrgInitValidateServiceHelperTest {
    /**
     * Fixture records, recreated in setUp and reused by row() and the tests.
     */
    private DynamicObject orgA;
    private DynamicObject department;
    private DynamicObject company;
    private DynamicObject group;
    private DynamicObject head;
    /**
     * Raw cells per row, in the order rows are created. A test can add a cell text that resolved
     * to nothing, such as parentorg NOPE.
     */
    private final List<Map<String, Object>> rawRows = new ArrayList<>();

    /**
     * Takes alternating field names and values and returns the saved record, so tests can link to
     * it or read its id.
     */
    static DynamicObject save(String entity, Object... fieldsAndValues) {
        DynamicObject object = Store.newObject(entity);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            object.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return Store.save(object);
    }

    /**
     * clear() removes the current time of day, so the result is January 1 of that year at
     * midnight.
     */
    static Date date(int year) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, Calendar.JANUARY, 1);
        return calendar.getTime();
    }

    @BeforeEach
    void setUp() {
        Store.clear();
        // User 1 is the current user. Its perm_userorg row with allorg set is what lets ORG1 pass
        // the permission check, as orgMustLieInTheUsersPermission shows by replacing that row.
        RequestContext.get().setCurrUserId(1L);
        // Ties orgA to view schema 21 through an enabled structure row.
        DynamicObject view21 = save("bos_org_viewschema", "number", "21");
        orgA = save("bos_org", "number", "ORG1", "name", "Group Org");
        save("bos_org_structure", "org", orgA, "view", view21, "enable", "1");
        save("perm_userorg", "user", 1L, "allorg", true);
        // Each org type below points at one of these standard ids.
        for (long std : new long[] {1010L, 1020L, 1030L, 1040L}) {
            save("haos_adminorgtypestd", "id", std);
        }
        department = save("haos_adminorgtype", "number", "DEPT", "adminorgtypestd", 1040L, "enable", "1");
        company = save("haos_adminorgtype", "number", "COMP", "adminorgtypestd", 1020L, "enable", "1");
        group = save("haos_adminorgtype", "number", "GRP", "adminorgtypestd", 1010L, "enable", "1");
        // The parent used by every row(). Its number P01 is reused in the uniqueness test to hit
        // the existing-number error.
        head = save("haos_adminorgdetail", "number", "P01", "name", "Head", "datastatus", "1", "enable", "1",
                "iscurrentversion", true, "adminorgtype", company);
    }

    /**
     * Builds an in-memory row, not saved, with every required field filled, enabled status and a
     * 2020 establishment date, and appends a raw row holding only its id.
     */
    private DynamicObject row(long id, String number, String name) {
        DynamicObject row = Store.newObject("haos_adminorgdetail");
        row.set("id", id);
        row.set("number", number);
        row.set("name", name);
        row.set("adminorgtype", department);
        row.set("parentorg", head);
        row.set("establishmentdate", date(2020));
        row.set("enable", "1");
        row.set("org", orgA);
        Map<String, Object> raw = new HashMap<>();
        raw.put("id", id);
        // Raw rows follow creation order, so a test that adds one by hand must keep its index
        // matching, as the required-field test does with index 1.
        rawRows.add(raw);
        return row;
    }

    /** Runs every check in the order an admin org import runs them. */
    private Map<Long, List<String>> validate(DynamicObject... rows) {
        // Rows keep argument order, keyed by id, so two rows sharing an id would collapse into
        // one.
        Map<Long, DynamicObject> params = new LinkedHashMap<>();
        Arrays.stream(rows).forEach(row -> params.put(row.getLong("id"), row));
        // A row with no errors gets no entry, so a passing batch yields an empty map.
        Map<Long, List<String>> result = new HashMap<>();
        // validateParentOrgInfo runs last so it can see errors already recorded for a parent row
        // in the same batch.
        AdminOrgInitValidateServiceHelper.validateIsEmpty(params, result, rawRows);
        AdminOrgInitValidateServiceHelper.validateUniqueNumber(params, result, false);
        AdminOrgInitValidateServiceHelper.validateName(params, result);
        AdminOrgInitValidateServiceHelper.validateLength(params, result);
        AdminOrgInitValidateServiceHelper.validateParentOrg(params, result);
        AdminOrgInitValidateServiceHelper.validateDate(params, result);
        AdminOrgInitValidateServiceHelper.validateLevel4Model(params, result);
        AdminOrgInitValidateServiceHelper.validateAdminorgType(params, result, false);
        AdminOrgInitValidateServiceHelper.validateDataEffective(params, result);
        AdminOrgInitValidateServiceHelper.validateDatabaseEnable(params, result, rawRows);
        AdminOrgInitValidateServiceHelper.validateDatabaseUseRange(params, result);
        AdminOrgInitValidateServiceHelper.validateOrg(params, result);
        AdminOrgInitValidateServiceHelper.validateParentOrgInfo(params, result);
        return result;
    }

    /**
     * Checks containment, not equality, so a row may carry extra messages. A row with no entry
     * fails, and the failure text shows the expected message and the actual list.
     */
    private static void assertErrors(List<String> errors, String... expected) {
        for (String message : expected) {
            assertTrue(errors != null && errors.contains(message), () -> message + " not in " + errors);
        }
    }

    @Test
    void aCompleteRowPassesEveryCheck() {
        // A plain row() must give no error at all, which shows the fixture itself is valid.
        assertEquals(new HashMap<>(), validate(row(11L, "D01", "Sales")));
    }

    @Test
    void requiredFieldsAndUnresolvedParent() {
        // A bare row holding only an id, so that every required-field message fires.
        DynamicObject empty = Store.newObject("haos_adminorgdetail");
        empty.set("id", 11L);
        // Wrapped in a HashMap because Map.of is immutable; it takes index 0, and row(12) below
        // appends at index 1.
        rawRows.add(new HashMap<>(Map.of("id", 11L)));
        DynamicObject unresolved = row(12L, "D02", "Sales");
        // The parent object is cleared but the raw cell holds NOPE, so the test expects "the value
        // does not exist" rather than a missing-field message.
        unresolved.set("parentorg", null);
        rawRows.get(1).put("parentorg", "NOPE");
        Map<Long, List<String>> result = validate(empty, unresolved);
        assertErrors(result.get(11L), "有内容未按要求填写：行政组织名称", "有内容未按要求填写：行政组织编码",
                "有内容未按要求填写：行政组织类型", "有内容未按要求填写：上级行政组织编码", "有内容未按要求填写：成立日期",
                "有内容未按要求填写：组织体系管理组织编码");
        assertErrors(result.get(12L), "上级行政组织的值不存在，请修改");
    }

    @Test
    void numbersMustBeUniqueAndFreeOfSeparators() {
        // D01 twice clashes inside the file. P01 clashes with the saved Head and also equals the
        // parent's number. D!4 contains the ! used in structure long numbers.
        Map<Long, List<String>> result = validate(row(11L, "D01", "A"), row(12L, "D01", "B"), row(13L, "P01", "C"),
                row(14L, "D!4", "D"));
        assertErrors(result.get(11L), "行政组织编码在导入模板中已存在，请修改");
        assertErrors(result.get(12L), "行政组织编码在导入模板中已存在，请修改");
        assertErrors(result.get(13L), "行政组织编码已存在，请修改", "上级行政组织不能与行政组织编码相同，请修改");
        assertErrors(result.get(14L), "行政组织编码不允许有特殊的分隔符（!），请修改");
    }

    @Test
    void namesMustBeUniqueUnderTheParentAndFreeOfSeparators() {
        // A saved Sales under Head makes row 11 clash with the database, Twin twice clashes inside
        // the file, and Sa_les contains the long-name separator _.
        save("haos_adminorgdetail", "number", "D09", "name", "Sales", "parentorg", head, "enable", "1",
                "iscurrentversion", true);
        Map<Long, List<String>> result = validate(row(11L, "D01", "Sales"), row(12L, "D02", "Twin"),
                row(13L, "D03", "Twin"), row(14L, "D04", "Sa_les"));
        assertErrors(result.get(11L), "Head下已存在行政组织Sales，请修改");
        assertErrors(result.get(12L), "在同一上级部门，行政组织名称，导入模板中已存在，请修改");
        assertErrors(result.get(14L), "行政组织名称不允许有特殊的分隔符（!_\\）,请修改");
    }

    @Test
    void parentMustBeEnabledAndReal() {
        // One parent breaks two rules at once, disabled and virtual, and both messages are
        // expected.
        DynamicObject disabled = save("haos_adminorgdetail", "number", "P02", "name", "Old", "datastatus", "1",
                "enable", "0", "isvirtualorg", true, "adminorgtype", company);
        DynamicObject row = row(11L, "D01", "Sales");
        row.set("parentorg", disabled);
        assertErrors(validate(row).get(11L), "上级行政组织已停用组织，请修改", "上级行政组织不允许为虚拟组织，请修改");
    }

    @Test
    void datesMustLieInThePastAndInOrder() {
        DynamicObject future = row(11L, "D01", "A");
        // 2999 lies after today. Row 12 is disabled with a 2019 disable date, before its 2020
        // establishment date.
        future.set("establishmentdate", date(2999));
        DynamicObject disabled = row(12L, "D02", "B");
        disabled.set("enable", "0");
        disabled.set("disabledate", date(2019));
        Map<Long, List<String>> result = validate(future, disabled);
        assertErrors(result.get(11L), "成立日期必须小于等于当前日期，请修改");
        assertErrors(result.get(12L), "停用日期必须大于成立日期，请修改");
    }

    @Test
    void orgTypeMustFitItsParentAndItsFields() {
        // A department-type parent for a group-type row. Row 12 is a company-type row that fills
        // groupvision, which that type must leave empty.
        DynamicObject deptParent = save("haos_adminorgdetail", "number", "P03", "name", "Dept", "datastatus", "1",
                "enable", "1", "adminorgtype", department);
        DynamicObject groupUnderDept = row(11L, "D01", "A");
        groupUnderDept.set("adminorgtype", group);
        groupUnderDept.set("parentorg", deptParent);
        DynamicObject companyWithVision = row(12L, "D02", "B");
        companyWithVision.set("adminorgtype", company);
        companyWithVision.set("groupvision", "Grow");
        Map<Long, List<String>> result = validate(groupUnderDept, companyWithVision);
        assertErrors(result.get(11L), "行政组织类型集团的上级行政组织类型只能为集团、区域， 请修改");
        assertErrors(result.get(12L), "行政组织类型公司，集团愿景不可填，请修改");
    }

    @Test
    void valuesMustBeValid() {
        // Paris belongs to France, so pairing it with China fails; enable 2 and index 12a fall
        // outside the allowed values.
        DynamicObject china = save("bd_country", "number", "CN", "name", "China", "enable", "1");
        DynamicObject france = save("bd_country", "number", "FR", "name", "France", "enable", "1");
        DynamicObject paris = save("bd_admindivision", "number", "PAR", "name", "Paris", "country", france, "enable", "1");
        DynamicObject row = row(11L, "D01", "A");
        row.set("enable", "2");
        row.set("index", "12a");
        row.set("companyarea", china);
        row.set("city", paris);
        assertErrors(validate(row).get(11L), "业务状态只能填“已启用”“已停用”", "排序号只能填写1-99999之间的整数",
                "所在城市Paris不属于国家地区China，请修改");
    }

    @Test
    void baseDataMustBeEnabledAndUsableByTheOrg() {
        DynamicObject otherOrg = save("bos_org", "number", "ORG2", "name", "Other");
        // A disabled type is reported as not existing, and an enabled type created by ORG2 is
        // outside what orgA may use.
        DynamicObject disabledType = save("haos_adminorgtype", "number", "OLD", "name", "Old type",
                "adminorgtypestd", 1040L, "enable", "0");
        DynamicObject foreignType = save("haos_adminorgtype", "number", "FOR", "name", "Foreign",
                "adminorgtypestd", 1040L, "enable", "1", "createorg", otherOrg);
        DynamicObject disabled = row(11L, "D01", "A");
        disabled.set("adminorgtype", disabledType);
        DynamicObject foreign = row(12L, "D02", "B");
        foreign.set("adminorgtype", foreignType);
        Map<Long, List<String>> result = validate(disabled, foreign);
        assertErrors(result.get(11L), "行政组织类型的值不存在，请修改");
        assertErrors(result.get(12L), "行政组织类型:Foreign,不在“组织体系管理组织：Group Org“使用范围，请检查。");
    }

    @Test
    void orgMustLieInTheUsersPermission() {
        // With the setUp permission row removed and only ORG2 granted, orgA lies outside user 1's
        // permission.
        new HRBaseServiceHelper("perm_userorg").deleteByFilter(null);
        save("perm_userorg", "user", 1L, "org", save("bos_org", "number", "ORG2").getLong("id"));
        assertErrors(validate(row(11L, "D01", "Sales")).get(11L), "组织体系管理组织不在权限范围内。");
    }

    @Test
    void childOfAFaultyRowIsToldSo() {
        // The parent row is in the same batch and breaks the separator rule. The child is
        // otherwise valid, yet it gets a message naming the parent's number.
        DynamicObject parent = row(11L, "D!1", "Parent");
        DynamicObject child = row(12L, "D02", "Child");
        child.set("parentorg", parent);
        assertErrors(validate(parent, child).get(12L), "上级行政组织D!1有错误信息，请重新检查");
    }

    /** Two rows that name each other as parent, beside a faulty row and its child: the check still ends. */
    @Test
    void rowsNamingEachOtherAsParentDoNotStopTheCheck() {
        DynamicObject parent = row(11L, "D!1", "Parent");
        DynamicObject child = row(12L, "D02", "Child");
        child.set("parentorg", parent);
        DynamicObject first = row(13L, "D03", "First");
        DynamicObject second = row(14L, "D04", "Second");
        first.set("datastatus", "1");
        second.set("datastatus", "1");
        // A parent loop inside the batch. The assertion only needs validate to return and still
        // report the faulty parent for row 12.
        first.set("parentorg", second);
        second.set("parentorg", first);
        assertErrors(validate(parent, child, first, second).get(12L), "上级行政组织D!1有错误信息，请重新检查");
    }
}
