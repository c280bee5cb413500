/*
 * Validates saving or changing project teams in three ordered steps, each of which can end
 * validation early. For the change-info and change-parent operations, it checks that the first
 * entity's id is still enabled; for donothing_save_rel, it checks by number instead. If that team
 * is disabled, the same error goes on every entity and validation ends. Next, any cooperation
 * entry of the first entity missing its relation type or cooperating team puts one error on the
 * first entity and ends validation. Finally, each entity goes through ProjectGroupValidContext,
 * and each returned CalibratorBean message becomes an error on that entity.
 */
package kd.hr.haos.opplugin.web.projectgroup.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.service.projectgroup.bean.CalibratorBean;
import kd.hr.haos.business.service.projectgroup.valid.core.ProjectGroupValidContext;
import kd.hr.haos.business.servicehelper.ProjectGroupServiceHelper;
import kd.hr.haos.common.constants.projectgroup.ProjectGroupMDConstants;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * hr-haos-opplugin
 * 项目团队保存校验器
 */
public class ProjectGroupSaveValidator extends HRDataBaseValidator implements ProjectGroupMDConstants {

    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // The disabled-state and cooperation-entry checks look only at the first entity of the
        // batch.
        DynamicObject dataDyn = dataEntities[0].getDataEntity();
        String errMsg = getProTeamDisErrMsg(operateKey, dataDyn);
        // A null message, returned for any other operation key, lets validation continue.
        if (!StringUtils.isEmpty(errMsg)) {
            for (ExtendedDataEntity dyn : dataEntities) {
                addErrorMessage(dyn, errMsg);
            }
            return;
        }
        DynamicObjectCollection objects = dataDyn.getDynamicObjectCollection("entryentity");
        for (DynamicObject s : objects) {
            // The first incomplete row stops validation, so the calibrator checks do not run.
            if (s.get("coopreltype") == null || s.get("cooporgteam") == null) {
                String loadKDString = ResManager.loadKDString("协作信息未填写完成，请填写",
                        "ProjectGroupSaveValidator_1", "hrmp-haos-opplugin", new Object[0]);
                addErrorMessage(dataEntities[0], loadKDString);
                return;
            }
        }
        //校验校准器
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject targetObject = dataEntity.getDataEntity();
            // A context is built per entity with the operation key, and its result list is read
            // right away.
            ProjectGroupValidContext projectGroupValidContext = new ProjectGroupValidContext(targetObject, operateKey);
            List<CalibratorBean> result = projectGroupValidContext.valid();
            if (!CollectionUtils.isEmpty(result)) {
                result.forEach(calibratorResult -> addErrorMessage(dataEntity, calibratorResult.getMessage()));
            }
        }
    }

    /**
     * 获取禁用错误信息
     *
     * @param operateKey 操作的key
     * @param dataDyn    动态对象
     * @return 错误信息
     */
    private String getProTeamDisErrMsg(String operateKey, DynamicObject dataDyn) {
        // Stays null unless the operation key matches one of the three change operations below.
        String errMsg = null;
        if (HRStringUtils.equals("donothing_confirmchangeinfo", operateKey)
                || HRStringUtils.equals("donothing_confirmchangeparent", operateKey)) {
            List<Long> boIdList = new ArrayList<>(2);
            boIdList.add(dataDyn.getLong("id"));
            // An empty result means no enabled team has this id, whether the team is disabled or
            // was not found.
            DynamicObject[] proTeamDynArr = ProjectGroupServiceHelper.getEnableProTeamDynArrById(boIdList);
            if (ObjectUtils.isEmpty(proTeamDynArr)) {
                errMsg = ResManager.loadKDString("不可变更已禁用的项目团队信息", "ProjectGroupSaveValidator_0",
                        "hrmp-haos-opplugin", new Object[0]);
            }
        } else if (HRStringUtils.equals("donothing_save_rel", operateKey)) {
            List<String> numberList = new ArrayList<>(2);
            numberList.add(dataDyn.getString("number"));
            // The relation-save operation looks the team up by number instead of id.
            DynamicObject[] proTeamDynArr = ProjectGroupServiceHelper.getEnableProTeamDynArrByNumber(numberList);
            if (ObjectUtils.isEmpty(proTeamDynArr)) {
                errMsg = ResManager.loadKDString("不可变更已禁用的项目团队协作关系", "ProjectGroupSaveValidator_2",
                        "hrmp-haos-opplugin", new Object[0]);
            }
        }
        return errMsg;
    }

}
