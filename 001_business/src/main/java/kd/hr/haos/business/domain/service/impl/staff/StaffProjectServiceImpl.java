/*
 * Adds and removes non-occupying staff rules as policies in brm_policy, each under the scene given
 * by RULE_SCENE. addPolicy saves one enabled policy and returns its id. delPolicy deletes one
 * policy by id.
 */
package kd.hr.haos.business.domain.service.impl.staff;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.service.staff.IStaffProjectService;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 不占编规则在规则引擎中保存为编制规则场景（haos_staffrulescene）下的一条已启用策略（brm_policy）。
 */
public class StaffProjectServiceImpl implements IStaffProjectService, OrgStaffConstants {

    /**
     * Helper bound to the rule engine's policy entity.
     */
    private final HRBaseServiceHelper policyHelper = new HRBaseServiceHelper("brm_policy");

    @Override
    public Long addPolicy(Map<String, Object> ruleMap) {
        Object rule = ruleMap.get("rule");
        // A missing or empty rule returns 0 without saving anything. toString also allows
        // non-string rule values.
        if (rule == null || HRStringUtils.isEmpty(rule.toString())) {
            return 0L;
        }
        DynamicObject policy = policyHelper.generateEmptyDynamicObject();
        policy.set("scene", RULE_SCENE);
        policy.set("name", ruleMap.get("rulename"));
        policy.set("org", ruleMap.get("org"));
        policy.set("rule", rule.toString());
        policy.set("enable", "1");
        // saveOne's return value is cast to Long. A different runtime type would throw
        // ClassCastException.
        return (Long) policyHelper.saveOne(policy);
    }

    @Override
    public void delPolicy(Long policyId) {
        // null and 0 are skipped, so no delete is issued for them.
        if (policyId != null && policyId != 0L) {
            policyHelper.deleteByFilter(new QFilter[] {new QFilter("id", QCP.equals, policyId)});
        }
    }
}
