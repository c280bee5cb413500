package kd.hr.haos.business.service.staff.valid.core;

import java.util.List;

import kd.hr.haos.business.service.projectgroup.bean.CalibratorBean;

/**
 * 人力编制保存校验器
 *
 * @see OrgStaffValidContext
 */
public interface OrgStaffValidService {

    /**
     * @return 未通过的校验结果；空列表表示通过
     */
    List<CalibratorBean> valid(OrgStaffValidContext context);
}
