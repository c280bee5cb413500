package kd.hr.haos.common.constants.structproject;

import java.util.function.Supplier;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * 结构项目常量
 */
public interface StructProjectConstants {

    /** 属于行政组织结构（结构项目 1010）的结构数据；每次 get 都是新的过滤条件 */
    Supplier<QFilter> ORG_STRUCT_FILTER = () -> new QFilter("structproject", QCP.equals, 1010L);
}
