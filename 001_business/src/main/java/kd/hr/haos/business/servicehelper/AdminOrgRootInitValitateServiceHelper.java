/*
 * Validates rows imported to initialize the root administrative organization, adding localized
 * messages to a shared error map keyed by row id. validateIsEmpty checks each row's required
 * fields and the to-be-disabled flag against its date. It also checks the organization number
 * against the platform's root, that only one root is imported and none exists yet, and the
 * management organization against known numbers. The two private helpers run the database lookups
 * for the root checks.
 */
package kd.hr.haos.business.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class AdminOrgRootInitValitateServiceHelper {
    private static final String HRMP_HAOS_BUSINESS = "hrmp-haos-business";
    private static final Log LOG = LogFactory.getLog(AdminOrgRootInitValitateServiceHelper.class);

    /**
     * Errors already in result for a row are kept and appended to, and a row is written back only
     * when it has at least one message; result2 supplies extra field values per id, used only as a
     * fallback for adminorgtype.
     */
    public static void validateIsEmpty(Map<Long, DynamicObject> initParams, Map<Long, List<String>> result, List<Map<String, Object>> result2) {
        // Ids are parsed from each map's id value as text, so a non-numeric id throws
        // NumberFormatException; when two maps share an id the first one wins.
        Map<Long, Map<String, Object>> initParamsMap = result2.stream().collect(Collectors.toMap(key -> Long.parseLong(key.get("id").toString()), map -> map, (key1, key2) -> key1));
        // The list of valid management organization numbers is fetched once before the loop and
        // reused for every row.
        List<String> orgNumberList = AdminOrgInitValidateServiceHelper.getOrgNumber(initParams);
        // Each row starts from the list already stored for its id, or from a new one, so messages
        // accumulate on top of earlier validations.
        initParams.forEach((key, dy) -> {

            // 获取错误提示列表
            List<String> errors = result.getOrDefault(key, new ArrayList<>());

            // 行政组织名称
            if (HRObjectUtils.isEmpty(dy.get("name"))) {
                errors.add(ResManager.loadKDString("有内容未按要求填写：行政组织名称", "AdminOrgRootInitValidateServiceHelper_0",
                        HRMP_HAOS_BUSINESS));
            }

            // 行政组织编码
            if (HRObjectUtils.isEmpty(dy.get("number"))) {
                errors.add(ResManager.loadKDString("有内容未按要求填写：行政组织编码", "AdminOrgRootInitValidateServiceHelper_1",
                        HRMP_HAOS_BUSINESS));
            } else if (AdminOrgRootInitValitateServiceHelper.isEqualToBaseNumber(dy.getString("number"))) {
                LOG.info("AdminOrgRootInitValidateServiceHelper number: " + dy.getString("number"));
                errors.add(ResManager.loadKDString("行政组织编码请与基础平台根节点组织编码保持一致", "AdminOrgRootInitValidateServiceHelper_8",
                        HRMP_HAOS_BUSINESS));
            }

            // 行政组织类型
            if (HRObjectUtils.isEmpty(dy.get("adminorgtype"))
                    && HRObjectUtils.isEmpty(initParamsMap.getOrDefault(key, new HashMap<>()).get("adminorgtype"))) {
                errors.add(ResManager.loadKDString("有内容未按要求填写：行政组织类型", "AdminOrgRootInitValidateServiceHelper_2",
                        HRMP_HAOS_BUSINESS));
            }

            // 成立日期
            if (HRObjectUtils.isEmpty(dy.get("establishmentdate"))) {
                errors.add(ResManager.loadKDString("有内容未按要求填写：成立日期", "AdminOrgRootInitValidateServiceHelper_3",
                        HRMP_HAOS_BUSINESS));
            }

            // 是否待停用
            boolean tobedisableFlag = dy.getBoolean("tobedisableflag");
            if (tobedisableFlag) {
                // 待停用日期
                if (HRObjectUtils.isEmpty(dy.get("tobedisabledate"))) {
                    errors.add(ResManager.loadKDString("是否待停用为“是”，待停用日期必填，否则为空，请修改",
                            "AdminOrgRootInitValidateServiceHelper_5",
                            HRMP_HAOS_BUSINESS));
                }
            } else {
                if (!HRObjectUtils.isEmpty(dy.get("tobedisabledate"))) {
                    errors.add(ResManager.loadKDString("是否待停用为“是”，待停用日期必填，否则为空，请修改",
                            "AdminOrgRootInitValidateServiceHelper_6",
                            HRMP_HAOS_BUSINESS));
                }
            }

            // This applies to every row: importing two rows flags both, and with a single row
            // isExistRootOrg is queried to reject a second root.
            if (initParams.size() > 1 || isExistRootOrg()) {
                LOG.info("AdminOrgRootInitValidateServiceHelper size: " + initParams.size());
                errors.add(ResManager.loadKDString("根节点组织只能导入一条，请修改",
                        "AdminOrgRootInitValidateServiceHelper_7",
                        HRMP_HAOS_BUSINESS));
            }

            // 组织体系
            if (HRObjectUtils.isEmpty(dy.get("org"))) {
                errors.add(ResManager.loadKDString("有内容未按要求填写：组织体系管理组织编码",
                        "AdminOrgRootInitValidateServiceHelper_9",
                        HRMP_HAOS_BUSINESS));
            } else if (CollectionUtils.isEmpty(orgNumberList) || !orgNumberList.contains(dy.getString("org.number"))) {
                errors.add(ResManager.loadKDString("“组织体系管理组织编码”在HR中台服务云-HR基础服务-HR业务管理视图中不存在，请检查。",
                        "AdminOrgRootInitValidateServiceHelper_10",
                        HRMP_HAOS_BUSINESS));
            }

            // 有问题写入集合
            if (errors != null && errors.size() > 0) {
                result.put(key, errors);
            }
        });

    }

    /**
     * 校验根节点编码是否与基础平台一致
     *
     * @return true 不一致 false 一致
     */
    private static boolean isEqualToBaseNumber(String number) {
        // The platform root is the unfrozen structure node with parent 0 in view 01.
        QFilter viewFilters = new QFilter("view.number", "=", "01");
        QFilter freezsFilters = new QFilter("isfreeze", "=", false);
        QFilter parentFilters = new QFilter("parent", "=", 0L);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_adminorg_structure");
        String selectFields = "id, org.id, org.name, org.number";
        DynamicObject dy = serviceHelper.queryOne(selectFields, new QFilter[]{viewFilters, freezsFilters,
                parentFilters});
        if (dy != null) {
            // Returns true on mismatch, so the caller adds an error; for example number A1 against
            // a platform root numbered A2 gives true.
            return !HRStringUtils.equals(number, dy.getString("org.number"));
        }
        // When no platform root is found, the number is accepted.
        return false;
    }

    /**
     * 判断根节点是否存在
     */
    private static boolean isExistRootOrg() {
        QFilter versionFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter parentorgFilter = new QFilter("parentorg", "=", 0L);
        QFilter statusFilter = new QFilter("status", "=", "A");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        // A root counts as existing if a current-version node with parent 0 exists, or a node with
        // parent 0 in status A, whatever its version.
        return serviceHelper.isExists(new QFilter[]{versionFilter, parentorgFilter}) || serviceHelper.isExists(new QFilter[]{parentorgFilter, statusFilter});
    }



}
