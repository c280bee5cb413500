/*
 * Answers permission questions for the organization-system application on behalf of the user taken
 * from the current RequestContext. The methods do not depend on one another. One checks a fixed
 * item on the structure-type entity. One derives three page identifiers from a custom structure
 * project's structure type and checks the query item on each. One asks the remote hrcs
 * data-permission service which administrative organizations the user may query on a given person
 * page.
 */
package kd.hr.haos.business;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.haos.business.domain.repository.customstruct.CustomStructProjectRepository;
import kd.hr.haos.business.meta.StructClassHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;

/**
 * 架构类型、自定义架构方案的权限判断（组织体系管理应用 homs）
 */
public class StructProjectPermUitl {

    /**
     * Application id passed to every permission check here and to the remote data-permission call.
     */
    private static final String APP_ID = "homs";

    /** 查询权限项 */
    private static final String QUERY_PERM_ITEM = "47150e89000000ac";

    /** 架构类型“变更名称”权限项 */
    private static final String CHG_NAME_PERM_ITEM = "chgname";

    private static final String STRUCT_TYPE_ENTITY = "haos_otherstructtype";

    /** 架构方案维护页签 -> 页面标识前缀（后接架构类型的编码前缀） */
    private static final String[][] MAINTAIN_TABS = {
            {"maintainorg", "haos_cusadminorgteam_"},
            {"maintainrole", "haos_customorole_"},
            {"maintainperson", "haos_cusempposorgrel_"}};

    private StructProjectPermUitl() {
    }

    /**
     * 当前用户是否有架构类型的“变更名称”权限
     */
    public static boolean checkSturctTypeCngName() {
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), APP_ID,
                STRUCT_TYPE_ENTITY, CHG_NAME_PERM_ITEM);
    }

    /**
     * 当前用户对自定义架构方案各维护页签的查看权限：maintainorg、maintainrole、maintainperson
     * 分别为对该架构类型组织、角色、人员页面的查询权限；result 为有其中任一权限。方案不存在时只有 result=false。
     */
    public static Map<String, Object> hasStructProjectPerm(Long structProjectId) {
        Map<String, Object> permMap = new HashMap<>(4);
        // Only the otclassify reference is loaded, which is all the code-prefix lookup below
        // needs.
        DynamicObject structProject = CustomStructProjectRepository.getRepository().queryOne("otclassify", structProjectId);
        if (structProject == null || structProject.getDynamicObject("otclassify") == null) {
            permMap.put("result", Boolean.FALSE);
            return permMap;
        }
        String prefix = StructClassHelper.getPrefixNumberByStructTypeId(structProject.getLong("otclassify.id"));
        long userId = RequestContext.get().getCurrUserId();
        boolean result = false;
        for (String[] tab : MAINTAIN_TABS) {
            // The page id is the tab's page prefix followed by the structure type's code prefix;
            // e.g. code prefix ab gives haos_cusadminorgteam_ab. Each tab's flag goes into the map
            // under its tab key, and result is the OR of the three.
            boolean hasPerm = PermissionServiceHelper.checkPermission(userId, APP_ID, tab[1] + prefix, QUERY_PERM_ITEM);
            permMap.put(tab[0], hasPerm);
            result |= hasPerm;
        }
        permMap.put("result", result);
        return permMap;
    }

    /**
     * 当前用户在自定义人员任职页面上有查询权限的行政组织id；有全部组织权限时为空集合，无任何组织权限时为 null
     *
     * @param personMeta 人员任职页面，如 haos_cusempposorgrel_ab
     */
    public static Set<Long> getCustomRoleEmpAuthorizedAdminOrgsF7(String personMeta) {
        AuthorizedOrgResult result = (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService("hrcs",
                "IHRCSBizDataPermissionService", "getAuthorizedAdminOrgSet",
                new Object[] {RequestContext.get().getCurrUserId(), APP_ID, personMeta, QUERY_PERM_ITEM, "id"});
        // All-org permission is checked before the org list, so it wins even if a list is also
        // returned; callers must tell the empty set (every org) from null (no org).
        if (result.isHasAllOrgPerm()) {
            return new HashSet<>(0);
        }
        if (result.getHasPermOrgs() == null || result.getHasPermOrgs().isEmpty()) {
            return null;
        }
        return new HashSet<>(result.getHasPermOrgs());
    }
}
