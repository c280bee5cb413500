/*
 * Describes one row of the use-organization entry and the tree around it. Each row points to its
 * parent through parentEntryId and holds child rows and per-dimension rows, plus change and
 * duty-entry ids for comparison. The row layout is fifteen fixed columns followed by a pair for
 * every field in COMMON_CYCLE_FIELD: the stored number and its elastic number. Elastic numbers are
 * filled only when the control strategy equals ELASTIC_CONTROL, and they are computed by
 * StaffCommonService.elasticValueCalc with the row's roundType.
 */
package kd.hr.haos.business.service.staff.bean;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.hr.haos.business.service.staff.helper.StaffEntryHelperEnum;
import kd.hr.haos.business.service.staff.service.StaffCommonService;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;

/**
 * 使用组织分录（bentryentity）行参数，同时记录组织的上下级关系及变更比较结果
 */
public class UseOrgEntryParamBO extends StaffEntryParamBO implements OrgStaffConstants {
    /**
     * Compared with the control strategy through String.equals, so only a String value equal to
     * this constant turns the elastic columns on.
     */
    private static final String ELASTIC_CONTROL = "3";

    /** 弹性数取整方式（系统参数 elasticcountgroup） */
    private String roundType;
    private long staffCycleId;
    /** 年度总编制数（含下级），未录入时为 null */
    private Integer yearStaffNumWithSub;
    /** 下级组织编制数之和 */
    private Integer staffNumWithSub;
    private int level;
    /** 组织直属人数 */
    private Integer directNum;
    /** 组织长名称 */
    private String longName;
    /** 上级组织boid */
    private long parentOrgId;
    /** 上级组织所在分录行id，根组织为 0 */
    private long parentEntryId;
    /** 下级组织分录行，没有下级时为 null */
    private List<UseOrgEntryParamBO> childEntryInfos;
    private List<DimensionEntryParamBO> subEntryInfos = new ArrayList<>();
    /** 变更类型（新增、上级变动、停用） */
    private long changeTypeId;
    private long parentDutyEntryId;
    private long oldParentDutyEntryId;
    private int maxStaffNum;

    public UseOrgEntryParamBO() {
        super();
    }

    public UseOrgEntryParamBO(String entryName, String keyFieldName, long adminOrgId) {
        super(entryName, keyFieldName, adminOrgId);
    }

    public UseOrgEntryParamBO(String entryName, String keyFieldName, DynamicObject adminOrgDyn) {
        super(entryName, keyFieldName, adminOrgDyn);
    }

    /**
     * 按岗位、职位、用工关系类型三个维度构建维度分录参数，管控标准同本组织
     */
    public void buildSubEntryInfoAll() {
        // Replaces any earlier list, so calling this twice does not duplicate rows; the capacity
        // of 3 matches c, d and e, which remain after b is skipped.
        subEntryInfos = new ArrayList<>(3);
        for (String prefix : StaffEntryHelperEnum.getPrefixListExcludeDutyOrg()) {
            if ("b".equals(prefix)) {
                continue;
            }
            // For example, prefix d gives entry dentryentity and key field djob, with key id 0.
            DimensionEntryParamBO subEntryInfo = new DimensionEntryParamBO(prefix + "entryentity",
                    prefix + StaffEntryHelperEnum.getKeyFieldByPrefix(prefix), 0L);
            // Shares the same StaffProjectBo reference, so the dimension rows report this
            // organization's control strategy, elastic mode and elastic count.
            subEntryInfo.setStaffProjectBo(getStaffProjectBo());
            subEntryInfos.add(subEntryInfo);
        }
    }

    /**
     * 组织在该编制周期下的最大编制数：已录入年度总编制数（含下级）时取该值；年度周期取年度编制数，
     * 月度周期取各月编制数的最大值；取自动态对象（编制明细），没有时为 0
     */
    public int getMaxStaffNumByData(long staffCycleId) {
        // Checked first: a non-null yearStaffNumWithSub wins even for a monthly cycle, so
        // yearStaffNumWithSub 20 with monthly values up to 25 returns 20.
        if (yearStaffNumWithSub != null) {
            return yearStaffNumWithSub;
        }
        DynamicObject dyn = getDyn();
        if (dyn == null) {
            return 0;
        }
        // For the monthly cycle, takes the largest value over the field names returned by
        // StaffCommonService.getMonthStaff, with nulls counted as 0; for example 5, null, 8 gives
        // 8, and all-null months give 0.
        if (STAFF_CYCLE_MONTH == staffCycleId) {
            int max = 0;
            for (String month : StaffCommonService.getMonthStaff("", null)) {
                max = Math.max(max, dyn.get(month) == null ? 0 : dyn.getInt(month));
            }
            return max;
        }
        // The staffCycleId argument is used here, not the field of the same name; any id other
        // than the month id, including 0, reads yearstaff, and a null yearstaff gives 0.
        return dyn.get("yearstaff") == null ? 0 : dyn.getInt("yearstaff");
    }

    @Override
    public void addField(TableValueSetter vs) {
        // This column order is the contract for rowValues; adding, removing or moving a name needs
        // the same change there.
        for (String field : new String[] {"id", "pid", "buseorg", "buseorgboid", "bparentlongname",
                "bstructlongnumber", "blevel", "bdirectnum", "byearstaffnumwithsub", "byearstaffnumwithsubnum",
                "bstaffnumwithsub", "bstaffdimension", "bcontrolstrategy", "belasticcontrol", "belasticcount"}) {
            vs.addField(field);
        }
        // Each cycle field adds two columns, the stored number and its num column holding the
        // elastic number, in the same pair order that rowValues writes.
        for (String cycleField : COMMON_CYCLE_FIELD) {
            vs.addField("b" + cycleField);
            vs.addField("b" + cycleField + "num");
        }
    }

