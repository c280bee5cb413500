/*
 * Drives the staffing edit form by enabling, hiding and filling header and entry fields when the
 * org, year, cycle, staff project or control strategy changes, and by recalculating derived staff
 * counts. The use-org entry "bentryentity" is the hub, and each of its rows owns nested position
 * ("c"), job ("d") and labor-relation ("e") entries. Field changes enter through propertyChanged,
 * which runs a strategy reset, the elastic recalculation and the with-sub roll-up in a fixed order
 * over the same model. Two page-cache entries carry state between calls: the list of rows the user
 * may not edit, and a flag that links setDefaultOrgTeam to orgTeamChange.
 */
package kd.hr.haos.formplugin.web.staff.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.userconfig.GridConfigDAO;
import kd.hr.haos.business.domain.repository.other.LaborRelTypeRepository;
import kd.hr.haos.business.service.staff.bean.StaffProjectBo;
import kd.hr.haos.business.service.staff.helper.StaffEntryTempHelperEnum;
import kd.hr.haos.business.service.staff.service.StaffCommonService;
import kd.hr.haos.business.service.staff.service.StaffEntryHelper;
import kd.hr.haos.business.servicehelper.SystemParamHelper;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * The class keeps only the view, the model and one cache key. The create factory a caller picks
 * decides which of formView and model is non-null, so the caller must pick one that supplies what
 * the methods it calls read.
 */
public class StaffFormService implements OrgStaffConstants {
    /**
     * Set by create(IFormView) and create(IFormView, IDataModel); it stays null when the instance
     * is built from a model alone.
     */
    private IFormView formView;
    //数据
    private IDataModel model;

    /**
     * Page-cache key for the JSON list of use-org row indexes the user has no permission for.
     * setEntryLineEnableFalse writes it, and setMultiEntryEnableForPerm and
     * setUseOrgEntryAndMultiEntryEnableForPerm read it. It lives in the view's page cache, not in
     * this object, so a new instance created for a later event on the same view still sees it.
     */
    private String CACHE_NORIGHT_INDEXLIST = "noRightCacheIndexList";


    private StaffFormService(IFormView formView){
        this.formView = formView;
    }

    private StaffFormService(IDataModel model){
        this.model = model;
    }

    private StaffFormService(IFormView formView,IDataModel model){
        this.formView = formView;
        this.model = model;
    }

    public static StaffFormService create(IFormView formView){
        return new StaffFormService(formView);
    }

    public static StaffFormService create(IFormView formView,IDataModel model){
        return new StaffFormService(formView,model);
    }

    public static StaffFormService create(IDataModel model){
        return new StaffFormService(model);
    }

/**
 * 方法描述：初始化界面控制
 */
    public void setEntryFieldEnable() {
        // 单据界面年份、频率字段不可编辑
        formView.setEnable(Boolean.FALSE, new String[]{"year", "staffcycle"});
        // Year and cycle are always disabled. Past periods are locked further only when the org's
        // system parameter forbids editing past months and the bill's enable value is not "10".
        // With a year cycle and an earlier bill year, every row's yearstaff field in the b to e
        // entries is locked. With a month cycle, an earlier year locks all twelve month fields
        // (monthIndex 13), and the current year locks the months numbered below the current month.
        // A later year locks nothing.
        DynamicObject dataEntity = formView.getModel().getDataEntity();
        long orgId = dataEntity.getLong("org.id");
        // 编制控制是否可以修改过去月份编制参数
        Boolean enableModify = SystemParamHelper.getStaffPastMonthModifyParameter(orgId);
        String enable = dataEntity.getString("enable");
        // 如果不可以修改过去月份编制
        if (!enableModify && !HRStringUtils.equals(enable, "10")) {
            DynamicObject staffCycleDyn = dataEntity.getDynamicObject("staffcycle");
            long id = staffCycleDyn.getLong("id");
            Date now = new Date();
            Date year = dataEntity.getDate("year");
            int curYearInt = HRDateTimeUtils.getYear(now);
            int yearInt = HRDateTimeUtils.getYear(year);
            // 按年编制
            if (id == STAFF_CYCLE_YEAR && curYearInt > yearInt) {
                setEntryFieldOfYearEnable("b", "c", "d", "e");
                // 按月编制
            } else if (id == STAFF_CYCLE_MONTH) {
                // 过去年份，按月份编制 所有月份字段不可编辑
                if (curYearInt > yearInt) {
                    setEntryFieldOfMonthEnable(13,"b", "c", "d", "e");
                    // 当前年份，按月份编制 当前月之前的月份不可编辑
                } else if (curYearInt == yearInt) {
                    int nowOfMonth = HRDateTimeUtils.getMonth(now);
                    // Example: if getMonth returns 5 for now, monthstaff1 to monthstaff4 are
                    // locked and months 5 to 12 stay editable.
                    setEntryFieldOfMonthEnable(nowOfMonth,"b", "c", "d", "e");
                }
            }
        }
    }

    /**
     * Locks the prefix+"yearstaff" cell in every row of each listed entry, one row at a time. An
     * entry with no rows is skipped.
     */
    private void setEntryFieldOfYearEnable(String... prefixArr) {
        for (String prefix : prefixArr) {
            DynamicObjectCollection entryEntity = formView.getModel().getEntryEntity(prefix + "entryentity");
            if (!CollectionUtils.isEmpty(entryEntity)) {
                String prefixTemp;
                for (int i = 0; i < entryEntity.size(); i++) {
                    prefixTemp = prefix + "yearstaff";
                    formView.setEnable(Boolean.FALSE, i, new String[]{prefixTemp});
                }
            }
        }
    }

    /**
     * monthIndex is exclusive. Cells prefix+"monthstaff1" up to prefix+"monthstaff"+(monthIndex-1)
     * are locked in every row, so 1 locks nothing and 13 locks all twelve.
     */
    private void setEntryFieldOfMonthEnable(int monthIndex, String... prefixArr) {
        for (String prefix : prefixArr) {
            DynamicObjectCollection entryEntity = formView.getModel().getEntryEntity(prefix + "entryentity");
            if (!CollectionUtils.isEmpty(entryEntity)) {
                String prefixTemp;
                for (int i = 0; i < entryEntity.size(); i++) {
                    for(int j = 1;j < monthIndex;j ++){
                        prefixTemp = prefix + "monthstaff" + j;
                        formView.setEnable(Boolean.FALSE, i, new String[]{prefixTemp});
                    }
                }
            }
        }
    }

    /**
     * Points the orgteam header field at the first use-org row's org. The useOrgEntryClick flag
     * goes into the page cache just before setValue and is removed right after it. If
     * orgTeamChange runs as part of that value change, it sees "true" and selects the matching
     * grid row; a change made any other way finds no flag. With no use-org rows nothing happens.
     */
    public void setDefaultOrgTeam() {
        DynamicObjectCollection useOrgEntryEntity = formView.getModel().getEntryEntity("bentryentity");
        if (useOrgEntryEntity.size() > 0) {
            long userOrgId = ((DynamicObject) useOrgEntryEntity.get(0)).getLong("buseorg.id");
            // 此属性用于判断orgTeamChange触发方式是否是点击分录触发的
            formView.getPageCache().put("useOrgEntryClick", "true");
            formView.getModel().setValue("orgteam", Long.valueOf(userOrgId));
            formView.updateView("orgteam");
            formView.getPageCache().remove("useOrgEntryClick");
        }
    }

/**
 * 方法描述：切换编制年份回填编制规则
 */
    public void yearStaffChange(Date year) {
        // Looks up the rule config for the current org and the new year and passes it to
        // staffRuleInit with staffCycleChange set, so existing use-org rows are realigned to the
        // config's staff project. With no org, a null config is passed, the header rule fields are
        // cleared, and the project and cycle fields are enabled again.
        DynamicObject org = (DynamicObject) this.model.getValue("org");
        DynamicObject staffRuleConfig = null;

        if (org != null) {
            staffRuleConfig = StaffCommonService.getOrgStaffRuleConfig(org, year);
        }

        this.staffRuleInit(staffRuleConfig, true);
    }

/**
 * 方法描述：切换频率影响年/月编制展示
 */
    public void staffCycleChange(Long staffCycleId) {
        // Both field lists are fetched with a null prefix and the "num" suffix. Id 1010 shows the
        // month fields and the two copy panels and hides the year fields; 1020 does the reverse. A
        // null or 0 id hides all three groups, and any other id leaves visibility unchanged.
        List<String> yearStaffList = StaffCommonService.getYearStaff(null, "num");
        List<String> monthStaffList = StaffCommonService.getMonthStaff(null, "num");

        if (staffCycleId != null && staffCycleId != 0L) {
            if (staffCycleId == 1010L) {
                //隐藏年编制试算
                yearStaffList.forEach((propertyName) -> {
                    this.formView.setVisible(false, new String[]{propertyName});
                });
                //显示月编制试算
                monthStaffList.forEach((propertyName) -> {
                    this.formView.setVisible(true, new String[]{propertyName});
                });

                //显示公用月编制区域
                this.formView.setVisible(true, new String[]{"copyuseorgdetail","copymuldimendetail"});

            } else if (staffCycleId == 1020L) {
                //显示年编制试算
                yearStaffList.forEach((propertyName) -> {
                    this.formView.setVisible(true, new String[]{propertyName});
                });
                //隐藏月编制试算
                monthStaffList.forEach((propertyName) -> {
                    this.formView.setVisible(false, new String[]{propertyName});
                });

                //隐藏公用月编制区域
                this.formView.setVisible(false, new String[]{"copyuseorgdetail", "copymuldimendetail"});
            }
        } else {
            //隐藏年编制
            yearStaffList.forEach((propertyName) -> {
                this.formView.setVisible(false, new String[]{propertyName});
            });
            //隐藏月编制
            monthStaffList.forEach((propertyName) -> {
                this.formView.setVisible(false, new String[]{propertyName});
            });
            //隐藏公用月编制区域
            this.formView.setVisible(false, new String[]{"copyuseorgdetail","copymuldimendetail"});
        }
    }

