/*
 * Blocks enabling a custom org team while its parent stays disabled. Records are sorted by level,
 * shallowest first, and each accepted team id goes into enabledOrgTeamIds. A child later in the
 * walk therefore passes when its parent was accepted earlier in the same batch.
 */
package kd.hr.haos.opplugin.web.customorgteam.validator;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

public class CustomOrgTeamEnableValidator extends HRDataBaseValidator {


    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        //层级由浅到深排序,这样处理时，可以依次判断出父级组织是否成功处理
        Set<Long> enabledOrgTeamIds = new HashSet<>(dataEntities.length);
        // Ascending level order means a level 2 parent is handled before its level 3 child, so the
        // child can find the parent in the set.
        List<ExtendedDataEntity> collect = Arrays.stream(dataEntities)
                .sorted(Comparator.comparingInt(o -> o.getDataEntity().getInt("level"))).collect(Collectors.toList());
        collect.forEach(dataEntity -> {
            DynamicObject orgTeam = dataEntity.getDataEntity();
            DynamicObject parentOrgTeam = orgTeam.getDynamicObject("parent");
            // A team with no parent passes and is recorded in enabledOrgTeamIds.
            if (HRObjectUtils.isEmpty(parentOrgTeam)) {
                enabledOrgTeamIds.add(orgTeam.getLong("id"));
                return;
            }
            String parentEnable = parentOrgTeam.getString("enable");
            long parentOrgTeamId = parentOrgTeam.getLong("id");
            // The record passes if its parent was accepted in this batch or already has enable
            // "1". A rejected team is not added, so its children in the batch fail unless their
            // parent is already enabled.
            if (enabledOrgTeamIds.contains(parentOrgTeamId) || HRStringUtils.equals(parentEnable, "1")) {
                enabledOrgTeamIds.add(orgTeam.getLong("id"));
            } else {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请先将上级组织启用",
                        "CustomOrgTeamEnableValidator_0", "hrmp-haos-opplugin"));
            }

        });
    }
}
