/*
 * Builds a staffing form's control-organization entry ("bentryentity") and its position, job and
 * labor-relation sub-entries ("centryentity", "dentryentity", "eentryentity") according to the
 * form's operation status. The private constructor, reached through create, reads the header org
 * and the status and prepares parameter objects: for ADDNEW only the current org info, and for
 * EDIT or VIEW also the stored use-org and duty-org detail rows. loadEntryData must be called
 * afterwards, because it relies on those fields when it dispatches to the new, change or view
 * loader. For edits, compareForChange diffs current against stored orgs by boid into ADD, PARENT
 * and DISABLE records, which adjust each row's yearly total including subordinates. EDIT and VIEW
 * then recompute "brealnumwithsub" bottom-up over the org tree.
 */
package kd.hr.haos.formplugin.web.staff.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.other.LaborRelTypeRepository;
import kd.hr.haos.business.service.staff.bean.StaffEntryParamBO;
import kd.hr.haos.business.service.staff.bean.StaffProjectBo;
import kd.hr.haos.business.service.staff.bean.UseOrgEntryParamBO;
import kd.hr.haos.business.service.staff.service.StaffCommonService;
import kd.hr.haos.business.service.staff.service.StaffEntryHelper;
import kd.hr.haos.business.util.TimeLogger;
import kd.hr.haos.common.constants.changetransaction.ChangeTransactionConstants;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 编制信息初始化分录数据的服务类
 */
public class StaffInitEntryDataService implements OrgStaffConstants {
    private static final Log logger = LogFactory.getLog(StaffInitEntryDataService.class);

    private IFormView formView;
    private IDataModel model;
    /**
     * Captured once in the constructor; it decides which lists the constructor fills and which
     * loader loadEntryData runs.
     */
    private OperationStatus operateStatus;
    /**
     * 组织分录传参对象
     */
    private List<UseOrgEntryParamBO> useOrgEntryData;

    /**
     * 组织分录传参对象， 用于保存数据库数据
     */
    private List<UseOrgEntryParamBO> useOrgEntryDataFromDB;
    /**
     * 组织分录传参对象， 用于保存禁用组织分录的数据库数据
     */
    private List<UseOrgEntryParamBO> disableUseOrgEntryDataFromDB;
    /**
     * 归口组织分录对象
     */
    private DynamicObject[] dutyOrgInfoArr;

    private TimeLogger timeLogger = TimeLogger.create();

    /**
     * StaffInitEntryDataService 私有构造函数
     */
    private StaffInitEntryDataService(IFormView formView, IDataModel model) {
        // All data loading happens here, so the form model must already hold the header org and,
        // for EDIT or VIEW, the saved entity id.
        this.timeLogger.startForError();

        this.formView = formView;
        this.model = model;
        this.operateStatus = formView.getFormShowParameter().getStatus();

        DynamicObject org = (DynamicObject) this.model.getValue("org");
        // Without an org every list field stays null; loadEntryData repeats the same check, so no
        // loader runs on these nulls.
        if (org == null) {
            return;
        }

        long orgId = org.getLong("id");
        logger.info("StaffInitEntryDataService.init.orgId:{}, operateStatus:{}", orgId, this.operateStatus);

        // A new form has no stored rows, so null stored data and the false flag are passed and
        // only the current org structure is fetched.
        if (OperationStatus.ADDNEW.equals(this.operateStatus)) {
            // 1.获取所有管控组织信息
            this.useOrgEntryData = StaffCommonService.getStaffEntryInfo(formView, orgId, null, false);
        }
        if (OperationStatus.EDIT.equals(this.operateStatus) || OperationStatus.VIEW.equals(this.operateStatus)) {
            long staffId = this.model.getDataEntity().getLong("id");
            // Kept in a field because loadEntryDataView reuses it when it builds rows for disabled
            // orgs.
            this.dutyOrgInfoArr = StaffCommonService.queryStaffTempAndEffectData("haos_dutyorgdetail", staffId,
                    "dutyorg, staffcount");

            // 获取组织权限过滤条件
            QFilter permFilter = StaffCommonService.getOrgPermQFilterForUseOrgEntry();
            // The permission filter restricts the stored use-org rows to orgs the user may see, so
            // later comparisons only involve permitted orgs.
            DynamicObject[] useOrgInfoArr = StaffCommonService.queryStaffTempAndEffectDataWithFilter("haos_useorgdetail", staffId, permFilter,
                    "id, useorg.id, useorg.enable, useorg, useorgbo, dutyorg.id, sequence, pid,"
                            + "staffdimension.fbasedataid, controlstrategy, elasticcontrol, elasticcount, "
                            + "yearstaff, halfyearstaff1, halfyearstaff2, quarterstaff1, quarterstaff2, quarterstaff3, quarterstaff4, "
                            + "monthstaff1, monthstaff2, monthstaff3, monthstaff4, monthstaff5, monthstaff6, monthstaff7, monthstaff8, "
                            + "monthstaff9, monthstaff10, monthstaff11, monthstaff12");
            logger.info("StaffInitEntryDataService#init model useOrgInfoArr size ={} ", useOrgInfoArr.length);
            // 2.构造管控组织分录信息数据对象(从单据中解析)
            this.useOrgEntryDataFromDB = StaffEntryHelper.buildUseOrgEntryParamBO((AbstractFormDataModel) this.model, useOrgInfoArr,
                    this.dutyOrgInfoArr);
            logger.info("StaffInitEntryDataService#init model useOrgEntryDataFromDB size ={} ", this.useOrgEntryDataFromDB.size());
            // 3.获取所有管控组织信息
            this.useOrgEntryData = StaffCommonService.getStaffEntryInfo(formView, orgId, this.useOrgEntryDataFromDB, true);
        }
        logger.info("StaffInitEntryDataService.init.end!");
    }

