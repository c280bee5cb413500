/*
 * Checks a batch of administrative-organization rows before an initialization import and collects
 * localized error messages per row key into a shared result map. Each row is a DynamicObject keyed
 * by a Long, and each public validate method follows the same pattern: it reads the row's existing
 * list with getOrDefault, appends messages, and writes the list back only when it is non-empty.
 * Because of this, callers can run the validators one after another on the same result map and the
 * messages accumulate. Most validators first run batch queries (existing numbers, names, disabled
 * base data, org structure, use range) and then test each row against in-memory sets.
 * validateParentOrgInfo reads the result map to pass errors down from ancestors, so it has to run
 * after the validators that fill it.
 */
package kd.hr.haos.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.haos.business.util.NameSeparatorTipsUtil;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.haos.business.util.PatternUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 行政组织初始化 校验帮助类
 */
public class AdminOrgInitValidateServiceHelper {

    /**
     * Resource project name passed to every ResManager.loadKDString call, so that each message is
     * looked up in the same resource bundle.
     */
    public static final String HRMP_HAOS_BUSINESS = "hrmp-haos-business";

    private static final Log LOG = LogFactory.getLog(AdminOrgInitValidateServiceHelper.class);

    /**
     * Shared query helper over haos_adminorgdetail. Number uniqueness, name duplication and the
     * id-collision lookup in getAdminOrgIds all read existing detail records through it.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("haos_adminorgdetail");

    /**
     * Standard org-type id constants. They are compared with a row type's adminorgtypestd.id, and
     * with the parent type's standard id that getParentOrgTypeMap resolves.
     */
    private static final Long NUMBER_ORGTYPE_GROUP = 1010L;

    private static final Long NUMBER_ORGTYPE_COMPANY = 1020L;

    private static final Long NUMBER_ORGTYPE_AREA = 1030L;

    private static final Long NUMBER_ORGTYPE_DEPARTMENT = 1040L;

    /**
     * 必填字段是否必填校验
     *
     * @param initParams
     * @param result
     */
    public static void validateIsEmpty(Map<Long, DynamicObject> initParams, Map<Long, List<String>> result, List<Map<String, Object>> initParamList) {
        // The org numbers are loaded once for the whole batch before the per-row loop, so the org
        // check in the loop costs a single query instead of one query per row.
        List<String> orgNumberList = getOrgNumber(initParams);
        // Indexes the raw import rows by their "id" value, and keeps the first row when ids
        // repeat. Each raw row must carry an "id" whose string form parses as a long. The raw map
        // separates a blank cell from a value that failed to resolve. For example, if parentorg is
        // empty on dy but the raw row holds "HQ01", the reference did not resolve, so the row gets
        // the "value does not exist" message instead of the "required" one.
        Map<Long, Map<String, Object>> initParamsMap = initParamList.stream().collect(Collectors.toMap(key -> Long.parseLong(key.get("id").toString()), map -> map, (key1, key2) -> key1));
        initParams.forEach((key, dy) -> {
            // getOrDefault keeps messages that earlier validators already stored for this key. The
            // same list object is extended and put back at the end of the lambda.
            List<String> errors = result.getOrDefault(key, new ArrayList<>());
            if (HRObjectUtils.isEmpty(dy.get("name"))) {
                errors.add(ResManager.loadKDString("有内容未按要求填写：行政组织名称", "AdminOrgInitValidateServiceHelper_0", HRMP_HAOS_BUSINESS));
            }
            if (HRObjectUtils.isEmpty(dy.get("number"))) {
                errors.add(ResManager.loadKDString("有内容未按要求填写：行政组织编码", "AdminOrgInitValidateServiceHelper_1", HRMP_HAOS_BUSINESS));
            }
            // The type counts as missing only when both the resolved reference and the raw cell
            // are empty. A raw value that did not resolve is left to validateDatabaseEnable, which
            // reports it there.
            if (HRObjectUtils.isEmpty(dy.get("adminorgtype")) && HRObjectUtils.isEmpty(initParamsMap.getOrDefault(key, new HashMap<>()).get("adminorgtype"))) {
                errors.add(ResManager.loadKDString("有内容未按要求填写：行政组织类型", "AdminOrgInitValidateServiceHelper_2", HRMP_HAOS_BUSINESS));
            }
            // An empty resolved parent splits on the raw cell. An empty raw cell means the field
            // was not filled in. A filled raw cell means the entered number matched nothing, so
            // the "does not exist" message is used instead.
            if (HRObjectUtils.isEmpty(dy.get("parentorg"))) {
                if (HRObjectUtils.isEmpty(initParamsMap.getOrDefault(key, new HashMap<>()).get("parentorg"))) {
                    errors.add(ResManager.loadKDString("有内容未按要求填写：上级行政组织编码", "AdminOrgInitValidateServiceHelper_3", HRMP_HAOS_BUSINESS));
                } else {
                    errors.add(ResManager.loadKDString("上级行政组织的值不存在，请修改", "AdminOrgInitValidateServiceHelper_5", HRMP_HAOS_BUSINESS));
                }
            } else {
                // A parent that resolved but whose datastatus is not "1" gets the same "does not
                // exist" message as an unresolved one. validateParentOrg and validateLevel4Model
                // skip such parents for the same reason.
                if (!HRStringUtils.equals("1", dy.getDynamicObject("parentorg").getString("datastatus"))) {
                    errors.add(ResManager.loadKDString("上级行政组织的值不存在，请修改", "AdminOrgInitValidateServiceHelper_5", HRMP_HAOS_BUSINESS));
                }
            }
            if (HRObjectUtils.isEmpty(dy.get("establishmentdate"))) {
                errors.add(ResManager.loadKDString("有内容未按要求填写：成立日期", "AdminOrgInitValidateServiceHelper_4", HRMP_HAOS_BUSINESS));
            }
            // enable "0" requires a disable date. Any other value, including an empty one, forbids
            // it. Example: enable "1" with a disable date filled in produces message 7, and enable
            // "0" with no date produces message 6.
            String enable = dy.getString("enable");
            if (HRStringUtils.isNotEmpty(enable) && HRStringUtils.equals("0", enable)) {
                if (HRObjectUtils.isEmpty(dy.get("disabledate"))) {
                    errors.add(ResManager.loadKDString("业务状态是停用，停用日期必填", "AdminOrgInitValidateServiceHelper_6", HRMP_HAOS_BUSINESS));
                }
            } else {
                if (!HRObjectUtils.isEmpty(dy.get("disabledate"))) {
                    errors.add(ResManager.loadKDString("业务状态是停用，停用日期才必填，请修改", "AdminOrgInitValidateServiceHelper_7", HRMP_HAOS_BUSINESS));
                }
            }
            // The pending-disable flag and its date must agree. True requires the date and false
            // forbids it, and both mismatches report the same message 8.
            boolean tobedisableFlag = dy.getBoolean("tobedisableflag");
            if (tobedisableFlag) {
                if (HRObjectUtils.isEmpty(dy.get("tobedisabledate"))) {
                    errors.add(ResManager.loadKDString("是否待停用为“是”，待停用日期必填，否则为空，请修改", "AdminOrgInitValidateServiceHelper_8", HRMP_HAOS_BUSINESS));
                }
            } else {
                if (!HRObjectUtils.isEmpty(dy.get("tobedisabledate"))) {
                    errors.add(ResManager.loadKDString("是否待停用为“是”，待停用日期必填，否则为空，请修改", "AdminOrgInitValidateServiceHelper_8", HRMP_HAOS_BUSINESS));
                }
            }
            // The org must be set, and its number must be among the structure-view numbers from
            // getOrgNumber. When that list is empty, every row that has an org fails the second
            // check.
            if (HRObjectUtils.isEmpty(dy.get("org"))) {
                errors.add(ResManager.loadKDString("有内容未按要求填写：组织体系管理组织编码", "AdminOrgInitValidateServiceHelper_67", HRMP_HAOS_BUSINESS));
            } else {
                if (CollectionUtils.isEmpty(orgNumberList) || !orgNumberList.contains(dy.getString("org.number"))) {
                    errors.add(ResManager.loadKDString("“组织体系管理组织编码”在HR中台服务云-HR基础服务-HR业务管理视图中不存在，请检查。", "AdminOrgInitValidateServiceHelper_68", HRMP_HAOS_BUSINESS));
                }
            }
            // errors is never null at this point. The size test only decides whether the key is
            // written, so rows without problems get no entry in result.
            if (errors != null && errors.size() > 0) {
                result.put(key, errors);
            }
        });
    }

