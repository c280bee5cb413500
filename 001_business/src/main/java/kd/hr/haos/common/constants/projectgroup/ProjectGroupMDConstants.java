package kd.hr.haos.common.constants.projectgroup;

/**
 * 项目团队主数据常量
 */
public interface ProjectGroupMDConstants {

    /** 项目团队排序号上限（排序号取 1 至该值） */
    int IDX_MAX = 99999;

    /** 变更操作：启用（haos_projchangeoperate 的 id） */
    long CHANGE_OPERATE_ENABLE = 1060L;

    /** 变更类型：启用（haos_projchangetype 的 id） */
    long CHANGETYPE_ENABLE = 1040L;
}
