/*
 * Checks a batch of staffing records before they are enabled and adds an error message to each
 * failing record instead of throwing. validate reads the use-organization rows of all selected
 * records in one query and groups them by staff id. Before looping it builds three lookups: names
 * of other enabled records, a set of year-plus-use-organization keys from enabled records in the
 * database, and a list of the same keys for the selected records. Each record is then checked for
 * missing use organizations, key clashes against the database and within the batch, name clashes
 * in both places, and an unfinished organization sync.
 */
package kd.hr.haos.opplugin.web.staff.validate;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.staff.StaffRepository;
import kd.hr.haos.business.domain.repository.staff.UseOrgDetailRepository;
import kd.hr.haos.business.domain.service.impl.staff.SyncPersonStaffServiceImpl;
import kd.hr.haos.business.domain.service.staff.ISyncPersonStaffService;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 启用人力编制校验器
 */
public class OrgStaffEnableValidator extends HRDataBaseValidator implements OrgStaffConstants {
    /**
     * Shared across calls to validate and asked once per record whether that record's org has an
     * unfinished sync.
     */
    private ISyncPersonStaffService syncPersonStaffService = new SyncPersonStaffServiceImpl();

    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = getDataEntities();
        // The selected ids serve twice: to load their use-organization rows and to leave them out
        // of the enabled-record query that feeds the name check.
        List<Long> staffIdList = Arrays.stream(extendedDataEntities)
                .map(extendedDataEntity -> extendedDataEntity.getDataEntity().getLong("id"))
                .collect(Collectors.toList());
        // 获取待启用的编制的使用组织动态对象
        DynamicObject[] useOrgDyns = UseOrgDetailRepository.getInstance().queryUseOrgDynArrByIdList(staffIdList);
        // id vs 使用组织动态对象
        Map<Long, List<DynamicObject>> staffIdVsUseOrgDynListMap = Arrays.stream(useOrgDyns).collect(Collectors.groupingBy(dyn -> dyn.getLong("staff.id")));

        // 1、校验名称是否重复
        //查询已启用的人力编制，过滤掉操作的数据
        DynamicObject[] otherStaffDyns = StaffRepository.getInstance().queryEnableAndNotInIdDyns(staffIdList);
        // Names of enabled records outside the batch; a selected record whose name appears here
        // gets the name-exists error.
        List<String> otherNameList = Arrays.stream(otherStaffDyns).map(dyn -> dyn.getString("name")).collect(Collectors.toList());

        // 2、校验是否存在重复的编制
        //人力编制名称数量map
        Map<String, Integer> nameVsSizeMap = getNameVsSizeMap(extendedDataEntities);
        //数据库-年份、使用组织的组合字符串
        Set<String> yearUseOrgBoIdSet = getYearUseOrgStrList(otherStaffDyns);
        //内存-年份、使用组织的组合字符串
        List<String> curStaffYearUseOrgStrList = getCurStaffYearUseOrgStrList(extendedDataEntities, staffIdVsUseOrgDynListMap);

