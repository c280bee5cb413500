/*
 * Computes per-row staffing totals for the selected rows of a form's data. The constructor picks
 * the field suffixes from the cycle id: twelve monthly suffixes for 1010, otherwise one yearly
 * suffix. buildSummary reads three child entry collections of each selected row. For each suffix
 * it sums one prefixed field per collection and keeps the largest of the three sums under a
 * "b"-prefixed key.
 */
package kd.hr.haos.formplugin.web.staff.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;

public class StaffSummaryCalcService {
    /**
     * Rows looked up by the indexes passed to buildSummary; an index outside this collection
     * throws.
     */
    private DynamicObjectCollection data;
    private List<String> summaryFieldList = Lists.newArrayListWithExpectedSize(16);

    public StaffSummaryCalcService(long staffCycleId, DynamicObjectCollection data) {
        this.data = data;

        // For 1010 the suffixes are monthstaff1 to monthstaff12, so each summarized row gets
        // twelve keys; any other id gives only yearstaff.
        if (staffCycleId == 1010L) {
            // 月度
            for (int i = 1; i <= 12; i++) {
                summaryFieldList.add("monthstaff" + i);
            }
        } else {
            summaryFieldList.add("yearstaff");
        }
    }

    /**
     * Returns a map from row index to field totals. Rows whose three entry collections are all
     * empty get no map entry at all, rather than zeros.
     */
    public Map<Integer, Map<String, Long>> buildSummary(int[] selectedRows) {
        Map<Integer, Map<String, Long>> result = Maps.newHashMapWithExpectedSize(16);
        for (int selectedRow : selectedRows) {
            DynamicObject dynamicObject = (DynamicObject) data.get(selectedRow);
            DynamicObjectCollection positionInfos = dynamicObject.getDynamicObjectCollection("centryentity");
            DynamicObjectCollection jobInfos = dynamicObject.getDynamicObjectCollection("dentryentity");
            DynamicObjectCollection laborInfos = dynamicObject.getDynamicObjectCollection("eentryentity");

            if (CollectionUtils.isEmpty(positionInfos) && CollectionUtils.isEmpty(jobInfos) && CollectionUtils.isEmpty(laborInfos)) {
                continue;
            }

            Map<String, Long> fieldInfoMap = Maps.newHashMapWithExpectedSize(16);

            for (String property : summaryFieldList) {
                // Null field values are filtered out before getLong, so blank cells count as
                // nothing. An empty collection contributes 0.
                long positionSummary = CollectionUtils.isEmpty(positionInfos)? 0L :
                        positionInfos.stream()
                        .filter(dyn -> dyn.get("c" + property) != null)
                        .mapToLong(dyn -> dyn.getLong("c" + property))
                        .sum();

                long jobSummary = CollectionUtils.isEmpty(jobInfos)? 0L :
                        jobInfos.stream()
                        .filter(dyn -> dyn.get("d" + property) != null)
                        .mapToLong(dyn -> dyn.getLong("d" + property))
                        .sum();

                long laborSummary = CollectionUtils.isEmpty(laborInfos)? 0L :
                        laborInfos.stream()
                        .filter(dyn -> dyn.get("e" + property) != null)
                        .mapToLong(dyn -> dyn.getLong("e" + property))
                        .sum();

                // Takes the maximum of the three collection totals, not their sum. For example,
                // c=5, d=3 and e=7 store 7 under "bmonthstaff1".
                fieldInfoMap.put("b" + property, Math.max(Math.max(positionSummary, jobSummary), laborSummary));
            }

            result.put(selectedRow, fieldInfoMap);
        }

        return result;
    }
}