    /**
     * Header strategy "3" makes the elastic control and count visible and mandatory. Any other
     * value hides them, drops the mandatory flag and clears both. When the staff project does not
     * enforce a unified control mode, use-org rows whose bcontrolstrategy is still empty inherit
     * the header value, and rows that already have one keep it.
     */
    public void controlStrategyChange(String controlStrategy) {
        ComboEdit elasticControlEdit = (ComboEdit)this.formView.getControl("staffelasticcontrol");
        DecimalEdit elasticCountEdit = (DecimalEdit)this.formView.getControl("staffelasticcount");
        boolean flag = HRStringUtils.equals(controlStrategy, "3");
        this.formView.setVisible(flag, new String[]{"staffelasticcontrol", "staffelasticcount", "staffpercent"});
        elasticControlEdit.setMustInput(flag);
        elasticCountEdit.setMustInput(flag);

        if (!flag) {
            this.model.setValue("staffelasticcontrol", null);
            this.model.setValue("staffelasticcount", null);
        }

        //是否统一控制方式
        boolean unityControlMode = this.model.getDataEntity().getBoolean("staffproject.unitycontrolmode");
        if (!unityControlMode) {
            DynamicObjectCollection useOrgDynCol = this.model.getEntryEntity("bentryentity");

            for(int i = 0; i < useOrgDynCol.size(); ++i) {
                DynamicObject entryDyn = (DynamicObject)useOrgDynCol.get(i);
                String bControlStrategy = entryDyn.getString("bcontrolstrategy");
                if (HRStringUtils.isEmpty(bControlStrategy)) {
                    entryDyn.set("bcontrolstrategy", controlStrategy);
                    this.model.setValue("bcontrolstrategy", controlStrategy, i);
                }
            }

            // The grid is refreshed once, after all rows have been updated.
            this.formView.updateView("bentryentity");
        }

    }

    /**
     * Only the first ChangeData is read, so each call handles one changed row. Switching a row to
     * strategy "4" empties its position, job and labor-relation entries, hides the dimension tabs
     * and import button, shows the empty-data panel and clears the row's elastic fields. Switching
     * away from "4" rebuilds those child entries for the row.
     */
    public void useOrgControlStrategyChange(ChangeData[] changeSet) {
        String newValue = (String)changeSet[0].getNewValue();
        String oldValue = (String)changeSet[0].getOldValue();
        DynamicObjectCollection useOrgInfos = this.model.getEntryEntity("bentryentity");
        int rowIndex = changeSet[0].getRowIndex();
        DynamicObject currentUseOrg = (DynamicObject)useOrgInfos.get(rowIndex);
        if ("4".equals(newValue)) {
            DynamicObjectCollection positionInfos = currentUseOrg.getDynamicObjectCollection("centryentity");
            DynamicObjectCollection jobInfos = currentUseOrg.getDynamicObjectCollection("dentryentity");
            DynamicObjectCollection laborInfos = currentUseOrg.getDynamicObjectCollection("eentryentity");
            positionInfos.clear();
            jobInfos.clear();
            laborInfos.clear();
            // The nested collections were cleared in place, so the model's entry cache is
            // refreshed from the use-org entry before the view is updated.
            this.model.updateEntryCache(this.model.getEntryEntity("bentryentity"));
            this.formView.setVisible(false, new String[]{"tabap", "importmuldimendetail"});
            this.formView.setVisible(true, new String[]{"flexnodata2"});
            //清空弹性控制指标
            model.setValue("belasticcontrol", null,rowIndex);
            model.setValue("belasticcount", null,rowIndex);
            this.formView.updateView("flexpanelap3");
        } else if ("4".equals(oldValue)) {
            // Dimension ids come from the header staffdimension, not from the row's own
            // bstaffdimension. With no header dimensions the method stops without rebuilding
            // anything.
            DynamicObjectCollection dimensionInfos = (DynamicObjectCollection)this.model.getValue("staffdimension");
            Set<Long> dimensionIds = (Set)dimensionInfos.stream().map((dyn) -> {
                return dyn.getLong("fbasedataid.id");
            }).collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(dimensionIds)) {
                return;
            }

            // Position and job id sets are fetched for this row's org boid only. All
            // labor-relation types are used, and the row's own strategy and elastic values are
            // packed into a StaffProjectBo.
            long useOrgBoId = currentUseOrg.getLong("buseorg.boid");
            Map<Long, HashSet<Long>[]> positionAndJobIdMap = StaffCommonService.getPositionAndJobIds(Collections.singletonList(useOrgBoId));
            HashSet<Long>[] positionAndJobIds = (HashSet[])positionAndJobIdMap.get(useOrgBoId);
            Set<Long> laborRelTypeIds = LaborRelTypeRepository.getInstance().queryLaborRelType();
            StaffProjectBo staffProjectBo = new StaffProjectBo(currentUseOrg.get("bcontrolstrategy"), currentUseOrg.get("belasticcontrol"), currentUseOrg.get("belasticcount"));
            // These collections are passed to buildChildEntryData and then to fillReferenceData,
            // which loads reference data for whatever rows they hold before visibility is derived
            // again.
            DynamicObjectCollection positionListAll = new DynamicObjectCollection();
            DynamicObjectCollection jobListAll = new DynamicObjectCollection();
            DynamicObjectCollection laborListAll = new DynamicObjectCollection();
            StaffEntryHelper.buildChildEntryData(dimensionIds, positionAndJobIds, positionListAll, jobListAll, laborListAll, laborRelTypeIds, staffProjectBo,currentUseOrg);
            this.fillReferenceData(positionListAll);
            this.fillReferenceData(jobListAll);
            this.fillReferenceData(laborListAll);
            this.setVisibleByUseOrg();
        }

    }

    /**
     * A null project clears and disables the header dimension and control strategy fields and
     * hides the elastic fields. Otherwise, a project with unitycontrolmode locks the strategy and
     * elastic fields, and one without it unlocks them. unitystaffdimension locks or unlocks the
     * dimension field in the same way.
     */
    public void staffProjectChanged(DynamicObject staffProjectNewValue) {
        if (Objects.isNull(staffProjectNewValue)) {
            this.model.setValue("staffdimension", null);
            this.model.setValue("staffcontrolstrategy", null);
            this.formView.setEnable(Boolean.FALSE, new String[]{"staffdimension", "staffcontrolstrategy"});
            this.formView.setVisible(Boolean.FALSE, new String[]{"staffelasticcontrol", "staffelasticcount", "staffpercent"});
        } else {
            if (staffProjectNewValue.getBoolean("unitycontrolmode")) {
                this.formView.setEnable(Boolean.FALSE, new String[]{"staffcontrolstrategy", "staffelasticcontrol", "staffelasticcount", "staffpercent"});
            } else {
                this.formView.setEnable(Boolean.TRUE, new String[]{"staffcontrolstrategy", "staffelasticcontrol", "staffelasticcount"});
            }

            if (staffProjectNewValue.getBoolean("unitystaffdimension")) {
                this.formView.setEnable(Boolean.FALSE, new String[]{"staffdimension"});
            } else {
                this.formView.setEnable(Boolean.TRUE, new String[]{"staffdimension"});
            }
        }

    }
