package kd.hr.haos.common.constants.customstruct;

/**
 * “从行政组织添加”页面（haos_cusotaddbyorg）的常量。页面插件实现本接口；页面所用的键目前都写在插件中，
 * 本接口尚无成员。
 */
public interface CustomOrgTeamAddByOrgConstants {
}