    @Override
    public void addRow(TableValueSetter vs) {
        // Passing null leaves every cycle column and its elastic column null, while the fifteen
        // leading columns still come from this object.
        vs.addRow(rowValues(null));
    }

    /**
     * 各周期编制数取自动态对象（使用组织编制明细）；弹性控编时同时算出弹性编制数
     */
    @Override
    public void addRowFromDyn(TableValueSetter vs) {
        vs.addRow(rowValues(getDyn()));
    }

    private Object[] rowValues(DynamicObject dyn) {
        Object[] projectValues = projectValues();
        // A null control strategy, or any value other than ELASTIC_CONTROL, turns off every
        // elastic column in the row.
        boolean elastic = ELASTIC_CONTROL.equals(projectValues[0]);
        List<Object> values = new ArrayList<>();
        values.add(getId());
        values.add(parentEntryId);
        values.add(getAdminOrgId());
        values.add(getBoId() == 0L ? null : getBoId());
        values.add(longName);
        values.add(getStructLongNumber());
        values.add(level);
        values.add(directNum);
        values.add(yearStaffNumWithSub);
        values.add(elastic ? elasticValue(projectValues, yearStaffNumWithSub) : null);
        values.add(staffNumWithSub);
        values.add(getStaffProjectBo() == null ? null : getStaffProjectBo().getStaffDimensions());
        values.add(projectValues[0]);
        values.add(projectValues[1]);
        values.add(projectValues[2]);
        for (String cycleField : COMMON_CYCLE_FIELD) {
            // Cycle values are read from dyn without the b prefix, while the grid columns carry
            // it.
            Object value = dyn == null ? null : dyn.get(cycleField);
            values.add(value);
            // Goes through Number, so the dyn value must be numeric; for example, a stored 10
            // under elastic control yields elasticValueCalc(roundType, mode, count, 10).
            values.add(elastic && value != null ? elasticValue(projectValues, ((Number) value).intValue()) : null);
        }
        return values.toArray();
    }

    private Integer elasticValue(Object[] projectValues, Integer value) {
        // A missing elastic count is treated as 0 and a missing elastic mode is passed as null;
        // the value itself can be null when yearStaffNumWithSub is unset.
        int elasticCount = projectValues[2] == null ? 0 : ((Number) projectValues[2]).intValue();
        return StaffCommonService.elasticValueCalc(roundType,
                projectValues[1] == null ? null : projectValues[1].toString(), elasticCount, value);
    }

    public String getRoundType() {
        return roundType;
    }

    public void setRoundType(String roundType) {
        this.roundType = roundType;
    }

    public long getStaffCycleId() {
        return staffCycleId;
    }

    public void setStaffCycleId(long staffCycleId) {
        this.staffCycleId = staffCycleId;
    }

    public Integer getYearStaffNumWithSub() {
        return yearStaffNumWithSub;
    }

    public void setYearStaffNumWithSub(Integer yearStaffNumWithSub) {
        this.yearStaffNumWithSub = yearStaffNumWithSub;
    }

    public Integer getStaffNumWithSub() {
        return staffNumWithSub;
    }

    public void setStaffNumWithSub(Integer staffNumWithSub) {
        this.staffNumWithSub = staffNumWithSub;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public Integer getDirectNum() {
        return directNum;
    }

    public void setDirectNum(Integer directNum) {
        this.directNum = directNum;
    }

    public String getLongName() {
        return longName;
    }

    public void setLongName(String longName) {
        this.longName = longName;
    }

    public long getParentOrgId() {
        return parentOrgId;
    }

    public void setParentOrgId(long parentOrgId) {
        this.parentOrgId = parentOrgId;
    }

    public long getParentEntryId() {
        return parentEntryId;
    }

    public void setParentEntryId(long parentEntryId) {
        this.parentEntryId = parentEntryId;
    }

    public List<UseOrgEntryParamBO> getChildEntryInfos() {
        return childEntryInfos;
    }

    public void setChildEntryInfos(List<UseOrgEntryParamBO> childEntryInfos) {
        this.childEntryInfos = childEntryInfos;
    }

    public List<DimensionEntryParamBO> getSubEntryInfos() {
        return subEntryInfos;
    }

    public long getChangeTypeId() {
        return changeTypeId;
    }

    public void setChangeTypeId(long changeTypeId) {
        this.changeTypeId = changeTypeId;
    }

    public long getParentDutyEntryId() {
        return parentDutyEntryId;
    }

    public void setParentDutyEntryId(long parentDutyEntryId) {
        this.parentDutyEntryId = parentDutyEntryId;
    }

    public long getOldParentDutyEntryId() {
        return oldParentDutyEntryId;
    }

    public void setOldParentDutyEntryId(long oldParentDutyEntryId) {
        this.oldParentDutyEntryId = oldParentDutyEntryId;
    }

    public int getMaxStaffNum() {
        return maxStaffNum;
    }

    public void setMaxStaffNum(int maxStaffNum) {
        this.maxStaffNum = maxStaffNum;
    }
}
