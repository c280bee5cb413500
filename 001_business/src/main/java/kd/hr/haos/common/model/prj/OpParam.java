/*
 * Serializable carrier of one operation code for project team changes. opType is null until it is
 * set and is not checked against any list of codes.
 */
package kd.hr.haos.common.model.prj;

import java.io.Serializable;

/**
 * 项目团队变更的操作参数
 */
public class OpParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 操作类型（操作码，如 donothing_confirmchangeparent） */
    private String opType;

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }
}
