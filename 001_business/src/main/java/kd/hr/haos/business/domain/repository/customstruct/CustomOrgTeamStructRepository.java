/*
 * Reads custom org structure rows in haos_customotstruct, each placing an org in a structure
 * project. Every query adds the shared valid-current-history filter, and the root-related methods
 * share rootFilter so that they agree on what a root is. Results come back as flat collections, as
 * id sets, or as an org-keyed map of entity objects.
 */
package kd.hr.haos.business.domain.repository.customstruct;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 自定义组织架构（haos_customotstruct）仓储；调用方通过 getRepository 共用一个实例。
 * 一行记录一个组织（orgteam）在一个架构方案（structproject）中的位置：上级组织 parentorgteam、
 * 结构长编码 structlongnumber；根组织的 isroot 为 "1"。只读有效的当前版本。
 */
public class CustomOrgTeamStructRepository {

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_customotstruct");

    private static class Instance {
        private static final CustomOrgTeamStructRepository INSTANCE = new CustomOrgTeamStructRepository();
    }

    public static CustomOrgTeamStructRepository getRepository() {
        return Instance.INSTANCE;
    }

    /**
     * 架构方案下的组织架构（平铺行），可再加权限条件和其他条件（都可为 null）
     */
    public DynamicObjectCollection queryValidColByStructProject(String selectFields, Long structProjectId,
            QFilter permQFilter, QFilter otherQFilter, String orderBys) {
        // The project condition always comes with the valid-current filter. The permission and
        // other conditions are added only when they are non-null.
        QFilter filter = new QFilter("structproject", QCP.equals, structProjectId)
                .and(QFilterHelper.createValidHisCurrentDataFilter());
        if (permQFilter != null) {
            filter.and(permQFilter);
        }
        if (otherQFilter != null) {
            filter.and(otherQFilter);
        }
        // orderBys is passed straight to the helper as the sort clause.
        return helper.queryOriginalCollection(selectFields, new QFilter[] {filter}, orderBys);
    }

    /**
     * 架构方案下指定组织的组织架构（平铺行）
     */
    public DynamicObjectCollection queryColByOrgAndStructProject(String selectFields, Collection<Long> orgTeamIds,
            Long structProjectId) {
        QFilter filter = new QFilter("structproject", QCP.equals, structProjectId)
                .and(new QFilter("orgteam", QCP.in, orgTeamIds))
                .and(QFilterHelper.createValidHisCurrentDataFilter());
        return helper.queryOriginalCollection(selectFields, new QFilter[] {filter});
    }

    /**
     * 架构方案的根组织架构，没有时返回 null
     */
    public DynamicObject getRootOrgTeamStruct(String selectFields, long structProjectId) {
        QFilter filter = new QFilter("structproject", QCP.equals, structProjectId)
                .and(rootFilter());
        // The root filter already carries the valid-current condition, so only the current root of
        // the project is looked up.
        return helper.queryOne(selectFields, new QFilter[] {filter});
    }

    /**
     * 组织是否为某架构方案的根组织
     */
    public boolean isRoot(long orgTeamId) {
        // Not limited to one project, so this is true when the org is root in any project.
        return helper.isExists(new QFilter("orgteam", QCP.equals, orgTeamId).and(rootFilter()));
    }

    /**
     * 组织中为根组织的那些
     */
    public Set<Long> filterRootOrgTeamIds(Collection<Long> orgTeamIds) {
        QFilter filter = new QFilter("orgteam", QCP.in, orgTeamIds).and(rootFilter());
        // Returned as a set, so an org that is root in several projects appears once.
        return helper.queryOriginalCollection("orgteam.id", new QFilter[] {filter}).stream()
                .map(row -> row.getLong("orgteam.id")).collect(Collectors.toSet());
    }

    /**
     * 组织的组织架构，返回 组织id -> 组织架构；一个组织有多行时取其一
     */
    public Map<Long, DynamicObject> queryByOrgTeamIds(String selectFields, Collection<Long> orgTeamIds) {
        // Not limited to a project, so an org placed in several projects has several matching
        // rows.
        QFilter filter = new QFilter("orgteam", QCP.in, orgTeamIds)
                .and(QFilterHelper.createValidHisCurrentDataFilter());
        DynamicObject[] orgTeamStructs = helper.query(selectFields, new QFilter[] {filter});
        Map<Long, DynamicObject> orgTeamStructMap = new HashMap<>(orgTeamStructs.length);
        for (DynamicObject orgTeamStruct : orgTeamStructs) {
            // putIfAbsent keeps the first row returned for each org, so which project's row is
            // kept depends on the query order.
            orgTeamStructMap.putIfAbsent(orgTeamStruct.getLong("orgteam.id"), orgTeamStruct);
        }
        return orgTeamStructMap;
    }

    private static QFilter rootFilter() {
        // A root is a row with isroot "1" among the valid current data. getRootOrgTeamStruct,
        // isRoot and filterRootOrgTeamIds all use this one definition.
        return new QFilter("isroot", QCP.equals, "1").and(QFilterHelper.createValidHisCurrentDataFilter());
    }
}
