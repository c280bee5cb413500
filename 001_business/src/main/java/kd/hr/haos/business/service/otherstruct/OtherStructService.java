/*
 * Applies one OtherStructEntity to the stored structure of a structure project. saveOtherStruct
 * runs three steps in order: virtual orgs first, then the admin-org copy, then the org-team copy,
 * with both copies going through the same saveStruct routine under different field names.
 * saveStruct loads the project's current rows and its effective history rows, then applies each
 * change to an in-memory map keyed by org id. It recomputes long numbers and levels, and then
 * writes closed rows, changed current rows and effective history copies. structNumberMap is shared
 * by both copies, so the second copy only loads the numbers the first did not.
 */
package kd.hr.haos.business.service.otherstruct;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;
import kd.hr.haos.business.service.otherstruct.model.OtherStructEntity;
import kd.hr.haos.business.service.otherstruct.model.OtherStructVO;
import kd.hr.haos.common.constants.changetransaction.ChangeTransactionConstants;
import kd.hr.haos.common.util.OrgDateTimeUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 保存一次结构方案调整（OtherStructEntity）。
 * <p>
 * 组织架构同时写入按行政组织（haos_adminorgstruct：adminorg、parentorg）与按组织团队
 * （haos_adminorgstructure：orgteam、parentorgteam，组织团队id即行政组织boid）的两份，规则相同：
 * <ul>
 * <li>新增、调整上级、变更信息：组织在方案中的当前组织架构取 VO 的上级（null 或 0 为根）及方案状态 enable；</li>
 * <li>停用：组织退出方案，其当前组织架构失效（bsled 为生效日期前一天，不再是当前版本）；</li>
 * <li>已启用的方案保留历史：有变化的组织架构在生效日期前已生效时失效旧版本、从生效日期起新建当前版本；
 * 待启用方案（enable 为 "10"）直接修改，停用直接删除；deleteFlag 为 TRUE 时停用也直接删除；</li>
 * <li>deleteAll 为 TRUE 时先删除方案的全部组织架构；</li>
 * <li>最后按上级关系重算方案内各当前组织架构的结构长编码（各级行政组织的结构编码以“!”连接）和层级；</li>
 * <li>历史模型在每个当前版本旁保留一个内容相同的已生效历史版本（不是当前版本，数据状态为已生效），随当前版本写入，
 * 组织退出方案时删除。</li>
 * </ul>
 * 虚拟组织（dyList）先于组织架构保存为已生效的虚拟行政组织。
 */
public class OtherStructService {

    private static final String ADMIN_ORG_STRUCT = "haos_adminorgstruct";

    private static final String ORG_TEAM_STRUCT = "haos_adminorgstructure";

    private static final String ADMIN_ORG = "haos_adminorgdetail";

    /**
     * Enable value that marks a pending plan; its rows are edited in place or deleted and are
     * never versioned.
     */
    private static final String PENDING_ENABLE = "10";

    /**
     * Joins structure numbers into long numbers; level counting splits on the same character.
     */
    private static final String SEPARATOR = "!";

    private final OtherStructEntity otherStructEntity;

    /**
     * Truncated to the day in the constructor; used as the default start of each change and as the
     * start of versions created by long-number changes.
     */
    private final Date effectDate;

    /** 行政组织id -> 结构编码 */
    private final Map<Long, String> structNumberMap = new HashMap<>(16);

    public OtherStructService(OtherStructEntity otherStructEntity) {
        this.otherStructEntity = otherStructEntity;
        Date date = otherStructEntity.getEffectDate();
        // A null date means today; truncating to the day keeps comparisons with the stored bsed
        // day-based.
        this.effectDate = HRDateTimeUtils.truncateDate(date == null ? new Date() : date);
    }

    public void saveOtherStruct() {
        saveVirtualOrgs();
        saveStruct(ADMIN_ORG_STRUCT, "adminorg", "parentorg");
        saveStruct(ORG_TEAM_STRUCT, "orgteam", "parentorgteam");
    }

    private String getEnable() {
        String enable = otherStructEntity.getEnable();
        // An empty enable value is written as 1.
        return HRStringUtils.isEmpty(enable) ? "1" : enable;
    }

    private boolean isPending() {
        return PENDING_ENABLE.equals(getEnable());
    }

