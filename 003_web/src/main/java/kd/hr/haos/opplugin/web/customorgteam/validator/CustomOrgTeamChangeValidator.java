/*
 * Rejects a change operation on any custom org team whose enable field equals "0" by adding a
 * localized error to that record. Any other value, including an empty field, passes, and no
 * repository lookups are made.
 */
package kd.hr.haos.opplugin.web.customorgteam.validator;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

public class CustomOrgTeamChangeValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        // Each record gets at most one message, and the loop never stops early, so every stopped
        // team in the batch is reported.
        Arrays.stream(dataEntities).forEach(extendedDataEntity -> {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String enable = dataEntity.getString("enable");
            if (HRStringUtils.equals(enable, "0")) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("组织已停用，不能进行变更", "CustomOrgTeamChangeValidator_0", "hrmp-haos-opplugin"));
            }
        });
    }
}
