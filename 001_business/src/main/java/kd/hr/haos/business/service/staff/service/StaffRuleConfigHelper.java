/*
 * Wraps the platform code-rule service for the entities used when staff rule configs generate
 * staff records. Each call builds an empty data object of the entity to evaluate the rule against.
 * An org id of 0 is sent as a null org text, so the rule is looked up without an org.
 */
package kd.hr.haos.business.service.staff.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 编制规则配置生成编制信息时用到的编码规则
 */
public class StaffRuleConfigHelper {

    private StaffRuleConfigHelper() {
    }

    /**
     * 按实体的编码规则预先生成 count 个编码；count 不大于 0 时为空数组
     *
     * @param orgId 组织id，0 表示不指定组织
     */
    public static String[] getNumbers(String entityNumber, int count, long orgId) {
        if (count <= 0) {
            return new String[0];
        }
        return CodeRuleServiceHelper.getBatchNumber(entityNumber, newData(entityNumber), orgIdText(orgId), count);
    }

    /**
     * 实体是否启用了编码规则
     *
     * @param orgId 组织id，为 null 或 0 时不指定组织
     */
    public static Boolean codeRuleExistFlag(String entityNumber, Long orgId) {
        return CodeRuleServiceHelper.isExist(entityNumber, newData(entityNumber), orgIdText(orgId == null ? 0L : orgId));
    }

    private static DynamicObject newData(String entityNumber) {
        return new HRBaseServiceHelper(entityNumber).generateEmptyDynamicObject();
    }

    private static String orgIdText(long orgId) {
        return orgId == 0L ? null : String.valueOf(orgId);
    }
}
