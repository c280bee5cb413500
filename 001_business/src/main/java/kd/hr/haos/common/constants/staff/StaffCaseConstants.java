package kd.hr.haos.common.constants.staff;

/**
 * 编制特例（haos_staffcase）常量；实现类目前不引用其中的常量
 */
public interface StaffCaseConstants {
}
