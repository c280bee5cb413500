/*
 * Saves or deletes staffing records and rebuilds their three kinds of detail rows from the
 * records' entries. saveStaffInfo saves the records, removes their existing details through
 * deleteDetails, then builds new details with the build methods and copyControlAndCounts and saves
 * them in three batches. deleteStaffInfo removes the details before the records. Because details
 * reuse entry-row ids and are dropped first, saving a record again replaces its details rather
 * than adding more.
 */
package kd.hr.haos.business.application.impl.staff;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.application.staff.IStaffInfoApplication;
import kd.hr.haos.business.service.staff.helper.StaffEntryHelperEnum;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 编制信息的保存与删除。编制明细按 staff 关联编制信息：使用组织分录（bentryentity）的每行对应一条使用组织明细
 * （haos_useorgdetail），其下岗位（c）、职位（d）、用工关系类型（e）分录的每行对应一条多维编制明细
 * （haos_muldimendetail），行政组织编制分录（aentryentity）的每行对应一条行政组织编制明细（haos_dutyorgdetail）；
 * 明细的 id 即分录行 id，字段为分录字段去掉前缀，新生成的明细为生效（datastatus 1）、启用的数据。
 * 使用组织明细的应编组织（dutyorg）为其本级或最近的上级中有行政组织编制分录的组织。
 */
public class StaffInfoApplicationImpl implements IStaffInfoApplication, OrgStaffConstants {
    /**
     * Each prefix selects an entry under a use-org row, named prefix + entryentity, and is also
     * the prefix its field names carry.
     */
    private static final String[] DIMENSION_PREFIXES = {"c", "d", "e"};

    private final HRBaseServiceHelper staffHelper = new HRBaseServiceHelper("haos_staff");
    private final HRBaseServiceHelper useOrgDetailHelper = new HRBaseServiceHelper("haos_useorgdetail");
    private final HRBaseServiceHelper mulDimenDetailHelper = new HRBaseServiceHelper("haos_muldimendetail");
    private final HRBaseServiceHelper dutyOrgDetailHelper = new HRBaseServiceHelper("haos_dutyorgdetail");

    @Override
    public void saveStaffInfo(DynamicObject[] staffDyns) {
        if (staffDyns.length == 0) {
            return;
        }
        staffHelper.save(staffDyns);
        // Old details are removed by staff id before any are rebuilt, so the new details, which
        // reuse the same entry-row ids, do not collide with stored ones.
        deleteDetails(staffDyns);
        List<DynamicObject> useOrgDetails = new ArrayList<>(16);
        List<DynamicObject> dimensionDetails = new ArrayList<>(16);
        List<DynamicObject> dutyOrgDetails = new ArrayList<>(16);
        for (DynamicObject staffDyn : staffDyns) {
            // Duty-org ids are gathered for this record first, because the use-org loop below
            // needs the full set to pick each row's duty org.
            Set<Long> dutyOrgIds = new HashSet<>(16);
            for (DynamicObject dutyOrgRow : staffDyn.getDynamicObjectCollection("aentryentity")) {
                dutyOrgDetails.add(buildDutyOrgDetail(staffDyn, dutyOrgRow));
                dutyOrgIds.add(dutyOrgRow.getLong("adutyorg.id"));
            }
            // Index of use-org rows by row id, used to follow pid up to the parent row; on a
            // duplicate id the first row is kept.
            Map<Long, DynamicObject> useOrgRowById = staffDyn.getDynamicObjectCollection("bentryentity").stream()
                    .collect(Collectors.toMap(row -> row.getLong("id"), row -> row, (a, b) -> a));
            // Sequence counts the use-org rows of one record from 0 in entry order; each dimension
            // entry restarts its own count at 0 for every use-org row.
            int sequence = 0;
            for (DynamicObject useOrgRow : staffDyn.getDynamicObjectCollection("bentryentity")) {
                DynamicObject useOrgDetail = buildUseOrgDetail(staffDyn, useOrgRow, sequence++);
                // Walks from the row up its pid chain within this record and stops at the first
                // row whose org has a duty-org row. E.g. with rows A, B (pid A) and C (pid B), and
                // only A's org in the duty set, for C the walk checks C, then B, then A, and sets
                // dutyorg to A's org. A pid with no row in the index ends the walk and leaves
                // dutyorg unset.
                for (DynamicObject row = useOrgRow; row != null; row = useOrgRowById.get(row.getLong("pid"))) {
                    if (dutyOrgIds.contains(row.getLong("buseorg.id"))) {
                        useOrgDetail.set("dutyorg", row.getLong("buseorg.id"));
                        break;
                    }
                }
                useOrgDetails.add(useOrgDetail);
                for (String prefix : DIMENSION_PREFIXES) {
                    int dimensionSequence = 0;
                    for (DynamicObject dimensionRow : useOrgRow.getDynamicObjectCollection(prefix + "entryentity")) {
                        dimensionDetails.add(buildDimensionDetail(staffDyn, useOrgRow, dimensionRow, prefix, dimensionSequence++));
                    }
                }
            }
        }
        // Details are saved in one batch per entity only after every record has been processed.
        useOrgDetailHelper.save(useOrgDetails.toArray(new DynamicObject[0]));
        mulDimenDetailHelper.save(dimensionDetails.toArray(new DynamicObject[0]));
        dutyOrgDetailHelper.save(dutyOrgDetails.toArray(new DynamicObject[0]));
    }