/**
 * 方法描述：回填表头编制规则信息
 */
    public void staffRuleInit(DynamicObject staffRuleConfig, boolean staffCycleChange) {
        // When a config exists, year and staffcycle are copied from it, and the project, its
        // dimensions, its control strategy and its elastic values are taken from its staffproject.
        // With staffCycleChange true, the use-org rows are realigned to that project before the
        // header fields are written. With a null config, every header rule field except year and
        // staffcycle is set to null. Project and cycle stay editable only when there is no config,
        // so the form cannot override a configured rule.
        DynamicObject staffProject = null;
        DynamicObjectCollection staffFDimension = null;
        Object staffControlStrategy = null;
        Object elasticControl = null;
        Object elasticCount = null;
        if (staffRuleConfig != null) {
            Object year = staffRuleConfig.get("year");
            this.model.setValue("year", year);
            this.model.setValue("staffcycle", staffRuleConfig.get("staffcycle"));
            staffProject = staffRuleConfig.getDynamicObject("staffproject");
            staffFDimension = staffProject.getDynamicObjectCollection("staffdimension");
            staffControlStrategy = staffProject.get("controlstrategy");
            elasticControl = staffProject.get("elasticcontrol");
            elasticCount = staffProject.get("elasticcount");
            if (staffCycleChange) {
                this.refreshEntryStaffProject(staffProject);
            }
        }

        this.model.setValue("staffproject", staffProject);
        this.model.setValue("staffdimension", staffFDimension);
        this.model.setValue("staffcontrolstrategy", staffControlStrategy);
        this.model.setValue("staffelasticcontrol", elasticControl);
        this.model.setValue("staffelasticcount", elasticCount);
        this.formView.setEnable(staffRuleConfig == null, new String[]{"staffproject", "staffcycle"});
        this.formView.updateView("flexbaseinfo");
    }

    /**
     * Realigns every use-org row to the project by comparing dimension id sets. Example: project
     * dimensions {1010, 1020} and row dimensions {1020, 1050} give toAdd {1010}, toDelete {1050}
     * and toUpdate {1020}. Returns early when there are no use-org rows, leaving visibility and
     * the grid untouched.
     */
    public void refreshEntryStaffProject(DynamicObject staffProject) {
        DynamicObjectCollection staffDimensions = staffProject.getDynamicObjectCollection("staffdimension");
        StaffProjectBo staffProjectBo = new StaffProjectBo(staffProject.get("controlstrategy"), staffProject.get("elasticcontrol"), staffProject.get("elasticcount"), staffDimensions);
        staffProjectBo.setUnityStaffDimension(staffProject.getBoolean("unitystaffdimension"));
        staffProjectBo.setUnityControlMode(staffProject.getBoolean("unitycontrolmode"));
        Set<Long> dimensionIds = staffProjectBo.getStaffDimensionIds();
        DynamicObjectCollection useOrgInfos = this.model.getEntryEntity("bentryentity");
        if (CollectionUtils.isEmpty(useOrgInfos)) {
            return;
        }

        List<Long> adminOrgBoId = (List)useOrgInfos.stream().map((dyn) -> {
            return dyn.getLong("buseorg.boid");
        }).collect(Collectors.toList());
        // Position and job id sets for all row orgs are fetched in one call, keyed by org boid,
        // and labor-relation types are fetched once, rather than per row.
        Map<Long, HashSet<Long>[]> positionAndJobIdMap = StaffCommonService.getPositionAndJobIds(adminOrgBoId);
        Set<Long> laborRelTypeIds = LaborRelTypeRepository.getInstance().queryLaborRelType();
        DynamicObjectCollection positionListAll = new DynamicObjectCollection();
        DynamicObjectCollection jobListAll = new DynamicObjectCollection();
        DynamicObjectCollection laborListAll = new DynamicObjectCollection();

        for (DynamicObject useOrgInfo : useOrgInfos) {
            HashSet<Long>[] positionAndJobIds = (HashSet[])positionAndJobIdMap.get(useOrgInfo.getLong("buseorg.boid"));
            DynamicObjectCollection positionInfos = useOrgInfo.getDynamicObjectCollection("centryentity");
            DynamicObjectCollection jobInfo = useOrgInfo.getDynamicObjectCollection("dentryentity");
            DynamicObjectCollection laborInfos = useOrgInfo.getDynamicObjectCollection("eentryentity");
            DynamicObjectCollection currentDimensions = useOrgInfo.getDynamicObjectCollection("bstaffdimension");
            Set<Long> currentDimensionIds = (Set)currentDimensions.stream().map((dimensionDyn) -> {
                return dimensionDyn.getLong("fbasedataid.id");
            }).collect(Collectors.toSet());
            Set<Long> toAddDimension = new HashSet(dimensionIds);
            toAddDimension.removeAll(currentDimensionIds);
            Set<Long> toDeleteDimension = new HashSet(currentDimensionIds);
            toDeleteDimension.removeAll(dimensionIds);
            Set<Long> toUpdateDimension = new HashSet(dimensionIds);
            toUpdateDimension.retainAll(currentDimensionIds);
            // Dimensions are replaced, and children built or removed, only when the project
            // unifies dimensions or the row has none yet. A row with no dimensions has an empty
            // currentDimensionIds, so toAdd equals all project dimensions and toDelete is empty.
            if (staffProjectBo.isUnityStaffDimension() || CollectionUtils.isEmpty(currentDimensions)) {
                useOrgInfo.set("bstaffdimension", staffProjectBo.getStaffDimensions());
                //按指定维度新增记录
                StaffEntryHelper.buildChildEntryData(toAddDimension, positionAndJobIds, positionListAll, jobListAll, laborListAll, laborRelTypeIds, staffProjectBo,useOrgInfo);
                // Dimension ids 1010, 1020 and 1050 own the c, d and e entries. Dropping a
                // dimension empties that whole collection for this row.
                if (toDeleteDimension.contains(1010L)) {
                    positionInfos.clear();
                }

                if (toDeleteDimension.contains(1020L)) {
                    jobInfo.clear();
                }

                if (toDeleteDimension.contains(1050L)) {
                    laborInfos.clear();
                }
            }

            // Control values are pushed down only under a unified control mode. Children in
            // dimensions kept by both sides go through setStaffProject here, followed by the row
            // itself under prefix b. Children just built for toAdd are not passed through it here.
            if (staffProjectBo.isUnityControlMode()) {
                if (toUpdateDimension.contains(1010L)) {
                    positionInfos.forEach((position) -> {
                        this.setStaffProject(position, staffProjectBo, "c");
                    });
                }

                if (toUpdateDimension.contains(1020L)) {
                    jobInfo.forEach((job) -> {
                        this.setStaffProject(job, staffProjectBo, "d");
                    });
                }

                if (toUpdateDimension.contains(1050L)) {
                    laborInfos.forEach((labor) -> {
                        this.setStaffProject(labor, staffProjectBo, "e");
                    });
                }

                this.setStaffProject(useOrgInfo, staffProjectBo, "b");
            }
        }

        // New children from all rows have their reference data loaded together. Visibility is then
        // derived again from row 0, and the use-org grid is refreshed.
        this.fillReferenceData(positionListAll);
        this.fillReferenceData(jobListAll);
        this.fillReferenceData(laborListAll);
        this.setVisibleByUseOrg();
        this.formView.updateView("bentryentity");
    }

    /**
     * Writes the prefix-named strategy fields of one entry row. In unified mode the project's
     * strategy, elastic control and count overwrite the row; otherwise each is filled only when
     * blank (empty strategy, null control, count 0). Any strategy other than "3" then clears
     * control and count again. Example: non-unified mode, row strategy "1" and count 0: the count
     * takes the project value, then is cleared because the strategy is not "3".
     */
    private void setStaffProject(DynamicObject entryInfo, StaffProjectBo staffProjectBo, String prefix) {
        if (staffProjectBo.isUnityControlMode() || HRStringUtils.isEmpty(entryInfo.getString(prefix + "controlstrategy"))) {
            entryInfo.set(prefix + "controlstrategy", staffProjectBo.getControlStrategy());
        }

        String controlStrategy = entryInfo.getString(prefix + "controlstrategy");
        if (staffProjectBo.isUnityControlMode() || entryInfo.get(prefix + "elasticcontrol") == null) {
            entryInfo.set(prefix + "elasticcontrol", staffProjectBo.getElasticControl());
        }

        if (staffProjectBo.isUnityControlMode() || entryInfo.getInt(prefix + "elasticcount") == 0) {
            entryInfo.set(prefix + "elasticcount", staffProjectBo.getElasticCount());
        }

        if (!controlStrategy.equals("3")) {
            entryInfo.set(prefix + "elasticcontrol", null);
            entryInfo.set(prefix + "elasticcount", null);
        }

    }

    /**
     * Saves a grid layout for the given form and entity through GridConfigDAO. Each named column
     * gets one frozen, visible row with width 0 and default alignment, in the order given. The
     * method touches no view, so it can be static.
     */
    public static void frozeColumn(String form, String entity, String... columnNames) {
        List<GridConfigurationRow> gridConfigurationList = new ArrayList(columnNames.length);

        for (String columnNam : columnNames) {
            GridConfigurationRow gridConfigurationRow = new GridConfigurationRow();
            gridConfigurationRow.setFieldKey(columnNam);
            gridConfigurationRow.setColWidth(0);
            gridConfigurationRow.setFreeze(true);
            gridConfigurationRow.setHide(false);
            gridConfigurationRow.setTextAlign("default");
            gridConfigurationList.add(gridConfigurationRow);
        }

        GridConfigDAO gridConfigDAO = new GridConfigDAO();
        gridConfigDAO.saveGridConfig(form, entity, gridConfigurationList);
    }

    /**
     * Builds one CellStyle with a fixed background colour for each pair of row and column, then
     * applies them all in one call. Example: rows [0, 2] and columns a and b give four styles. The
     * control is cast, so it must be a TreeEntryGrid.
     */
    public void setColumnStyle(String entity, List<Integer> rowIndex, String... columnNames) {
        TreeEntryGrid entryEntity = (TreeEntryGrid)this.formView.getControl(entity);
        List<CellStyle> cellStyleList = new ArrayList();

        for (Integer integer : rowIndex) {
            int index = integer;
            for (String columnName : columnNames) {
                CellStyle cellStyle = new CellStyle();
                cellStyle.setBackColor("#FFFBF2");
                cellStyle.setFieldKey(columnName);
                cellStyle.setRow(index);
                cellStyleList.add(cellStyle);
            }
        }

        entryEntity.setCellStyle(cellStyleList);
    }
