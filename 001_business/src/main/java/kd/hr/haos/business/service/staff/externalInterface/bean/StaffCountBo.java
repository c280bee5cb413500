/*
 * Empty serializable base type that declares no fields or methods of its own.
 */
package kd.hr.haos.business.service.staff.externalInterface.bean;

import java.io.Serializable;

/**
 * 编制条目（使用组织条目、多维度条目）的公共父类
 */
public class StaffCountBo implements Serializable {
    private static final long serialVersionUID = 1L;
}