    /**
     * Sole way to obtain an instance; each call queries the database again through the private
     * constructor.
     */
    public static StaffInitEntryDataService create(IFormView formView, IDataModel model) {
        return new StaffInitEntryDataService(formView, model);
    }

    /**
     * 填充各个分录的数据
     */
    public void loadEntryData() {
        DynamicObject org = (DynamicObject) this.model.getValue("org");
        if (org == null) {
            return;
        }

        // Only the EDIT and VIEW branches use this service, for the bottom-up recount of actual
        // staff.
        StaffFormService staffFormService = StaffFormService.create(this.formView, this.model);
        if (OperationStatus.ADDNEW.equals(this.operateStatus)) {
            this.loadEntryDataNew();
        } else if (OperationStatus.EDIT.equals(this.operateStatus)
                && !"true".equals(this.formView.getPageCache().get("isInit"))) {
            // Reached in EDIT only when the page cache flag "isInit" is not "true". A
            // "customLoadData" value of "1" clears the entry instead of rebuilding it from the
            // compared data.
            if (HRStringUtils.equals(this.formView.getPageCache().get("customLoadData"), "1")) {
                this.model.deleteEntryData("bentryentity");
            } else {
                this.loadEntryDataChange();
                // 重新构建实有数含下级组织
                this.buildStaffNumWithSub(staffFormService);
            }
        } else if (OperationStatus.VIEW.equals(this.operateStatus)) {
            this.loadEntryDataView();
            // View rows are rebuilt from stored data, so the actual count including subordinates
            // is recomputed each time the form is shown.
            this.buildStaffNumWithSub(staffFormService);
        }
    }

    private void loadEntryDataNew() {
        AbstractFormDataModel model = (AbstractFormDataModel) this.model;

        // With no org info there is nothing to create, so no rows and no dimension tabs are built.
        if (CollectionUtils.isEmpty(this.useOrgEntryData)) {
            return;
        }
        DynamicObjectCollection dimensionInfos = (DynamicObjectCollection) model.getValue("staffdimension");

        // One project object built from the header's strategy, elastic settings and dimensions is
        // shared by reference by every entry parameter in the loop below.
        StaffProjectBo staffProjectBo = new StaffProjectBo(model.getValue("staffcontrolstrategy"),
                model.getValue("staffelasticcontrol"),
                model.getValue("staffelasticcount"),
                dimensionInfos);
        for (UseOrgEntryParamBO useOrgEntryParamBO : this.useOrgEntryData) {
            useOrgEntryParamBO.setStaffProjectBo(staffProjectBo);
        }

        // 给管控组织分录赋值
        StaffEntryHelper.batchCreateNewEntryRow(model, this.formView, this.useOrgEntryData);

        // 填充管控组织分录中维度页签数据
        DynamicObjectCollection useOrgInfos = model.getEntryEntity("bentryentity");
        // 挖掘维度id
        Set<Long> dimensionIds = dimensionInfos.stream().map(dyn -> dyn.getLong("fbasedataid.id")).collect(Collectors.toSet());

        // The dimension ids come from the header, so every new row gets the same dimension tabs.
        this.setDimensionData(useOrgInfos, dimensionIds);

        // 按权限设置分录行的可编辑性
        StaffFormService.create(this.formView).setEntryLineEnableForPerm();
    }

    /**
     * 填充管控组织分录中的维度数据
     *
     * @param useOrgInfos
     * @param dimensionIds
     */
    public void setDimensionData(DynamicObjectCollection useOrgInfos, Set<Long> dimensionIds) {
        // Nothing is built when there are no rows or no dimensions selected in the header.
        if (CollectionUtils.isEmpty(useOrgInfos) || CollectionUtils.isEmpty(dimensionIds)) {
            return;
        }

        // 只取已设置维度的分录
        Map<Long, DynamicObject> useOrgBoIdMap = useOrgInfos.stream().filter(dyn ->
                !CollectionUtils.isEmpty(dyn.getDynamicObjectCollection("bstaffdimension"))
        ).collect(Collectors.toMap(dyn -> dyn.getLong("buseorg.boid"), dyn -> dyn));

        // Position and job id sets are fetched only for rows whose "bstaffdimension" is non-empty,
        // so rows without dimensions get null from this map in the loop below. Collectors.toMap
        // throws IllegalStateException if two such rows share a boid.
        Map<Long, HashSet<Long>[]> positionAndJobIdMap = StaffCommonService.getPositionAndJobIds(Lists.newArrayList(useOrgBoIdMap.keySet()));

        // These three collections gather every child row built across all entries, so referenced
        // fields can be filled in one batch per dimension at the end.
        DynamicObjectCollection positionListAll = new DynamicObjectCollection();
        DynamicObjectCollection jobListAll = new DynamicObjectCollection();
        DynamicObjectCollection laborListAll = new DynamicObjectCollection();

        Set<Long> laborRelTypeIds = LaborRelTypeRepository.getInstance().queryLaborRelType();

        String controlStrategy = (String) this.model.getValue("staffcontrolstrategy");
        // Built without dimensions: only the header's control strategy and elastic settings are
        // handed down to the child rows.
        StaffProjectBo staffProjectBo = new StaffProjectBo(controlStrategy,
                this.model.getValue("staffelasticcontrol"), this.model.getValue("staffelasticcount"));

        for (DynamicObject useOrgInfo : useOrgInfos) {
            long useOrgBoId = useOrgInfo.getLong("buseorg.boid");

            HashSet<Long>[] positionAndJobIds = positionAndJobIdMap.get(useOrgBoId);

            // Each row receives the shared accumulators, so the child rows it builds also end up
            // in the batch filled below.
            StaffEntryHelper.buildChildEntryData(dimensionIds, positionAndJobIds, positionListAll, jobListAll, laborListAll,
                    laborRelTypeIds, staffProjectBo, useOrgInfo);
        }
        // 管控策略为3时显示各维度页签的弹性控制字段
        this.formView.setVisible("3".equals(controlStrategy),
                new String[]{"celasticcontrol", "celasticcount", "delasticcontrol", "delasticcount",
                        "econtrolstrategy", "eelasticcontrol", "eelasticcount", "cgroup2", "dgroup2", "egroup2"});

        // 初始化引用字段值
        StaffFormService staffFormService = StaffFormService.create(this.model);
        // Called once per dimension list so the referenced base data on every collected child row
        // is filled in one batch per type.
        staffFormService.fillReferenceData(positionListAll);
        staffFormService.fillReferenceData(jobListAll);
        staffFormService.fillReferenceData(laborListAll);
    }

