/*
 * Queries the org-structure table through one shared HRBaseServiceHelper, combining project,
 * current-version, org, long-number and date filters. The private builders projectFilter,
 * currentFilter and dateFilters supply the common conditions. Long-number patterns reach an org's
 * descendants because a child's long number is its parent's followed by ! and its own code.
 * Results are flat rows or full objects depending on the helper call used, and nothing is cached
 * between calls.
 */
package kd.hr.haos.business.domain.repository.adorg;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 行政组织在组织结构中的位置（haos_adminorgstruct）仓储；调用方通过 getInstance 共用一个实例。
 * <p>
 * 每行记录一个组织（adminorg）在一个结构项目（structproject，1010 为行政组织结构）中的上级（parentorg）、
 * 结构长编码（structlongnumber，从根起各级结构编码以 "!" 连接）及生效日期范围（bsed 至 bsled，bsled 为空时长期有效）。
 * 当前版本为 iscurrentversion 为 1 的数据。query 开头的方法返回完整对象，带 Original、Col 的方法返回所选列的平铺行。
 */
public class AdminOrgStructRepository {

    private static final String ADMIN_ORG_STRUCT_ENTITY = "haos_adminorgstruct";

    /** 行政组织结构的结构项目 */
    private static final long ADMIN_STRUCT_PROJECT = 1010L;

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(ADMIN_ORG_STRUCT_ENTITY);

    private static class AdminOrgStructInstance {
        private static final AdminOrgStructRepository INSTANCE = new AdminOrgStructRepository();
    }

    public static AdminOrgStructRepository getInstance() {
        return AdminOrgStructInstance.INSTANCE;
    }

    public DynamicObject[] queryArray(String selectFields, QFilter[] filters) {
        return helper.query(selectFields, filters);
    }

    public DynamicObject[] queryOriginal(String selectFields, QFilter[] filters) {
        return helper.queryOriginalArray(selectFields, filters);
    }

    /**
     * 结构项目中这些组织的当前版本（平铺行），按结构长编码排列（上级在前）
     */
    public DynamicObjectCollection queryColByOrgAndStructProject(String selectFields, Collection<Long> orgIds,
            Long structProjectId) {
        // Sorting by long number puts a parent first, since its long number is a prefix of its
        // child's; e.g. 01 sorts before 01!02.
        return helper.queryOriginalCollection(selectFields,
                new QFilter[] {projectFilter(structProjectId), currentFilter(), new QFilter("adminorg", QCP.in, orgIds)},
                "structlongnumber");
    }

    /**
     * 结构项目中这些组织的已启用当前版本（平铺行），按结构长编码排列（上级在前）
     */
    public DynamicObjectCollection queryEnabledColByOrgAndStructProject(String selectFields, Collection<Long> orgIds,
            Long structProjectId) {
        return helper.queryOriginalCollection(selectFields, new QFilter[] {projectFilter(structProjectId), currentFilter(),
            new QFilter("adminorg", QCP.in, orgIds), new QFilter("enable", QCP.equals, "1")}, "structlongnumber");
    }

    /**
     * 结构项目中任一长编码之下（不含其本身）、组织不在 excludeOrgIds 内的一个当前版本下级，没有时为 null
     */
    public DynamicObject querySubDyBySLN(Collection<String> structLongNumbers, Collection<Long> excludeOrgIds,
            Long structProjectId) {
        // Returning early avoids calling the helper with no long-number condition, which would
        // leave subFilter null.
        if (structLongNumbers.isEmpty()) {
            return null;
        }
        QFilter subFilter = null;
        for (String structLongNumber : structLongNumbers) {
            // The trailing ! keeps the org itself out: for 01!02 the pattern 01!02!% matches
            // 01!02!05 but not 01!02 or 01!021.
            QFilter like = new QFilter("structlongnumber", QCP.like, structLongNumber + "!%");
            subFilter = subFilter == null ? like : subFilter.or(like);
        }
        // Only id, adminorg and structlongnumber are loaded, and the first row in long-number
        // order is returned.
        return helper.queryOne("id, adminorg, structlongnumber", new QFilter[] {projectFilter(structProjectId),
            currentFilter(), subFilter, new QFilter("adminorg", QCP.not_in, excludeOrgIds)}, "structlongnumber");
    }

    /**
     * 结构项目中的当前版本（平铺行），另加权限过滤及其他过滤条件（为 null 时不加），按 orderBys 排列
     */
    public DynamicObjectCollection queryValidColByStructProject(String selectFields, Long structProjectId,
            QFilter permQFilter, QFilter otherQFilter, String orderBys) {
        return helper.queryOriginalCollection(selectFields,
                new QFilter[] {projectFilter(structProjectId), currentFilter(), permQFilter, otherQFilter}, orderBys);
    }

