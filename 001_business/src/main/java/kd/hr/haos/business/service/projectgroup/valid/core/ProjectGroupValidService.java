package kd.hr.haos.business.service.projectgroup.valid.core;

import java.util.List;

import kd.hr.haos.business.service.projectgroup.bean.CalibratorBean;

/**
 * 项目团队校准器接口
 */
public interface ProjectGroupValidService {

    /**
     * 校验
     *
     * @param context 校验器上下文
     * @return 未通过的校验结果，全部通过时为空列表
     */
    List<CalibratorBean> valid(ProjectGroupValidContext context);
}
