package kd.hr.haos.business.domain.service.staff;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;

/**
 * 组织体系管理组织下员工占编信息的同步：按特殊编制规则（不占编规则）重新同步的后台任务及其"同步中"标记
 */
public interface ISyncPersonStaffService {

    /**
     * 组织体系管理组织的系统参数中保存的特殊编制规则（rule、org、policyid 等），未设置时为空 map
     */
    Map<String, Object> getSystemParameterRule(Long orgId);

    /**
     * 组织是否有未完成的同步任务
     */
    boolean isOrgSyncIng(Long orgId);

    /**
     * 记下或清除组织的"同步中"标记
     */
    void cacheSyncIngTag(Long orgId, boolean syncIng);

    /**
     * 发起组织自 startDate 起的员工占编信息同步任务；任务结束时 closeCallBack 收到任务信息（taskinfo）
     */
    void dispatchSyncSpecialRuleStaffTask(Long orgId, String taskName, CloseCallBack closeCallBack, IFormView view,
            Date startDate);

    /**
     * 为多个组织发起一个同步任务
     */
    void batchDispatchSyncSpecialRuleStaffTask(List<Long> orgIds, String taskName, CloseCallBack closeCallBack,
            IFormView view, Date startDate);
}