    /**
     * 结构项目中长编码以所给长编码开头（即该组织及其下级）或组织在 orgIds 内的当前版本（平铺行）；
     * 两个集合都为 null 时为结构项目中的全部当前版本
     */
    public DynamicObject[] queryOriginStructInfoLikeStructNumOrOrgIds(String selectFields, List<String> structLongNumbers,
            Collection<Long> orgIds, long structProjectId, String orderBy) {
        QFilter rangeFilter = null;
        if (structLongNumbers != null || orgIds != null) {
            // A null collection is replaced by an empty one; adminorg in an empty list matches no
            // row, so when only long numbers are given, the long-number conditions alone select
            // rows.
            rangeFilter = new QFilter("adminorg", QCP.in, orgIds == null ? Collections.emptyList() : orgIds);
            for (String structLongNumber : structLongNumbers == null ? Collections.<String>emptyList()
                    : structLongNumbers) {
                // Each long number adds an exact match for the org itself and a ! pattern for its
                // descendants.
                rangeFilter.or(new QFilter("structlongnumber", QCP.equals, structLongNumber));
                rangeFilter.or(new QFilter("structlongnumber", QCP.like, structLongNumber + "!%"));
            }
        }
        return helper.queryOriginalArray(selectFields,
                new QFilter[] {projectFilter(structProjectId), currentFilter(), rangeFilter}, orderBy);
    }

    /**
     * 结构项目中的全部当前版本（平铺行），按 orderBy 排列
     */
    public DynamicObject[] queryStructInfoByStruct(String selectFields, long structProjectId, String orderBy) {
        return helper.queryOriginalArray(selectFields, new QFilter[] {projectFilter(structProjectId), currentFilter()},
                orderBy);
    }

    /**
     * 行政组织结构中，长编码含有任一结构编码（即该组织及其下级）的当前版本（平铺行）
     */
    public DynamicObject[] queryOriginStructInfoLikeStructNum(String selectFields, List<String> structNumbers) {
        // The starting condition matches no id, so rows come only from the patterns added below.
        QFilter likeFilter = new QFilter("id", QCP.in, Collections.emptyList());
        for (String structNumber : structNumbers) {
            // The four patterns find the code anywhere as a whole segment. For 01!02!03, code 02
            // matches only through %!02!%, code 03 only through %!03, and code 01 only through
            // 01!%, while a one-segment 02 matches by equality. Wrapping the code in ! keeps 02
            // from matching 021.
            likeFilter.or(new QFilter("structlongnumber", QCP.equals, structNumber));
            likeFilter.or(new QFilter("structlongnumber", QCP.like, structNumber + "!%"));
            likeFilter.or(new QFilter("structlongnumber", QCP.like, "%!" + structNumber));
            likeFilter.or(new QFilter("structlongnumber", QCP.like, "%!" + structNumber + "!%"));
        }
        return helper.queryOriginalArray(selectFields,
                new QFilter[] {projectFilter(ADMIN_STRUCT_PROJECT), currentFilter(), likeFilter});
    }

    /**
     * 这些组织在行政组织结构中今天有效的数据
     */
    public DynamicObject[] queryEffStructInfoByOrgId(String selectFields, Collection<Long> orgIds) {
        // Current version is not required here; instead the row must be valid today by its date
        // range.
        QFilter[] dateFilters = dateFilters(new Date());
        return helper.query(selectFields, new QFilter[] {projectFilter(ADMIN_STRUCT_PROJECT),
            new QFilter("adminorg", QCP.in, orgIds), dateFilters[0], dateFilters[1]});
    }

    /**
     * 组织在各结构项目中于该日期有效的数据
     */
    public DynamicObject[] queryHisEffStructInfoByOrgId(String selectFields, long orgBoId, Date date) {
        QFilter[] dateFilters = dateFilters(date);
        // There is no project filter, so rows from every structure project that hold this org on
        // that date are returned.
        return helper.query(selectFields,
                new QFilter[] {new QFilter("adminorg", QCP.equals, orgBoId), dateFilters[0], dateFilters[1]});
    }

    private static QFilter projectFilter(Long structProjectId) {
        return new QFilter("structproject", QCP.equals, structProjectId);
    }

    private static QFilter currentFilter() {
        return new QFilter("iscurrentversion", QCP.equals, "1");
    }

    /** bsed 不晚于该日期，且 bsled 为空或不早于该日期 */
    private static QFilter[] dateFilters(Date date) {
        // Both bounds are inclusive, and the or on bsled lets an open-ended row match any date
        // from its start.
        return new QFilter[] {new QFilter("bsed", QCP.less_equals, date),
            new QFilter("bsled", QCP.large_equals, date).or(QFilter.isNull("bsled"))};
    }
}