    /**
     * Groups change records into "del", keyed by the old parent duty entry id, and "add", keyed by
     * the new one. The two system flags decide whether moved (PARENT) and disabled (DISABLE)
     * records take part. Records without a counted parent carry 0, because getParentDutyEntryId
     * returns 0L in that case.
     */
    private Map<String, Map<Long, List<UseOrgEntryParamBO>>> getCompareResultDataMap(List<UseOrgEntryParamBO> compareResult, boolean transYearCount, boolean deductYearCount) {
        // key为add/del，value为父编制分录id到变动数据的映射
        Map<String, Map<Long, List<UseOrgEntryParamBO>>> dataMap = Maps.newHashMapWithExpectedSize(16);
        if (CollectionUtils.isEmpty(compareResult)) {
            return dataMap;
        }

        // Only ids of records in compareResult are in this map, so a disabled entry's old parent
        // is adjusted below only when that parent is itself a change record. Collectors.toMap
        // throws on duplicate ids.
        Map<Long, UseOrgEntryParamBO> entryIdToParamBOMap = compareResult.stream().collect(Collectors.toMap(UseOrgEntryParamBO::getId, bo -> bo));

        // 先处理减
        for (UseOrgEntryParamBO bo : compareResult) {
            // Disabled records are excluded from deduction unless "deductyearcount" is on, and
            // moved records are excluded from both sides unless "transyearcount" is on.
            if ((!deductYearCount && bo.getChangeTypeId() == ChangeTransactionConstants.DISABLE.longValue())
                    ||
                    (!transYearCount && bo.getChangeTypeId() == ChangeTransactionConstants.PARENT.longValue())) {
                continue;
            }
            Long oldParentDutyEntryId = bo.getOldParentDutyEntryId();
            // 按原父编制分录归集扣减数据
            Map<Long, List<UseOrgEntryParamBO>> deductDataMap = dataMap.getOrDefault("del", Maps.newHashMap());
            List<UseOrgEntryParamBO> dataList = deductDataMap.getOrDefault(oldParentDutyEntryId, Lists.newArrayList());
            dataList.add(bo);
            deductDataMap.put(oldParentDutyEntryId, dataList);
            dataMap.put("del", deductDataMap);

            // 停用时从原父编制中扣除其最大编制数
            UseOrgEntryParamBO oldParentEntryParamBO = entryIdToParamBOMap.get(oldParentDutyEntryId);
            if (bo.getChangeTypeId() == ChangeTransactionConstants.DISABLE.longValue() && oldParentEntryParamBO != null) {
                // The lists hold references, so shrinking the parent here also changes what is
                // counted for that parent when it is itself moved. Example: a parent with max 10
                // and a disabled child with 3 ends at 7.
                oldParentEntryParamBO.setMaxStaffNum(oldParentEntryParamBO.getMaxStaffNum() - bo.getMaxStaffNum());
            }
        }

        // 处理增
        for (UseOrgEntryParamBO bo : compareResult) {
            // The add side skips only moved records when transfers are off; disabled records reach
            // it under their parentDutyEntryId as it stands on the record.
            if (!transYearCount && bo.getChangeTypeId() == ChangeTransactionConstants.PARENT.longValue()) {
                continue;
            }
            Map<Long, List<UseOrgEntryParamBO>> addDataMap = dataMap.getOrDefault("add", Maps.newHashMap());
            Long parentDutyEntryId = bo.getParentDutyEntryId();
            List<UseOrgEntryParamBO> dataList = addDataMap.getOrDefault(parentDutyEntryId, Lists.newArrayList());
            dataList.add(bo);
            addDataMap.put(parentDutyEntryId, dataList);
            dataMap.put("add", addDataMap);
        }
        return dataMap;
    }