        // The checks are independent, so one record can collect several messages; only the key
        // checks are skipped when it has no use-organization rows.
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            long id = dataEntity.getLong("id");
            String name = dataEntity.getString("name");
            List<DynamicObject> useOrgDynList = staffIdVsUseOrgDynListMap.get(id);
            // A record with no use-organization rows has no key in the grouped map, so get yields
            // null here.
            if (CollectionUtils.isEmpty(useOrgDynList)) {
                this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("%s中无有效的组织数据，请添加", "OrgStaffEnableValidator_00", "hrmp-haos-opplugin", new Object[0]), dataEntity.getString("name")));
            } else {
                // 待启用的日期
                Date yearDate = dataEntity.getDate("year");
                // Only the calendar year of the date takes part in the uniqueness key.
                int year = HRDateTimeUtils.getYear(yearDate);
                // 数据库中的重复只提示一次
                boolean validDBRepeat = true;
                // 内存中的重复只提示一次
                boolean validMemoryRepeat = true;
                for (DynamicObject useOrgDyn : useOrgDynList) {
                    String useOrgBoId = useOrgDyn.getString("useorg.boid");
                    // The key is the year followed by the use-organization boid, e.g. year 2024
                    // and boid 1001 give "20241001"; both helpers build keys the same way so the
                    // lookups match.
                    String yearUseOrgBoIdStr = year + useOrgBoId;
                    // 数据库使用组织与年份组合确定唯一性
                    if (yearUseOrgBoIdSet.contains(yearUseOrgBoIdStr)) {
                        // The flag limits the database clash to one message per record, even when
                        // several of its use organizations clash.
                        if (validDBRepeat) {
                            this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("%1$s中的使用组织在%2$s年存在已启用的人力编制，不能重复设置", "OrgStaffEnableValidator_01", "hrmp-haos-opplugin", new Object[0]), dataEntity.getString("name"), year));
                            validDBRepeat = false;
                        }
                    }
                    // The list also holds this record's own keys, so one occurrence is itself and
                    // a count above 1 is a clash; e.g. two selected records for 2024 that both use
                    // boid 1001 put "20241001" in the list twice.
                    if (curStaffYearUseOrgStrList.stream().filter(str -> HRStringUtils.equals(str, yearUseOrgBoIdStr)).count() > 1L) {
                        if (validMemoryRepeat) {
                            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("所选编制信息中的使用组织重复，不能同时启用", "OrgStaffEnableValidator_02", "hrmp-haos-opplugin", new Object[0]));
                            validMemoryRepeat = false;
                        }
                    }
                }
            }
            if (otherNameList.contains(name)) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("名称已存在，请修改", "OrgStaffEnableValidator_03", "hrmp-haos-opplugin", new Object[0]));
            }
            //校验当前名称相同的人力编制是否超过1个
            if (nameVsSizeMap.get(name) > 1) {
                // The map counts every selected record, including this one, so 2 means another
                // batch member shares the name; each of them gets this message.
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("不能同时启用名称相同的人力编制", "OrgStaffEnableValidator_04", "hrmp-haos-opplugin", new Object[0]));
            }
            // 3、校验是否存在从组织体系管理组织同步人员到人力编制的临时任务
            Long orgId = dataEntity.getLong("org.id");
            // Queried per record with its own org.id, so a batch spread over several orgs checks
            // each org.
            if (syncPersonStaffService.isOrgSyncIng(orgId)) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("组织体系管理组织下存在未完成的同步任务", "OrgStaffEnableValidator_05", "hrmp-haos-opplugin", new Object[0]));
            }
        }
    }

    /**
     * 获得名称数量map
     */
    private Map<String, Integer> getNameVsSizeMap(ExtendedDataEntity[] extendedDataEntities) {
        // Tallies how often each name occurs among the selected records; each occurrence adds 1 to
        // the count for that name.
        Map<String, Integer> nameVsSizeMap = Maps.newHashMapWithExpectedSize(extendedDataEntities.length);
        Arrays.stream(extendedDataEntities).forEach(extendedDataEntity -> {
            String name = extendedDataEntity.getDataEntity().getString("name");
            // 大于1表示重复
            nameVsSizeMap.put(name, nameVsSizeMap.getOrDefault(name, 0) + 1);
        });
        return nameVsSizeMap;
    }

    /***
     * 获得当前要启用的人力编制的年份、使用组织的组合字符串列表
     */
    private List<String> getCurStaffYearUseOrgStrList(ExtendedDataEntity[] extendedDataEntities, Map<Long, List<DynamicObject>> staffIdVsUseOrgDynListMap) {
        // 内存中的所有使用组织的年份
        List<String> curStaffYearUseOrgBoIdStrList = Lists.newArrayListWithExpectedSize(staffIdVsUseOrgDynListMap.size());
        // A List rather than a Set keeps duplicate keys for the caller's count; records without
        // use-organization rows add nothing because of the empty default.
        Arrays.stream(extendedDataEntities).forEach(ex -> {
            DynamicObject dyn = ex.getDataEntity();
            Date year = dyn.getDate("year");
            int yearValue = HRDateTimeUtils.getYear(year);
            long staffId = dyn.getLong("id");
            List<DynamicObject> useOrgDynList = staffIdVsUseOrgDynListMap.getOrDefault(staffId, new ArrayList<>());
            useOrgDynList.stream().forEach(useOrgDyn -> {
                String useOrgBoIdStr = useOrgDyn.getString("useorg.boid");
                String yearUseOrgBoIdStr = yearValue + useOrgBoIdStr;
                curStaffYearUseOrgBoIdStrList.add(yearUseOrgBoIdStr);
            });
        });
        return curStaffYearUseOrgBoIdStrList;
    }

    /***
     * 获得人力编制的年份、使用组织的组合字符串列表
     */
    private Set<String> getYearUseOrgStrList(DynamicObject[] staffDyns) {
        // The keys come from every record queryEnableDyns returns; staffDyns only sets the
        // expected size of the result set.
        DynamicObject[] enableStaffDyns = StaffRepository.getInstance().queryEnableDyns();
        // Use-organization rows carry only staff.id, so this id-to-year map lets each row be
        // turned into a key.
        Map<Long, Integer> staffIdVsYearMap = Arrays.stream(enableStaffDyns).collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> HRDateTimeUtils.getYear(dyn.getDate("year"))));
        List<Long> enableStaffIdList = Arrays.stream(enableStaffDyns).map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
        DynamicObject[] enableUseOrgDyns = UseOrgDetailRepository.getInstance().queryUseOrgDynArrByIdList(enableStaffIdList);
        Set<String> yearUseOrgBoIdStrSet = Sets.newHashSetWithExpectedSize(staffDyns.length);
        Arrays.stream(enableUseOrgDyns).forEach(dyn -> {
            long staffId = dyn.getLong("staff.id");
            Integer year = staffIdVsYearMap.get(staffId);
            Long useOrgBoId = dyn.getLong("useorg.boid");
            // Same year-then-boid joining as in validate, so a database row for 2024 with boid
            // 1001 also yields "20241001".
            String yearUseOrgBoIdStr = "" + year + useOrgBoId;
            yearUseOrgBoIdStrSet.add(yearUseOrgBoIdStr);
        });
        return yearUseOrgBoIdStrSet;
    }
}