    /**
     * 虚拟组织保存为已生效的当前版本行政组织（主键为 orgid）；编码、名称、描述、组织体系管理组织取自快照
     */
    private void saveVirtualOrgs() {
        // With no virtual orgs there is nothing to save, so the helper is never created.
        if (otherStructEntity.getDyList().isEmpty()) {
            return;
        }
        HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper(ADMIN_ORG);
        for (DynamicObject virtualOrg : otherStructEntity.getDyList()) {
            long orgId = virtualOrg.getLong("orgid");
            // Loading by orgid first makes a repeat save update the same row instead of inserting
            // a second one.
            DynamicObject orgDy = adminOrgHelper.loadDynamicObject(orgId);
            if (orgDy == null) {
                orgDy = adminOrgHelper.generateEmptyDynamicObject();
                // A new row takes orgid as its primary key.
                orgDy.set("id", orgId);
            }
            orgDy.set("number", virtualOrg.get("number"));
            orgDy.set("name", virtualOrg.get("name"));
            orgDy.set("description", virtualOrg.get("description"));
            orgDy.set("org", virtualOrg.get("org"));
            orgDy.set("isvirtualorg", Boolean.TRUE);
            orgDy.set("datastatus", "1");
            orgDy.set("iscurrentversion", Boolean.TRUE);
            // The fields below are filled only when blank, so values already stored on an existing
            // row survive a re-save.
            if (orgDy.getLong("boid") == 0L) {
                orgDy.set("boid", orgId);
            }
            if (HRStringUtils.isEmpty(orgDy.getString("enable"))) {
                orgDy.set("enable", "1");
            }
            if (HRStringUtils.isEmpty(orgDy.getString("structnumber"))) {
                orgDy.set("structnumber", orgDy.getString("number"));
            }
            // A row without a start becomes valid from the effective date with the open end BSLED.
            if (orgDy.getDate("bsed") == null) {
                orgDy.set("bsed", effectDate);
                orgDy.set("bsled", OrgDateTimeUtil.BSLED);
            }
            if (orgDy.getDate("establishmentdate") == null) {
                orgDy.set("establishmentdate", effectDate);
            }
            // Each org is saved on its own, with one call per row.
            adminOrgHelper.saveOne(orgDy);
        }
    }

