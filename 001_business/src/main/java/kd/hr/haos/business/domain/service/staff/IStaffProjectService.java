package kd.hr.haos.business.domain.service.staff;

import java.util.Map;

/**
 * 控编规则服务：不占编规则在规则引擎中的策略
 */
public interface IStaffProjectService {

    /**
     * 新增不占编规则的策略
     *
     * @param ruleMap 规则：rulename 规则名称、rule 规则条件、org 组织id
     * @return 策略id；规则条件为空时不新增，返回 0
     */
    Long addPolicy(Map<String, Object> ruleMap);

    /**
     * 删除策略；id 为 0 或不存在时不处理
     */
    void delPolicy(Long policyId);
}
