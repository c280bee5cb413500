/*
 * Runs the staffing save checks on each data entity. The rule context's calibrator messages become
 * errors, and an org with an unfinished person-staff sync gets one more error.
 */
package kd.hr.haos.opplugin.web.staff.validate;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.service.impl.staff.SyncPersonStaffServiceImpl;
import kd.hr.haos.business.domain.service.staff.ISyncPersonStaffService;
import kd.hr.haos.business.service.projectgroup.bean.CalibratorBean;
import kd.hr.haos.business.service.staff.valid.core.OrgStaffValidContext;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 编制信息保存操作校验器
 *
 */
public class OrgStaffSaveValidator extends HRDataBaseValidator {
    // 人员编制同步服务
    private ISyncPersonStaffService syncPersonStaffService = new SyncPersonStaffServiceImpl();

    @Override
    public void validate() {
        // 操作码
        String operateKey = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject targetObject = dataEntity.getDataEntity();
            // The context receives the operate key, so its checks can differ by operation; an
            // empty result adds nothing.
            OrgStaffValidContext orgStaffValidContext = new OrgStaffValidContext(targetObject, operateKey);
            List<CalibratorBean> result = orgStaffValidContext.valid();
            if (!CollectionUtils.isEmpty(result)) {
                result.forEach(calibratorResult -> this.addErrorMessage(dataEntity, calibratorResult.getMessage()));
            }
            Long orgId = targetObject.getLong("org.id");
            // 识别组织是否正在同步
            if (syncPersonStaffService.isOrgSyncIng(orgId)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("组织体系管理组织下存在未完成的同步任务", "OrgStaffSaveValidator_0", "hrmp-haos-opplugin", new Object[0]));
            }
        }
    }
}
