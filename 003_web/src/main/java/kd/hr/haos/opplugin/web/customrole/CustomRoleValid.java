/*
 * Validates custom role records for two operation keys and does nothing for any other key. For
 * save, each record must have an enabled owning organisation. Unless the import type variable is
 * "new", the current user must also hold the checked permission, or the whole batch is rejected.
 * For tblremove, it queries the current, valid staff relation rows that point at the selected
 * roles and rejects each role that still has one. Errors are attached to individual records
 * through addErrorMessage.
 */
package kd.hr.haos.opplugin.web.customrole;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.haos.business.domain.repository.CommonRepository;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * hr-haos-opplugin
 * <p>
 * 自定义角色-保存及删除校验
 *
 */
public class CustomRoleValid extends HRDataBaseValidator {

    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        if (Objects.isNull(dataEntities) || dataEntities.length == 0) {
            return;
        }

        switch (getOperateKey()) {
            // 新增
            case "save":
                checkDataStatus(dataEntities);

                Map<String, String> variables = getOption().getVariables();
                // The permission check runs only when option variables exist and importtype is not
                // "new"; a null variables map skips it entirely.
                if (variables != null && !"new".equals(variables.get("importtype"))) {
                    if (!PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                            "homs", getEntityKey(), "47156aff000000ac")) {
                        String message = ResManager.loadKDString("无新增“权限，请联系管理员。", "CustomRoleNameValid_7",
                                "hrmp-haos-opplugin", new Object[0]);
                        // The permission result does not depend on the record, so one failure
                        // marks every record in the batch with the same message.
                        for (ExtendedDataEntity dataEntity : dataEntities) {
                            addErrorMessage(dataEntity, message);
                        }
                    }
                }

                break;
            case "tblremove":
                // Ids are gathered in a set, so a role that appears twice is queried only once.
                Set<Long> custRoleIds = new HashSet<>(dataEntities.length);
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject dy = dataEntity.getDataEntity();
                    Long id = dy.getLong("id");
                    custRoleIds.add(id);
                }

                QFilter filter = new QFilter("customorole", "in", custRoleIds);
                filter.and(QFilterHelper.createValidHisCurrentDataFilter());
                DynamicObject[] custRoleRels = CommonRepository.queryDynamicObjects("haos_cusempposorgrel",
                        "customorole.id", new QFilter[]{filter});
                // The map is keyed by role id. When several relation rows point at the same role,
                // the merge keeps the later one, since only presence matters below. Example: rows
                // for roles 10, 10 and 12 give a map with the keys 10 and 12.
                Map<Long, DynamicObject> roleIdCusRoleMap = Arrays.stream(custRoleRels)
                        .collect(Collectors.toMap(dy -> dy.getLong("customorole.id"), dy -> dy, (oldValue, newValue) -> newValue));
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject dy = dataEntity.getDataEntity();
                    Long id = dy.getLong("id");
                    if (roleIdCusRoleMap.get(id) != null) {
                        String orgName = dy.getString("orgteam.name");
                        String roleName = dy.getString("name");
                        // The message names the role as the organisation name, a dash, then the
                        // role name.
                        String errorMsg = String.format(
                                ResManager.loadKDString("%s下还有任职人员，请先移除角色下的人员。",
                                        "CustomRoleNameValid_1", "hrmp-haos-opplugin", new Object[0]),
                                orgName + "-" + roleName);
                        addErrorMessage(dataEntity, errorMsg);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void checkDataStatus(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            DynamicObject orgDy = dynamicObject.getDynamicObject("orgteam");
            if (orgDy == null) {
                String errorMsg = ResManager.loadKDString("必须填写所属组织。", "CustomRoleValid_0", "hrmp-haos-opplugin", new Object[0]);
                addErrorMessage(dataEntity, errorMsg);
            } else if (!"1".equals(orgDy.getString("enable"))) {
                String errorMsg = String.format(ResManager.loadKDString("%s组织已经停用。", "CustomRoleValid_1", "hrmp-haos-opplugin", new Object[0]), orgDy.getString("name"));
                addErrorMessage(dataEntity, errorMsg);
            }

        }
    }
}