/**
 * 方法描述：控制组织权限控制加载
 */
    public void setEntryLineEnableForPerm() {
        // Collects the indexes of use-org rows the user has no org permission for and locks them.
        // A user with permission on all orgs gets an empty list, so nothing is locked or cached.
        List<Integer> noRightUseOrgIndexList = this.getNoRightUseOrgEntryIndexList();
        this.setEntryLineEnableFalse(noRightUseOrgIndexList);
    }

    /**
     * Rows are matched by buseorgboid.id against the permitted org id set, and indexes come out in
     * entry order.
     */
    private List<Integer> getNoRightUseOrgEntryIndexList() {
        List<Integer> noRightUseOrgIndexList = Lists.newArrayList();
        DynamicObjectCollection userOrgEntryCol = this.formView.getModel().getEntryEntity("bentryentity");
        AuthorizedOrgResultWithSub permResult = StaffCommonService.getOrgAuthWithSub();
        if (!permResult.isHasAllOrgPerm()) {
            Set<Long> hasRightOrgIdSet = StaffCommonService.getHasPermOrgIdSet(permResult);

            for(int i = 0; i < userOrgEntryCol.size(); ++i) {
                DynamicObject useOrgEntry = (DynamicObject)userOrgEntryCol.get(i);
                long orgId = useOrgEntry.getLong("buseorgboid.id");
                if (!hasRightOrgIdSet.contains(orgId)) {
                    noRightUseOrgIndexList.add(i);
                }
            }
        }

        return noRightUseOrgIndexList;
    }

    /**
     * The index list is saved to the page cache first, so later row changes can apply it again.
     * Every property of each listed row is then disabled, using the property names of row 0's type
     * for all rows. If row 0 is restricted, every row of the nested dimension entries is locked
     * too. An empty list does nothing, so get(0) never runs on an empty entry.
     */
    private void setEntryLineEnableFalse(List<Integer> noRightUseOrgIndexList) {
        if (!CollectionUtils.isEmpty(noRightUseOrgIndexList)) {
            this.formView.getPageCache().put(this.CACHE_NORIGHT_INDEXLIST, SerializationUtils.toJsonString(noRightUseOrgIndexList));
            DynamicObject useOrgEntry = (DynamicObject)this.formView.getModel().getDataEntity().getDynamicObjectCollection("bentryentity").get(0);
            DataEntityPropertyCollection useOrgEntryProperties = useOrgEntry.getDataEntityType().getProperties();
            String[] useOrgEntryPropertiesArray = this.buildEntryPropArray(useOrgEntryProperties);
            noRightUseOrgIndexList.forEach((noRightUseOrgIndex) -> {
                this.formView.setEnable(false, (int)noRightUseOrgIndex, useOrgEntryPropertiesArray);
            });
            if (noRightUseOrgIndexList.contains(0)) {
                this.setMultiEntryEnable();
            }

        }
    }

    /**
     * Called with the row the user moved to. When the cached list names that row, every nested
     * dimension entry row is locked. With no cached list, no restrictions were recorded and the
     * method returns at once.
     */
    public void setMultiEntryEnableForPerm(Integer rowIndex) {
        String noRightIndexListJsonStr = (String)this.formView.getPageCache().get(this.CACHE_NORIGHT_INDEXLIST);
        if (HRStringUtils.isEmpty(noRightIndexListJsonStr)) {
            return;
        }

        List<Integer> noRightIndexList = SerializationUtils.fromJsonStringToList((String)this.formView.getPageCache().get(this.CACHE_NORIGHT_INDEXLIST), Integer.class);
        if (noRightIndexList.contains(rowIndex)) {
            this.setMultiEntryEnable();
        }

    }

    /**
     * Works like setMultiEntryEnableForPerm, but first locks every cached restricted use-org row
     * again before checking rowIndex. Property names again come from row 0's type.
     */
    public void setUseOrgEntryAndMultiEntryEnableForPerm(int rowIndex) {
        String noRightIndexListJsonStr = (String)this.formView.getPageCache().get(this.CACHE_NORIGHT_INDEXLIST);
        if (HRStringUtils.isEmpty(noRightIndexListJsonStr)) {
            return;
        }

        List<Integer> noRightIndexList = SerializationUtils.fromJsonStringToList((String)this.formView.getPageCache().get(this.CACHE_NORIGHT_INDEXLIST), Integer.class);
        DynamicObject useOrgEntry = (DynamicObject)this.formView.getModel().getDataEntity().getDynamicObjectCollection("bentryentity").get(0);
        DataEntityPropertyCollection useOrgEntryProperties = useOrgEntry.getDataEntityType().getProperties();
        String[] useOrgEntryPropertiesArray = this.buildEntryPropArray(useOrgEntryProperties);
        noRightIndexList.forEach((noRightUseOrgIndex) -> {
            this.formView.setEnable(false, (int)noRightUseOrgIndex, useOrgEntryPropertiesArray);
        });
        if (noRightIndexList.contains(rowIndex)) {
            this.setMultiEntryEnable();
        }

    }

    /**
     * Locks every property in every row of each nested entry named by the prefixes from
     * StaffEntryTempHelperEnum. Empty entries are skipped, and property names are read from each
     * entry's first row.
     */
    private void setMultiEntryEnable() {
        List<String> multiPrefixList = StaffEntryTempHelperEnum.getMultiPrefixList();

        for (String multiPrefix : multiPrefixList) {
            String multiEntryName = multiPrefix + "entryentity";
            DynamicObjectCollection multiEntryCol = this.formView.getModel().getEntryEntity(multiEntryName);
            if (!CollectionUtils.isEmpty(multiEntryCol)) {
                DataEntityPropertyCollection multiEntryProperties = ((DynamicObject)multiEntryCol.get(0)).getDataEntityType().getProperties();
                String[] multiEntryPropertiesArray = this.buildEntryPropArray(multiEntryProperties);

                for(int i = 0; i < multiEntryCol.size(); ++i) {
                    this.formView.setEnable(false, i, multiEntryPropertiesArray);
                }
            }
        }

    }

    /**
     * Turns the property collection into its names, in collection order, which is the form
     * setEnable takes for field keys.
     */
    private String[] buildEntryPropArray(DataEntityPropertyCollection entryProperties) {
        String[] useOrgEntryPropertiesArray = new String[entryProperties.size()];

        for(int i = 0; i < entryProperties.size(); ++i) {
            useOrgEntryPropertiesArray[i] = ((IDataEntityProperty)entryProperties.get(i)).getName();
        }

        return useOrgEntryPropertiesArray;
    }