    /**
     * 处理年总编制逻辑
     *
     * @param useOrgEntryParamBO
     */
    private void handleYearStaffNum(UseOrgEntryParamBO useOrgEntryParamBO,
                                    Map<String, Map<Long, List<UseOrgEntryParamBO>>> compareResultDataMap) {
        if (CollectionUtils.isEmpty(compareResultDataMap)) {
            return;
        }
        // Rows without a yearly total including subordinates are left untouched.
        Integer yearStaffNumWithSub = useOrgEntryParamBO.getYearStaffNumWithSub();
        if (yearStaffNumWithSub == null) {
            return;
        }
        // 扣减转出的编制
        Map<Long, List<UseOrgEntryParamBO>> deductdataMap = compareResultDataMap.getOrDefault("del", Maps.newHashMap());
        List<UseOrgEntryParamBO> deductList = deductdataMap.getOrDefault(useOrgEntryParamBO.getId(), Lists.newArrayList());
        for (UseOrgEntryParamBO paranBO : deductList) {
            // The running total is written back after each record. Example: 50 with deductions of
            // 5 and additions of 8 ends at 53.
            yearStaffNumWithSub = yearStaffNumWithSub - paranBO.getMaxStaffNum();
            useOrgEntryParamBO.setYearStaffNumWithSub(yearStaffNumWithSub);
        }

        // 增加转入的编制
        Map<Long, List<UseOrgEntryParamBO>> addDataMap = compareResultDataMap.getOrDefault("add", Maps.newHashMap());
        List<UseOrgEntryParamBO> addList = addDataMap.getOrDefault(useOrgEntryParamBO.getId(), Lists.newArrayList());
        for (UseOrgEntryParamBO paranBO : addList) {
            yearStaffNumWithSub = yearStaffNumWithSub + paranBO.getMaxStaffNum();
            useOrgEntryParamBO.setYearStaffNumWithSub(yearStaffNumWithSub);
        }
    }

    /*
     * 加载编辑时的分录数据，无下级组织时年度总编制数(含下级)置空
     */
    public void loadEntryDataChange() {
        // Both maps are keyed by boid, so current and stored entries of the same org line up.
        // Collectors.toMap throws if a boid repeats.
        Map<Long, UseOrgEntryParamBO> useOrgEntryBOIdMap = this.useOrgEntryData.stream().collect(Collectors.toMap(StaffEntryParamBO::getBoId, dyn -> dyn));
        Map<Long, UseOrgEntryParamBO> useOrgFromDBMap = this.useOrgEntryDataFromDB.stream().collect(Collectors.toMap(StaffEntryParamBO::getBoId, dyn -> dyn));

        // 获取变更前后差异
        List<UseOrgEntryParamBO> compareResult = this.compareForChange(useOrgEntryBOIdMap, useOrgFromDBMap);
        // Admin org ids of all change records, used to find the rows whose number and name cells
        // get highlighted.
        List<Long> adminOrgIds = compareResult.stream().map(UseOrgEntryParamBO::getAdminOrgId).collect(Collectors.toList());

        // Applied only to orgs with no stored counterpart; stored orgs keep their saved project
        // settings.
        StaffProjectBo staffProjectBo = new StaffProjectBo(this.model.getValue("staffcontrolstrategy"),
                this.model.getValue("staffelasticcontrol"),
                this.model.getValue("staffelasticcount"),
                (DynamicObjectCollection) this.model.getValue("staffdimension"));
        List<Integer> index = Lists.newArrayListWithExpectedSize(16);

        // Rounding mode for elastic counts, read once here and set on every matched entry.
        String roundType = (String) StaffCommonService.getSystemParam(((DynamicObject) this.model.getValue("org")).getLong("id"), "elasticcountgroup"); // 弹性数取整方式
        DynamicObject staffCycle = (DynamicObject) this.model.getValue("staffcycle");
        long orgId = this.model.getDataEntity().getLong("org.id");
        // Both flags default to false, so by default moves and disabling do not alter yearly
        // totals.
        boolean transYearCount = (boolean) StaffCommonService.getSystemParamBooleanValue(orgId, "transyearcount", false);
        boolean deductYearCount = (boolean) StaffCommonService.getSystemParamBooleanValue(orgId, "deductyearcount", false);
        Map<String, Map<Long, List<UseOrgEntryParamBO>>> compareResultDataMap = this.getCompareResultDataMap(compareResult, transYearCount, deductYearCount);
        // Clears stale rows when no orgs remain. The loop below then does nothing and the batch
        // creation gets an empty list.
        if (CollectionUtils.isEmpty(this.useOrgEntryData)) {
            this.model.deleteEntryData("bentryentity");
        }
        for (int i = 0; i < this.useOrgEntryData.size(); i++) {
            UseOrgEntryParamBO useOrgEntryParamBO = this.useOrgEntryData.get(i);
            // Matched orgs take over their saved settings, totals and data object before their
            // yearly total is adjusted by the change records.
            UseOrgEntryParamBO useOrgEntryParamBOFromDB = useOrgFromDBMap.get(useOrgEntryParamBO.getBoId());
            if (useOrgEntryParamBOFromDB != null) {
                useOrgEntryParamBO.setStaffProjectBo(useOrgEntryParamBOFromDB.getStaffProjectBo());
                useOrgEntryParamBO.setYearStaffNumWithSub(useOrgEntryParamBOFromDB.getYearStaffNumWithSub());
                useOrgEntryParamBO.setStaffNumWithSub(useOrgEntryParamBOFromDB.getStaffNumWithSub());
                useOrgEntryParamBO.setDyn(useOrgEntryParamBOFromDB.getDyn());
                useOrgEntryParamBO.setRoundType(roundType);
                this.handleYearStaffNum(useOrgEntryParamBO, compareResultDataMap);
            } else {
                useOrgEntryParamBO.setStaffProjectBo(staffProjectBo);
            }
            // 0 stands for "no staffing cycle" when the header has none.
            useOrgEntryParamBO.setStaffCycleId(staffCycle == null ? 0L : staffCycle.getLong("id"));
            if (adminOrgIds.contains(useOrgEntryParamBO.getAdminOrgId())) {
                index.add(i);
            }
            // Runs after handleYearStaffNum, so an org without child entries ends with a null
            // yearly total whatever the adjustment produced.
            this.setYearStaffNullIfHaveNoChild(useOrgEntryParamBO);
        }
        // 批量创建新行
        StaffEntryHelper.batchCreateNewEntryRow((AbstractFormDataModel) this.model, this.formView, this.useOrgEntryData);

        StaffFormService staffFormService = StaffFormService.create(this.formView);
        // 设置变更的行的背景色
        staffFormService.setColumnStyle("bentryentity", index, "buseorgnumber", "buseorgname");

        DynamicObjectCollection useOrgInfos = this.model.getEntryEntity("bentryentity");

        long staffId = this.model.getDataEntity().getLong("id");
        // Passing false drops stored dimension rows whose referenced position, job or
        // labor-relation type is not enabled.
        this.setDimensionDataFromDB(staffId, useOrgInfos, false);

        if (!HRStringUtils.equals(this.formView.getPageCache().get("customLoadData"), "1")) {
            // Adds missing positions to the position tab unless the page was flagged for custom
            // loading.
            this.syncPositionEntryData(useOrgInfos);
        }
    }

