/*
 * Caches, per org boid, the name of the company the org belongs to, so tree nodes can show it as a
 * suffix. The two beforeEncapsulation methods collect boids and run one query through prepare.
 * That query keeps only company- and area-type orgs valid on the given date. The two
 * createCompanySuffix methods then only read the cache, so they return null for any org not yet
 * prepared. The map lives as long as the instance and accumulates entries across calls.
 */
package kd.hr.haos.formplugin.web.adminorg.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 组织树节点名称的企业后缀：公司、区域类型（行政组织类型标准）的组织，节点名称后显示其所属公司的名称。
 * 先按查询日期准备一批组织（以 boid 为键）的后缀，再逐个节点取用；所属公司为自身或为空时没有后缀。
 */
public class TreeNodeNameSetter {

    private static final String ADMIN_ORG = "haos_adminorgdetail";

    /** 组织 boid 与所属公司名称 */
    private final Map<Long, String> companySuffixMap = new HashMap<>(16);

    /**
     * 准备单个组织（如根节点）的企业后缀
     */
    public void beforeEncapsulationNode(DynamicObject dyn, Date date) {
        if (dyn != null) {
            // A single org still goes through the batch query, as a one-element list.
            prepare(Collections.singletonList(dyn.getLong("boid")), date);
        }
    }

    /**
     * 准备一批树节点数据（各行以 boid 标识组织）的企业后缀
     */
    public void beforeEncapsulationTreeMap(DynamicObjectCollection dyColl, Date date) {
        // Returning early avoids running the query with an empty in-list.
        if (dyColl == null || dyColl.isEmpty()) {
            return;
        }
        List<Long> boIds = new ArrayList<>(dyColl.size());
        dyColl.forEach(dyn -> boIds.add(dyn.getLong("boid")));
        prepare(boIds, date);
    }

    /**
     * 组织的企业后缀，没有时为 null
     */
    public String createCompanySuffix(DynamicObject dyn) {
        return dyn == null ? null : companySuffixMap.get(dyn.getLong("boid"));
    }

    /**
     * 树节点（以 boid 标识组织）的企业后缀，没有时为 null
     */
    public String createCompanySuffix(Map<String, String> nodeMap) {
        // Tree node maps carry boid as text. Only an optional minus sign followed by digits is
        // accepted, so "12a" or an empty string returns null rather than reaching Long.valueOf.
        String boId = nodeMap == null ? null : nodeMap.get("boid");
        if (boId == null || !boId.matches("-?\\d+")) {
            return null;
        }
        return companySuffixMap.get(Long.valueOf(boId));
    }

    /**
     * 查询日期（为空或为今天时取当前版本）有效的公司、区域类型组织，记下其所属公司名称
     */
    private void prepare(Collection<Long> boIds, Date date) {
        QFilter boIdFilter = new QFilter("boid", QCP.in, boIds);
        QFilter typeFilter = new QFilter("adminorgtype.adminorgtypestd.id", QCP.in,
            AdminOrgConstants.ADMIN_ORG_TYPE_COMPANY_AND_AREA);
        // Only boid and belongcompany are loaded, which is all the suffix needs.
        DynamicObject[] orgs = new HRBaseServiceHelper(ADMIN_ORG).query("boid,belongcompany",
            new QFilter[] {boIdFilter, typeFilter, versionFilter(date)});
        for (DynamicObject org : orgs) {
            DynamicObject company = org.getDynamicObject("belongcompany");
            long boId = org.getLong("boid");
            // A company that is the org itself, matched by either its boid or its id, gives no
            // suffix. For example, org 500 with belongcompany 500 is removed from the map, while
            // belongcompany 600 named ACME stores ACME under 500.
            if (company != null && company.getLong("boid") != boId && company.getLong("id") != boId) {
                companySuffixMap.put(boId, company.getString("name"));
            } else {
                companySuffixMap.remove(boId);
            }
        }
    }

    private static QFilter versionFilter(Date date) {
        LocalDate today = LocalDate.now();
        // The date is compared as a calendar day in the system time zone. Null or today selects
        // the current version; any other day selects a version whose bsed and bsled enclose it.
        if (date == null || date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().isEqual(today)) {
            return new QFilter("iscurrentversion", QCP.equals, "1");
        }
        // Both bounds are inclusive: for 2020-06-30, a version running from 2020-01-01 to
        // 2020-06-30 matches.
        return new QFilter("bsed", QCP.less_equals, date).and(new QFilter("bsled", QCP.large_equals, date));
    }
}
