/*
 * Keeps one shared instance whose switch leaves the repeat-configuration check enabled.
 */
package kd.hr.haos.business.service.ext;

/**
 * 编制规则配置的扩展点：保存规则配置时可跳过的校验。标准产品不跳过任何校验，二次开发通过继承本类改变开关
 */
public class StaffRuleConfigExtend {

    private static final StaffRuleConfigExtend INSTANCE = new StaffRuleConfigExtend();

    /**
     * Always returns the instance created when the class loads.
     */
    public static StaffRuleConfigExtend getInstance() {
        return INSTANCE;
    }

    /**
     * 是否跳过"同一组织体系管理组织同一年只能有一个已启用的规则配置"校验；false 为校验
     */
    public boolean skipBURepeatConfigValidator() {
        return false;
    }
}
