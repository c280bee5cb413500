/*
 * Expands a set of org ids inside one structure project at a given date into the org ids returned
 * by a second, long-number-based history query; the import save operation calls it for the rows it
 * puts in its change type 1040 set.
 */
package kd.hr.haos.opplugin.web.structproject;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.orgteam.OTStructRepository;
import kd.hr.haos.common.util.OrgDateTimeUtil;

public class OtherStructProjectOrgImportHelper {

    /**
     * An empty input returns a new empty set without querying; otherwise both repository calls use
     * the same date, the BSLED constant and the project id, so the two lookups read the same point
     * in time.
     */
    public static Set<Long> getAllSubOrg(Set<Long> orgIds, long structProjectId, Date effectDate) {
        if (CollectionUtils.isEmpty(orgIds)) {
            return new HashSet<>();
        }
        DynamicObjectCollection structLongNumberCol = OTStructRepository.getInstance()
                .queryHisColByBoDate(orgIds, effectDate, OrgDateTimeUtil.BSLED, structProjectId);
        //按是否属于传入组织拆分长编码
        Map<Boolean, Set<String>> booleanMap = structLongNumberCol.stream()
                .collect(Collectors.groupingBy(struct -> orgIds.contains(struct.getLong("orgteam.id")),
                        Collectors.mapping(struct -> struct.getString("structlongnumber"),
                                Collectors.toSet())));
        // groupingBy creates a key only for a partition that has rows, so when every returned row
        // belongs to a passed org (or none does) the FALSE (or TRUE) entry is null, and that null
        // is what reaches queryHisColBySLN.
        DynamicObjectCollection structCol = OTStructRepository.getInstance()
                .queryHisColBySLN(booleanMap.get(Boolean.TRUE),
                        booleanMap.get(Boolean.FALSE), effectDate,
                        OrgDateTimeUtil.BSLED, Collections.singletonList(structProjectId));
        // Ids are collected into a set, so an org that appears in several returned rows is
        // reported once.
        return structCol.stream().map(struct -> struct.getLong("orgteam.id")).collect(Collectors.toSet());
    }
}
