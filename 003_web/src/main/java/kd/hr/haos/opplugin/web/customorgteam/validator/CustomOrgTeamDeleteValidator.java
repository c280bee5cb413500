/*
 * Blocks deleting custom org teams that still have enabled child teams, roles or members. It
 * collects all team ids first and makes three batched repository calls, each giving a map keyed by
 * team id, one per check. It then walks the records and adds a localized error for every check
 * that fails. The checks are independent, so one record can collect up to three messages and the
 * order of records does not matter.
 */
package kd.hr.haos.opplugin.web.customorgteam.validator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.haos.business.domain.repository.customstruct.CustomOrgTeamEmpRepository;
import kd.hr.haos.business.domain.repository.customstruct.CustomOrgTeamRepository;
import kd.hr.haos.business.domain.repository.customstruct.CustomOrgTeamRoleRepository;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

public class CustomOrgTeamDeleteValidator extends HRDataBaseValidator {

    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        List<Long> orgTeamIds = Arrays.stream(dataEntities)
                .map(dataEntity -> dataEntity.getDataEntity().getLong("id"))
                .collect(Collectors.toList());
        // 验证是否有启用下级
        Map<Long, List<DynamicObject>> enabledChildOrgTeamMap = CustomOrgTeamRepository.getRepository()
                .queryByParentIds(orgTeamIds, null, "name", true);
        // Only the keys are used: a team shows up as a key when the query with the true flag found
        // children for it, and this check reads those as enabled children.
        Set<Long> existsEnabledChildOrgTeamIds = enabledChildOrgTeamMap.keySet();

        CustomOrgTeamRoleRepository repository =
                CustomOrgTeamRoleRepository.getRepository();
        Map<Long, Integer> orgTeamRoleCountMap = repository.countByOrgTeamIds(orgTeamIds);

        CustomOrgTeamEmpRepository customOrgTeamEmpRepository =
                CustomOrgTeamEmpRepository.getRepository();
        Map<Long, Integer> orgTeamEmpCountMap = customOrgTeamEmpRepository.countByOrgTeamIds(orgTeamIds);

        Arrays.stream(dataEntities).forEach(dataEntity -> {
            DynamicObject orgTeam = dataEntity.getDataEntity();
            long orgTeamId = orgTeam.getLong("id");

            //校验已启用的下级组织
            if (existsEnabledChildOrgTeamIds.contains(orgTeamId)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("该组织有已启用的下级组织，不可删除",
                        "CustomOrgTeamDeleteValidator_0", "hrmp-haos-opplugin"));
            }

            //角色校验
            Integer orgTeamRoleCount = orgTeamRoleCountMap.get(orgTeamId);
            // A team with no entry in the count map is treated as having no roles, and a count of
            // zero also passes.
            if (orgTeamRoleCount != null && orgTeamRoleCount > 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("该组织下有角色，请先将角色移除",
                        "CustomOrgTeamDeleteValidator_1", "hrmp-haos-opplugin"));
            }

            //成员校验
            Integer orgTeamEmpCount = orgTeamEmpCountMap.get(orgTeamId);
            // The same rule applies to members: an absent key or a zero count lets the delete go
            // ahead.
            if (orgTeamEmpCount != null && orgTeamEmpCount > 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("该组织下有成员，请先将成员移除",
                        "CustomOrgTeamDeleteValidator_2", "hrmp-haos-opplugin"));
            }
        });

    }
}
