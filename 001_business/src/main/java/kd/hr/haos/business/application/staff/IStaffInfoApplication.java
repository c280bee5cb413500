package kd.hr.haos.business.application.staff;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 编制信息（haos_staff）的保存与删除，连同其编制明细
 */
public interface IStaffInfoApplication {

    /**
     * 保存编制信息，并按其使用组织分录及岗位、职位、用工关系类型分录生成编制明细
     */
    void saveStaffInfo(DynamicObject[] staffDyns);

    /**
     * 删除编制信息及其编制明细
     */
    void deleteStaffInfo(DynamicObject[] staffDyns);
}
