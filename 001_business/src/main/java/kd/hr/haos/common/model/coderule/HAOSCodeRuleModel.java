/*
 * Mutable bean for one code-rule number request: the entity and org it applies to, the numbers
 * reserved so far, the numbers in use now, and the data object that numbers are drawn from.
 */
package kd.hr.haos.common.model.coderule;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 编码规则模型：实体编码、组织、已预占的编码、当前使用的编码及取号所用的数据对象。
 * 以 JSON 存入页面缓存，数据对象不参与序列化。
 */
public class HAOSCodeRuleModel implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 编码规则所属实体 */
    private String entityNumber;

    /** 组织id */
    private String orgId;

    /** 已预占的编码 */
    private String[] numbers;

    /** 当前使用的编码 */
    private String[] currentNumbers;

    /** 取号所用的数据对象 */
    private transient DynamicObject dy;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    /**
     * Returns the stored array itself rather than a copy, so a caller that edits it changes the
     * model's reserved numbers.
     */
    public String[] getNumbers() {
        return numbers;
    }

    public void setNumbers(String[] numbers) {
        this.numbers = numbers;
    }

    public String[] getCurrentNumbers() {
        return currentNumbers;
    }

    public void setCurrentNumbers(String[] currentNumbers) {
        this.currentNumbers = currentNumbers;
    }

    /**
     * Because dy is transient, Java deserialization leaves it null, and setDy must be called again
     * before numbers can be drawn.
     */
    public DynamicObject getDy() {
        return dy;
    }

    public void setDy(DynamicObject dy) {
        this.dy = dy;
    }
}