/**
 * 方法描述：切换单据视图，显示业务组织
 */
    public void setVisibleByUseOrg() {
        // With use-org rows, shows the grid, sets elastic field visibility for the b, c, d and e
        // entries, and shows the tab container and the position, job and labor-relation tabs from
        // row 0's dimension ids 1010, 1020 and 1050. When row 0 has no dimensions, the flexnodata2
        // panel is shown instead. Without rows, the grid and tabs are hidden and flexnodata1 is
        // shown. The three dimension grids are refreshed in either case.
        DynamicObjectCollection useOrgEntry = this.model.getDataEntity(true).getDynamicObjectCollection("bentryentity");
        if (!CollectionUtils.isEmpty(useOrgEntry)) {
            this.formView.setVisible(false, new String[]{"flexnodata1"});
            this.formView.setVisible(true, new String[]{"bentryentity"});
            this.setControlStrategyFieldVisible("b");
            this.setControlStrategyFieldVisible("c");
            this.setControlStrategyFieldVisible("d");
            this.setControlStrategyFieldVisible("e");
            DynamicObject currentUseOrg = this.model.getEntryRowEntity("bentryentity", 0);
            DynamicObjectCollection dimensionInfos = currentUseOrg.getDynamicObjectCollection("bstaffdimension");
            Set<Long> dimensionIds = (Set)dimensionInfos.stream().map((dyn) -> {
                return dyn.getLong("fbasedataid.id");
            }).collect(Collectors.toSet());
            this.formView.setVisible(!CollectionUtils.isEmpty(dimensionIds), new String[]{"tabap"});
            this.formView.setVisible(CollectionUtils.isEmpty(dimensionIds), new String[]{"flexnodata2"});
            this.formView.setVisible(dimensionIds.contains(1010L), new String[]{"tabpage_position"});
            this.formView.setVisible(dimensionIds.contains(1020L), new String[]{"tabpage_job"});
            this.formView.setVisible(dimensionIds.contains(1050L), new String[]{"tabpage_laborreltype"});
        } else {
            this.formView.setVisible(false, new String[]{"bentryentity"});
            this.formView.setVisible(true, new String[]{"flexnodata1"});
            this.formView.setVisible(false, new String[]{"tabap"});
        }

        this.formView.updateView("centryentity");
        this.formView.updateView("dentryentity");
        this.formView.updateView("eentryentity");
    }

    /**
     * Entry point for field changes, which does nothing until an org is chosen. Each handler
     * checks the property name itself, and they run in a fixed order. First a strategy change
     * clears elastic values and zeroes the num fields. Next the elastic num fields are
     * recalculated. Then the with-sub total of the changed row and its ancestor is rebuilt. Last,
     * ancestors are updated after ordinary staff field edits.
     */
    public void propertyChanged(String propertyName, ChangeData[] changeSet) {
        DynamicObject org = (DynamicObject) this.model.getValue("org");
        if (org == null) {
            return;
        }

        this.controlStrategyChange(propertyName, changeSet);
        this.strategySpringCalc(propertyName, changeSet);
        this.yearStaffNumWithSubChange(propertyName, changeSet);
        this.useOrgCycleFieldChange(propertyName, changeSet);
    }

    /**
     * A new strategy on any b to e row first updates elastic field visibility for that entry. It
     * then resets the row's elastic control and count to null and sets every COMMON_CYCLE_FIELD
     * num field to 0. Use-org rows are addressed by row index alone, while the nested c, d and e
     * rows also need the parent use-org row index.
     */
    private void controlStrategyChange(String propertyName, ChangeData[] changeSet) {
        if ("bcontrolstrategy".equals(propertyName) || "ccontrolstrategy".equals(propertyName) || "dcontrolstrategy".equals(propertyName) || "econtrolstrategy".equals(propertyName)) {
            String prefix = propertyName.substring(0, 1);
            this.setControlStrategyFieldVisible(prefix);
            int rowIndex = changeSet[0].getRowIndex();
            if ("bcontrolstrategy".equals(propertyName)) {
                this.model.setValue(prefix + "elasticcontrol", (Object)null, rowIndex);
                this.model.setValue(prefix + "elasticcount", (Object)null, rowIndex);

                for (String commonCycleField : COMMON_CYCLE_FIELD) {
                    this.model.setValue(prefix + commonCycleField + "num", 0, rowIndex);
                }
            } else {
                int parentRowIndex = changeSet[0].getParentRowIndex();
                this.model.setValue(prefix + "elasticcontrol", (Object)null, rowIndex, parentRowIndex);
                this.model.setValue(prefix + "elasticcount", (Object)null, rowIndex, parentRowIndex);

                for (String commonCycleField : COMMON_CYCLE_FIELD) {
                    this.model.setValue(prefix + commonCycleField + "num", 0, rowIndex, parentRowIndex);
                }
            }
        }

    }

    /**
     * Reacts to month or year staff edits on a use-org row, or on a c, d or e dimension row. If
     * the row has its own non-zero byearstaffnumwithsub, that figure already covers its subtree
     * and nothing is passed upward. Otherwise the ancestor found by findDirectDutyOrg is
     * re-totalled.
     */
    private void useOrgCycleFieldChange(String propertyName, ChangeData[] changeSet) {
        List<String> staffCyCleField = StaffCommonService.getMonthStaff("b", null);
        if (staffCyCleField.contains(propertyName) || "byearstaff".equals(propertyName) || this.isChangefieldFromDim(propertyName)) {
            DynamicObject currentDyn;
            if (this.isChangefieldFromDim(propertyName)) {
                // For a dimension row, getParent gives the use-org row that owns it.
                currentDyn = (DynamicObject)changeSet[0].getDataEntity().getParent();
            } else {
                String prefix = propertyName.substring(0, 1);
                int rowIndex = changeSet[0].getRowIndex();
                currentDyn = this.model.getEntryRowEntity(prefix + "entryentity", rowIndex);
            }

            Object currentYearStaffNumWithSubObject = currentDyn.get("byearstaffnumwithsub");
            if (Objects.nonNull(currentYearStaffNumWithSubObject) && currentDyn.getInt("byearstaffnumwithsub") != 0) {
                return;
            }

            DynamicObjectCollection useOrgInfos = this.model.getEntryEntity("bentryentity");
            DynamicObject parentUseOrgInfo = this.findDirectDutyOrg(currentDyn);
            if (parentUseOrgInfo == null) {
                return;
            }

            int parentIndex = useOrgInfos.indexOf(parentUseOrgInfo);
            this.rebuildStaffNumWithSub(parentUseOrgInfo, parentIndex);
        }

    }

    /**
     * Same propagation for callers that add or remove dimension rows: the ancestor that has a
     * with-sub value gets its total rebuilt. With no such ancestor, nothing happens.
     */
    public void rebuildStaffNumWithSubWhenDimEntryChange(DynamicObject currentDyn) {
        DynamicObject parentUseOrgInfo = this.findDirectDutyOrg(currentDyn);
        if (parentUseOrgInfo == null) {
            return;
        }

        DynamicObjectCollection useOrgInfos = this.model.getEntryEntity("bentryentity");
        int parentIndex = useOrgInfos.indexOf(parentUseOrgInfo);
        this.rebuildStaffNumWithSub(parentUseOrgInfo, parentIndex);
    }

    /**
     * True for the month fields of the c, d and e entries and for their yearstaff fields.
     */
    private boolean isChangefieldFromDim(String propertyName) {
        List<String> staffCyCleFieldDimC = StaffCommonService.getMonthStaff("c", null);
        List<String> staffCyCleFieldDimD = StaffCommonService.getMonthStaff("d", null);
        List<String> staffCyCleFieldDimE = StaffCommonService.getMonthStaff("e", null);
        return staffCyCleFieldDimC.contains(propertyName) || staffCyCleFieldDimD.contains(propertyName) || staffCyCleFieldDimE.contains(propertyName) || "cyearstaff".equals(propertyName) || "dyearstaff".equals(propertyName) || "eyearstaff".equals(propertyName);
    }

    /**
     * Rows are indexed by bstructlongnumber. Rows with an empty one are left out, and two rows
     * sharing one make toMap throw IllegalStateException. The array from buildStructLongNumberArr
     * is scanned from its last element back to the first, skipping the row's own long number. The
     * first row found whose byearstaffnumwithsub is non-null is returned, and null means none
     * exists.
     */
    private DynamicObject findDirectDutyOrg(DynamicObject currentDyn) {
        DynamicObjectCollection useOrgInfos = this.model.getEntryEntity("bentryentity");
        Map<String, DynamicObject> structInfoMap = (Map)useOrgInfos.stream().filter((useOrgInfo) -> {
            return !HRStringUtils.isEmpty(useOrgInfo.getString("bstructlongnumber"));
        }).collect(Collectors.toMap((useOrgInfo) -> {
            return useOrgInfo.getString("bstructlongnumber");
        }, (useOrgInfo) -> {
            return useOrgInfo;
        }));
        String currentStructLongNumber = currentDyn.getString("bstructlongnumber");
        String[] structLongNumbers = StaffCommonService.buildStructLongNumberArr(currentStructLongNumber);
        int length = structLongNumbers.length;

        DynamicObject useOrgInfo;
        int parentRowIndex;
        for(int i = length - 1; i >= 0; --i) {
            if (!currentStructLongNumber.equals(structLongNumbers[i])) {
                useOrgInfo = (DynamicObject)structInfoMap.get(structLongNumbers[i]);
                parentRowIndex = useOrgInfos.indexOf(useOrgInfo);
                if (useOrgInfo != null && parentRowIndex >= 0) {
                    Object parentYearStaffNumWithSubObj = this.model.getValue("byearstaffnumwithsub", parentRowIndex);
                    if (parentYearStaffNumWithSubObj != null) {
                        return useOrgInfo;
                    }
                }
            }
        }

        return null;
    }