    /**
     * 同步构建岗位分录
     * @param useOrgInfos 管控分录
     */
    public void syncPositionEntryData(DynamicObjectCollection useOrgInfos) {
        // An empty entry leaves the position tabs as they are.
        if (CollectionUtils.isEmpty(useOrgInfos)) {
            return;
        }
        // Only rows that include dimension 1010, marked in the code as the position dimension, and
        // whose strategy is not "4" get position ids fetched.
        List<Long> adminOrgBOIdList = useOrgInfos.stream().filter(useOrgInfo -> {
            String controlStrategy = useOrgInfo.getString("bcontrolstrategy");
            DynamicObjectCollection dimensions = useOrgInfo.getDynamicObjectCollection("bstaffdimension");
            Set<Long> dimensionIds = dimensions.stream().map(dyn -> dyn.getLong("fbasedataid.id")).collect(Collectors.toSet());
            return dimensionIds.contains(1010L) && !"4".equals(controlStrategy); // 岗位维度
        }).map(useOrgInfo -> useOrgInfo.getLong("buseorg.boid")).collect(Collectors.toList());
        Map<Long, HashSet<Long>[]> positionAndJobIds = StaffCommonService.getPositionAndJobIds(adminOrgBOIdList);

        DynamicObjectCollection positionListAll = new DynamicObjectCollection();

        for (DynamicObject useOrgEntry : useOrgInfos) {
            DynamicObjectCollection positionInfos = useOrgEntry.getDynamicObjectCollection("centryentity");

            HashSet<Long>[] positionAndJobIdArr = positionAndJobIds.get(useOrgEntry.getLong("buseorg.boid"));
            // Rows filtered out above have no map entry and keep their position tab unchanged.
            if (positionAndJobIdArr == null) {
                continue;
            }

            Set<Long> dimensionIds = useOrgEntry.getDynamicObjectCollection("bstaffdimension").stream().map(dyn -> dyn.getLong("fbasedataid.id")).collect(Collectors.toSet());
            // Positions already on the tab, used so that only missing ones are added.
            Set<Long> positionIds = positionInfos.stream().map(position -> position.getLong("cdutyworkrole.id")).collect(Collectors.toSet());

            StaffProjectBo staffProjectBo = new StaffProjectBo(useOrgEntry.get("bcontrolstrategy"),
                    useOrgEntry.get("belasticcontrol"),
                    useOrgEntry.get("belasticcount"));

            if (dimensionIds.contains(1010L)) {
                // Index 0 of the returned array holds position ids. removeAll shrinks that set in
                // place to the positions not yet shown.
                HashSet<Long> positionIdAll = positionAndJobIdArr[0];
                positionIdAll.removeAll(positionIds);
                StaffEntryHelper.buildDimensionInfo("c", positionIdAll, positionInfos, staffProjectBo);
                // Existing and newly built position rows both go into the batch, so reference data
                // is refreshed for the whole tab.
                positionListAll.addAll(positionInfos);
            }
        }
        StaffFormService staffFormService = StaffFormService.create(this.model);
        staffFormService.fillReferenceData(positionListAll);
    }

    private void setYearStaffNullIfHaveNoChild(UseOrgEntryParamBO useOrgEntryParamBO) {
        // An org with no child entries has no subordinate total, so its yearly total including
        // subordinates is cleared.
        if (CollectionUtils.isEmpty(useOrgEntryParamBO.getChildEntryInfos())) {
            useOrgEntryParamBO.setYearStaffNumWithSub(null);
        }
    }