    /**
     * Collects the distinct org ids referenced by the batch and queries bos_org_structure for
     * enabled entries in view number "21" that point to those orgs. It returns their org numbers.
     * The list is empty when no row has an org or nothing matches, and it can hold repeats if one
     * org appears in several structure entries.
     */
    public static List<String> getOrgNumber(Map<Long, DynamicObject> initParams) {
        Set<Long> orgIdList = new HashSet<>();
        initParams.values().forEach(dy -> {
            DynamicObject org = dy.getDynamicObject("org");
            if (!HRObjectUtils.isEmpty(org)) {
                orgIdList.add(org.getLong("id"));
            }
        });
        List<String> orgNumberList = new ArrayList<>();
        if (!CollectionUtils.isEmpty(orgIdList)) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_org_structure");
            // The view filter limits the lookup to a single structure view. An org present only in
            // other views is not returned, and validateIsEmpty then reports it as absent.
            QFilter viewFilter = new QFilter("view.number", "=", "21");
            QFilter enableFilter = new QFilter("enable", "=", "1");
            QFilter orgFilter = new QFilter("org.id", "in", orgIdList);
            DynamicObject[] dys = helper.query("id,org", new QFilter[]{viewFilter, enableFilter, orgFilter});
            if (dys != null && dys.length > 0) {
                orgNumberList = Arrays.stream(dys).map(dy -> dy.getString("org.number")).collect(Collectors.toList());
            }
        }
        return orgNumberList;
    }

    /**
     * 查询库中行政组织数据、缓存，属性编码值是否唯一，不可以存在相同编码的行政组织，比较编码值是否一致
     * 比较组织名称和上级行政组织编码与平台组织是否一致
     *
     * @param initParams
     * @param result
     */
    public static void validateUniqueNumber(Map<Long, DynamicObject> initParams, Map<Long, List<String>> result, boolean isRoot) {
        // numberSizeMap counts how often each number appears in the batch, for in-template
        // duplicate detection. numberSet holds the distinct non-empty numbers and feeds the IN
        // filter of both queries.
        Map<String, Integer> numberSizeMap = new HashMap<>();
        Set<String> numberSet = new HashSet<>();
        getNumberCollect(initParams, numberSizeMap, numberSet);
        QFilter numberFilter = new QFilter("number", "in", numberSet);
        QFilter statusFilter = new QFilter("status", "=", "A");
        QFilter statusNotAFilter = new QFilter("status", "!=", "A");
        // Existing detail records with these numbers are split by status. Records whose status is
        // not "A" trigger the "already exists" message. Records with status "A" trigger the
        // message about in-progress documents.
        DynamicObject[] masterDy = HELPER.query("number", new QFilter[]{numberFilter, statusNotAFilter});
        DynamicObject[] saveDy = HELPER.query("number", new QFilter[]{statusFilter, numberFilter});
        List<String> saveCollect = new ArrayList<>();
        if (saveDy != null && saveDy.length > 0) {
            saveCollect = Arrays.stream(saveDy).map(dy -> dy.getString("number")).collect(Collectors.toList());
        }
        Set<String> nameSet = new HashSet<>();
        if (masterDy != null && masterDy.length > 0) {
            nameSet = Arrays.stream(masterDy).map(dy -> dy.getString("number")).collect(Collectors.toSet());
        }
        // Platform org info keyed by number. checkBaseNumber uses it to compare the row's name and
        // parent number with the platform org that has the same number.
        Map<String, DynamicObject> baseOrgInfoMap = AdminOrgInitServiceHelper.getBaseOrgInfoMap(numberSet, true);
        // Effectively final copies so that the lambda below can read the reassigned lists.
        List<String> finalSaveCollect = saveCollect;
        Set<String> finalNameSet = nameSet;
        initParams.forEach((key, dy) -> {
            String number = dy.getString("number");
            // Rows with an empty number skip every check here. validateIsEmpty already reports
            // them.
            if (HRStringUtils.isNotEmpty(number)) {
                List<String> errors = result.getOrDefault(key, new ArrayList<>());
                // A count above 1 flags every row that shares the number, not only the later ones.
                // Example: two rows numbered "D01" both receive message 9.
                if (numberSizeMap.getOrDefault(number, 0) > 1) {
                    errors.add(ResManager.loadKDString("行政组织编码在导入模板中已存在，请修改", "AdminOrgInitValidateServiceHelper_9", HRMP_HAOS_BUSINESS));
                }
                if (finalNameSet.size() > 0 && finalNameSet.contains(number)) {
                    errors.add(ResManager.loadKDString("行政组织编码已存在，请修改", "AdminOrgInitValidateServiceHelper_10", HRMP_HAOS_BUSINESS));
                }
                if (finalSaveCollect.size() > 0 && finalSaveCollect.contains(number)) {
                    errors.add(ResManager.loadKDString("行政组织编码已存在在途单据中，请修改", "AdminOrgInitValidateServiceHelper_11", HRMP_HAOS_BUSINESS));
                }
                checkBaseNumber(isRoot, baseOrgInfoMap, dy, number, errors);
                // Both the ASCII "!" and the full-width "！" are rejected.
                if (number.contains("!") || number.contains("！")) {
                    errors.add(ResManager.loadKDString("行政组织编码不允许有特殊的分隔符（!），请修改", "AdminOrgInitValidateServiceHelper_71", HRMP_HAOS_BUSINESS));
                }
                if (errors != null && errors.size() > 0) {
                    result.put(key, errors);
                }
            }
        });
    }

    /**
     * Runs only for non-root imports and only when platform info was found. If the row and the
     * platform org with the same number both have a name and a parent number, and either value
     * differs, message 47 is added. Example: row "D01" named "Sales" under "HQ01" against platform
     * "D01" named "Sales" under "HQ02" fails on the parent number. A blank value on either side
     * skips the comparison.
     */
    private static void checkBaseNumber(boolean isRoot, Map<String, DynamicObject> baseOrgInfoMap, DynamicObject dy, String number, List<String> errors) {
        if (!isRoot && baseOrgInfoMap.size() > 0) {
            String name = dy.getString("name");
            String parentOrgNumber = dy.getString("parentorg.number");
            DynamicObject baseOrgDy = baseOrgInfoMap.get(number);
            if (HRStringUtils.isNotEmpty(name) && HRStringUtils.isNotEmpty(parentOrgNumber) && baseOrgDy != null) {
                String baseName = baseOrgDy.getString("org.name");
                String baseParentOrgNumber = baseOrgDy.getString("parent.number");
                if (HRStringUtils.isNotEmpty(baseName) && HRStringUtils.isNotEmpty(baseParentOrgNumber)) {
                    if (!HRStringUtils.equals(name, baseName) || !HRStringUtils.equals(parentOrgNumber, baseParentOrgNumber)) {
                        errors.add(ResManager.loadKDString("组织名称和上级行政组织编码与平台组织不一致，请修改", "AdminOrgInitValidateServiceHelper_47", HRMP_HAOS_BUSINESS));
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the platform org exists, both sides have a parent, the platform's
     * parent number and name are non-empty, and both equal the row's values. Because the platform
     * values are the receivers of equals, a null row name or parent number simply yields false.
     */
    public static boolean checkNumber(DynamicObject dy, DynamicObject baseOrgDy) {
        if (baseOrgDy == null || dy.get("parentorg") == null || baseOrgDy.get("parent") == null) {
            return false;
        }
        String parentOrgNumber = dy.getString("parentorg.number");
        String baseParentOrgNumber = baseOrgDy.getString("parent.number");
        String baseName = baseOrgDy.getString("org.name");
        String name = dy.getString("name");
        return !StringUtils.isEmpty(baseParentOrgNumber) && !StringUtils.isEmpty(baseName)
                && baseParentOrgNumber.equals(parentOrgNumber) && baseName.equals(name);
    }

    /**
     * 获取行政组织编码
     *
     * @param initParams
     * @param numberSiseMap
     * @param numberSet
     */
    private static void getNumberCollect(Map<Long, DynamicObject> initParams, Map<String, Integer> numberSiseMap, Set<String> numberSet) {
        // Blank numbers are neither counted nor added to the query set, so they never appear as
        // duplicates.
        initParams.forEach((key, dy) -> {
            String number = dy.getString("number");
            if (HRStringUtils.isNotEmpty(number)) {
                numberSiseMap.put(number, numberSiseMap.getOrDefault(number, 0) + 1);
                numberSet.add(number);
            }
        });
    }

    /**
     * 批量查询中同一父亲组织下同名组织是否存在，比较库中行政组织数据，年限是否存在交叉，
     * 校验名称是否唯一
     *
     * @param initParams
     * @param result
     */
    public static void validateName(Map<Long, DynamicObject> initParams, Map<Long, List<String>> result) {
        // Maps a platform org id to the batch key of the row whose name and parent number match
        // that org in view "01". The loop below fills it, and checkBaseOrgId consumes it after the
        // loop. If two rows map to the same id, the row iterated later overwrites the earlier one.
        Map<Long, Long> initBaseOrgIdMap = new HashMap<>();
        Map<String, Integer> nameSizeMap = new HashMap<>();
        Set<String> nameSet = new HashSet<>();
        // nameSizeMap is keyed by name concatenated with parent number, for in-batch duplicates
        // under one parent. nameSet holds the bare names used to filter the queries.
        getNameCollection(initParams, nameSizeMap, nameSet);
        QFilter nameFilter = new QFilter("name", "in", nameSet);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter currentVersionFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter notCurrentVersionFilter = new QFilter("iscurrentversion", "=", "0");
        // Both queries keep only enabled records. Non-current versions bring their bsed and bsled
        // dates for the history overlap check in checkHisName. Current versions are only needed as
        // name-plus-parent keys.
        DynamicObject[] dys = HELPER.query("name,number,parentorg,bsed,bsled", new QFilter[]{nameFilter, enableFilter, notCurrentVersionFilter});
        DynamicObject[] currentDys = HELPER.query("name,number,parentorg", new QFilter[]{nameFilter, enableFilter, currentVersionFilter});
        // Builds the key exactly as getNameCollection does, with name and parent number joined and
        // no separator, so a batch row can be tested directly. Example: name "Sales" under parent
        // "HQ01" gives "SalesHQ01".
        Set<String> currentNameSet = Arrays.stream(currentDys).map(dy -> dy.getString("name") + dy.getString("parentorg.number")).collect(Collectors.toSet());
        Map<String, List<DynamicObject>> baseOrgInfoMapByName = AdminOrgInitServiceHelper.getBaseOrgInfoMapByName(nameSet);
        // Groups historical versions by parent number so that each row only compares with versions
        // under its own parent. Versions without a parent number are dropped.
        Map<String, Set<DynamicObject>> parentOrgNumberAndChildOrgNamesMap = new HashMap<>(dys.length);
        for (DynamicObject dy : dys) {
            String parentOrgNumber = dy.getString("parentorg.number");
            if (StringUtils.isEmpty(parentOrgNumber)) {
                continue;
            }
            Set<DynamicObject> childOrg = parentOrgNumberAndChildOrgNamesMap.getOrDefault(parentOrgNumber, new HashSet<>());
            childOrg.add(dy);
            parentOrgNumberAndChildOrgNamesMap.put(parentOrgNumber, childOrg);
        }
        PatternUtil patternUtil = new PatternUtil();
        NameSeparatorTipsUtil nameSeparatorTipsUtil = new NameSeparatorTipsUtil();
        initParams.forEach((key, dy) -> {
            String name = dy.getString("name");
            String parentNumber = dy.getString("parentorg.number");
            if (HRStringUtils.isNotEmpty(name)) {
                List<String> errors = result.getOrDefault(key, new ArrayList<>());
                // A true result from validName4Config adds the separator message, filled with the
                // full list of separators from NameSeparatorTipsUtil.
                if (patternUtil.validName4Config(name)) {
                    errors.add(ResManager.loadKDString("行政组织名称不允许有特殊的分隔符（%s）,请修改", "AdminOrgInitValidateServiceHelper_12", HRMP_HAOS_BUSINESS, new Object[]{nameSeparatorTipsUtil.getAllSeparator()}));
                }
                String enable = dy.getString("enable");
                // Sibling duplicate checks run only when the row has a parent number and its
                // enable value is empty or "1". Rows marked disabled skip them.
                if (HRStringUtils.isNotEmpty(parentNumber) && (HRStringUtils.isEmpty(enable) || HRStringUtils.equals("1", enable))) {
                    // A count above 1 means another batch row has the same name under the same
                    // parent number, and each of those rows is flagged.
                    if (nameSizeMap.size() > 0 && nameSizeMap.getOrDefault((name + parentNumber), 0) > 1) {
                        errors.add(ResManager.loadKDString("在同一上级部门，行政组织名称，导入模板中已存在，请修改", "AdminOrgInitValidateServiceHelper_13", HRMP_HAOS_BUSINESS));
                    }
                    // 查询是否年限存在
                    Set<DynamicObject> childOrg = parentOrgNumberAndChildOrgNamesMap.getOrDefault(parentNumber, new HashSet<>());
                    // The history check runs first. The current-version check runs only when the
                    // history check added nothing, so these two checks give a row at most one
                    // "already exists under" message.
                    boolean isExist = checkHisName(childOrg, dy, name, errors);
                    if (!isExist) {
                        if (currentNameSet.size() > 0 && currentNameSet.contains(name + parentNumber)) {
                            String parentName = dy.getString("parentorg.name");
                            String errorMessage = String.format(Locale.ROOT, ResManager.loadKDString("%1$s下已存在行政组织%2$s，请修改", "AdminOrgInitValidateServiceHelper_14", HRMP_HAOS_BUSINESS), parentName, name);
                            errors.add(errorMessage);
                        }
                    }
                }
                // Platform orgs with the same name, under the same parent number and in view "01",
                // are recorded by org id. This runs even for rows that skipped the sibling checks,
                // as long as a name is present.
                List<DynamicObject> baseOrgInfoList = baseOrgInfoMapByName.get(name);
                if (baseOrgInfoList != null && baseOrgInfoList.size() > 0) {
                    String parentOrgNumber = dy.getString("parentorg.number");
                    for (DynamicObject baseOrgInfo : baseOrgInfoList) {
                        String baseParentOrgNumber = baseOrgInfo.getString("parent.number");
                        if (HRStringUtils.equals(parentOrgNumber, baseParentOrgNumber) && HRStringUtils.equals("01", baseOrgInfo.getString("view.number"))) {
                            long baseOrgId = baseOrgInfo.getLong("org.id");
                            initBaseOrgIdMap.put(baseOrgId, key);
                        }
                    }
                }
                if (errors != null && errors.size() > 0) {
                    result.put(key, errors);
                }
            }
        });
        // Must run after the loop, because it needs the complete id map to query all collisions at
        // once.
        checkBaseOrgId(initParams, result, initBaseOrgIdMap);
    }

    /**
     * Looks up detail records whose id equals one of the collected platform org ids. Each hit
     * means that id is already used, so the owning batch row gets message 64, which names the row
     * and the existing record. The list always holds the new message, so it is put back
     * unconditionally.
     */
    private static void checkBaseOrgId(Map<Long, DynamicObject> initParams, Map<Long, List<String>> result, Map<Long, Long> initBaseOrgIdMap) {
        if (initBaseOrgIdMap.size() > 0) {
            Long[] baseOrgIds = initBaseOrgIdMap.keySet().toArray(new Long[]{});
            DynamicObject[] dynamicObjects = getAdminOrgIds(baseOrgIds);
            if (!ArrayUtils.isEmpty(dynamicObjects)) {
                Stream.of(dynamicObjects).forEach(dy -> {
                    long orgId = dy.getLong("id");
                    Long key = initBaseOrgIdMap.get(orgId);
                    List<String> errors = result.getOrDefault(key, new ArrayList<>());
                    String errorMessage = String.format(Locale.ROOT, ResManager.loadKDString("%1$s，与%2$s%3$sID重复，请修改组织编码和组织名称", "AdminOrgInitValidateServiceHelper_64", HRMP_HAOS_BUSINESS), initParams.get(key).getString("name"), dy.getString("number"), dy.getString("name"));
                    errors.add(errorMessage);
                    result.put(key, errors);
                });
            }
        }
    }

    /**
     * 校验历史行政组织
     *
     * @param dys
     * @param dy
     * @param name
     * @param errors
     * @return
     */
    private static boolean checkHisName(Set<DynamicObject> dys, DynamicObject dy, String name, List<String> errors) {
        // Returns true after adding the message for the first same-named historical version under
        // this parent for which dayAfter(establishment date, bsled) is false. It returns false
        // when there is no establishment date, no version under this parent, or no conflicting
        // version. The caller uses that result to decide whether to also test current versions.
        Date date = dy.getDate("establishmentdate");
        if (dys != null && dys.size() > 0 && !HRObjectUtils.isEmpty(date)) {
            // 查询是否年限存在
            for (DynamicObject dynamicObject : dys) {
                String hisName = dynamicObject.getString("name");
                Date bsledDate = dynamicObject.getDate("bsled");
                // 历史行政组织的名称与入参行政组织的名称一致，导入传参的成立时间不得小于查询出来的历史行政组织的失效时间
                if (HRStringUtils.equals(name, hisName) && !HRDateTimeUtils.dayAfter(date, bsledDate)) {
                    String parentName = dy.getString("parentorg.name");
                    String errorMessage = String.format(Locale.ROOT, ResManager.loadKDString("%1$s下已存在行政组织%2$s，请修改", "AdminOrgInitValidateServiceHelper_14", HRMP_HAOS_BUSINESS), parentName, name);
                    errors.add(errorMessage);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取行政组织名称
     *
     * @param initParams
     * @param nameSizeMap
     * @param nameSet
     */
    private static void getNameCollection(Map<Long, DynamicObject> initParams, Map<String, Integer> nameSizeMap, Set<String> nameSet) {
        // Only rows with both a name and a parent number are counted. A row without a parent
        // therefore never counts as an in-batch duplicate, and its name is not queried unless
        // another row supplies it.
        initParams.forEach((key, dy) -> {
            String name = dy.getString("name");
            String parentNumber = dy.getString("parentorg.number");
            if (HRStringUtils.isNotEmpty(name) && HRStringUtils.isNotEmpty(parentNumber)) {
                String nameAndNumber = name + parentNumber;
                nameSizeMap.put(nameAndNumber, nameSizeMap.getOrDefault(nameAndNumber, 0) + 1);
                nameSet.add(name);
            }
        });
    }


    /**
     * 校验长度
     *
     * @param initParams
     * @param result
     */
    public static void validateLength(Map<Long, DynamicObject> initParams, Map<Long, List<String>> result) {
        // Each field is checked independently, so one row can collect several length messages.
        // Lengths come from String.length, in UTF-16 units, and empty values are skipped. Example:
        // a number of 61 characters gets message 44, and a name of exactly 100 characters passes.
        initParams.forEach((key, dy) -> {
            List<String> errors = result.getOrDefault(key, new ArrayList<>());
            String simpleName = dy.getString("simplename");
            if (HRStringUtils.isNotEmpty(simpleName) && simpleName.length() > 100) {
                errors.add(ResManager.loadKDString("简称内容超长，只支持填写100，请修改", "AdminOrgInitValidateServiceHelper_15", HRMP_HAOS_BUSINESS));
            }
            String detailAddress = dy.getString("detailaddress");
            if (HRStringUtils.isNotEmpty(detailAddress) && detailAddress.length() > 255) {
                errors.add(ResManager.loadKDString("详细地址内容超长，只支持填写255，请修改", "AdminOrgInitValidateServiceHelper_16", HRMP_HAOS_BUSINESS));
            }
            String groupvision = dy.getString("groupvision");
            if (HRStringUtils.isNotEmpty(groupvision) && groupvision.length() > 255) {
                errors.add(ResManager.loadKDString("集团愿景内容超长，只支持填写255，请修改", "AdminOrgInitValidateServiceHelper_17", HRMP_HAOS_BUSINESS));
            }
            String groupmission = dy.getString("groupmission");
            if (HRStringUtils.isNotEmpty(groupmission) && groupmission.length() > 100) {
                errors.add(ResManager.loadKDString("集团使命内容超长，只支持填写100，请修改", "AdminOrgInitValidateServiceHelper_18", HRMP_HAOS_BUSINESS));
            }
            String positioning = dy.getString("positioning");
            if (HRStringUtils.isNotEmpty(positioning) && positioning.length() > 2000) {
                errors.add(ResManager.loadKDString("定位内容超长，只支持填写2000，请修改", "AdminOrgInitValidateServiceHelper_19", HRMP_HAOS_BUSINESS));
            }
            String mainduty = dy.getString("mainduty");
            if (HRStringUtils.isNotEmpty(mainduty) && mainduty.length() > 2000) {
                errors.add(ResManager.loadKDString("主要职责内容超长，只支持填写2000，请修改", "AdminOrgInitValidateServiceHelper_20", HRMP_HAOS_BUSINESS));
            }
            String safedescription = dy.getString("safedescription");
            if (HRStringUtils.isNotEmpty(safedescription) && safedescription.length() > 255) {
                errors.add(ResManager.loadKDString("保密描述内容超长，只支持填写255，请修改", "AdminOrgInitValidateServiceHelper_21", HRMP_HAOS_BUSINESS));
            }
            String description = dy.getString("description");
            if (HRStringUtils.isNotEmpty(description) && description.length() > 255) {
                errors.add(ResManager.loadKDString("描述内容超长，只支持填写255，请修改", "AdminOrgInitValidateServiceHelper_22", HRMP_HAOS_BUSINESS));
            }
            String name = dy.getString("name");
            if (HRStringUtils.isNotEmpty(name) && name.length() > 100) {
                errors.add(ResManager.loadKDString("行政组织名称超长，只支持填写100，请修改", "AdminOrgInitValidateServiceHelper_43", HRMP_HAOS_BUSINESS));
            }
            String number = dy.getString("number");
            if (HRStringUtils.isNotEmpty(number) && number.length() > 60) {
                errors.add(ResManager.loadKDString("行政组织编码超长，只支持填写60，请修改", "AdminOrgInitValidateServiceHelper_44", HRMP_HAOS_BUSINESS));
            }
            if (errors != null && errors.size() > 0) {
                result.put(key, errors);
            }
        });
    }

    /**
     * 父亲组织校验
     *
     * @param initParams
     * @param result
     */
    public static void validateParentOrg(Map<Long, DynamicObject> initParams, Map<Long, List<String>> result) {
        // Rows whose parent did not resolve, or whose parent has a datastatus other than "1", are
        // skipped here. validateIsEmpty reports those cases.
        initParams.forEach((key, dy) -> {
            List<String> errors = result.getOrDefault(key, new ArrayList<>());
            DynamicObject parentOrg = dy.getDynamicObject("parentorg");
            if (HRObjectUtils.isEmpty(parentOrg) || !HRStringUtils.equals("1", dy.getDynamicObject("parentorg").getString("datastatus"))) {
                return;
            }
            String parentNumber = parentOrg.getString("number");
            String parentEnable = parentOrg.getString("enable");
            // When the parent's enable is "0", the row must also be "0". An empty enable on the
            // row counts as not disabled and is flagged.
            if (HRStringUtils.isNotEmpty(parentEnable) && HRStringUtils.equals("0", parentEnable)) {
                // 上级行政组织已停用，入参enable不是停用时，返回提示：上级行政组织已停用组织，请修改
                String enable = dy.getString("enable");
                if (HRStringUtils.isEmpty(enable) || !HRStringUtils.equals("0", enable)) {
                    errors.add(ResManager.loadKDString("上级行政组织已停用组织，请修改", "AdminOrgInitValidateServiceHelper_24", HRMP_HAOS_BUSINESS));
                }
            }
            String number = dy.getString("number");
            // A row whose own number equals its parent's number is pointing at itself as parent,
            // and is flagged.
            if (HRStringUtils.isNotEmpty(number) && HRStringUtils.isNotEmpty(parentNumber) && HRStringUtils.equals(number, parentNumber)) {
                errors.add(ResManager.loadKDString("上级行政组织不能与行政组织编码相同，请修改", "AdminOrgInitValidateServiceHelper_42", HRMP_HAOS_BUSINESS));
            }
            // isvirtualorg is read as a string and compared with "true", so only that exact text
            // triggers message 72.
            if ("true".equals(parentOrg.getString("isvirtualorg"))) {
                errors.add(ResManager.loadKDString("上级行政组织不允许为虚拟组织，请修改", "AdminOrgInitValidateServiceHelper_72", HRMP_HAOS_BUSINESS));
            }
            if (errors != null && errors.size() > 0) {
                result.put(key, errors);
            }
        });
    }

    /**
     * 日期校验
     *
     * @param initParams
     * @param result
     */
    public static void validateDate(Map<Long, DynamicObject> initParams, Map<Long, List<String>> result) {
        // No cross-row state is involved. Each row is judged only on its own establishment date,
        // enable flag and disable date.
        initParams.forEach((key, dy) -> {
            List<String> errors = result.getOrDefault(key, new ArrayList<>());
            Date establishmentdate = dy.getDate("establishmentdate");
            // Today's date is passed as the first argument, so that, per the message, an
            // establishment date after today is rejected.
            if (!HRObjectUtils.isEmpty(establishmentdate) && HRDateTimeUtils.dayBefore(new Date(), establishmentdate)) {
                errors.add(ResManager.loadKDString("成立日期必须小于等于当前日期，请修改", "AdminOrgInitValidateServiceHelper_26", HRMP_HAOS_BUSINESS));
            }
            String enable = dy.getString("enable");
            Date disabledate = dy.getDate("disabledate");
            // Disable-date checks apply only to rows with enable "0". For other rows a filled
            // disable date is already reported by validateIsEmpty.
            if (HRStringUtils.isNotEmpty(enable) && HRStringUtils.equals("0", enable)) {
                // 用当前时间校验
                if (!HRObjectUtils.isEmpty(disabledate) && HRDateTimeUtils.dayBefore(new Date(), disabledate)) {
                    errors.add(ResManager.loadKDString("停用日期必须小于等于当前日期，请修改", "AdminOrgInitValidateServiceHelper_45", HRMP_HAOS_BUSINESS));
                }
                // 用成立日期校验
                if (!HRObjectUtils.isEmpty(disabledate) && !HRObjectUtils.isEmpty(establishmentdate) && !HRDateTimeUtils.dayBefore(establishmentdate, disabledate)) {
                    errors.add(ResManager.loadKDString("停用日期必须大于成立日期，请修改", "AdminOrgInitValidateServiceHelper_46", HRMP_HAOS_BUSINESS));
                }
            }
            if (errors != null && errors.size() > 0) {
                result.put(key, errors);
            }
        });
    }

    /**
     * 四层组织模型校验
     *
     * @param initParams
     * @param result
     */
    public static void validateLevel4Model(Map<Long, DynamicObject> initParams, Map<Long, List<String>> result) {
        // Maps each parent's type id to its standard type id. The method returns null when no row
        // has a parent or no type record is found, and then the whole validation is skipped.
        Map<Long, Long> parentOrgTypeMap = getParentOrgTypeMap(initParams);
        if (parentOrgTypeMap == null || parentOrgTypeMap.size() <= 0) {
            return;
        }
        initParams.forEach((key, dy) -> {
            List<String> errors = result.getOrDefault(key, new ArrayList<>());
            DynamicObject adminorgtype = dy.getDynamicObject("adminorgtype");
            DynamicObject parentorg = dy.getDynamicObject("parentorg");
            // Rows without a type, without a parent, or with a parent whose datastatus is not "1"
            // are skipped. Those cases are reported elsewhere.
            if (HRObjectUtils.isEmpty(adminorgtype) || HRObjectUtils.isEmpty(parentorg) || !HRStringUtils.equals("1", dy.getDynamicObject("parentorg").getString("datastatus"))) {
                return;
            }
            Long orgtypeStdNumber = adminorgtype.getLong("adminorgtypestd.id");
            // A parent type id that is missing from the loaded map yields null, and the row is
            // skipped instead of being reported.
            Long parentorgTypeNumber = parentOrgTypeMap.get(parentorg.getLong("adminorgtype.id"));
            // 校验上级行政组织类型是否为允许的类型
            if (parentorgTypeNumber == null) {
                return;
            }
            // Only group and company rows are restricted. A group may sit under a group or an
            // area. A company may sit under a group, company or area. Area and department rows
            // accept any parent type. Example: a row typed NUMBER_ORGTYPE_COMPANY whose parent
            // type maps to NUMBER_ORGTYPE_DEPARTMENT gets message 28.
            if (NUMBER_ORGTYPE_GROUP.equals(orgtypeStdNumber) && !Arrays.asList(NUMBER_ORGTYPE_GROUP, NUMBER_ORGTYPE_AREA).contains(parentorgTypeNumber)) {
                errors.add(ResManager.loadKDString("行政组织类型集团的上级行政组织类型只能为集团、区域， 请修改", "AdminOrgInitValidateServiceHelper_27", HRMP_HAOS_BUSINESS));
            } else if (NUMBER_ORGTYPE_COMPANY.equals(orgtypeStdNumber) && !Arrays.asList(NUMBER_ORGTYPE_GROUP, NUMBER_ORGTYPE_COMPANY, NUMBER_ORGTYPE_AREA).contains(parentorgTypeNumber)) {
                errors.add(ResManager.loadKDString("行政组织类型公司的上级行政组织类型只能为集团、区域、公司， 请修改", "AdminOrgInitValidateServiceHelper_28", HRMP_HAOS_BUSINESS));
            }
            if (errors != null && errors.size() > 0) {
                result.put(key, errors);
            }
        });
    }

    /**
     * 非空校验，避免脏数据
     * 1 当行政组织类型为公司时，集团愿景，集团使命，部门类型不可填
     * 2 当行政组织类型为区域时，公司类型，行业类别，集团愿景，集团使命，部门类型不可填
     * 3 当行政组织类型为部门时，公司类型，行业类别，集团愿景，集团使命不可填
     * 4 当行政组织类型为集团时，部门类型不可填
     * 5 当行政组织为根节点时，行政组织类型只能集团或者公司
     *
     * @param initParams
     * @param result
     */
    public static void validateAdminorgType(Map<Long, DynamicObject> initParams, Map<Long, List<String>> result, boolean isRoot) {
        // The branches below are exclusive, and the first matching type wins. Rows without a type
        // get no message here.
        initParams.forEach((key, dy) -> {
            List<String> errors = result.getOrDefault(key, new ArrayList<>());
            DynamicObject adminorgtype = dy.getDynamicObject("adminorgtype");
            if (!HRObjectUtils.isEmpty(adminorgtype)) {
                Long orgtypeStdNumber = adminorgtype.getLong("adminorgtypestd.id");
                // Company rows may not carry group vision, group mission or a department type.
                if (NUMBER_ORGTYPE_COMPANY.equals(orgtypeStdNumber)) {
                    if (HRStringUtils.isNotEmpty(dy.getString("groupvision"))) {
                        errors.add(ResManager.loadKDString("行政组织类型公司，集团愿景不可填，请修改", "AdminOrgInitValidateServiceHelper_29", HRMP_HAOS_BUSINESS));
                    }
                    if (HRStringUtils.isNotEmpty(dy.getString("groupmission"))) {
                        errors.add(ResManager.loadKDString("行政组织类型公司，集团使命不可填，请修改", "AdminOrgInitValidateServiceHelper_30", HRMP_HAOS_BUSINESS));
                    }
                    if (!HRObjectUtils.isEmpty(dy.get("departmenttype"))) {
                        errors.add(ResManager.loadKDString("行政组织类型公司，部门类型不可填，请修改", "AdminOrgInitValidateServiceHelper_61", HRMP_HAOS_BUSINESS));
                    }
                } else if (NUMBER_ORGTYPE_AREA.equals(orgtypeStdNumber) && !isRoot) {
                    if (!HRObjectUtils.isEmpty(dy.get("companytype"))) {
                        errors.add(ResManager.loadKDString("行政组织类型区域，公司类型不可填，请修改", "AdminOrgInitValidateServiceHelper_31", HRMP_HAOS_BUSINESS));
                    }
                    if (!HRObjectUtils.isEmpty(dy.get("industrytype"))) {
                        errors.add(ResManager.loadKDString("行政组织类型区域，行业类别不可填，请修改", "AdminOrgInitValidateServiceHelper_32", HRMP_HAOS_BUSINESS));
                    }
                    if (HRStringUtils.isNotEmpty(dy.getString("groupvision"))) {
                        errors.add(ResManager.loadKDString("行政组织类型区域，集团愿景不可填，请修改", "AdminOrgInitValidateServiceHelper_33", HRMP_HAOS_BUSINESS));
                    }
                    if (HRStringUtils.isNotEmpty(dy.getString("groupmission"))) {
                        errors.add(ResManager.loadKDString("行政组织类型区域，集团使命不可填，请修改", "AdminOrgInitValidateServiceHelper_34", HRMP_HAOS_BUSINESS));
                    }
                    if (!HRObjectUtils.isEmpty(dy.get("departmenttype"))) {
                        errors.add(ResManager.loadKDString("行政组织类型区域，部门类型不可填，请修改", "AdminOrgInitValidateServiceHelper_62", HRMP_HAOS_BUSINESS));
                    }
                } else if (NUMBER_ORGTYPE_DEPARTMENT.equals(orgtypeStdNumber) && !isRoot) {
                    if (!HRObjectUtils.isEmpty(dy.get("companytype"))) {
                        errors.add(ResManager.loadKDString("行政组织类型部门，公司类型不可填，请修改", "AdminOrgInitValidateServiceHelper_35", HRMP_HAOS_BUSINESS));
                    }
                    if (!HRObjectUtils.isEmpty(dy.get("industrytype"))) {
                        errors.add(ResManager.loadKDString("行政组织类型部门，行业类别不可填，请修改", "AdminOrgInitValidateServiceHelper_36", HRMP_HAOS_BUSINESS));
                    }
                    if (HRStringUtils.isNotEmpty(dy.getString("groupvision"))) {
                        errors.add(ResManager.loadKDString("行政组织类型部门，集团愿景不可填，请修改", "AdminOrgInitValidateServiceHelper_37", HRMP_HAOS_BUSINESS));
                    }
                    if (HRStringUtils.isNotEmpty(dy.getString("groupmission"))) {
                        errors.add(ResManager.loadKDString("行政组织类型部门，集团使命不可填，请修改", "AdminOrgInitValidateServiceHelper_38", HRMP_HAOS_BUSINESS));
                    }
                } else if (NUMBER_ORGTYPE_GROUP.equals(orgtypeStdNumber)) {
                    if (!HRObjectUtils.isEmpty(dy.get("departmenttype"))) {
                        errors.add(ResManager.loadKDString("行政组织类型集团，部门类型不可填，请修改", "AdminOrgInitValidateServiceHelper_63", HRMP_HAOS_BUSINESS));
                    }
                } else if (isRoot && (NUMBER_ORGTYPE_AREA.equals(orgtypeStdNumber) || NUMBER_ORGTYPE_DEPARTMENT.equals(orgtypeStdNumber))) {
                    errors.add(ResManager.loadKDString("行政组织根节点， 行政组织类型必须为集团或公司，请修改", "AdminOrgInitValidateServiceHelper_65", HRMP_HAOS_BUSINESS));
                }
            }
            if (errors != null && errors.size() > 0) {
                result.put(key, errors);
            }
        });
    }

    /**
     * 数据的有效性
     * 1 业务状态只能选择“启用”或“停用”
     * 2 排序只能填写1-99999之间的整数
     * 3 选择地区为某国家时，所选择的城市应该归属选择的国家下
     *
     * @param initParams
     * @param result
     */
    public static void validateDataEffective(Map<Long, DynamicObject> initParams, Map<Long, List<String>> result) {
        // Loads city-number-to-country-number pairs once, for the country and city consistency
        // check below.
        Map<String, String> countryNumberMap = getCountryNumber(initParams);
        // With matches(), "[0-9]*" accepts only digit strings. The length test runs first, so
        // "123456" fails on length and "12a" fails on the pattern.
        Pattern pattern = Pattern.compile("[0-9]*");
        initParams.forEach((key, dy) -> {
            List<String> errors = result.getOrDefault(key, new ArrayList<>());
            String enable = dy.getString("enable");
            if (HRStringUtils.isNotEmpty(enable) && !Arrays.asList("0", "1").contains(enable)) {
                errors.add(ResManager.loadKDString("业务状态只能填“已启用”“已停用”", "AdminOrgInitValidateServiceHelper_39", HRMP_HAOS_BUSINESS));
            }
            String index = dy.getString("index");
            if (HRStringUtils.isNotEmpty(index)) {
                if (index.length() > 5) {
                    errors.add(ResManager.loadKDString("排序号只能填写1-99999之间的整数", "AdminOrgInitValidateServiceHelper_40", HRMP_HAOS_BUSINESS));
                } else if (!pattern.matcher(index).matches()) {
                    errors.add(ResManager.loadKDString("排序号只能填写1-99999之间的整数", "AdminOrgInitValidateServiceHelper_40", HRMP_HAOS_BUSINESS));
                }
            }
            // The country check runs only when the city lookup returned rows. The city's country
            // number is compared with the selected country's number. A city number absent from the
            // map gives null, which does not match.
            if (countryNumberMap.size() > 0) {
                DynamicObject companyarea = dy.getDynamicObject("companyarea");
                DynamicObject city = dy.getDynamicObject("city");
                if (!HRObjectUtils.isEmpty(companyarea) && !HRObjectUtils.isEmpty(city)
                        && !HRStringUtils.equals(companyarea.getString("number"), countryNumberMap.get(city.getString("number")))) {
                    String errorMessage = String.format(Locale.ROOT, ResManager.loadKDString("所在城市%1$s不属于国家地区%2$s，请修改", "AdminOrgInitValidateServiceHelper_41", HRMP_HAOS_BUSINESS),
                            city.getString("name"), companyarea.getString("name"));
                    errors.add(errorMessage);
                }
            }
            if (errors != null && errors.size() > 0) {
                result.put(key, errors);
            }
        });
    }

    /**
     * 基础资料是否启用
     * 1 行政组织类型，法律实体，行政组织层级，行政组织职能，国家地区，所在城市，工作地，公司类型，行业类别，部门类型，保密等级，保密类型是否存在
     *
     * @param initParams
     * @param result
     */
    public static void validateDatabaseEnable(Map<Long, DynamicObject> initParams, Map<Long, List<String>> result, List<Map<String, Object>> initParamList) {
        // Raw rows are indexed by id as in validateIsEmpty, so a value that failed to resolve can
        // be told apart from a blank cell.
        Map<Long, Map<String, Object>> initParamsMap = initParamList.stream().collect(Collectors.toMap(key -> Long.parseLong(key.get("id").toString()), map -> map, (key1, key2) -> key1));
        Map<String, Set<Long>> nameToIdMap = new HashMap<>();
        // Each call stores, under the field key, the ids of referenced records that are disabled
        // (enable "0") in the given entity. That means one query per field that has any value in
        // the batch.
        getDatabaseEnable(initParams, "adminorgtype", new HRBaseServiceHelper("haos_adminorgtype"), nameToIdMap);
        getDatabaseEnable(initParams, "corporateorg", new HRBaseServiceHelper("hbss_lawentity"), nameToIdMap);
        getDatabaseEnable(initParams, "adminorglayer", new HRBaseServiceHelper("haos_adminorglayer"), nameToIdMap);
        getDatabaseEnable(initParams, "adminorgfunction", new HRBaseServiceHelper("haos_adminorgfunction"), nameToIdMap);
        getDatabaseEnable(initParams, "companyarea", new HRBaseServiceHelper("bd_country"), nameToIdMap);
        getDatabaseEnable(initParams, "city", new HRBaseServiceHelper("bd_admindivision"), nameToIdMap);
        getDatabaseEnable(initParams, "workplace", new HRBaseServiceHelper("hbss_workplace"), nameToIdMap);
        getDatabaseEnable(initParams, "companytype", new HRBaseServiceHelper("haos_companytype"), nameToIdMap);
        getDatabaseEnable(initParams, "industrytype", new HRBaseServiceHelper("hbss_industrytype"), nameToIdMap);
        getDatabaseEnable(initParams, "departmenttype", new HRBaseServiceHelper("haos_departmenttype"), nameToIdMap);
        getDatabaseEnable(initParams, "safelevel", new HRBaseServiceHelper("haos_safelevel"), nameToIdMap);
        getDatabaseEnable(initParams, "safetype", new HRBaseServiceHelper("haos_safetype"), nameToIdMap);
        // The "enable" mode adds country, city and industry type to the nine common fields, so all
        // twelve fields queried above are checked.
        Map<String, String> databaseName = getDatabaseName("enable");
        initParams.forEach((key, dy) -> {
            List<String> errors = result.getOrDefault(key, new ArrayList<>());
            databaseName.forEach((fieldKey, value) -> {
                DynamicObject dynamicObject = dy.getDynamicObject(fieldKey);
                Set<Long> idSet = nameToIdMap.get(fieldKey);
                // Disabled references and references that failed to resolve both produce the same
                // "does not exist" message. The second branch fires only when the resolved value
                // is empty but the raw cell holds something.
                if (!HRObjectUtils.isEmpty(dynamicObject) && !HRObjectUtils.isEmpty(idSet) && idSet.contains(dynamicObject.getLong("id"))) {
                    String errorMessage = String.format(Locale.ROOT, ResManager.loadKDString("%s的值不存在，请修改", "AdminOrgInitValidateServiceHelper_60", HRMP_HAOS_BUSINESS), value);
                    errors.add(errorMessage);
                } else if (HRObjectUtils.isEmpty(dynamicObject) && !HRObjectUtils.isEmpty(initParamsMap.getOrDefault(key, new HashMap<>()).get(fieldKey))) {
                    String errorMessage = String.format(Locale.ROOT, ResManager.loadKDString("%s的值不存在，请修改", "AdminOrgInitValidateServiceHelper_60", HRMP_HAOS_BUSINESS), value);
                    errors.add(errorMessage);
                }
            });
            if (errors != null && errors.size() > 0) {
                result.put(key, errors);
            }
        });
    }

    /**
     * Maps a field key to its localized label for messages. Any mode other than "enable" leaves
     * out country, city and industry type, and this is the set getDatabaseToOrg has entities for.
     */
    private static Map<String, String> getDatabaseName(String eventName) {
        Map<String, String> nameMap = new HashMap<>();
        nameMap.put("adminorgtype", ResManager.loadKDString("行政组织类型", "AdminOrgInitValidateServiceHelper_48", HRMP_HAOS_BUSINESS));
        nameMap.put("corporateorg", ResManager.loadKDString("法律实体", "AdminOrgInitValidateServiceHelper_49", HRMP_HAOS_BUSINESS));
        nameMap.put("adminorglayer", ResManager.loadKDString("行政组织层级", "AdminOrgInitValidateServiceHelper_50", HRMP_HAOS_BUSINESS));
        nameMap.put("adminorgfunction", ResManager.loadKDString("行政组织职能", "AdminOrgInitValidateServiceHelper_51", HRMP_HAOS_BUSINESS));
        nameMap.put("workplace", ResManager.loadKDString("工作地", "AdminOrgInitValidateServiceHelper_54", HRMP_HAOS_BUSINESS));
        nameMap.put("companytype", ResManager.loadKDString("公司类型", "AdminOrgInitValidateServiceHelper_55", HRMP_HAOS_BUSINESS));
        nameMap.put("departmenttype", ResManager.loadKDString("部门类型", "AdminOrgInitValidateServiceHelper_57", HRMP_HAOS_BUSINESS));
        nameMap.put("safelevel", ResManager.loadKDString("保密等级", "AdminOrgInitValidateServiceHelper_58", HRMP_HAOS_BUSINESS));
        nameMap.put("safetype", ResManager.loadKDString("保密类型", "AdminOrgInitValidateServiceHelper_59", HRMP_HAOS_BUSINESS));
        if (HRStringUtils.equals("enable", eventName)) {
            nameMap.put("companyarea", ResManager.loadKDString("国家地区", "AdminOrgInitValidateServiceHelper_52", HRMP_HAOS_BUSINESS));
            nameMap.put("city", ResManager.loadKDString("所在城市", "AdminOrgInitValidateServiceHelper_53", HRMP_HAOS_BUSINESS));
            nameMap.put("industrytype", ResManager.loadKDString("行业类别", "AdminOrgInitValidateServiceHelper_56", HRMP_HAOS_BUSINESS));
        }
        return nameMap;
    }

    /**
     * Always stores a set for the field, empty when nothing was referenced or nothing is disabled.
     * That way validateDatabaseEnable finds a non-null set for every queried field.
     */
    private static void getDatabaseEnable(Map<Long, DynamicObject> initParams, String field, HRBaseServiceHelper helper, Map<String, Set<Long>> nameToIdMap) {
        Set<Long> enableSet = new HashSet<>();
        Set<Long> collect = initParams.values().stream().filter(dy -> !HRObjectUtils.isEmpty(dy.getDynamicObject(field))).map(dy -> dy.getDynamicObject(field).getLong("id")).collect(Collectors.toSet());
        if (collect.size() > 0) {
            QFilter idFilter = new QFilter("id", "in", collect);
            QFilter enableFilter = new QFilter("enable", "=", "0");
            DynamicObject[] query = helper.query("id,number,enable", new QFilter[]{idFilter, enableFilter});
            for (DynamicObject object : query) {
                enableSet.add(object.getLong("id"));
            }
        }
        nameToIdMap.put(field, enableSet);
    }

    /**
     * The map is keyed by city number, not id, because validateDataEffective looks it up with the
     * city's number.
     */
    private static Map<String, String> getCountryNumber(Map<Long, DynamicObject> initParams) {
        Map<String, String> countryNumber = new HashMap<>();
        Set<Long> cityIds = initParams.values().stream().filter(dy -> !HRObjectUtils.isEmpty(dy.getDynamicObject("city"))).map(dy -> dy.getLong("city.id")).collect(Collectors.toSet());
        if (cityIds.size() > 0) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("bd_admindivision");
            QFilter idFilter = new QFilter("id", "in", cityIds);
            DynamicObject[] cityDy = helper.query("id,number,country", new QFilter[]{idFilter});
            for (DynamicObject dy : cityDy) {
                countryNumber.put(dy.getString("number"), dy.getString("country.number"));
            }
        }
        return countryNumber;
    }

    /**
     * Returns null instead of an empty map when no parent types are referenced or none load, so
     * callers must null-check it, as validateLevel4Model does. The full type records are loaded so
     * that adminorgtypestd.id can be read.
     */
    private static Map<Long, Long> getParentOrgTypeMap(Map<Long, DynamicObject> initParams) {
        Set<Long> parentOrgTypeIds = new HashSet<>(16);
        Map<Long, Long> parentOrgTypeMap = new HashMap<>(16);
        initParams.forEach((key, dy) -> {
            DynamicObject parentorg = dy.getDynamicObject("parentorg");
            if (!HRObjectUtils.isEmpty(parentorg)) {
                parentOrgTypeIds.add(parentorg.getLong("adminorgtype.id"));
            }
        });
        if (parentOrgTypeIds.size() > 0) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgtype");
            QFilter idFilter = new QFilter("id", "in", parentOrgTypeIds);
            DynamicObject[] parentOrgTypeDy = serviceHelper.loadDynamicObjectArray(new QFilter[]{idFilter});
            if (parentOrgTypeDy != null && parentOrgTypeDy.length > 0) {
                for (DynamicObject dynamicObject : parentOrgTypeDy) {
                    parentOrgTypeMap.put(dynamicObject.getLong("id"), dynamicObject.getLong("adminorgtypestd.id"));
                }
                return parentOrgTypeMap;
            }
        }
        return null;
    }

    /**
     * Fetches id, name and number of detail records with the given ids. checkBaseOrgId uses it to
     * find batch names that would reuse an existing platform org id.
     */
    private static DynamicObject[] getAdminOrgIds(Long[] orgIds) {
        QFilter idFilter = new QFilter("id", "in", orgIds);
        return HELPER.query("id,name,number", new QFilter[]{idFilter});
    }

    /**
     * 父节点信息检验
     *
     * @param initKeyAdminOrgMap id:数据
     * @param validateResult     id:错误信息
     */
    public static void validateParentOrgInfo(Map<Long, DynamicObject> initKeyAdminOrgMap, Map<Long, List<String>> validateResult) {
        // Nothing to pass down when no row has errors yet.
        if (CollectionUtils.isEmpty(validateResult)) {
            return;
        }
        // 数据库中id与初始化传值中id对应关系
        Map<Long, Long> orgIdInitIdMap = new HashMap<>();
        initKeyAdminOrgMap.forEach((key, value) -> {
            orgIdInitIdMap.put(value.getLong("id"), key);
        });
        Map<Long, List<String>> newValidateResult = new HashMap<>();
        // Rows whose in-batch parent chain loops are skipped, because processParentOrg would
        // otherwise recurse without end.
        initKeyAdminOrgMap.keySet().forEach(id -> {
            if (!hasParentLoop(initKeyAdminOrgMap, validateResult, orgIdInitIdMap, id)) {
                processParentOrg(initKeyAdminOrgMap, validateResult, newValidateResult, id, id, orgIdInitIdMap);
            }
        });
        // Rows that had no errors are gathered separately and merged only here. This keeps the key
        // set of validateResult fixed during the walk, so whether a row is flagged depends only on
        // errors that existed before this call and not on iteration order.
        if (newValidateResult.size() > 0) {
            validateResult.putAll(newValidateResult);
        }
    }

    /**
     * True when the in-batch parent chain of row id returns to a row already passed before reaching
     * an ancestor with errors or a parent outside the batch.
     */
    private static boolean hasParentLoop(Map<Long, DynamicObject> initKeyAdminOrgMap, Map<Long, List<String>> validateResult, Map<Long, Long> orgIdInitIdMap, Long id) {
        Set<Long> visited = new HashSet<>();
        Long current = id;
        // add returns false when a row is revisited, and that ends the loop with true. Example:
        // A's parent is B and B's parent is A, with neither in error. The walk adds A, moves to B
        // and adds B, moves back to A, and the failed add returns true. A row whose parent is
        // itself also returns true.
        while (visited.add(current)) {
            DynamicObject parentorg = initKeyAdminOrgMap.get(current).getDynamicObject("parentorg");
            if (HRObjectUtils.isEmpty(parentorg)) {
                return false;
            }
            // A parent outside the batch maps to 0L. The containment test that follows then stops
            // the walk there.
            current = orgIdInitIdMap.getOrDefault(parentorg.getLong("id"), 0L);
            if (validateResult.containsKey(current) || !initKeyAdminOrgMap.containsKey(current)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Walks up the in-batch parent chain recursively. parentId is the row whose parent is
     * examined, and id is the original row that receives the message. It stops at the nearest
     * ancestor already in validateResult, at a parent outside the batch, or at a row with no
     * parent. Example: C under B under A, with only A in error. For C the walk passes B and adds a
     * message naming A's number.
     */
    private static void processParentOrg(Map<Long, DynamicObject> initKeyAdminOrgMap, Map<Long, List<String>> validateResult, Map<Long, List<String>> newValidateResult, Long parentId, Long id, Map<Long, Long> orgIdInitIdMap) {
        DynamicObject parentorg = initKeyAdminOrgMap.get(parentId).getDynamicObject("parentorg");
        if (HRObjectUtils.isEmpty(parentorg)) {
            return;
        }
        Long parentorgId = orgIdInitIdMap.getOrDefault(parentorg.getLong("id"), 0L);
        // Only the nearest erroneous ancestor is reported. Once a message is added, the recursion
        // does not continue higher.
        if (validateResult.containsKey(parentorgId)) {
            String number = initKeyAdminOrgMap.get(parentorgId).getString("number");
            String errorMessage = String.format(Locale.ROOT, ResManager.loadKDString("上级行政组织%s有错误信息，请重新检查", "AdminOrgInitValidateServiceHelper_66", HRMP_HAOS_BUSINESS), number);
            // A row that already has errors gets the message appended to its existing list in
            // place. Other rows go into newValidateResult, which the caller merges afterwards.
            if (validateResult.containsKey(id)) {
                List<String> list = validateResult.get(id);
                list.add(errorMessage);
            } else {
                List<String> errors = new ArrayList<>();
                errors.add(errorMessage);
                newValidateResult.put(id, errors);
            }
        } else {
            if (initKeyAdminOrgMap.containsKey(parentorgId)) {
                processParentOrg(initKeyAdminOrgMap, validateResult, newValidateResult, parentorgId, id, orgIdInitIdMap);
            }
        }
    }

    /**
     * For each of the nine common base-data fields, checks that the referenced record is among the
     * enabled records that the row's org may use, as filtered by
     * BaseDataServiceHelper.getBaseDataFilter.
     */
    public static void validateDatabaseUseRange(Map<Long, DynamicObject> initParams, Map<Long, List<String>> result) {
        Map<String, String> databaseName = getDatabaseName("range");
        LOG.info("validateDatabaseUseRange databaseName data: " + databaseName.toString());
        Map<String, Map<Long, List<Long>>> databaseToOrg = getDatabaseToOrg(initParams, databaseName);
        LOG.info("validateDatabaseUseRange databaseToCreateOrg data:" + databaseToOrg.toString());
        initParams.forEach((key, dy) -> {
            List<String> errors = result.getOrDefault(key, new ArrayList<>());
            databaseName.forEach((key1, value) -> {
                DynamicObject dynamicObject = dy.getDynamicObject(key1);
                DynamicObject org = dy.getDynamicObject("org");
                // Rows without the field value or without an org are not checked for that field.
                if (HRObjectUtils.isEmpty(dynamicObject) || HRObjectUtils.isEmpty(org)) {
                    return;
                }
                Map<Long, List<Long>> orgMap = databaseToOrg.get(key1);
                // A field with no usable record for any batch org reports every reference. An org
                // with no usable records gets a null list and is reported in the same way.
                if (!CollectionUtils.isEmpty(orgMap)) {
                    LOG.info("validateDatabaseUseRange orgMap data:" + orgMap.toString());
                    List<Long> databaseIds = orgMap.get(org.getLong("id"));
                    if (databaseIds == null || !databaseIds.contains(dynamicObject.getLong("id"))) {
                        String errorMessage = String.format(Locale.ROOT, ResManager.loadKDString("%1$s:%2$s,不在“组织体系管理组织：%3$s“使用范围，请检查。", "AdminOrgInitValidateServiceHelper_69", HRMP_HAOS_BUSINESS),
                                value, dynamicObject.getString("name"), org.getString("name"));
                        errors.add(errorMessage);
                    }
                } else {
                    String errorMessage = String.format(Locale.ROOT, ResManager.loadKDString("%1$s:%2$s,不在“组织体系管理组织：%3$s“使用范围，请检查。", "AdminOrgInitValidateServiceHelper_69", HRMP_HAOS_BUSINESS),
                            value, dynamicObject.getString("name"), org.getString("name"));
                    errors.add(errorMessage);
                }
            });
            if (errors != null && errors.size() > 0) {
                result.put(key, errors);
            }
        });
    }

    /**
     * helperMap must hold an entity for every key of databaseName. Only the nine keys of the
     * non-"enable" mode are covered, which matches the caller's use of getDatabaseName("range").
     */
    private static Map<String, Map<Long, List<Long>>> getDatabaseToOrg(Map<Long, DynamicObject> initParams, Map<String, String> databaseName) {
        Map<String, Map<Long, List<Long>>> databaseToOrg = new HashMap<>();
        Map<String, String> helperMap = new HashMap<>();
        helperMap.put("adminorgtype", "haos_adminorgtype");
        helperMap.put("corporateorg", "hbss_lawentity");
        helperMap.put("adminorglayer", "haos_adminorglayer");
        helperMap.put("adminorgfunction", "haos_adminorgfunction");
        helperMap.put("workplace", "hbss_workplace");
        helperMap.put("companytype", "haos_companytype");
        helperMap.put("departmenttype", "haos_departmenttype");
        helperMap.put("safelevel", "haos_safelevel");
        helperMap.put("safetype", "haos_safetype");
        databaseName.keySet().forEach(key -> {
            // The same set of distinct org ids is rebuilt for each field.
            Set<Long> collect = initParams.values().stream().filter(dy -> !HRObjectUtils.isEmpty(dy.getDynamicObject("org")))
                    .map(dy -> dy.getDynamicObject("org").getLong("id")).collect(Collectors.toSet());
            if (collect.size() > 0) {
                HRBaseServiceHelper helper = new HRBaseServiceHelper(helperMap.get(key));
                Map<Long, List<Long>> orgIdToDatabaseIds = new HashMap<>();
                // Runs one query per field and org. Example: nine fields and three orgs give 27
                // queries. Orgs with no usable records get no entry, and the caller treats that as
                // out of range.
                collect.forEach(org -> {
                    QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(helperMap.get(key), org);
                    QFilter filter = new QFilter("enable", "=", "1");
                    DynamicObject[] query = helper.query("id", new QFilter[]{filter, orgFilter});
                    if (query != null && query.length > 0) {
                        List<Long> databaseId = Arrays.stream(query).map(dy -> dy.getLong("id")).collect(Collectors.toList());
                        orgIdToDatabaseIds.put(org, databaseId);
                    }
                });
                databaseToOrg.put(key, orgIdToDatabaseIds);
            }
        });
        return databaseToOrg;
    }

    /**
     * Only users without all-org permission are checked. Each row's org number must then be among
     * the permitted org numbers, otherwise message 70 is added. With full permission no row is
     * touched.
     */
    public static void validateOrg(Map<Long, DynamicObject> initParams, Map<Long, List<String>> result) {
        HasPermOrgResult permOrg = OrgPermHelper.getHRPermOrg();
        if (!permOrg.hasAllOrgPerm()) {
            List<String> orgNumberList = AdminOrgInitServiceHelper.getPermOrgNumber(permOrg.getHasPermOrgs());
            initParams.forEach((key, dy) -> {
                List<String> errors = result.getOrDefault(key, new ArrayList<>());
                if (!orgNumberList.contains(dy.getString("org.number"))) {
                    errors.add(ResManager.loadKDString("组织体系管理组织不在权限范围内。", "AdminOrgInitValidateServiceHelper_70", HRMP_HAOS_BUSINESS));
                }
                if (!CollectionUtils.isEmpty(errors)) {
                    result.put(key, errors);
                }
            });
        }
    }

}
