/*
 * Builds display data for a batch of admin orgs at a given date: long names built up the parent
 * chain, and the name of the owning company. Long names are delegated to StaffCommonService, which
 * gets either its default parent lookup or a function that reads the parent from a chosen
 * structure project. Both batch methods return maps keyed by the ids passed in and leave out orgs
 * with no result.
 */
package kd.hr.haos.business.servicehelper;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.staff.service.StaffCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 行政组织的批量查询：组织长名称、所属公司。组织按行政组织id（haos_adminorgdetail）给出，名称取该日期有效的版本。
 */
public class OrgBatchBillHelper {

    private static final String ADMIN_ORG = "haos_adminorgdetail";

    private OrgBatchBillHelper() {
    }

    /**
     * 组织在该日期的长名称（从根组织起，以 "_" 连接）；结构方案id为空或不是数字时按行政组织的上级组织，
     * 否则按该结构方案中的上级组织（haos_adminorgstruct 在该日期有效的结构数据）。找不到的组织不在结果中。
     */
    public static Map<Long, String> getOrgLongNameByFid(Set<Long> orgIds, Date date, String structProjectId) {
        // Only an id that is all digits after trimming picks a structure project: " 12 " uses
        // project 12, while "", "abc" or "-5" fall back to the org's own parent.
        if (structProjectId == null || !structProjectId.trim().matches("\\d+")) {
            return StaffCommonService.getOrgNameMap(orgIds, date);
        }
        long projectId = Long.parseLong(structProjectId.trim());
        // Created once per batch and reused by the lookup function for every org.
        HRBaseServiceHelper structHelper = new HRBaseServiceHelper("haos_adminorgstruct");
        return StaffCommonService.getOrgNameMap(orgIds, date, org -> {
            // Structure rows are keyed by boid; when boid is 0 the org's own id is used instead.
            long boId = org.getLong("boid") == 0L ? org.getLong("id") : org.getLong("boid");
            QFilter filter = new QFilter("adminorg", QCP.equals, boId).and("structproject", QCP.equals, projectId);
            for (DynamicObject struct : structHelper.query(new QFilter[] {filter})) {
                // The first structure row whose range covers the date gives the parent; with a
                // null date the first row found is used whatever its range.
                if (date == null || StaffCommonService.inDateRange(struct, date)) {
                    return struct.getLong("parentorg.id");
                }
            }
            // 0 is returned when the org has no structure row in this project at the date.
            return 0L;
        });
    }

    /**
     * 一个组织的长名称，见 getOrgLongNameByFid；找不到时为空串
     */
    public static String getOrgLongName(long orgId, Date date, String structProjectId) {
        // A single-org wrapper: the singleton set means one lookup, and a missing org gives ""
        // instead of null.
        return getOrgLongNameByFid(Collections.singleton(orgId), date, structProjectId).getOrDefault(orgId, "");
    }

    /**
     * 各组织在该日期的所属公司名称；没有所属公司的组织不在结果中
     */
    public static Map<Long, String> getBelongCompanyByAdId(Set<Long> orgIds, Date date) {
        HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper(ADMIN_ORG);
        // orgIds must not be null; each org costs one queryOne plus one version lookup.
        Map<Long, String> result = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            DynamicObject org = adminOrgHelper.queryOne(orgId);
            if (org == null) {
                continue;
            }
            // Versions are looked up by boid, falling back to the given id when boid is 0.
            long boId = org.getLong("boid") == 0L ? orgId : org.getLong("boid");
            DynamicObject version = StaffCommonService.orgVersionAt(adminOrgHelper, boId, date);
            String company = version == null ? null : version.getString("belongcompany.name");
            // A null or empty company name leaves the org out rather than mapping it to an empty
            // string.
            if (HRStringUtils.isNotEmpty(company)) {
                result.put(orgId, company);
            }
        }
        return result;
    }
}
