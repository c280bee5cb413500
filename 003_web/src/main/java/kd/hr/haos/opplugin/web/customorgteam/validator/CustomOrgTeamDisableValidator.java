/*
 * Blocks disabling custom org teams that are roots, that still have enabled child teams, or that
 * have roles or members. All lookups are batched up front by team id. Records are then walked from
 * the deepest level to the shallowest, and each record that passes every check is added to
 * disabledOrgTeamIds. That shared set lets a parent in the same batch pass the child check once
 * all its enabled children were accepted earlier in the walk.
 */
package kd.hr.haos.opplugin.web.customorgteam.validator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.customstruct.CustomOrgTeamEmpRepository;
import kd.hr.haos.business.domain.repository.customstruct.CustomOrgTeamRepository;
import kd.hr.haos.business.domain.repository.customstruct.CustomOrgTeamRoleRepository;
import kd.hr.haos.business.domain.repository.customstruct.CustomOrgTeamStructRepository;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

public class CustomOrgTeamDisableValidator extends HRDataBaseValidator {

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

        CustomOrgTeamRoleRepository customOrgTeamRoleRepository = CustomOrgTeamRoleRepository.getRepository();
        Map<Long, Integer> orgTeamRoleCountMap = customOrgTeamRoleRepository.countByOrgTeamIds(orgTeamIds);

        CustomOrgTeamEmpRepository customOrgTeamEmpRepository =
                CustomOrgTeamEmpRepository.getRepository();
        Map<Long, Integer> orgTeamEmpCountMap = customOrgTeamEmpRepository.countByOrgTeamIds(orgTeamIds);

        //层级由深到浅排序,这样处理时，可以依次判断出下级组织是否已成功停用
        Set<Long> disabledOrgTeamIds = new HashSet<>(dataEntities.length);
        // Subtracting o1 from o2 puts higher level values first. For example, a level 3 child is
        // checked before its level 2 parent, so the child's result is already known when the
        // parent is checked.
        List<ExtendedDataEntity> collect =
                Arrays.stream(dataEntities).sorted((o1, o2)
                        -> o2.getDataEntity().getInt("level") - o1.getDataEntity().getInt("level")).collect(Collectors.toList());


        CustomOrgTeamStructRepository customOrgTeamStructRepository =
                CustomOrgTeamStructRepository.getRepository();
        Set<Long> rootOrgTeamIds = customOrgTeamStructRepository.filterRootOrgTeamIds(orgTeamIds);

        collect.forEach(dataEntity -> {
            DynamicObject orgTeam = dataEntity.getDataEntity();
            boolean validateResult = true;
            long orgTeamId = orgTeam.getLong("id");

            // Ids that the struct repository reports as roots are rejected here. The record still
            // runs the remaining checks, so it can collect several messages.
            if(rootOrgTeamIds.contains(orgTeamId)){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("根节点不可停用",
                        "CustomOrgTeamDisableValidator_3", "hrmp-haos-opplugin"));
                validateResult = false;
            }

            //校验已启用的下级组织
            List<DynamicObject> enabledChildOrgTeams = enabledChildOrgTeamMap.get(orgTeamId);
            if (!CollectionUtils.isEmpty(enabledChildOrgTeams)) {
                Set<Long> existsEnabledChildOrgTeamIds = enabledChildOrgTeams.stream()
                        .map(dy -> dy.getLong("id")).collect(Collectors.toSet());
                // Every enabled child must already be in the set. A child outside this batch, or
                // one that failed its own checks, is never added, so its parent fails too.
                boolean containsAll = disabledOrgTeamIds.containsAll(existsEnabledChildOrgTeamIds);
                if (!containsAll) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("该组织有已启用的下级组织，不可停用",
                            "CustomOrgTeamDisableValidator_0", "hrmp-haos-opplugin"));
                    validateResult = false;
                }
            }

            //角色校验
            Integer orgTeamRoleCount = orgTeamRoleCountMap.get(orgTeamId);
            if (orgTeamRoleCount != null && orgTeamRoleCount > 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("该组织下有角色，请先将角色移除",
                        "CustomOrgTeamDisableValidator_1", "hrmp-haos-opplugin"));
                validateResult = false;
            }

            //成员校验
            Integer orgTeamEmpCount = orgTeamEmpCountMap.get(orgTeamId);
            if (orgTeamEmpCount != null && orgTeamEmpCount > 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("该组织下有成员，请先将成员移除",
                        "CustomOrgTeamDisableValidator_2", "hrmp-haos-opplugin"));
                validateResult = false;
            }

            //都校验成功了，就把它放到set中，为了下一个对象的校验
            if (validateResult) {
                disabledOrgTeamIds.add(orgTeamId);
            }
        });
    }
}
