/*
 * Lookups for virtual orgs and structure projects: which in-progress change bills already use
 * given org numbers, which orgs a structure project holds, an org with its subtree in a project,
 * and a filter for the current user's org permission. Structure queries go through the shared
 * HRAdminOrgStructRepository and read only adminorg.id or structlongnumber. The bill check runs
 * plain SQL on the hr route. Results come back as sets, so duplicate ids fold together.
 */
package kd.hr.haos.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.haos.business.domain.repository.adorg.HRAdminOrgStructRepository;
import kd.hr.haos.business.util.HAOSPermUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;

/**
 * 虚拟组织及结构项目中组织的相关查询
 */
public class VirtualOrgHelper {

    private static final String APP_ID = "homs";

    /** 结构项目中组织的权限业务对象 */
    private static final String STRUCT_ORG_ENTITY = "haos_structorgdetail";

    /** 查询权限项 */
    private static final String QUERY_PERM_ITEM = "47150e89000000ac";

    /**
     * Separates levels in structlongnumber, so a prefix search can reach descendants without
     * matching siblings whose numbers merely begin the same way.
     */
    private static final String STRUCT_SEPARATOR = "!";

    /**
     * 在途的组织调整单（单据状态 B、D）中带组织编码的分录（调整场景 1010、1030）
     */
    private static final String PROCESS_BILL_SQL = "select o.fbillno, e.fnumber from t_homs_orgchgbill o"
            + " join t_homs_orgchgbillentry e on o.fid = e.fid"
            + " where o.fbillstatus in (?, ?) and e.fchangesceneid in (?, ?) and e.fnumber in (%s)";

    private VirtualOrgHelper() {
    }

    /**
     * 在途组织调整单中已使用这些组织编码的单据编号；没有时为空集合
     */
    public static Set<String> checkProcessNumber(Set<String> numbers) {
        Set<String> billNos = new LinkedHashSet<>();
        if (numbers == null || numbers.isEmpty()) {
            return billNos;
        }
        // One placeholder per number: three numbers make "?, ?, ?" inside the in list.
        String sql = String.format(PROCESS_BILL_SQL, String.join(", ", Collections.nCopies(numbers.size(), "?")));
        // Parameters must follow the placeholder order: the two statuses, then the two scenes,
        // then the numbers in the set's iteration order.
        List<Object> params = new ArrayList<>(Arrays.asList("B", "D", 1010L, 1030L));
        params.addAll(numbers);
        // try-with-resources closes the dataset even when reading a row fails.
        try (DataSet dataSet = DB.queryDataSet("VirtualOrgHelper.checkProcessNumber", DBRoute.of("hr"), sql,
                params.toArray())) {
            for (Row row : dataSet) {
                // A bill with several matching entries appears once, and the linked set keeps
                // first-seen order.
                billNos.add(row.getString("fbillno"));
            }
        }
        return billNos;
    }

    /**
     * 结构项目中（当前版本）满足搜索条件的组织；搜索条件是组织上的条件，为 null 时不加
     */
    public static Set<Long> getStructOrgSet(Long structProjectId, QFilter searchFilter) {
        // The search fields are org fields, so each is prefixed with adminorg. to apply to the
        // structure row's org: name becomes adminorg.name.
        QFilter orgFilter = searchFilter == null ? null
                : QFilterHelper.createConvertedFieldFilter(searchFilter, field -> "adminorg." + field);
        return orgIds(HRAdminOrgStructRepository.getInstance()
                .queryOriginalByStructProject("adminorg.id", structProjectId, null, orgFilter));
    }

    /**
     * 组织本身及其在结构项目中于该日期的全部下级组织；组织不在结构中时只有组织本身
     *
     * @param orgBoId 组织boid
     */
    public static Set<Long> getSubOrgSet(Long orgBoId, Long structProjectId, Date effectDate) {
        HRAdminOrgStructRepository repository = HRAdminOrgStructRepository.getInstance();
        Set<Long> result = new LinkedHashSet<>();
        // Added first so the org is returned even when it has no structure row at the date.
        result.add(orgBoId);
        QFilter ownFilter = new QFilter("adminorg.id", QCP.equals, orgBoId);
        // Each structure row of the org is walked; if there are several, their subtrees are
        // merged.
        for (DynamicObject own : repository.queryOriginalByStructProject("structlongnumber", structProjectId,
                effectDate, ownFilter)) {
            // Long number "A!B" matches "A!B!%": every deeper level at once, but not "A!BC" and
            // not the org itself.
            QFilter subFilter = new QFilter("structlongnumber", QCP.like,
                    own.getString("structlongnumber") + STRUCT_SEPARATOR + "%");
            result.addAll(orgIds(repository.queryOriginalByStructProject("adminorg.id", structProjectId, effectDate,
                    subFilter)));
        }
        return result;
    }

    /**
     * 加上当前用户在结构项目中有查询权限的组织（boid）的过滤条件；有全部权限时不加
     */
    public static void setPermFilter(List<QFilter> filters, Long structProjectId) {
        // Asks the HR permission service for the orgs the current user may query on the
        // structure-org entity, scoped to this structure project.
        AuthorizedOrgResult authorized = (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService("hrcs",
                "IHRCSBizDataPermissionService", "getUserAdminOrgs",
                new Object[] {RequestContext.get().getCurrUserId(), APP_ID, STRUCT_ORG_ENTITY, QUERY_PERM_ITEM, "boid",
                    HAOSPermUtils.getStructProjectCustomInParam("boid", structProjectId)});
        // With full permission nothing is added, so the list stays unrestricted.
        if (!authorized.isHasAllOrgPerm()) {
            filters.add(new QFilter("boid", QCP.in, authorized.getHasPermOrgs()));
        }
    }

    /**
     * Maps structure rows to their org ids.
     */
    private static Set<Long> orgIds(DynamicObject[] structs) {
        return Arrays.stream(structs).map(struct -> struct.getLong("adminorg.id")).collect(Collectors.toSet());
    }
}