    /**
     * Restores the dimension tabs of existing rows from the stored multi-dimension detail rows,
     * grouped by use-org boid.
     */
    private void setDimensionDataFromDB(long staffId, DynamicObjectCollection useOrgInfos, boolean isView) {
        if (CollectionUtils.isEmpty(useOrgInfos)) {
            return;
        }
        // 查询编制管理维度分录
        DynamicObject[] dimensionInfoArr = StaffCommonService.queryStaffTempAndEffectData("haos_muldimendetail", staffId,
                "id, useorg.id, useorg.enable, useorg.boid, orgteam, dutyworkrole, job,basicdata1,basicdata2,basicdata3,basicdata4,basicdata5, " +
                        "laborreltype, sequence, controlstrategy, elasticcontrol, elasticcount, " +
                        "yearstaff, halfyearstaff1, halfyearstaff2, quarterstaff1, quarterstaff2, " +
                        "quarterstaff3, quarterstaff4, monthstaff1, monthstaff2, monthstaff3, monthstaff4, " +
                        "monthstaff5, monthstaff6, monthstaff7, monthstaff8, monthstaff9, monthstaff10, monthstaff11, monthstaff12");
        // Without stored dimension rows the tabs stay as the row builder left them.
        if (dimensionInfoArr == null || dimensionInfoArr.length == 0) {
            return;
        }
        // 分组编制管理维度分录
        Map<Long, List<DynamicObject>> dimensionInfoMap = Arrays.stream(dimensionInfoArr).collect(Collectors.groupingBy(t -> t.getLong("useorg.boid")));

        for (DynamicObject useOrgEntry : useOrgInfos) {
            long useOrgBoId = useOrgEntry.getLong("buseorg.boid");

            DynamicObjectCollection positionInfos = useOrgEntry.getDynamicObjectCollection("centryentity");
            DynamicObjectCollection jobInfos = useOrgEntry.getDynamicObjectCollection("dentryentity");
            DynamicObjectCollection laborInfos = useOrgEntry.getDynamicObjectCollection("eentryentity");

            // 遍历编制管理维度分录，给dimension赋值
            List<DynamicObject> subEntry = dimensionInfoMap.get(useOrgBoId);
            if (CollectionUtils.isEmpty(subEntry)) {
                continue;
            }
            // Each stored row goes to exactly one tab, tested in the order position, job,
            // labor-relation type. Outside view mode a disabled position falls through to the job
            // test, and a row matching none is dropped.
            for (DynamicObject dyn : subEntry) {
                // 根据多维度管控分录数据组装出管控组织分录的tab信息
                if (dyn.get("dutyworkrole") != null && (isView || "1".equals(dyn.getString("dutyworkrole.enable")))) {
                    DynamicObject position = new DynamicObject(positionInfos.getDynamicObjectType());
                    setTabValueWithPrefix(position, dyn, "c");
                    positionInfos.add(position);
                } else if (dyn.get("job") != null && (isView || "1".equals(dyn.getString("job.enable")))) {
                    DynamicObject job = new DynamicObject(jobInfos.getDynamicObjectType());
                    setTabValueWithPrefix(job, dyn, "d");
                    jobInfos.add(job);
                } else if (dyn.get("laborreltype") != null && (isView || "1".equals(dyn.getString("laborreltype.enable")))) {
                    DynamicObject laborRelType = new DynamicObject(laborInfos.getDynamicObjectType());
                    setTabValueWithPrefix(laborRelType, dyn, "e");
                    laborInfos.add(laborRelType);
                }
            }
        }
    }

    private boolean isEmptyOfLong(Long value) {
        return (value == null) || (value == 0L);
    }

    private void loadEntryDataView() {
        long staffId = this.model.getDataEntity().getLong("id");

        String showDisable = this.formView.getPageCache().get("showDisable");
        if (HRStringUtils.equals(showDisable, "true")) {
            // With "showDisable" set to "true" the entry shows only the disabled orgs' stored rows
            // instead of the active ones.
            DynamicObject[] disableUseOrgInfoArr = StaffCommonService.queryStaffTempAndEffectDisableData("haos_useorgdetail", staffId,
                    "id, useorg.id, useorg.enable, useorg, useorgbo, dutyorg.id, sequence, pid,"
                            + "staffdimension.fbasedataid, controlstrategy, elasticcontrol, elasticcount, "
                            + "yearstaff, halfyearstaff1, halfyearstaff2, quarterstaff1, quarterstaff2, quarterstaff3, quarterstaff4, "
                            + "monthstaff1, monthstaff2, monthstaff3, monthstaff4, monthstaff5, monthstaff6, monthstaff7, monthstaff8, "
                            + "monthstaff9, monthstaff10, monthstaff11, monthstaff12");

            // Reuses the duty-org rows queried in the constructor for VIEW.
            this.disableUseOrgEntryDataFromDB = StaffEntryHelper.buildUseOrgEntryParamBO((AbstractFormDataModel) this.model, disableUseOrgInfoArr, this.dutyOrgInfoArr);

            // 创建分录行
            StaffEntryHelper.batchCreateNewEntryRow((AbstractFormDataModel) this.model, this.formView, this.disableUseOrgEntryDataFromDB);
        } else {
            // 创建分录行
            StaffEntryHelper.batchCreateNewEntryRow((AbstractFormDataModel) this.model, this.formView, this.useOrgEntryDataFromDB);
        }

        DynamicObjectCollection useOrgInfos = this.model.getEntryEntity("bentryentity");
        // Passing true keeps dimension rows even when their referenced item is disabled.
        this.setDimensionDataFromDB(staffId, useOrgInfos, true);
    }

