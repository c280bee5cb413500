/*
 * Checks that the current user may maintain each structure project in the operation, and blocks
 * the operation with a fatal error when not. validate reloads the stored structure and first tries
 * a creator shortcut built from HR org permission and a per-org system parameter. If that fails,
 * it falls back to the HR permission service's list of authorized structure projects. The entity
 * in hand is kept in a field so that addErrorMessage can attach its message to it. The text of
 * that message depends on the stored enable value.
 */
package kd.hr.haos.opplugin.web.structproject.validator;

import java.util.List;
import java.util.Locale;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.haos.business.servicehelper.SystemParamHelper;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedStructResult;

/**
 * 架构方案维护权限校验
 */
public class OtherStructProjectPermValidator extends AbstractValidator {

    private static final Log LOG = LogFactory.getLog(OtherStructProjectPermValidator.class);

    /**
     * Assigned at the start of each loop pass in validate and read by addErrorMessage, so
     * addErrorMessage only targets the right entity when called from inside that loop.
     */
    private ExtendedDataEntity currentEntity;

    /**
     * Every data entity is checked. The structure is reloaded by its id so that org,
     * creator and enable come from stored data rather than the submitted form. The check passes
     * through the creator shortcut, or through the permission service's grant. Otherwise it adds
     * one fatal error for that entity.
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            currentEntity = dataEntity;
            long structId = dataEntity.getDataEntity().getLong("id");
            HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_structure");
            // Only the fields read below are loaded; org.id and creator.id are reached through the
            // org and creator references of the stored row.
            DynamicObject structure = helper.queryOne("org, creator, id, enable", new QFilter("id", "=", structId));
            String enable = structure.getString("enable");
            long bu = structure.getLong("org.id");
            long createorId = structure.getLong("creator.id");
            long currUserId = RequestContext.get().getCurrUserId();

            // 获取组织查询权限
            HasPermOrgResult hrPermOrg = OrgPermHelper.getHRPermOrg(true);
            List<Long> hasPermOrgs = hrPermOrg.getHasPermOrgs();

            // 子管理员是否有数据范围内所有组织的权限
            if ((hrPermOrg.hasAllOrgPerm() || hasPermOrgs.contains(bu)) // 组织权限中存在，有权限
                && SystemParamHelper.getCreatorHasPermission(bu) // 设置了创建人自动拥有操作权限，有权限
                && (currUserId == createorId)) { // 创建人本身，有权限
                continue;
            } else {
                // The result is cast to AuthorizedStructResult, so a different return type from
                // the service would fail here with ClassCastException.
                AuthorizedStructResult permResult = (AuthorizedStructResult) HRMServiceHelper
                    .invokeHRMPService("hrcs",
                        "IHRCSBizDataPermissionService", "getUserStructProjectsF7",
                        new Object[]{currUserId, "217WYC/L9U7E",
                            "haos_structure", "47150e89000000ac",
                            "rootorg", null});
                if (permResult == null) {
                    // 当前方案当前用户没有可见权限
                    addErrorMessage(enable);
                    continue;
                }
                if (permResult.isHasAllStruct()) {
                    // 拥有所有方案权限
                    continue;
                }
                List<Long> authorizedStructs = permResult.getAuthorizedStructs();
                // A null or empty authorized list falls through to the error below.
                if (!CollectionUtils.isEmpty(authorizedStructs) && authorizedStructs.contains(structId)
                    ) {
                    // 当前方案存在权限数据中且当前人拥有所选中方案的权限
                    continue;
                }
            }
            // Reached when the shortcut fails and the service result neither grants all projects
            // nor lists this structure id.
            addErrorMessage(enable);
        }
    }

    /**
     * 添加无权限的错误信息
     * 
     * @param enable 架构方案启用状态
     */
    private void addErrorMessage(String enable) {
        // When enable is "10" the not-enabled text is used, and any other value gets the
        // missing-permission text. The number filled in comes from the submitted data entity, not
        // from the reloaded row.
        if (enable.equals("10")) {
            // 架构未启用
            addFatalErrorMessage(currentEntity,
                String.format(Locale.ROOT, ResManager.loadKDString(
                    "架构未启用！请先启用架构并分配该架构的权限再进行维护。",
                    "OtherStructProjectPermValidator_1", "hrmp-haos-opplugin", new Object[0]),
                    currentEntity.getDataEntity().getString("number")));
        } else {
            addFatalErrorMessage(currentEntity,
                String.format(Locale.ROOT, ResManager.loadKDString(
                    "您没有架构方案【 %s 】架构维护权限，请联系权限管理员分配后再进行操作。",
                    "OtherStructProjectPermValidator_0", "hrmp-haos-opplugin", new Object[0]),
                    currentEntity.getDataEntity().getString("number")));
        }
    }

}
