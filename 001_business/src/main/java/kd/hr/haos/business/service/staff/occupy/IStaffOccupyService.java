package kd.hr.haos.business.service.staff.occupy;

import java.util.Date;
import java.util.List;

import kd.hr.haos.business.service.staff.bean.OccupyStaffResult;
import kd.hr.hbp.common.model.org.staff.StaffQueryInParam;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParam;

/**
 * 编制占用服务：占编校验及编制使用情况查询
 */
public interface IStaffOccupyService {

    /**
     * 占编校验：依次按使用组织、职位、岗位、用工关系类型、维度2、维度3 的编制校验每个请求，
     * 某一维度编制不足时该请求不通过，后面的维度不再校验；同一批中先通过的请求先占用编制。
     *
     * @param staffQueryInParams 占编请求
     * @param specialRuleSerialNumbers 命中不占编规则的流水号，请求的 specialRuleSerialKey 在其中时不占编
     * @return 每个请求的结果，顺序与请求一致
     */
    List<StaffQueryOutParam> occupy(List<StaffQueryInParam> staffQueryInParams, List<String> specialRuleSerialNumbers);

    /**
     * 编制的当前使用情况：各使用组织、应编组织的编制数、占编数、在途数和剩余编制数
     *
     * @param modifyTime 编制最后修改时间
     * @param staffId 编制id
     * @param year 编制年份
     */
    OccupyStaffResult queryUseAndDutyStaffInfo(Date modifyTime, long staffId, Date year);
}
