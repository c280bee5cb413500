/*
 * Counts the subordinate organisations of one organisation within a structure project on a date,
 * counting only organisations the current user may query. It reads every structure row of the
 * project once and finds the organisation's own structure long number. It then picks subordinates
 * either by direct parent id or by long-number prefix. Finally it intersects them with the
 * authorized set returned by the hrcs data-permission service. The choice between one level and
 * all levels is fixed per instance by the factory method.
 */
package kd.hr.haos.business.service.adminorg.util;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.domain.repository.adorg.HRAdminOrgStructRepository;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;

/**
 * 统计行政组织在结构项目中的下级组织个数（只计当前用户有查询权限的组织）；
 * 只统计直属下级，或统计全部下级（含下级的下级）
 */
public class AdminOrgCountSubHelper {

    /** 默认按行政组织详情的查询权限统计 */
    public static final String DEFAULT_AUTHOR_FORM_VIEW = "haos_adminorgdetail";

    /**
     * Application id sent to the permission service together with the permission entity and the
     * query permission item.
     */
    private static final String APP_ID = "homs";

    /** 查询权限项 */
    private static final String QUERY_PERM_ITEM = "47150e89000000ac";

    private static final String STRUCT_SEPARATOR = "!";

    private final boolean onlyOneLevel;

    private AdminOrgCountSubHelper(boolean onlyOneLevel) {
        this.onlyOneLevel = onlyOneLevel;
    }

    /**
     * @param onlyOneLevel true 时只统计直属下级，false 时统计全部下级
     */
    public static AdminOrgCountSubHelper createWithOnlyOneLevel(boolean onlyOneLevel) {
        return new AdminOrgCountSubHelper(onlyOneLevel);
    }

    /**
     * 组织在结构项目中于该日期的下级组织个数，只计当前用户对 permEntity 有查询权限的组织；组织不在结构中时为 0
     *
     * @param orgBoId 组织boid
     * @param permEntity 校验查询权限的业务对象
     * @param searchDate 查询日期
     * @param structProjectId 结构项目
     */
    public int countSubWithAuth(long orgBoId, String permEntity, Date searchDate, Long structProjectId) {
        // One query returns all rows of the project on searchDate, and those rows are reused both
        // to find the org's own long number and to scan for subordinates.
        DynamicObject[] structs = HRAdminOrgStructRepository.getInstance().queryOriginalByStructProject(
                "adminorg.id, parentorg.id, structlongnumber", structProjectId, searchDate, null);
        String ownLongNumber = null;
        // If several rows carry the org, the long number of the last one wins.
        for (DynamicObject struct : structs) {
            if (struct.getLong("adminorg.id") == orgBoId) {
                ownLongNumber = struct.getString("structlongnumber");
            }
        }
        // The org has no row in the project on that date, so there is nothing to count.
        if (ownLongNumber == null) {
            return 0;
        }
        Set<Long> subOrgIds = new HashSet<>();
        for (DynamicObject struct : structs) {
            String longNumber = struct.getString("structlongnumber");
            // The separator is appended to the prefix, so own number A!B matches A!B!C and A!B!C!D
            // but not A!BC; in one-level mode the long number is ignored and only parentorg is
            // compared.
            boolean isSub = onlyOneLevel ? struct.getLong("parentorg.id") == orgBoId
                    : longNumber != null && longNumber.startsWith(ownLongNumber + STRUCT_SEPARATOR);
            if (isSub) {
                subOrgIds.add(struct.getLong("adminorg.id"));
            }
        }
        // The org itself is dropped so it is never counted as its own subordinate.
        subOrgIds.remove(orgBoId);
        AuthorizedOrgResult authorized = (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService("hrcs",
                "IHRCSBizDataPermissionService", "getAuthorizedAdminOrgSet",
                new Object[] {RequestContext.get().getCurrUserId(), APP_ID, permEntity, QUERY_PERM_ITEM, "boid"});
        // With permission over all organisations the set is counted as is; otherwise only
        // permitted boids remain, so five subordinates of which two are permitted give 2.
        if (!authorized.isHasAllOrgPerm()) {
            subOrgIds.retainAll(authorized.getHasPermOrgs());
        }
        return subOrgIds.size();
    }
}
