/*
 * Reads admin-org data for the current user: the history of an org's charge appointments, and
 * whether the user may reveal masked field values. getPersonInfo turns each appointment record
 * into a plain map keyed by HisMainPeopleHelper constants, so callers need not know the record's
 * fields. checkClickView asks the platform permission service, using the user of the current
 * request.
 */
package kd.hr.haos.business.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.haos.business.util.HisMainPeopleHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 行政组织相关查询
 * <p>
 * 组织负责人的任命记录是任职经历（hrpi_empposorgrel）中 ischarge 为 true 的当前版本：adminorg 为组织（boid），
 * person 为人员，position 为岗位，stdposition 为标准岗位，postype 为任职类型，
 * startdate 为任命开始日期，enddate 为任命结束后的第一天。
 */
public class AdminOrgQueryServiceHelper {

    /** 任职经历 */
    private static final String EMP_POS_ORG_REL = "hrpi_empposorgrel";

    /** 脱敏字段“点击查看”明文的权限项 */
    public static final String CLICK_VIEW_PERM_ITEM = "clickview";

    /**
     * Stateless and shared by every call of getPersonInfo.
     */
    private static final HRBaseServiceHelper EMP_POS_ORG_REL_HELPER = new HRBaseServiceHelper(EMP_POS_ORG_REL);

    private AdminOrgQueryServiceHelper() {
    }

    /**
     * 组织负责人的全部任命记录，按任命开始日期排列；每条记录的键见 HisMainPeopleHelper，另有 person（人员id）。
     * 组织id为空时返回空集合
     *
     * @param orgId 组织boid
     */
    public static List<Map<String, Object>> getPersonInfo(String orgId) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (HRStringUtils.isEmpty(orgId)) {
            return result;
        }
        // orgId must be a decimal number; a non-numeric id throws NumberFormatException here,
        // after the empty check has passed.
        QFilter filter = new QFilter("adminorg.id", QCP.equals, Long.parseLong(orgId));
        filter.and("ischarge", QCP.equals, Boolean.TRUE);
        filter.and("iscurrentversion", QCP.equals, "1");
        // Only current-version charge records count, and the third argument sorts them by
        // startdate, so the oldest appointment comes first.
        for (DynamicObject rel : EMP_POS_ORG_REL_HELPER.query("", new QFilter[] {filter}, "startdate")) {
            // Apart from person, the keys come from HisMainPeopleHelper so the map matches what
            // that class reads; ids are stored as long and dates as Date, unchanged.
            Map<String, Object> info = new HashMap<>(16);
            info.put("person", rel.getLong("person.id"));
            info.put(HisMainPeopleHelper.NAME, rel.getString("person.name"));
            info.put(HisMainPeopleHelper.HEAD_SCULPTURE, rel.getString("person.headsculpture"));
            info.put(HisMainPeopleHelper.POSITION, rel.getString("position.name"));
            info.put(HisMainPeopleHelper.STD_POSITION, rel.getString("stdposition.name"));
            info.put(HisMainPeopleHelper.POS_TYPE_ID, rel.getLong("postype.id"));
            info.put(HisMainPeopleHelper.POS_TYPE, rel.getString("postype.name"));
            info.put(HisMainPeopleHelper.START_DATE, rel.getDate("startdate"));
            info.put(HisMainPeopleHelper.END_DATE, rel.getDate("enddate"));
            result.add(info);
        }
        return result;
    }

    /**
     * 当前用户能否“点击查看”该业务对象脱敏字段的明文：有该业务对象的点击查看权限项时可以（不区分字段）
     */
    public static boolean checkClickView(String entityNumber, String fieldName) {
        // Checks the current request's user against the entity with the click-view item; the
        // fieldName argument plays no part.
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), null, entityNumber,
                CLICK_VIEW_PERM_ITEM);
    }
}
