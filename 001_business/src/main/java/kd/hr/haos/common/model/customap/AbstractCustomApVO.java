package kd.hr.haos.common.model.customap;

/**
 * 发给自定义控件的数据；以 JSON 形式（属性名即字段名）交给控件
 */
public abstract class AbstractCustomApVO {
}
