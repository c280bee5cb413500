/*
 * Fills and reads the entry grids of a staffing form: the top-level use-organization entry
 * "bentryentity" and its position, job and labor-relation sub-entries, whose fields carry the
 * prefixes c, d and e. buildUseOrgEntryParamBO gathers organization names, structure data, head
 * counts and duty counts into parameter objects. batchCreateNewEntryRow then writes those objects
 * to the model in one batch inside a beginInit/endInit pair and refreshes the view afterwards.
 * buildChildEntryData and buildDimensionInfo add sub-entry rows for each selected dimension onto a
 * use-org object and collect them into lists the caller owns. The remaining methods delete
 * entries, pick the active tab, and read staff counts back out by staffing cycle.
 */
package kd.hr.haos.business.service.staff.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.staff.StaffOrgEmpCountRepository;
import kd.hr.haos.business.service.staff.bean.StaffEntryParamBO;
import kd.hr.haos.business.service.staff.bean.StaffProjectBo;
import kd.hr.haos.business.service.staff.bean.UseOrgEntryParamBO;
import kd.hr.haos.business.util.TimeLogger;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;

/**
 * @Description 处理子/孙分录信息
 */
public class StaffEntryHelper implements OrgStaffConstants {
    /**
     * Shared by every call in the class; the checkpoints below log elapsed time around the batch
     * insert and around the view refresh.
     */
    private static TimeLogger timeLogger = TimeLogger.create();
    private static final Log logger = LogFactory.getLog(StaffEntryHelper.class);

    /**
     * @param model        表单数据模型
     * @param view         表单编辑页面
     * @param entryParamBOs 一级分录数据BO封装的参数
     * @Description 一级分录行数据集，通过batchCreateNewEntryRow一次性生成
     */
    public static void batchCreateNewEntryRow(AbstractFormDataModel model, IFormView view, List<? extends StaffEntryParamBO> entryParamBOs) {
        if (CollectionUtils.isEmpty(entryParamBOs)) {
            return;
        }
        // The first parameter object decides three things for the whole batch: the target entry,
        // whether old rows survive, and the column set. Every element is therefore expected to
        // target the same entry with the same fields.
        String entryName = entryParamBOs.get(0).getEntryName();
        // Clearing happens before beginInit. When keepOriginalData is set, the new rows are
        // appended after the existing ones.
        if (!entryParamBOs.get(0).isKeepOriginalData()) {
            model.deleteEntryData(entryName);
        }
        // beginInit holds back per-change handling while the batch is built. endInit must follow
        // batchCreateNewEntryRow, and the view is refreshed only after that.
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        // 封装一级分录列的参数
        entryParamBOs.get(0).addField(vs);
        for (StaffEntryParamBO staffEntryParamBO : entryParamBOs) {
            // An organization id of 0 means no organization. Such an element is logged and
            // produces no row, so fewer rows can be created than the list holds.
            if (staffEntryParamBO.getAdminOrgId() == 0) {
                logger.info("StaffInitEntryDataService#batchCreateNewEntryRow adminOrgId is null");
                continue;
            }
            // Elements that carry a source object copy their values from it.
            // buildUseOrgEntryParamBO always sets one, so its results take this path.
            if (staffEntryParamBO.getDyn() != null) {
                //如果包含动态对象,需要获取其中的值
                staffEntryParamBO.addRowFromDyn(vs);
                continue;
            }
            staffEntryParamBO.addRow(vs);
        }
        timeLogger.checkForError("staffcosttime#before StaffEntryHelper#batchCreateNewEntryRow2222:");
        // All collected rows are inserted in one call rather than row by row.
        model.batchCreateNewEntryRow(entryName, vs);
        timeLogger.checkForError("staffcosttime#after StaffEntryHelper#batchCreateNewEntryRow2222:");
        model.endInit();
        timeLogger.checkForError("staffcosttime#before StaffEntryHelper#updateView:");
        view.updateView(entryName);
        timeLogger.checkForError("staffcosttime#after StaffEntryHelper#updateView:");
    }

