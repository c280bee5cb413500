package kd.hr.haos.common.constants.changetransaction;

/**
 * 组织变动事务（变动类型 id）：组织加入架构或编制（新增）、调整上级、变更信息、停用
 */
public interface ChangeTransactionConstants {

    /** 新增 */
    Long ADD = 1010L;

    /** 调整上级 */
    Long PARENT = 1020L;

    /** 变更信息 */
    Long INFO = 1030L;

    /** 停用 */
    Long DISABLE = 1040L;
}