/**
 * 方法描述：含下级编制调整后，重新汇总本级及上级组织的含下级编制
 */
    private void yearStaffNumWithSubChange(String propertyName, ChangeData[] changeSet) {
        // Acts only on byearstaffnumwithsub, and only once a staff cycle is chosen. A positive new
        // value rebuilds this row's bstaffnumwithsub from its descendants, while zero or null sets
        // it to 0. The ancestor from findDirectDutyOrg is then re-totalled, since this row's value
        // is part of its sum.
        DynamicObject staffCycle = (DynamicObject)this.model.getValue("staffcycle");
        if (staffCycle == null) {
            return;
        }

        if ("byearstaffnumwithsub".equals(propertyName)) {
            String prefix = propertyName.substring(0, 1);
            int rowIndex = changeSet[0].getRowIndex();
            DynamicObject currentDyn = this.model.getEntryRowEntity(prefix + "entryentity", rowIndex);
            // The null check runs before the Integer cast, so a cleared field takes the else
            // branch.
            if (changeSet[0].getNewValue() != null && (Integer)changeSet[0].getNewValue() > 0) {
                this.rebuildStaffNumWithSub(currentDyn, rowIndex);
            } else {
                this.model.setValue("bstaffnumwithsub", 0, rowIndex);
            }

            DynamicObject parentUseOrgInfo = this.findDirectDutyOrg(currentDyn);
            if (parentUseOrgInfo == null) {
                return;
            }

            DynamicObjectCollection useOrgInfos = this.model.getEntryEntity("bentryentity");
            int parentIndex = useOrgInfos.indexOf(parentUseOrgInfo);
            this.rebuildStaffNumWithSub(parentUseOrgInfo, parentIndex);
        }

    }

    /**
     * Totals the descendants of currentDyn into bstaffnumwithsub at rowIndex. Rows are arranged
     * into a tree by id and pid and flattened depth-first. A descendant with its own
     * byearstaffnumwithsub adds that value and its subtree is skipped. Otherwise it adds
     * byearstaff (or the dimension maximum) for a year cycle, or its largest month value for a
     * month cycle. Num sums go to bstaffnumwithsubnum only under strategy "3".
     */
    public void rebuildStaffNumWithSub(DynamicObject currentDyn, int rowIndex) {
        if (currentDyn == null) {
            return;
        }
        List<String> staffCyCleField = StaffCommonService.getMonthStaff("b", null);
        List<String> monthStaffWithNum = StaffCommonService.getMonthStaff("b", "num", true);
        DynamicObject staffCycle = (DynamicObject)this.model.getValue("staffcycle");
        String currentStructLongNumber = currentDyn.getString("bstructlongnumber");
        Integer staffNumWithSubSum = 0;
        Integer staffNumWithSubNumSum = 0;
        DynamicObjectCollection useOrgInfos = this.model.getEntryEntity("bentryentity");
        List<IdEntryDynModel> modelList = Lists.newArrayListWithExpectedSize(useOrgInfos.size());
        useOrgInfos.forEach((info) -> {
            modelList.add(new IdEntryDynModel(info));
        });
        // Wrapping the rows lets the tree be built from id and pid. A duplicate id would make
        // toMap throw IllegalStateException.
        Map<Long, IdEntryDynModel> idVsModelMap = (Map)modelList.stream().collect(Collectors.toMap((model) -> {
            return model.getId();
        }, (model) -> {
            return model;
        }));

        // Each row is attached to its parent's child list. A row whose pid matches no row stays
        // unattached and, unless its pid is 0, is never reached by the walk below.
        for (IdEntryDynModel model : modelList) {
            Long pId = model.getPId();
            IdEntryDynModel idEntryDynModel = (IdEntryDynModel)idVsModelMap.get(pId);
            if (Objects.isNull(idEntryDynModel)) {
                continue;
            }
            idEntryDynModel.getChildModelList().add(model);
        }

        List<DynamicObject> useOrgDynList = Lists.newArrayListWithExpectedSize(16);
        // Roots are rows with pid 0. recursiveAdd lists each root followed by its whole subtree,
        // so a row's descendants always come right after it.
        List<IdEntryDynModel> rootModelList = (List)modelList.stream().filter((model) -> {
            return model.getPId().equals(0L);
        }).collect(Collectors.toList());
        // 按组织树顺序展开分录
        this.recursiveAdd(useOrgDynList, rootModelList);
        // Holds the long number of the last descendant whose own with-sub value was counted, and
        // rows under it are skipped. Example: for current A, rows A!B (with-sub 10), A!B!C
        // (yearstaff 5) and A!D (yearstaff 3) give 10 + 3 = 13, and C is skipped under A!B.
        String forbidStructLongNumber = "";

        for (DynamicObject useOrgInfo : useOrgDynList) {
            String structLongNumber = useOrgInfo.getString("bstructlongnumber");
            // Only strict descendants count, so the current row and rows outside its subtree add
            // nothing.
            if (!structLongNumber.startsWith(currentStructLongNumber + "!")) {
                continue;
            }

            if (!structLongNumber.startsWith(forbidStructLongNumber + "!")) {
                Object subYearStaffObj = useOrgInfo.get("byearstaffnumwithsub");
                if (subYearStaffObj != null) {
                    staffNumWithSubSum = staffNumWithSubSum + (Integer)subYearStaffObj;
                    Object staffNumWithSubNumObject = useOrgInfo.get("byearstaffnumwithsubnum");
                    if (staffNumWithSubNumObject != null) {
                        staffNumWithSubNumSum = staffNumWithSubNumSum + (Integer)staffNumWithSubNumObject;
                    }

                    // 已填含下级编制的组织，其下级不再重复累加
                    forbidStructLongNumber = structLongNumber;
                } else if (staffCycle.getLong("id") == STAFF_CYCLE_YEAR) {
                    Object yearStaffObject = useOrgInfo.get("byearstaff");
                    int maxDim;
                    if (Objects.nonNull(yearStaffObject)) {
                        maxDim = (Integer)yearStaffObject;
                        staffNumWithSubSum = staffNumWithSubSum + maxDim;
                    } else {
                        // With byearstaff unset, getDimMaxValue with an empty suffix supplies the
                        // yearly figure.
                        maxDim = StaffEntryHelper.getDimMaxValue(useOrgInfo, staffCycle.getLong("id"), "");
                        staffNumWithSubSum = staffNumWithSubSum + maxDim;
                    }

                    Object yearStaffNumObject = useOrgInfo.get("byearstaffnum");
                    if (Objects.nonNull(yearStaffNumObject)) {
                        staffNumWithSubNumSum = staffNumWithSubNumSum + (Integer)yearStaffNumObject;
                    }
                } else if (staffCycle.getLong("id") == STAFF_CYCLE_MONTH) {
                    // For a month cycle the row adds its largest month figure. An unset month
                    // field falls back to the dimension maximum for that month, found by the field
                    // name without its b prefix. Example: months 5, 7 and 6 add 7. Unset num
                    // fields are left out.
                    List<Integer> cycleFieldValue = Lists.newArrayListWithExpectedSize(16);
                    List<Integer> cycleFieldWithNumValue = Lists.newArrayListWithExpectedSize(16);
                    staffCyCleField.forEach((name) -> {
                        if (Objects.nonNull(useOrgInfo.get(name))) {
                            cycleFieldValue.add(useOrgInfo.getInt(name));
                        } else {
                            int maxDim = StaffEntryHelper.getDimMaxValue(useOrgInfo, staffCycle.getLong("id"), name.substring(1));
                            cycleFieldValue.add(maxDim);
                        }

                    });
                    monthStaffWithNum.forEach((name) -> {
                        if (Objects.nonNull(useOrgInfo.get(name))) {
                            cycleFieldWithNumValue.add(useOrgInfo.getInt(name));
                        }

                    });
                    // Sorting in descending order puts the maximum at index 0; an empty list adds
                    // nothing.
                    cycleFieldValue.sort(Comparator.reverseOrder());
                    cycleFieldWithNumValue.sort(Comparator.reverseOrder());
                    if (!CollectionUtils.isEmpty(cycleFieldValue)) {
                        staffNumWithSubSum = staffNumWithSubSum + (Integer)cycleFieldValue.get(0);
                    }

                    if (!CollectionUtils.isEmpty(cycleFieldWithNumValue)) {
                        staffNumWithSubNumSum = staffNumWithSubNumSum + (Integer)cycleFieldWithNumValue.get(0);
                    }
                }
            }
        }

        // The total is written even with no descendants, which gives 0.
        this.model.setValue("bstaffnumwithsub", staffNumWithSubSum, rowIndex);
        String controlStrategy = currentDyn.getString("bcontrolstrategy");
        if ("3".equals(controlStrategy)) {
            this.model.setValue("bstaffnumwithsubnum", staffNumWithSubNumSum, rowIndex);
        }
    }

    /**
     * Depth-first pre-order: each model is appended before its children, recursively, following
     * the order rows appear in the entry.
     */
    private void recursiveAdd(List<DynamicObject> useOrgDynList, List<IdEntryDynModel> rootModelList) {
        for (IdEntryDynModel rootModel : rootModelList) {
            useOrgDynList.add(rootModel.getEntryDyn());
            List<IdEntryDynModel> childModelList = rootModel.getChildModelList();
            if (CollectionUtils.isEmpty(childModelList)) {
                continue;
            }
            this.recursiveAdd(useOrgDynList, childModelList);
        }

    }

    /**
     * Tree node over one use-org row. id and pid are read from the row's id and pid fields, and
     * rebuildStaffNumWithSub fills childModelList.
     */
    public static class IdEntryDynModel {
        Long id;
        Long pId;
        DynamicObject entryDyn;
        List<IdEntryDynModel> childModelList;

        public IdEntryDynModel(DynamicObject dyn) {
            this.id = dyn.getLong("id");
            this.pId = dyn.getLong("pid");
            this.entryDyn = dyn;
            this.childModelList = Lists.newArrayListWithExpectedSize(16);
        }

        public Long getId() {
            return this.id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public Long getPId() {
            return this.pId;
        }

        public void setPId(Long pId) {
            this.pId = pId;
        }

        public DynamicObject getEntryDyn() {
            return this.entryDyn;
        }

        public void setEntryDyn(DynamicObject entryDyn) {
            this.entryDyn = entryDyn;
        }

        public List<IdEntryDynModel> getChildModelList() {
            return this.childModelList;
        }

        public void setChildModelList(List<IdEntryDynModel> childModelList) {
            this.childModelList = childModelList;
        }
    }

/**
 * 方法描述：弹性控制策略下按弹性控制指标计算编制数
 */
    private void strategySpringCalc(String propertyName, ChangeData[] changeSet) {
        // Keeps the elastic num fields in step for rows with strategy "3". The watched fields
        // depend on the cycle, and the list is empty when no cycle is chosen. A change to a single
        // staff field, including byearstaffnumwithsub, recomputes only its own num field. A change
        // to elastic control or count recomputes every watched field with the same prefix. Rows
        // with no elastic count, or with another strategy, are skipped.
        DynamicObject org = (DynamicObject)this.model.getValue("org");
        List<String> staffCyCleField = Lists.newArrayListWithExpectedSize(16);
        DynamicObject staffCycle = (DynamicObject)this.model.getValue("staffcycle");
        if (staffCycle != null) {
            if (staffCycle.getLong("id") == STAFF_CYCLE_MONTH) {
                staffCyCleField = StaffCommonService.getMonthStaff((String)null,null);
            } else {
                staffCyCleField = StaffCommonService.getYearStaff((String)null,null);
            }
        }
        // substring(1) strips the one-letter entry prefix, so belasticcount and celasticcontrol
        // both match.
        if ("byearstaffnumwithsub".equals(propertyName) || staffCyCleField.contains(propertyName) ||
                "elasticcontrol".equals(propertyName.substring(1)) ||"elasticcount".equals(propertyName.substring(1))) {
            String prefix = propertyName.substring(0, 1);
            int rowIndex = changeSet[0].getRowIndex();
            int parentRowIndex = 0;
            DynamicObject currentDyn;
            // Use-org rows are addressed by row index, while c, d and e rows also need the parent
            // use-org row index.
            if (!"b".equals(prefix)) {
                parentRowIndex = changeSet[0].getParentRowIndex();
                currentDyn = this.model.getEntryRowEntity(prefix + "entryentity", rowIndex, parentRowIndex);
            } else {
                currentDyn = this.model.getEntryRowEntity(prefix + "entryentity", rowIndex);
            }

            if ("3".equals(currentDyn.getString(prefix + "controlstrategy"))) {
                Object elasticCountObject = currentDyn.get(prefix + "elasticcount");
                if (Objects.isNull(elasticCountObject)) {
                    return;
                }

                String elasticControl = currentDyn.getString(prefix + "elasticcontrol");
                int elasticCount = currentDyn.getInt(prefix + "elasticcount");
                // The rounding mode is the org's elasticcountgroup system parameter.
                // elasticValueCalc combines it with the row's elastic control, its count and the
                // staff value.
                String roundType = (String) StaffCommonService.getSystemParam(org.getLong("id"),"elasticcountgroup");
                if(!"elasticcontrol".equals(propertyName.substring(1)) &&!"elasticcount".equals(propertyName.substring(1))) {
                    Integer newValue = (Integer)changeSet[0].getNewValue();
                    Integer value = StaffCommonService.elasticValueCalc(roundType, elasticControl, elasticCount, newValue);
                    if ("b".equals(prefix)) {
                        this.model.setValue(propertyName + "num", value, rowIndex);
                    } else {
                        this.model.setValue(propertyName + "num", value, rowIndex, parentRowIndex);
                    }
                }else {
                    if ("b".equals(prefix)) {
                        // The use-org entry also carries a with-sub figure with its own num field,
                        // so for prefix b it joins the list to be recomputed.
                        staffCyCleField.add("byearstaffnumwithsub");
                    }

                    for (String property : staffCyCleField) {
                        // The list holds fields of every entry, so only fields whose first letter
                        // matches the changed prefix are recomputed.
                        if (!prefix.equals(property.substring(0, 1))) {
                            continue;
                        }
                        Object oldValue = this.model.getValue(property, rowIndex);
                        Integer value = StaffCommonService.elasticValueCalc(roundType, elasticControl, elasticCount, (Integer)oldValue);
                        if ("b".equals(prefix)) {
                            this.model.setValue(property + "num", value, rowIndex);
                        } else {
                            this.model.setValue(property + "num", value, rowIndex, parentRowIndex);
                        }
                    }
                }
            }
        }

    }

    /**
     * Shows the prefix's elastic control, count and group when at least one row in that entry uses
     * strategy "3", and hides them otherwise. An empty entry leaves visibility untouched. The
     * use-org entry's group is bgroup3; the others use prefix+"group2".
     */
    public void setControlStrategyFieldVisible(String prefix) {
        DynamicObjectCollection entryInfos = this.model.getEntryEntity(prefix + "entryentity");
        if (!CollectionUtils.isEmpty(entryInfos)) {
            boolean allControlStrategyNone = entryInfos.stream().anyMatch((dyn) -> {
                return "3".equals(dyn.getString(prefix + "controlstrategy"));
            });
            String groupName = "b".equals(prefix) ? "bgroup3" : prefix + "group2";
            this.formView.setVisible(allControlStrategyNone, new String[]{prefix + "elasticcontrol", prefix + "elasticcount", groupName});
        }
    }
/**
 * 方法描述：组织切换后自动定位到该组织条目，不需要单击行后切换组织
 */
    public void orgTeamChange(DynamicObject newValue) {
        // Finds the use-org row for the chosen org by buseorg.id. That row is selected in the grid
        // only when the useOrgEntryClick flag from setDefaultOrgTeam is present. Either way, the
        // active dimension tab is set from the row's dimension ids. Clearing orgteam hides the
        // tabs and shows the empty-data panel.
        if (newValue != null) {
            long selectOrgId = newValue.getLong("id");
            DynamicObjectCollection useOrgInfos = this.model.getEntryEntity("bentryentity");
            List<Long> useOrgIds = (List)useOrgInfos.stream().map((dyn) -> {
                return dyn.getLong("buseorg.id");
            }).collect(Collectors.toList());
            int selectRowIndex = useOrgIds.indexOf(selectOrgId);
            String isFromEntryClick = (String)this.formView.getPageCache().get("useOrgEntryClick");
            if (HRStringUtils.equals(isFromEntryClick, "true")) {
                EntryGrid useOrgEntry = (EntryGrid)this.formView.getControl("bentryentity");
                useOrgEntry.selectRows(selectRowIndex);
            }

            DynamicObject currentUseOrg = this.model.getEntryRowEntity("bentryentity", selectRowIndex);
            DynamicObjectCollection dimensionInfos = currentUseOrg.getDynamicObjectCollection("bstaffdimension");
            Set<Long> dimensionIds = (Set)dimensionInfos.stream().map((dyn) -> {
                return dyn.getLong("fbasedataid.id");
            }).collect(Collectors.toSet());
            StaffEntryHelper.setActiveTab((Tab)this.formView.getControl("tabap"), dimensionIds);
        } else {
            this.formView.setVisible(false, new String[]{"tabap"});
            this.formView.setVisible(true, new String[]{"flexnodata2"});
        }
    }
/**
 * 方法描述：组织切换
 */
    public void mainOrgChange(DynamicObject orgOldValue, DynamicObject orgNewValue, ConfirmCallBackListener callBackListener) {
        // A first pick loads the bill from that org. Clearing the org shows a warning and restores
        // the old one. Switching to another org asks for confirmation and sends both ids, as JSON
        // with keys newValue and oldValue, to the callback listener, which performs the switch.
        // Picking the same org id does nothing.
        if (orgOldValue == null && orgNewValue != null) {
            this.fillDataFromMainOrg(orgNewValue.getLong("id"));
        } else if (orgOldValue != null && orgNewValue == null) {
            this.formView.showTipNotification(ResManager.loadKDString("组织体系管理组织不能为空", "StaffFormService_0", "hrmp-haos-formplugin", new Object[0]));
            this.model.setValue("org", orgOldValue);
        } else if (orgOldValue != null && orgOldValue.getLong("id") != orgNewValue.getLong("id")) {
            Map<String, Long> customValueMap = Maps.newHashMapWithExpectedSize(16);
            customValueMap.put("newValue", orgNewValue.getLong("id"));
            customValueMap.put("oldValue", orgOldValue.getLong("id"));
            this.formView.showConfirm("", ResManager.loadKDString("组织体系管理组织切换，将清除单据信息，是否确认切换", "OrgStaffMainEdit_7", "hrmp-haos-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default, callBackListener, (Map)null, JSON.toJSONString(customValueMap));
        }

    }

    /**
     * Reloads the whole bill for an org. The org is set by id and read back as its data object,
     * then the rule config for it and the current year is written to the header without realigning
     * entries, because they are replaced next. The use-org entry is then emptied and reloaded by
     * StaffInitEntryDataService, and visibility is derived from the new rows.
     */
    public void fillDataFromMainOrg(long mainOrgId) {
        this.model.setValue("org", mainOrgId);
        DynamicObject orgDyn = (DynamicObject)this.model.getValue("org");
        Date year = (Date)this.model.getValue("year");
        DynamicObject staffRuleConfig = StaffCommonService.getOrgStaffRuleConfig(orgDyn, year);
        this.staffRuleInit(staffRuleConfig, false);
        StaffEntryHelper.deleteEntryDataByName((AbstractFormDataModel) this.model, "bentryentity");
        StaffInitEntryDataService.create(this.formView,this.model).loadEntryData();
        this.setVisibleByUseOrg();
        this.formView.updateView("bentryentity");
    }

    /**
     * Every row is given the first row's type, so the collection must hold rows of a single
     * entity; empty collections are skipped. The model is cast, so it must be a FormDataModel.
     */
    public void fillReferenceData(DynamicObjectCollection entryData) {
        if (!CollectionUtils.isEmpty(entryData)) {
            DynamicObjectType dataEntityType = ((DynamicObject)entryData.get(0)).getDynamicObjectType();
            ((FormDataModel)this.model).fillReferenceData(entryData.toArray(), dataEntityType);
        }

    }

    /**
     * The job and labor-relation tabs get add, delete and export buttons, the position tab gets
     * export only, and each set is hidden on the other tabs.
     */
    public void setDimensionBtnVisible() {
        Tab tab = (Tab)this.formView.getControl("tabap");
        String currentTab = tab.getCurrentTab();
        this.formView.setVisible("tabpage_job".equals(currentTab), new String[]{"addjob", "deletejob", "exportjob"});
        this.formView.setVisible("tabpage_laborreltype".equals(currentTab), new String[]{"addlaborreltype", "deletelaborreltype", "exportlaborreltype"});
        this.formView.setVisible("tabpage_position".equals(currentTab), new String[]{"exportposition"});
    }

    /**
     * Opens a 960x620 modal list in lookup mode with permission checks on, filtered by the given
     * QFilter, and reports the selection through closeCallBack. The local variable formView
     * shadows the field, which is used only in the last statement to show the list.
     */
    public void showBaseDataForm(String billFormId, String formId, QFilter filter, CloseCallBack closeCallBack) {
        ListShowParameter formView = new ListShowParameter();
        formView.getOpenStyle().setShowType(ShowType.Modal);
        formView.setBillFormId(billFormId);
        formView.setFormId(formId);
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("960px");
        cssValue.setHeight("620px");
        formView.getOpenStyle().setInlineStyleCss(cssValue);
        formView.setLookUp(true);
        formView.setShowTitle(false);
        formView.setHasRight(true);
        formView.getListFilterParameter().getQFilters().add(filter);
        formView.setCloseCallBack(closeCallBack);
        this.formView.showForm(formView);
    }

    /**
     * Shows bos_operationresult modally, passing the title and message as the custom params title
     * and errorMsg.
     */
    public void showOperationResultPage(String title, String message, CloseCallBack closeCallBack) {
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("bos_operationresult");
        parameters.setShowTitle(false);
        parameters.setCustomParam("title", title);
        parameters.setCustomParam("errorMsg", message);
        parameters.setCloseCallBack(closeCallBack);
        this.formView.showForm(parameters);
    }
}
