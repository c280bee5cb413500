/*
 * Read-only access to the admin-org structure table, returning flat rows of the selected columns
 * through one helper bound to haos_adminorgstruct. The by-project query combines a project
 * condition with a version condition, which is either the current-version flag or an
 * effective-date window, and then adds an optional filter from the caller.
 */
package kd.hr.haos.business.domain.repository.adorg;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 行政组织在组织结构中的位置（haos_adminorgstruct）的查询仓储；调用方通过 getInstance 共用一个实例。
 * <p>
 * 每行为一个组织（adminorg）在一个结构项目（structproject）中的上级（parentorg）、结构长编码
 * （structlongnumber，各级结构编码以 "!" 连接）、层级（level，根为 1）及是否根组织（isroot）。
 * 当前版本为 iscurrentversion 为 1 的数据，bsed 至 bsled 为有效期（bsled 为空时长期有效）。
 */
public class HRAdminOrgStructRepository {

    private static final String ADMIN_ORG_STRUCT_ENTITY = "haos_adminorgstruct";

    /**
     * Bound to the entity name once, so callers that go through getInstance all share this helper.
     */
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(ADMIN_ORG_STRUCT_ENTITY);

    /**
     * Holder idiom: the JVM creates INSTANCE only when getInstance first touches this class, which
     * gives lazy, thread-safe creation without any locking.
     */
    private static class HRAdminOrgStructInstance {
        private static final HRAdminOrgStructRepository INSTANCE = new HRAdminOrgStructRepository();
    }

    public static HRAdminOrgStructRepository getInstance() {
        return HRAdminOrgStructInstance.INSTANCE;
    }

    /**
     * 满足过滤条件的结构数据（所选列的平铺行）
     */
    public DynamicObject[] queryOriginal(String selectFields, QFilter[] filters) {
        return helper.queryOriginalArray(selectFields, filters);
    }

    /**
     * 结构项目中的结构数据（所选列的平铺行）：日期为 null 时取当前版本，否则取该日期有效的数据；
     * otherFilter 为 null 时不加
     */
    public DynamicObject[] queryOriginalByStructProject(String selectFields, Long structProjectId, Date date,
            QFilter otherFilter) {
        QFilter projectFilter = new QFilter("structproject", QCP.equals, structProjectId);
        // For a date D, a row matches when bsed ≤ D and either bsled ≥ D or bsled is empty, so an
        // open-ended version still matches. Both bounds are inclusive, so on D a version ending
        // that day and one starting that day both match.
        QFilter versionFilter = date == null ? new QFilter("iscurrentversion", QCP.equals, "1")
                : new QFilter("bsed", QCP.less_equals, date)
                        .and(new QFilter("bsled", QCP.large_equals, date).or(QFilter.isNull("bsled")));
        // The three conditions go in as separate array elements, and otherFilter may be the null
        // element.
        return helper.queryOriginalArray(selectFields, new QFilter[] {projectFilter, versionFilter, otherFilter});
    }
}
