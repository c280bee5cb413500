/*
 * Builds query filters that limit base data, and admin orgs, to what the given business orgs may
 * use.
 */
package kd.hr.haos.business.util;

import java.util.List;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 基础资料使用范围的过滤条件
 */
public class BaseDataHelper {

    private BaseDataHelper() {
    }

    /**
     * 业务组织可使用的基础资料
     *
     * @param entityNumber 基础资料实体编码
     * @param orgId 业务组织id
     */
    public static QFilter getBaseDataFilter(String entityNumber, long orgId) {
        // Delegates to the platform base-data service for this entity's usage scope.
        return BaseDataServiceHelper.getBaseDataFilter(entityNumber, orgId);
    }

    /**
     * 业务组织可使用的行政组织：行政组织的所属业务组织（org）在给定的业务组织内
     *
     * @param entityNumber 使用行政组织的业务对象或字段（各业务对象使用同一规则）
     * @param orgIds 业务组织id
     */
    public static QFilter getAdminOrgBaseDataFilter(String entityNumber, List<Long> orgIds) {
        // orgIds [10, 20] gives org in (10, 20); the filter is the same whatever entity is named.
        return new QFilter("org", QCP.in, orgIds);
    }
}