    /**
     * 比较变更前后用工组织，并做处理
     *
     * @param useOrgEntryBOIdMap 变更后的用工组织bo
     * @param useOrgFromDBMap    变更前的用工组织bo
     */
    private List<UseOrgEntryParamBO> compareForChange(Map<Long, UseOrgEntryParamBO> useOrgEntryBOIdMap, Map<Long, UseOrgEntryParamBO> useOrgFromDBMap) {
        // Diffs current against stored orgs by boid, gives every current entry an id, and shows
        // the differences in a modal "haos_staffcompareview" whenever there are any.
        List<UseOrgEntryParamBO> compareResult = Lists.newArrayListWithExpectedSize(16);
        Set<Long> adminOrgBOIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> toRemoveId = Sets.newHashSetWithExpectedSize(16);
        // Maps stored entry ids to stored entries, so parent chains are resolved in the pre-change
        // tree.
        Map<Long, UseOrgEntryParamBO> entryIdToEntryParamBOMap = this.useOrgEntryDataFromDB.stream().collect(Collectors.toMap(UseOrgEntryParamBO::getId, dyn -> dyn));
        // Max staff numbers are taken for this cycle.
        long staffCycleId = this.model.getDataEntity().getLong("staffcycle.id");

        useOrgEntryBOIdMap.forEach((useOrgBOId, bo) -> {
            UseOrgEntryParamBO dbBO = useOrgFromDBMap.get(useOrgBOId);
            UseOrgEntryParamBO resultBO = new UseOrgEntryParamBO();
            resultBO.setAdminOrgId(bo.getAdminOrgId());
            if (dbBO == null) {// 新增组织
                // A new org gets a freshly generated id. Because bo is the same object as in
                // useOrgEntryData, the new row is created with this id.
                bo.setId(ID.genLongId());
                resultBO.setChangeTypeId(ChangeTransactionConstants.ADD);
                resultBO.setId(bo.getId());
                compareResult.add(resultBO);
            } else { // 原本存在组织
                // 使用ID填充
                bo.setId(dbBO.getId());
                // 节点变动
                if (bo.getParentOrgId() != dbBO.getParentOrgId()) {
                    resultBO.setChangeTypeId(ChangeTransactionConstants.PARENT);
                    resultBO.setParentDutyEntryId(this.getParentDutyEntryId(bo.getParentEntryId(), entryIdToEntryParamBOMap));
                    resultBO.setOldParentDutyEntryId(this.getParentDutyEntryId(dbBO.getParentEntryId(), entryIdToEntryParamBOMap));
                    // Records the stored maximum, which getCompareResultDataMap moves from the old
                    // counted parent to the new one.
                    resultBO.setMaxStaffNum(dbBO.getMaxStaffNumByData(staffCycleId)); // 变更前的最大编制数
                    resultBO.setId(bo.getId());
                    compareResult.add(resultBO);
                }
                // Marks this stored org as still present, so the loop below does not report it as
                // disabled.
                toRemoveId.add(dbBO.getAdminOrgId());
            }

            adminOrgBOIds.add(bo.getBoId());
        });
        // 变更后不再存在的原组织视为停用
        for (UseOrgEntryParamBO dbBO : this.useOrgEntryDataFromDB) {
            // Stored entries whose admin org id was never matched above are reported as disabled.
            if (toRemoveId.contains(dbBO.getAdminOrgId())) {
                continue;
            }
            UseOrgEntryParamBO resultBO = new UseOrgEntryParamBO();
            resultBO.setAdminOrgId(dbBO.getBoId());
            resultBO.setChangeTypeId(ChangeTransactionConstants.DISABLE);
            // The nearest ancestor that carries a yearly total receives the deduction; 0 when
            // there is none.
            resultBO.setOldParentDutyEntryId(this.getParentDutyEntryId(dbBO.getParentEntryId(), entryIdToEntryParamBOMap));
            resultBO.setMaxStaffNum(dbBO.getMaxStaffNumByData(staffCycleId)); // 变更前的最大编制数
            resultBO.setId(dbBO.getId());
            compareResult.add(resultBO);
        }
        // 构建组织结构信息
        StaffCommonService.buildStaffStructInfo(this.useOrgEntryData, useOrgEntryBOIdMap, adminOrgBOIds);

        if (!CollectionUtils.isEmpty(compareResult)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("haos_staffcompareview");
            // The change records travel to the modal as one JSON string in a custom parameter.
            formShowParameter.setCustomParam("compareResult", JSON.toJSONString(compareResult));
            formShowParameter.setHasRight(true);
            this.formView.showForm(formShowParameter);
        }

        return compareResult;
    }

    private long getParentDutyEntryId(Long id, Map<Long, UseOrgEntryParamBO> entryIdToEntryParamBOMap) {
        // Walks up parent entries until it finds one with a yearly total including subordinates
        // and returns its id. Example: A has no total and its parent B has 40, so starting from A
        // returns B's id. A missing link yields 0.
        UseOrgEntryParamBO bo = entryIdToEntryParamBOMap.get(id);
        if (bo == null) {
            return 0L;
        }
        if (bo.getYearStaffNumWithSub() != null) {
            return id;
        } else {
            return getParentDutyEntryId(bo.getParentEntryId(), entryIdToEntryParamBOMap);
        }
    }