    private void saveStruct(String entityName, String orgField, String parentField) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        long structProjectId = otherStructEntity.getStructProjectId();
        QFilter projectFilter = new QFilter("structproject", QCP.equals, structProjectId);
        // Runs before the queries below, so they read the project as it stands after the delete.
        if (otherStructEntity.isDeleteAll()) {
            helper.deleteByFilter(new QFilter[] {projectFilter});
        }
        // Insertion-ordered map from org id to current row; every change is applied to this
        // working copy, and it later feeds the long-number recomputation.
        Map<Long, DynamicObject> currentMap = new LinkedHashMap<>(16);
        QFilter currentFilter = new QFilter("iscurrentversion", QCP.equals, Boolean.TRUE);
        for (DynamicObject row : helper.query("", new QFilter[] {projectFilter, currentFilter})) {
            currentMap.put(row.getLong(orgField + ".id"), row);
        }
        // Effective history rows are the rows that are not current and have data status 1; if an
        // org has several, the last one read is kept.
        Map<Long, DynamicObject> effectMap = new HashMap<>(16);
        QFilter effectFilter = new QFilter("iscurrentversion", QCP.equals, Boolean.FALSE).and("datastatus", QCP.equals, "1");
        for (DynamicObject row : helper.query("", new QFilter[] {projectFilter, effectFilter})) {
            effectMap.put(row.getLong(orgField + ".id"), row);
        }
        Set<Long> removedOrgIds = new HashSet<>(16);
        List<DynamicObject> closedRows = new ArrayList<>(16);
        // removedOrgIds, closedRows and changedOrgIds collect what is written after the loop.
        Set<Long> changedOrgIds = new HashSet<>(16);
        for (OtherStructVO vo : otherStructEntity.getOtherStructVOs()) {
            if (vo.getOrgId() == null) {
                continue;
            }
            long orgId = vo.getOrgId();
            // Each change may carry its own start date, truncated to the day; otherwise the batch
            // effective date is used.
            Date startDate = vo.getStartDate() == null ? effectDate : HRDateTimeUtils.truncateDate(vo.getStartDate());
            DynamicObject row = currentMap.get(orgId);
            // A disable only acts on an org that has a current row; disabling an org absent from
            // the plan does nothing.
            if (ChangeTransactionConstants.DISABLE.equals(vo.getChangeTypeId())) {
                if (row != null) {
                    currentMap.remove(orgId);
                    // Dropping the org from the changed set stops a row added earlier in this
                    // batch from being saved; adding it to the removed set queues its effective
                    // history copy for deletion.
                    changedOrgIds.remove(orgId);
                    removedOrgIds.add(orgId);
                    removeRow(helper, row, startDate, closedRows);
                }
                continue;
            }
            long parentId = vo.getParentId() == null ? 0L : vo.getParentId();
            // Same parent and same enable means there is nothing to write, so a change that leaves
            // both untouched creates no version.
            if (row != null && row.getLong(parentField + ".id") == parentId
                    && getEnable().equals(row.getString("enable"))) {
                continue;
            }
            if (row == null) {
                row = newRow(helper, orgField, orgId, startDate);
            } else if (keepsHistory(row, startDate)) {
                row = newVersion(row, startDate, closedRows);
            }
            // Parent id 0 is stored as no parent.
            row.set(parentField, parentId == 0L ? null : parentId);
            row.set("enable", getEnable());
            currentMap.put(orgId, row);
            changedOrgIds.add(orgId);
            // A later change for an org disabled earlier in the batch brings it back, so its
            // effective history copy is no longer deleted.
            removedOrgIds.remove(orgId);
        }
        // Snapshot taken before recomputation: resetLongNumbers may swap in new versions, and the
        // identity check below finds the rows they replaced so those are saved as closed.
        Map<Long, DynamicObject> beforeResetMap = new HashMap<>(currentMap);
        changedOrgIds.addAll(resetLongNumbers(currentMap, parentField));
        beforeResetMap.forEach((orgId, oldRow) -> {
            if (oldRow != currentMap.get(orgId)) {
                closedRows.add(oldRow);
            }
        });
        // Closed rows are saved before the new current rows.
        helper.save(closedRows.toArray(new DynamicObject[0]));
        List<DynamicObject> changedRows = new ArrayList<>(changedOrgIds.size());
        // Only orgs whose parent, enable, long number or level changed are written.
        changedOrgIds.forEach(orgId -> changedRows.add(currentMap.get(orgId)));
        helper.save(changedRows.toArray(new DynamicObject[0]));
        // Effective history copies are written after the current rows they mirror.
        saveEffectVersions(helper, orgField, effectMap, changedRows, removedOrgIds);
    }

    /**
     * 有变化的当前版本写入其已生效历史版本（沿用原有的，没有时新建），退出方案的组织删除其已生效历史版本
     */
    private static void saveEffectVersions(HRBaseServiceHelper helper, String orgField,
            Map<Long, DynamicObject> effectMap, List<DynamicObject> changedRows, Set<Long> removedOrgIds) {
        List<DynamicObject> effectRows = new ArrayList<>(changedRows.size());
        for (DynamicObject row : changedRows) {
            DynamicObject effect = row.copy();
            DynamicObject oldEffect = effectMap.get(row.getLong(orgField + ".id"));
            // Reusing the id of the existing effective row makes the save overwrite it, so each
            // org keeps a single effective history copy.
            effect.set("id", oldEffect == null ? ID.genLongId() : oldEffect.getLong("id"));
            effect.set("boid", boid(row));
            // The copy keeps the current row's dates and data status but is flagged as not the
            // current version.
            effect.set("iscurrentversion", Boolean.FALSE);
            effectRows.add(effect);
        }
        helper.save(effectRows.toArray(new DynamicObject[0]));
        // Orgs that left the plan lose their effective copy; orgs without one are skipped.
        removedOrgIds.stream().map(effectMap::get).filter(effect -> effect != null)
                .forEach(effect -> helper.deleteOne(effect.getLong("id")));
    }

    private static long boid(DynamicObject row) {
        // A zero boid falls back to the row id, which matches newRow, where boid equals id.
        return row.getLong("boid") == 0L ? row.getLong("id") : row.getLong("boid");
    }

    /**
     * 已启用方案中在生效日期前已生效的已保存组织架构需保留历史
     */
    private boolean keepsHistory(DynamicObject row, Date startDate) {
        Date bsed = row.getDate("bsed");
        // The comparison is strict, so a row starting on the start date itself is edited in place;
        // pending plans and rows with no id never keep history.
        return !isPending() && row.getLong("id") != 0L && bsed != null && bsed.before(startDate);
    }

    private DynamicObject newRow(HRBaseServiceHelper helper, String orgField, long orgId, Date startDate) {
        DynamicObject row = helper.generateEmptyDynamicObject();
        long id = ID.genLongId();
        row.set("id", id);
        // A brand-new row is its own business object, so its boid equals its id.
        row.set("boid", id);
        row.set(orgField, orgId);
        row.set("structproject", otherStructEntity.getStructProjectId());
        row.set("bsed", startDate);
        row.set("bsled", OrgDateTimeUtil.BSLED);
        row.set("iscurrentversion", Boolean.TRUE);
        row.set("datastatus", "1");
        return row;
    }

    /**
     * 旧版本于 startDate 前一天失效，返回从 startDate 起的新当前版本
     */
    private DynamicObject newVersion(DynamicObject row, Date startDate, List<DynamicObject> closedRows) {
        DynamicObject version = row.copy();
        // The copy gets a new id but keeps the business object of the old row, which ties both
        // versions together.
        version.set("id", ID.genLongId());
        version.set("boid", boid(row));
        version.set("bsed", startDate);
        // The old row is closed only after copying, so the copy keeps the current flag and the
        // open end date.
        closeRow(row, startDate);
        closedRows.add(row);
        return version;
    }

    private void removeRow(HRBaseServiceHelper helper, DynamicObject row, Date startDate, List<DynamicObject> closedRows) {
        // A row with no id was never stored, so there is nothing to delete or close.
        if (row.getLong("id") == 0L) {
            return;
        }
        // The deleteFlag, a pending plan, or a row starting on or after the start date removes the
        // row outright instead of closing it.
        if (otherStructEntity.isDeleteFlag() || !keepsHistory(row, startDate)) {
            helper.deleteOne(row.getLong("id"));
            return;
        }
        closeRow(row, startDate);
        closedRows.add(row);
    }

    private static void closeRow(DynamicObject row, Date startDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        // The old version ends the day before the start, so versions never overlap; a start on the
        // first of a month closes the old version on the last day of the previous month.
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        row.set("bsled", calendar.getTime());
        row.set("iscurrentversion", Boolean.FALSE);
        // Data status 2 keeps the closed row out of the effective-row query, which only reads
        // status 1.
        row.set("datastatus", "2");
    }

    /**
     * 重算结构长编码与层级，返回有变化的组织
     */
    private Set<Long> resetLongNumbers(Map<Long, DynamicObject> currentMap, String parentField) {
        // Numbers are loaded for every org in the plan, not only the changed ones, because a
        // parent change alters the long numbers of all its descendants.
        loadStructNumbers(currentMap.keySet());
        Map<Long, String> longNumberMap = new HashMap<>(currentMap.size());
        Set<Long> changed = new HashSet<>(16);
        for (Map.Entry<Long, DynamicObject> entry : currentMap.entrySet()) {
            // Each entry gets a new visiting set, but the memo map is shared, so each long number
            // is computed only once.
            String longNumber = getLongNumber(entry.getKey(), currentMap, parentField, longNumberMap, new HashSet<>());
            DynamicObject row = entry.getValue();
            // Level is the number of segments, so A!B!C gives 3.
            int level = longNumber.split(SEPARATOR).length;
            if (!longNumber.equals(row.getString("structlongnumber")) || row.getLong("level") != level) {
                // If history must be kept, a row whose long number or level changed gets a new
                // version from the batch effective date. The replaced row is found later through
                // the snapshot in saveStruct, so the list passed here is discarded.
                if (keepsHistory(row, effectDate)) {
                    row = newVersion(row, effectDate, new ArrayList<>());
                    entry.setValue(row);
                }
                row.set("structlongnumber", longNumber);
                row.set("level", level);
                changed.add(entry.getKey());
            }
        }
        return changed;
    }

    private String getLongNumber(long orgId, Map<Long, DynamicObject> currentMap, String parentField,
            Map<Long, String> longNumberMap, Set<Long> visiting) {
        // Memoized results return at once, including ancestors already resolved for an earlier
        // entry.
        String longNumber = longNumberMap.get(orgId);
        if (longNumber != null) {
            return longNumber;
        }
        visiting.add(orgId);
        // An org with neither a stored structure number nor a number uses its id as text.
        String structNumber = structNumberMap.getOrDefault(orgId, String.valueOf(orgId));
        long parentId = currentMap.get(orgId).getLong(parentField + ".id");
        // 上级不在方案中或成环时按根处理
        if (parentId == 0L || !currentMap.containsKey(parentId) || visiting.contains(parentId)) {
            longNumber = structNumber;
        } else {
            // A parent long number A and a child structure number B yield A!B.
            longNumber = getLongNumber(parentId, currentMap, parentField, longNumberMap, visiting) + SEPARATOR + structNumber;
        }
        longNumberMap.put(orgId, longNumber);
        return longNumber;
    }

    /**
     * 行政组织的结构编码，没有时取编码，都没有时取id
     */
    private void loadStructNumbers(Set<Long> orgIds) {
        // Only ids missing from the cache are queried, so the second structure copy reuses the
        // lookups made for the first.
        Set<Long> missing = new HashSet<>(orgIds);
        missing.removeAll(structNumberMap.keySet());
        if (missing.isEmpty()) {
            return;
        }
        AdOrgRepository.getInstance().queryOriginalColByPks("id,structnumber,number", missing).forEach(org -> {
            String structNumber = org.getString("structnumber");
            if (HRStringUtils.isEmpty(structNumber)) {
                structNumber = org.getString("number");
            }
            // Orgs with neither number stay out of the cache and fall back to their id in
            // getLongNumber.
            if (HRStringUtils.isNotEmpty(structNumber)) {
                structNumberMap.put(org.getLong("id"), structNumber);
            }
        });
    }
}