    /**
     * @param model            表单数据模型
     * @param useOrgInfoArr    buseorg 分配组织信息-用编包含的使用组织字段信息
     * @param dutyOrgInfoArr   应编人数主应用的应编人数信息
     * @return paramBOs 返回封装好参数的一级分录数据BO
     * @Description 构建一级使用组织分录中的数据信息
     */
    public static List<UseOrgEntryParamBO> buildUseOrgEntryParamBO(AbstractFormDataModel model, DynamicObject[] useOrgInfoArr, DynamicObject[] dutyOrgInfoArr) {
        // Two id sets are kept because the lookups use different keys. Names and duty counts are
        // keyed by useorg.id, while head counts and structure are keyed by useorg.boid.
        Set<Long> adminOrgIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> adminOrgBOIds = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject dyn : useOrgInfoArr) {
            adminOrgIds.add(dyn.getLong("useorg.id"));
            adminOrgBOIds.add(dyn.getLong("useorg.boid"));
        }
        // The form's last modification time is passed to the name lookup and the structure lookup.
        Date lastModifyTime = (Date) model.getValue("modifytime");
        //保存组织数据的长名称信息
        Map<Long, String> orgLongNameMap = StaffCommonService.getOrgNameMap(adminOrgIds, lastModifyTime);
        // 查询组织人数信息
        DynamicObject[] staffOrgEmpCountArr = StaffOrgEmpCountRepository.getInstance().queryStaffEmpCountByOrgId(new ArrayList<>(adminOrgBOIds));
        // If two count records share the same useorgbo.id, the merge function keeps the first one.
        Map<Long, DynamicObject> staffOrgEmpInfoMap = Arrays.stream(staffOrgEmpCountArr).collect(Collectors.toMap(dyn -> dyn.getLong("useorgbo.id"), dyn -> dyn, (v1, v2) -> v1));
        // 查询组织结构信息
        Map<Long, DynamicObject> structInfoMap = StaffCommonService.getStructInfoByOrgId(adminOrgBOIds, lastModifyTime);
        // This map has no merge function, so two duty records with the same dutyorg.id make
        // Collectors.toMap throw IllegalStateException. It is looked up by useorg.id, not by the
        // boid.
        Map<Long, DynamicObject> dutyIdInfoMap = Arrays.stream(dutyOrgInfoArr).collect(Collectors.toMap(dyn -> dyn.getLong("dutyorg.id"), dyn -> dyn));

