package kd.hr.haos.business.service.staff.service;

import kd.bos.algo.DataSet;

/**
 * 剩余编制预览列表的查询服务
 */
public interface IRemainStaffQueryService {

    /**
     * 列表的行（一页或全部，由构建方决定）
     */
    DataSet query();

    /**
     * 行数
     */
    int count();
}