    /**
     * 维度页签数据转换为分录tab信息
     *
     * @param newDyn
     * @param dyn
     */
    private void setTabValueWithPrefix(DynamicObject newDyn, DynamicObject dyn, String prefix) {
        // Copies a stored dimension row into a tab row by prefixing each source field name. With
        // prefix "c", "yearstaff" fills "cyearstaff"; target fields with no matching source are
        // set to null.
        DataEntityPropertyCollection targetProperties = newDyn.getDataEntityType().getProperties();
        DataEntityPropertyCollection sourceProperties = dyn.getDataEntityType().getProperties();

        Map<String, Object> fieldNameVsValueMap = Maps.newHashMapWithExpectedSize(sourceProperties.size());
        for (IDataEntityProperty sourceProperty : sourceProperties) {
            fieldNameVsValueMap.put(prefix + sourceProperty.getName(), dyn.get(sourceProperty.getName()));
        }

        for (IDataEntityProperty target : targetProperties) {
            String fieldName = target.getName();
            newDyn.set(fieldName, fieldNameVsValueMap.get(fieldName));
        }
        // The stored row's id is set explicitly so the tab row keeps the identity of its stored
        // row.
        newDyn.set("id", dyn.getLong("id"));
        this.setMultiFieldNumWithPrefix(newDyn, prefix);
    }

    private void setMultiFieldNumWithPrefix(DynamicObject newDyn, String prefix) {
        // Only strategy "3" has elastic limits; for other strategies the "num" fields are not
        // written.
        String controlStrategy = newDyn.getString(prefix + "controlstrategy");
        if (HRStringUtils.equals(controlStrategy, "3")) {// 管控策略为3时才处理
            String elasticControl = newDyn.getString(prefix + "elasticcontrol");
            int elasticCount = newDyn.getInt(prefix + "elasticcount");

            // Queried again for each converted row that has strategy "3".
            String roundType = (String) StaffCommonService.getSystemParam(((DynamicObject) this.model.getValue("org")).getLong("id"), "elasticcountgroup"); // 弹性数取整方式
            // 根据弹性控制和弹性数计算
            for (String commonCycleField : COMMON_CYCLE_FIELD) {
                Object value = newDyn.get(prefix + commonCycleField);
                if (value != null) {
                    value = StaffCommonService.elasticValueCalc(roundType, elasticControl, elasticCount, (int) value);
                }
                // Each cycle field F gets a computed prefix+F+"num" value, for example
                // "cyearstaffnum". A null cycle value stays null.
                newDyn.set(prefix + commonCycleField + "num", value);
            }
        }
    }

    /**
     * 构建实有数含下级组织
     */
    public void buildStaffNumWithSub(StaffFormService staffFormService) {
        // First step: every row restarts at 0. Rows with a yearly total are then rebuilt by the
        // form service, so sums never start from stale values.
        DynamicObjectCollection useOrgInfos = this.model.getEntryEntity("bentryentity");
        // 构建实有数含下级组织
        for (int i = 0; i < useOrgInfos.size(); i++) {
            DynamicObject useOrgInfo = useOrgInfos.get(i);
            useOrgInfo.set("brealnumwithsub", 0);
            if (useOrgInfo.get("byearstaffnumwithsub") != null) {
                // 若总编制数已填，构建实有数含下级组织
                staffFormService.rebuildStaffNumWithSub(useOrgInfo, i);
            }
        }

        // Id lookup used to reach a row's parent through "pid". On duplicate ids the first row
        // wins.
        Map<Long, DynamicObject> idVsDynMap = useOrgInfos.stream().collect(Collectors.toMap(info -> info.getLong("id"), info -> info, (o1, o2) -> o1));

        // Sorting by structure long number puts a parent before descendants whose numbers extend
        // its own. Walking the list backwards therefore finishes children before their parents.
        List<DynamicObject> useOrgInfoSortList = useOrgInfos.stream()
                .sorted(Comparator.comparing(o -> o.getString("bstructlongnumber")))
                .collect(Collectors.toList());
        // 遍历自动给父管控组织的实有编制数赋值
        for (int i = useOrgInfoSortList.size() - 1; i >= 0; i--) {
            DynamicObject useOrgInfo = useOrgInfoSortList.get(i);

            Object directNumObject = useOrgInfo.get("bdirectnum");
            Object realNumWithSubObject = useOrgInfo.get("brealnumwithsub");

            if (!Objects.isNull(directNumObject) || !Objects.isNull(realNumWithSubObject)) {

                int realNumWithSub = 0;
                if (Objects.nonNull(realNumWithSubObject)) {
                    realNumWithSub = (int) realNumWithSubObject;
                }

                int directNum = 0;
                if (Objects.nonNull(directNumObject)) {
                    directNum = (int) directNumObject;
                }

                // A row's total becomes its direct count plus what its children added. Example:
                // child direct 3 gives 3 and lifts its parent from 0 to 3. The parent with direct
                // 5 then ends at 8.
                useOrgInfo.set("brealnumwithsub", directNum + realNumWithSub);

                long parentEntryId = useOrgInfo.getLong("pid");
                // 0 marks a root row, which has no parent to add to.
                if (parentEntryId != 0L) {
                    DynamicObject parentDyn = idVsDynMap.get(parentEntryId);
                    if (!Objects.isNull(parentDyn)) {
                        Object parentRealNumWithSubObject = parentDyn.get("brealnumwithsub");
                        if (Objects.nonNull(parentRealNumWithSubObject)) {
                            parentDyn.set("brealnumwithsub", useOrgInfo.getInt("brealnumwithsub") + (int) parentRealNumWithSubObject);
                        }
                    }
                }
            }
        }
        // Refreshes the entry grid so the recomputed totals are shown.
        this.formView.updateView("bentryentity");
    }
}