        List<UseOrgEntryParamBO> paramBOs = Lists.newArrayListWithExpectedSize(16);
        // 参数设置, 员工编制数计算分组
        String roundType = (String) StaffCommonService.getSystemParam(((DynamicObject) model.getValue("org")).getLong("id"), "elasticcountgroup");
        DynamicObject staffCycle = (DynamicObject) model.getValue("staffcycle");
        // 构建分录信息，用于创建一级使用组织分录
        for (DynamicObject dyn : useOrgInfoArr) {
            long adminOrgId = dyn.getLong("useorg.id");
            long adminOrgBOId = dyn.getLong("useorg.boid");
            // 使用 buseorg 作为一级分录的组织字段
            UseOrgEntryParamBO useOrgEntry = new UseOrgEntryParamBO("bentryentity", "buseorg", adminOrgId);
            useOrgEntry.setId(dyn.getLong("id"));
            useOrgEntry.setBoId(adminOrgBOId);
            useOrgEntry.setDyn(dyn);
            // 设置员工编制数计算分组
            useOrgEntry.setRoundType(roundType);
            // A missing staff cycle is stored as 0.
            useOrgEntry.setStaffCycleId(staffCycle == null ? 0L : staffCycle.getLong("id"));
            // 从应编人数主表数据中提取信息
            DynamicObject dutyOrgInfo = dutyIdInfoMap.get(adminOrgId);
            // Each of the lookups below may miss. A miss leaves that field of the parameter object
            // unset rather than failing.
            if (dutyOrgInfo != null) {
                useOrgEntry.setYearStaffNumWithSub(dutyOrgInfo.getInt("staffcount"));
            }
            // 从组织结构信息提取数据,主要获取level
            DynamicObject structInfo = structInfoMap.get(adminOrgBOId);
            if (structInfo != null) {
                useOrgEntry.setStructLongNumber(structInfo.getString("structlongnumber"));
                useOrgEntry.setLevel(structInfo.getInt("level"));
            }
            // 设置组织人数
            DynamicObject staffOrgEmpCount = staffOrgEmpInfoMap.get(adminOrgBOId);
            if (staffOrgEmpCount != null) {
                useOrgEntry.setDirectNum(staffOrgEmpCount.getInt("count"));
            }
            // 设置组织长名称
            useOrgEntry.setLongName(orgLongNameMap.get(adminOrgId));
            // 从分录中获取上级组织id和父分录id
            useOrgEntry.setParentOrgId(dyn.getLong("useorg.parentorg.id"));
            // Both parent values come straight from the source row. The returned list keeps the
            // order of useOrgInfoArr, not the hierarchy.
            useOrgEntry.setParentEntryId(dyn.getLong("pid"));
            // 方案及管控标准信息
            StaffProjectBo staffProjectBo = new StaffProjectBo(dyn.get("controlstrategy"), dyn.get("elasticcontrol"), dyn.get("elasticcount") ,dyn.getDynamicObjectCollection("staffdimension"));
            useOrgEntry.setStaffProjectBo(staffProjectBo);
            paramBOs.add(useOrgEntry);
        }
        return paramBOs;
    }

    /**
     * @Description 构建子孙分录信息, 岗位/职位/用工关系
     * @params dimensionIds  维度方法集合
     * @params positionAndJobIds  维度方法对应的岗位和职位字段
     * @params laborRelTypeIds  维度方法对应的用工关系字段
     * @params staffProjectBo  方案及管控标准信息封装类
     */
    public static void buildChildEntryData(Set<Long> dimensionIds, HashSet<Long>[] positionAndJobIds, DynamicObjectCollection positionListAll, DynamicObjectCollection jobListAll, DynamicObjectCollection laborListAll, Set<Long> laborRelTypeIds, StaffProjectBo staffProjectBo, DynamicObject useOrgInfo) {
        // With no dimensions selected nothing is added, not even the existing sub-entry rows to
        // the accumulators.
        if (CollectionUtils.isEmpty(dimensionIds)) {
            return;
        }
        // 准备子孙分录数据
        DynamicObjectCollection positionInfoList = useOrgInfo.getDynamicObjectCollection("centryentity");
        DynamicObjectCollection jobInfoList = useOrgInfo.getDynamicObjectCollection("dentryentity");
        DynamicObjectCollection laborInfoList = useOrgInfo.getDynamicObjectCollection("eentryentity");
        // 按不同维度分别生成数据
        if (positionAndJobIds != null && positionAndJobIds.length > 0) {
            // 维度包含岗位
            if (dimensionIds.contains(1010L)) {
                buildDimensionInfo("c", positionAndJobIds[0], positionInfoList, staffProjectBo);
            }
            // 维度包含职位
            if (dimensionIds.contains(1020L)) {
                buildDimensionInfo("d", positionAndJobIds[1], jobInfoList, staffProjectBo);
            }
        }
        // The labor-relation dimension 1050 is skipped when there are no labor relation type ids.
        if (dimensionIds.contains(1050L) && !CollectionUtils.isEmpty(laborRelTypeIds)) {
            buildDimensionInfo("e", laborRelTypeIds, laborInfoList, staffProjectBo);
        }
        // The accumulators receive every row of each sub-entry, both the existing ones and any
        // just added. Calling this once per use org therefore gathers the rows of all orgs in one
        // place.
        positionListAll.addAll(positionInfoList);
        jobListAll.addAll(jobInfoList);
        laborListAll.addAll(laborInfoList);
    }

    /**
     * @param prefix 前缀信息，用于区分岗位/职位/用工关系
     * @param keyFieldIds 主键字段信息
     * @param subEntries  添加数据的表单分录
     * @Description 构建二级分录中的关键字段信息
     */
    public static void buildDimensionInfo(String prefix, Set<Long> keyFieldIds, DynamicObjectCollection subEntries, StaffProjectBo staffProjectBo) {
        // A null or empty id set adds no rows.
        if (!CollectionUtils.isEmpty(keyFieldIds)) {
            DynamicObjectType objectType = subEntries.getDynamicObjectType();
            // 获取主字段id
            for (long keyFieldId : keyFieldIds) {
                // One new row is made per id, built from the collection's own type so it has that
                // entry's fields.
                DynamicObject dyn = new DynamicObject(objectType);
                if ("c".equals(prefix)) {
                    dyn.set("cdutyworkrole_id", keyFieldId);
                } else if ("d".equals(prefix)) {
                    dyn.set("djob_id", keyFieldId);
                } else {
                    dyn.set("elaborreltype_id", keyFieldId);
                }
                // 添加控制策略和弹性管控值
                dyn.set(prefix + "controlstrategy", staffProjectBo.getControlStrategy());
                dyn.set(prefix + "elasticcontrol", staffProjectBo.getElasticControl());
                dyn.set(prefix + "elasticcount", staffProjectBo.getElasticCount());
                subEntries.add(dyn);
            }
        }
    }

    /**
     * @Description 根据分录名删除对应分录数据
     * @params model 表单数据模型
     * @params entryName  删除的分录名
     */
    public static void deleteEntryDataByName(AbstractFormDataModel model, String entryName) {
        // The delete is wrapped in beginInit/endInit; the view is not refreshed here.
        model.beginInit();
        model.deleteEntryData(entryName);
        model.endInit();
    }

    /**
     * @Description 删除分录数据方法
     * @params model 表单数据模型
     * @params prefixList  分录前缀列表
     */
    public static void deleteEntryDataByPrefix(AbstractFormDataModel model, List<String> prefixList) {
        // 删除分录数据
        for (String prefix : prefixList) {
            // Each entry gets its own beginInit/endInit pair. Prefixes are turned into entry names
            // by StaffCommonService.addPrefixAndPostfix.
            model.beginInit();
            model.deleteEntryData(StaffCommonService.addPrefixAndPostfix(prefix, "entryentity"));
            model.endInit();
        }
    }

    /**
     * @Description 根据条件自动激活对应的tab页面
     */
    public static void setActiveTab(Tab tabAp, Set<Long> dimensionIds) {
        // Checks run in the order position, job, labor relation, so only the first matching tab is
        // activated. If none of the three ids is present, the current tab stays.
        if (dimensionIds.contains(1010L)) {
            tabAp.activeTab("tabpage_position");
        } else if (dimensionIds.contains(1020L)) {
            tabAp.activeTab("tabpage_job");
        } else if (dimensionIds.contains(1050L)) {
            tabAp.activeTab("tabpage_laborreltype");
        }
    }

    /**
     * 判断分录中原编制周期对应的编制数是否有值
     */
    public static boolean entryStaffCycleHasValue(long oldStaffCycleId, DynamicObjectCollection useOrgInfos) {
        // Null or empty input returns false.
        if (CollectionUtils.isEmpty(useOrgInfos)) {
            return false;
        }

        // The old cycle decides which fields count. The monthly cycle checks per-month fields; any
        // other cycle id checks the single yearstaff field at each level.
        if (oldStaffCycleId == STAFF_CYCLE_MONTH) {
            // The month field-name lists are fetched once per level prefix, before the loop, and
            // reused for every use org.
            List<String> bMonthStaff = StaffCommonService.getMonthStaff("b", null);
            List<String> cMonthStaff = StaffCommonService.getMonthStaff("c", null);
            List<String> dMonthStaff = StaffCommonService.getMonthStaff("d", null);
            List<String> eMonthStaff = StaffCommonService.getMonthStaff("e", null);

            for (DynamicObject useOrgInfo : useOrgInfos) {
                // 遍历buseorg分录
                for (String property : bMonthStaff) {
                    // A null field counts as empty, and so does zero. The first non-zero value
                    // found anywhere ends the search with true.
                    if (useOrgInfo.get(property) != null && useOrgInfo.getInt(property) != 0) {
                        return true;
                    }
                }
                // 遍历centry分录
                DynamicObjectCollection positionInfos = useOrgInfo.getDynamicObjectCollection("centryentity");
                boolean hasValue = monthStaffHasValue(positionInfos, cMonthStaff);
                if (hasValue) {
                    return true;
                }
                // 遍历dentry分录
                DynamicObjectCollection jobInfos = useOrgInfo.getDynamicObjectCollection("dentryentity");
                hasValue = monthStaffHasValue(jobInfos, dMonthStaff);
                if (hasValue) {
                    return true;
                }
                //遍历eentry分录
                DynamicObjectCollection laborInfos = useOrgInfo.getDynamicObjectCollection("eentryentity");
                hasValue = monthStaffHasValue(laborInfos, eMonthStaff);
                if (hasValue) {
                    return true;
                }
            }
        } else {
            for (DynamicObject useOrgInfo : useOrgInfos) {
                // 遍历buseorg分录
                Object bYearStaffObj = useOrgInfo.get("byearstaff");
                // Same rule as the monthly branch: null or 0 means no value. The use-org level is
                // checked first, then each sub-entry.
                if (bYearStaffObj != null && (int) bYearStaffObj != 0) {
                    return true;
                }
                // 遍历centry分录
                DynamicObjectCollection positionInfos = useOrgInfo.getDynamicObjectCollection("centryentity");
                if (positionInfos.stream().anyMatch(dyn -> dyn.get("cyearstaff") != null && dyn.getInt("cyearstaff") != 0)) {
                    return true;
                }
                // 遍历dentry分录
                DynamicObjectCollection jobInfos = useOrgInfo.getDynamicObjectCollection("dentryentity");
                if (jobInfos.stream().anyMatch(dyn -> dyn.get("dyearstaff") != null && dyn.getInt("dyearstaff") != 0)) {
                    return true;
                }
                //遍历eentry分录
                DynamicObjectCollection laborInfos = useOrgInfo.getDynamicObjectCollection("eentryentity");
                if (laborInfos.stream().anyMatch(dyn -> dyn.get("eyearstaff") != null && dyn.getInt("eyearstaff") != 0)) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Returns true as soon as any row has a non-null, non-zero value in any listed field; null or
     * empty data gives false.
     */
    private static boolean monthStaffHasValue(DynamicObjectCollection data, List<String> monthStaff) {
        if (CollectionUtils.isEmpty(data)) {
            return false;
        }
        for (DynamicObject dyn : data) {
            for (String property : monthStaff) {
                if (dyn.get(property) != null && dyn.getInt(property) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取当前组织内使用维度的最大值
     */
    public static int getDimMaxValue(DynamicObject useOrgInfo, Long staffCycleId, String month) {
        DynamicObjectCollection positionCollection = useOrgInfo.getDynamicObjectCollection("centryentity");
        DynamicObjectCollection jobCollection = useOrgInfo.getDynamicObjectCollection("dentryentity");
        DynamicObjectCollection laborCollection = useOrgInfo.getDynamicObjectCollection("eentryentity");
        // For either cycle the list gets exactly three candidates: the position, job and labor
        // totals.
        List<Integer> countList = new ArrayList<>(10);
        if (OrgStaffConstants.STAFF_CYCLE_YEAR.equals(staffCycleId)) {
            // 年-统计三个列表中 yearStaff 字段总和
            int positionCount = positionCollection.stream().filter(position1 -> Objects.nonNull(position1.get("cyearstaff")))
                    .mapToInt(position1 -> position1.getInt("cyearstaff")).sum();
            int jobCount = jobCollection.stream()
                    .filter(job1 -> Objects.nonNull(job1.get("dyearstaff")))
                    .mapToInt(job1 -> job1.getInt("dyearstaff")).sum();
            int laborCount = laborCollection.stream()
                    .filter(labor1 -> Objects.nonNull(labor1.get("eyearstaff")))
                    .mapToInt(labor1 -> labor1.getInt("eyearstaff")).sum();
            countList.add(positionCount);
            countList.add(jobCount);
            countList.add(laborCount);
        } else if (OrgStaffConstants.STAFF_CYCLE_MONTH.equals(staffCycleId)) {
            // 月-获取指定月份的值
            Map<String, Integer> pMonthCountMap = new HashMap<>(16);
            Map<String, Integer> jMonthCountMap = new HashMap<>(16);
            Map<String, Integer> lMonthCountMap = new HashMap<>(16);

            // The month argument is appended to the level letter to form the field name, so it
            // must match the suffix of the monthly fields.
            String posMonthKey = "c" + month;
            String jobMonthKey = "d" + month;
            String laborMonthKey = "e" + month;
            // 直接使用 month 就对应着月份
            for (DynamicObject position : positionCollection) {
                Object monthStaffObject = position.get(posMonthKey);
                if (Objects.nonNull(monthStaffObject)) {
                    pMonthCountMap.put(posMonthKey, pMonthCountMap.getOrDefault(posMonthKey, 0) + position.getInt(posMonthKey));
                } else {
                    // A null month value leaves the running total unchanged but still creates the
                    // key.
                    pMonthCountMap.put(posMonthKey, pMonthCountMap.getOrDefault(posMonthKey, 0));
                }
            }
            for (DynamicObject job : jobCollection) {
                Object monthStaffObject = job.get(jobMonthKey);
                if (Objects.nonNull(monthStaffObject)) {
                    jMonthCountMap.put(jobMonthKey, jMonthCountMap.getOrDefault(jobMonthKey, 0) + job.getInt(jobMonthKey));
                } else {
                    jMonthCountMap.put(jobMonthKey, jMonthCountMap.getOrDefault(jobMonthKey, 0));
                }
            }
            for (DynamicObject labor : laborCollection) {
                Object monthStaffObject = labor.get(laborMonthKey);
                if (Objects.nonNull(monthStaffObject)) {
                    lMonthCountMap.put(laborMonthKey, lMonthCountMap.getOrDefault(laborMonthKey, 0) + labor.getInt(laborMonthKey));
                } else {
                    lMonthCountMap.put(laborMonthKey, lMonthCountMap.getOrDefault(laborMonthKey, 0));
                }
            }

            // getOrDefault yields 0 when the collection was empty and the loop never ran.
            countList.add(pMonthCountMap.getOrDefault(posMonthKey, 0));
            countList.add(jMonthCountMap.getOrDefault(jobMonthKey, 0));
            countList.add(lMonthCountMap.getOrDefault(laborMonthKey, 0));
        }

        // Sorting in descending order and taking the first element returns the largest of the
        // three totals. For example, position 5, job 3 and labor 8 sort to 8, 5, 3, and the method
        // returns 8. When staffCycleId matches neither constant, the list stays empty and get(0)
        // throws IndexOutOfBoundsException.
        countList.sort((a, b) -> (b - a));
        return countList.get(0);
    }
}