    @Override
    public void deleteStaffInfo(DynamicObject[] staffDyns) {
        if (staffDyns.length == 0) {
            return;
        }
        deleteDetails(staffDyns);
        // Details go first; the records are then deleted by their primary-key values.
        staffHelper.delete(Arrays.stream(staffDyns).map(DynamicObject::getPkValue).toArray());
    }

    private void deleteDetails(DynamicObject[] staffDyns) {
        // One in-filter on the staff field covers all records, so each detail entity gets a single
        // delete.
        List<Long> staffIds = Arrays.stream(staffDyns).map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
        QFilter[] staffFilter = new QFilter[] {new QFilter("staff", QCP.in, staffIds)};
        useOrgDetailHelper.deleteByFilter(staffFilter);
        mulDimenDetailHelper.deleteByFilter(staffFilter);
        dutyOrgDetailHelper.deleteByFilter(staffFilter);
    }

    private DynamicObject buildDutyOrgDetail(DynamicObject staffDyn, DynamicObject dutyOrgRow) {
        DynamicObject detail = dutyOrgDetailHelper.generateEmptyDynamicObject();
        detail.set("id", dutyOrgRow.getLong("id"));
        detail.set("staff", staffDyn.getLong("id"));
        detail.set("dutyorg", dutyOrgRow.getDynamicObject("adutyorg"));
        // Counts and strategies are copied as they are, without the null check that
        // copyControlAndCounts applies to cycle counts.
        detail.set("staffcount", dutyOrgRow.get("astaffcount"));
        detail.set("distributable", dutyOrgRow.get("adistributable"));
        detail.set("controlstrategy", dutyOrgRow.getString("acontrolstrategy"));
        detail.set("elasticcontrol", dutyOrgRow.getString("aelasticcontrol"));
        detail.set("elasticcount", dutyOrgRow.get("aelasticcount"));
        detail.set("enable", "1");
        detail.set("datastatus", "1");
        return detail;
    }

    private DynamicObject buildUseOrgDetail(DynamicObject staffDyn, DynamicObject useOrgRow, int sequence) {
        DynamicObject detail = useOrgDetailHelper.generateEmptyDynamicObject();
        detail.set("id", useOrgRow.getLong("id"));
        detail.set("staff", staffDyn.getLong("id"));
        detail.set("useorg", useOrgRow.getDynamicObject("buseorg"));
        detail.set("useorgbo", useOrgRow.getLong("buseorg.boid"));
        detail.set("pid", useOrgRow.getLong("pid"));
        detail.set("sequence", sequence);
        // Each selected dimension becomes a new staffdimension row holding the same fbasedataid.
        for (DynamicObject dimension : useOrgRow.getDynamicObjectCollection("bstaffdimension")) {
            detail.getDynamicObjectCollection("staffdimension").addNew().set("fbasedataid", dimension.get("fbasedataid"));
        }
        copyControlAndCounts(useOrgRow, "b", detail);
        return detail;
    }

    private DynamicObject buildDimensionDetail(DynamicObject staffDyn, DynamicObject useOrgRow, DynamicObject dimensionRow,
            String prefix, int sequence) {
        DynamicObject detail = mulDimenDetailHelper.generateEmptyDynamicObject();
        detail.set("id", dimensionRow.getLong("id"));
        detail.set("staff", staffDyn.getLong("id"));
        detail.set("useorg", useOrgRow.getDynamicObject("buseorg"));
        detail.set("sequence", sequence);
        // The field name comes from StaffEntryHelperEnum for this prefix, so the row field carries
        // the prefix while the detail field does not.
        String keyField = StaffEntryHelperEnum.getKeyFieldByPrefix(prefix);
        // 主字段为基础资料；只设置了其 id 属性（如 cdutyworkrole_id）的分录行取该 id
        long keyId = dimensionRow.getLong(prefix + keyField + ".id");
        detail.set(keyField, keyId != 0L ? keyId : dimensionRow.getLong(prefix + keyField + "_id"));
        copyControlAndCounts(dimensionRow, prefix, detail);
        return detail;
    }

    /**
     * 管控标准（控编方式、弹性方式、弹性额度）及已录入的各周期编制数；明细为启用的生效数据
     */
    private static void copyControlAndCounts(DynamicObject row, String prefix, DynamicObject detail) {
        detail.set("controlstrategy", row.getString(prefix + "controlstrategy"));
        detail.set("elasticcontrol", row.getString(prefix + "elasticcontrol"));
        detail.set("elasticcount", row.get(prefix + "elasticcount"));
        // Cycle fields come from the implemented OrgStaffConstants; a null row value leaves the
        // field as generateEmptyDynamicObject created it.
        for (String cycleField : COMMON_CYCLE_FIELD) {
            Object count = row.get(prefix + cycleField);
            if (count != null) {
                detail.set(cycleField, count);
            }
        }
        detail.set("enable", "1");
        detail.set("datastatus", "1");
    }
}
