package kd.hr.haos.common.constants.staff;

/**
 * 编制规则配置（haos_staffruleconfig）常量；实现类目前不引用其中的常量
 */
public interface OrgStaffRuleConfigConstants {
}
