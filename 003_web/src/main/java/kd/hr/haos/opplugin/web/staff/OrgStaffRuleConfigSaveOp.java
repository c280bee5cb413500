/*
 * Creates staff records for staff rule configuration entries that do not yet reference one, and
 * deletes the staff records of entries removed from the page, all inside the save operation's
 * transaction. beginOperationTransaction first builds lookups for the whole batch: entry BOs per
 * configuration and entry, the admin org tree per organization, position and job ids per admin
 * org, pre-generated staff numbers and the stored entries. Then, for each configuration, it
 * deletes the staff of removed entries and builds one staff object per new entry. Each staff
 * object gets use-org rows from a walk of the org tree, plus dimension sub-rows for each use org.
 * After the staff objects are saved, each new staff id is written back to its entry through the
 * shared entryIdVsStaffIdMap.
 */
package kd.hr.haos.opplugin.web.staff;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.haos.business.application.impl.staff.StaffInfoApplicationImpl;
import kd.hr.haos.business.application.staff.IStaffInfoApplication;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;
import kd.hr.haos.business.domain.repository.adorg.AdminOrgStructRepository;
import kd.hr.haos.business.domain.repository.other.LaborRelTypeRepository;
import kd.hr.haos.business.domain.repository.staff.StaffRuleConfigEntryRepository;
import kd.hr.haos.business.service.staff.bean.StaffRuleConfigEntryBO;
import kd.hr.haos.business.service.staff.bean.UseOrgEntryParamBO;
import kd.hr.haos.business.service.staff.service.StaffCommonService;
import kd.hr.haos.business.service.staff.service.StaffRuleConfigHelper;
import kd.hr.haos.business.util.ConcurrentIdCreator;
import kd.hr.haos.business.util.TimeLogger;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.haos.common.constants.staff.OrgStaffRuleConfigConstants;
import kd.hr.haos.opplugin.web.staff.validate.OrgStaffRuleConfigValidator;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * 保存编制规则配置：为未引用编制的规则配置分录生成编制信息，
 * 并删除页面上已移除分录所引用的编制信息。
 */
public class OrgStaffRuleConfigSaveOp extends HRDataBaseOp implements OrgStaffRuleConfigConstants, OrgStaffConstants {

    private static final Log logger = LogFactory.getLog(OrgStaffRuleConfigSaveOp.class);

    /**
     * Started, checked and ended within beginOperationTransaction to log how long building and
     * saving take.
     */
    private TimeLogger timeLogger = TimeLogger.create();

    /**
     * Source of every generated id here: staff ids, use-org row ids and the placeholder ids given
     * to tree BOs in getOrgIdVsBoMap.
     */
    private ConcurrentIdCreator concurrentIdCreator = new ConcurrentIdCreator();

    /**
     * Filled with rule configuration entry id to new staff id while staff objects are built, then
     * read by setEntryRefStaff after the save; entries absent from it keep their current refstaff.
     */
    Map<Long, Long> entryIdVsStaffIdMap = Maps.newHashMapWithExpectedSize(16);

    @Override
    public void initialize(InitOperationArgs initOperationArgs) {
        super.initialize(initOperationArgs);
        //忽略规则配置分录实体的引用校验
        this.getOption().setVariableValue("ignorerefentityids", "haos_staffruleconfigentry");
    }

    /**
     * 添加验证器
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs event) {
        event.addValidator(new OrgStaffRuleConfigValidator());
    }

    /**
     * Order matters: all lookups are built from the page data before any entity is processed, the
     * staff objects are saved together, and only after that save are refstaff links set, so
     * entries are linked only to staff ids saved just before.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        timeLogger.start();
        //每个编制规则配置实体数据
        DynamicObject[] dataEntities = e.getDataEntities();
        //规则配置id -> 分录id -> 分录bo列表
        Map<Long, Map<Long, List<StaffRuleConfigEntryBO>>> ruleConfigIdVsBoListMap = getRuleConfigIdVsBoList(dataEntities);
        //组织id -> 行政组织boId -> 使用组织分录bo
        Map<Long, Map<Long, UseOrgEntryParamBO>> orgIdVsEntryBoIdVsBOMap = getOrgIdVsBoMap(dataEntities);
        //要保存的编制信息动态对象
        List<DynamicObject> staffDynList = Lists.newArrayListWithExpectedSize(dataEntities.length);
        //岗位业务单元Id -> （岗位Id列表，职务Id列表）
        Map<Long, HashSet<Long>[]> positionAndJobIdMap = getPositionAndJobIdMap(dataEntities);

        //预生成编制编码数组
        String[] staffNumberArray = this.getStaffNumberArray(ruleConfigIdVsBoListMap);

        //获取规则配置ID->规则配置分录动态对象列表的映射
        Map<Long, List<DynamicObject>> ruleConfigIdVsEntryDynMap = getRuleConfigIdVsEntryDynMap(dataEntities);
        // Index into the pre-generated numbers; it advances once per built staff object, and
        // getStaffNumberArray counted exactly one number per such object.
        int staffNumberIndex = 0;
        for (DynamicObject dataEntity : dataEntities) {
            long ruleConfigId = dataEntity.getLong("id");
            //检测到规则配置分录在页面删除了，查询出对应编制信息删除
            this.deleteRefStaffDyn(ruleConfigIdVsEntryDynMap, dataEntity, ruleConfigId);
            Map<Long, List<StaffRuleConfigEntryBO>> entryIdVsEntryBOListMap = ruleConfigIdVsBoListMap.get(ruleConfigId);
            // No entry of this configuration lacks a refstaff, so no staff object is built for it.
            if (CollectionUtils.isEmpty(entryIdVsEntryBOListMap)) {
                continue;
            }
            Set<Map.Entry<Long, List<StaffRuleConfigEntryBO>>> entries = entryIdVsEntryBOListMap.entrySet();
            for (Map.Entry<Long, List<StaffRuleConfigEntryBO>> ruleConfigEntry : entries) {
                Long ruleConfigEntryId = ruleConfigEntry.getKey();
                List<StaffRuleConfigEntryBO> ruleConfigEntryBoList = ruleConfigEntry.getValue();
                //生成id
                long staffId = concurrentIdCreator.getId();
                // The id is fixed before the object is built so it can be recorded for the
                // refstaff write-back after the save.
                this.entryIdVsStaffIdMap.put(ruleConfigEntryId, staffId);
                DynamicObject staffDyn = buildStaffDyn(staffNumberArray[staffNumberIndex++], ruleConfigEntryBoList, staffId);
                // All BOs of one entry carry the same rule configuration and staff project, so the
                // first one stands for the whole entry.
                StaffRuleConfigEntryBO ruleConfigEntryBO = ruleConfigEntryBoList.get(0);
                DynamicObjectCollection useOrgEntryColl = staffDyn.getDynamicObjectCollection("bentryentity");
                DynamicObject staffProjectDyn = ruleConfigEntryBO.getStaffProjectDyn();
                DynamicObject orgDyn = ruleConfigEntryBO.getRuleConfigDyn().getDynamicObject("org");
                // Admin org BOs of the configuration's organization, keyed by boid; their parent
                // and child links were set in getOrgIdVsBoMap.
                Map<Long, UseOrgEntryParamBO> entryAdminBoIdOrgIdVsBoMap = orgIdVsEntryBoIdVsBOMap.get(orgDyn.getLong("id"));
                //生成使用组织分录数据
                for (StaffRuleConfigEntryBO staffRuleConfigEntryBO : ruleConfigEntryBoList) {
                    Long adminOrgBoId = staffRuleConfigEntryBO.getAdminOrgId();
                    UseOrgEntryParamBO useOrgEntryParamBO = entryAdminBoIdOrgIdVsBoMap.get(adminOrgBoId);
                    // An org selected on the entry but not returned by the filtered admin org
                    // query in getOrgIdVsBoMap gets no use-org row.
                    if (useOrgEntryParamBO == null) {
                        continue;
                    }
                    // The org chosen on the entry becomes a root row with pid 0, even if its
                    // parent org is in the map. The BO is shared by every entry of the same org,
                    // so it is reset here on each use. Rows added by recursion get the id of the
                    // parent row built just before them as pid.
                    useOrgEntryParamBO.setParentEntryId(0L);
                    //对规则配置上的一个组织遍历，生成对应的使用组织分录数据
                    traverseUseOrgEntryBo(useOrgEntryParamBO, staffRuleConfigEntryBO, useOrgEntryColl);
                }

                //提前构建 组织boId vs useOrgEntryDyn 的map，避免循环查找
                Map<Long, DynamicObject> useOrgBoIdVsDynMap = (Map<Long, DynamicObject>) useOrgEntryColl.stream().collect(Collectors.toMap(useOrgEntry -> useOrgEntry.getLong("buseorg.boid"), useOrgEntry -> useOrgEntry));
                // The map above needs each use-org boid only once per staff object:
                // Collectors.toMap throws IllegalStateException when two rows share a boid, as
                // when an org is added both as a selected org and as a sub-org of another selected
                // org with includeSub.
                buildMultiEntry(useOrgBoIdVsDynMap, staffProjectDyn, positionAndJobIdMap);
                // Sets the collection back on the staff object after rows were added to it.
                staffDyn.set("bentryentity", useOrgEntryColl);
                staffDynList.add(staffDyn);
            }
        }
        timeLogger.check("beforesave cost:");
        // setEntryRefStaff runs only when staff objects were built, since otherwise the map holds
        // no ids to write.
        if (!CollectionUtils.isEmpty(staffDynList)) {
            IStaffInfoApplication staffInfoApplication = new StaffInfoApplicationImpl();
            staffInfoApplication.saveStaffInfo(staffDynList.toArray(new DynamicObject[0]));
            //设置规则配置分录引用的编制
            this.setEntryRefStaff(dataEntities);
        }
        timeLogger.end();
    }

    /**
     * 检测到规则配置分录在页面删除了，查询出对应编制信息删除
     */
    private void deleteRefStaffDyn(Map<Long, List<DynamicObject>> ruleConfigIdVsEntryDynMap, DynamicObject dataEntity, long ruleConfigId) {
        //库里的规则配置分录
        List<DynamicObject> entryDynListFromDB = ruleConfigIdVsEntryDynMap.get(ruleConfigId);
        // The configuration has no stored entries, as on a first save, so no entry can have been
        // removed.
        if (CollectionUtils.isEmpty(entryDynListFromDB)) {
            return;
        }
        // Only stored entries that reference a staff record can lead to a deletion.
        Map<Long, DynamicObject> ruleConfigEntryIdVsStaffDynMap = entryDynListFromDB.stream()
                .filter(dyn -> dyn.getDynamicObject("refstaff") != null)
                .collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn.getDynamicObject("refstaff")));
        //库里的规则配置分录id列表
        List<Long> entryIdListFromDB = entryDynListFromDB.stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
        //页面的规则配置分录id列表
        DynamicObjectCollection entryDynCol = dataEntity.getDynamicObjectCollection("entryentity");
        List<Long> entryIdListFromPage = entryDynCol.stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
        //库里有，页面没有，则说明该条规则配置分录被删除了
        entryIdListFromDB.removeAll(entryIdListFromPage);

        List<DynamicObject> toDeleteStaffDynList = Lists.newArrayListWithExpectedSize(entryIdListFromDB.size());
        entryIdListFromDB.stream().filter(ruleConfigEntryIdVsStaffDynMap::containsKey).forEach(entryId -> toDeleteStaffDynList.add(ruleConfigEntryIdVsStaffDynMap.get(entryId)));
        logger.info("OrgStaffRuleConfigSaveOp#deleteRefStaffDyn.toDeleteStaffDynList= {}", toDeleteStaffDynList.stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toList()));

        StaffInfoApplicationImpl staffInfoApplication = new StaffInfoApplicationImpl();
        // Deletion happens in the same transaction and before the new staff objects are saved.
        staffInfoApplication.deleteStaffInfo(toDeleteStaffDynList.toArray(new DynamicObject[0]));
    }

    /**
     * Reads the stored entries of all configurations in one query and groups them by configuration
     * id; a configuration with no stored entries gets no key, which deleteRefStaffDyn treats as
     * nothing to delete.
     */
    private Map<Long, List<DynamicObject>> getRuleConfigIdVsEntryDynMap(DynamicObject[] dataEntities) {
        List<Long> ruleConfigIdList = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getLong("id")).collect(Collectors.toList());
        QFilter staffRuleConfigIdFilter = new QFilter("staffruleconfig", "in", ruleConfigIdList);
        DynamicObject[] ruleConfigEntryDyns = StaffRuleConfigEntryRepository.getInstance().queryByFilter(staffRuleConfigIdFilter);
        return Arrays.stream(ruleConfigEntryDyns).collect(Collectors.groupingBy(dyn -> dyn.getLong("staffruleconfig.id")));
    }


    /**
     * Writes refstaff only on entries that got a staff in this save; an entry whose id is missing
     * from entryIdVsStaffIdMap, or maps to 0, is left unchanged.
     */
    private void setEntryRefStaff(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection ruleConfigEntryCol = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject ruleConfigEntry : ruleConfigEntryCol) {
                long entryId = ruleConfigEntry.getLong("id");
                Long staffId = this.entryIdVsStaffIdMap.get(entryId);
                if (staffId == null || staffId == 0L) {
                    continue;
                }
                ruleConfigEntry.set("refstaff", staffId);
            }
        }
    }

    /**
     * Collects the struct numbers of orgs selected on entries without refstaff, queries the admin
     * org structures for them, and asks StaffCommonService for position and job ids of those admin
     * orgs. buildMultiEntry reads the result by use-org boid, with slot 0 as position ids and slot
     * 1 as job ids.
     */
    private Map<Long, HashSet<Long>[]> getPositionAndJobIdMap(DynamicObject[] dataEntities) {
        List<String> structNumberList = Lists.newArrayListWithExpectedSize(16);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection ruleConfigEntryCol = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject ruleConfigEntry : ruleConfigEntryCol) {
                if (Objects.isNull(ruleConfigEntry.getDynamicObject("refstaff"))) {
                    DynamicObjectCollection ruleOrgCol = ruleConfigEntry.getDynamicObjectCollection("staffruleorg");
                    for (DynamicObject ruleOrgDyn : ruleOrgCol) {
                        String adminOrgStructNumber = ruleOrgDyn.getString("fbasedataid.structnumber");
                        structNumberList.add(adminOrgStructNumber);
                    }
                }
            }
        }
        DynamicObject[] adminOrgStructDyns = AdminOrgStructRepository.getInstance().queryOriginStructInfoLikeStructNum("id, adminorg", structNumberList);
        // Only the adminorg field of each returned structure is used.
        List<Long> adminOrgBoIdList = Arrays.stream(adminOrgStructDyns).map(dyn -> dyn.getLong("adminorg")).collect(Collectors.toList());
        return StaffCommonService.getPositionAndJobIds(adminOrgBoIdList);
    }

    /**
     * Fills a new haos_staff object from the first BO's rule configuration and staff project; the
     * caller adds the use-org rows afterwards.
     */
    private DynamicObject buildStaffDyn(String number, List<StaffRuleConfigEntryBO> entryBoList, long staffId) {
        StaffRuleConfigEntryBO entryBO = entryBoList.get(0);
        HRBaseServiceHelper staffHelper = new HRBaseServiceHelper("haos_staff");
        DynamicObject staffDyn = staffHelper.generateEmptyDynamicObject();
        DynamicObject ruleConfigDyn = entryBO.getRuleConfigDyn();
        // 直接使用预分配的id
        staffDyn.set("id", staffId);
        staffDyn.set("number", number);
        // The year part is the year number taken from the configuration's year date.
        String name = createOrgName(entryBoList, String.valueOf(HRDateTimeUtils.getYear(ruleConfigDyn.getDate("year"))));
        staffDyn.set("name", name);
        staffDyn.set("enable", "10");
        DynamicObject orgDyn = ruleConfigDyn.getDynamicObject("org");
        staffDyn.set("org", orgDyn);
        staffDyn.set("year", ruleConfigDyn.getDate("year"));
        staffDyn.set("staffcycle", ruleConfigDyn.getDynamicObject("staffcycle"));
        DynamicObject staffProjectDyn = entryBO.getStaffProjectDyn();
        staffDyn.set("staffproject", staffProjectDyn);
        DynamicObjectCollection dimensionDynCol = staffDyn.getDynamicObjectCollection("staffdimension");
        buildMultiBaseData(dimensionDynCol, staffProjectDyn);
        staffDyn.set("staffdimension", dimensionDynCol);
        String controlStrategy = staffProjectDyn.getString("controlstrategy");
        staffDyn.set("staffcontrolstrategy", controlStrategy);
        // Elastic control and count are copied only for control strategy "3"; for other strategies
        // these fields keep what generateEmptyDynamicObject gave them.
        if (HRStringUtils.equals(controlStrategy, "3")) {
            staffDyn.set("staffelasticcontrol", staffProjectDyn.getString("elasticcontrol"));
            staffDyn.set("staffelasticcount", staffProjectDyn.getInt("elasticcount"));
        }
        // The creator is a new bos_user object carrying only the current user's id.
        DynamicObject creator = BusinessDataServiceHelper.newDynamicObject("bos_user");
        creator.set("id", RequestContext.get().getUserId());
        staffDyn.set("creator", creator);
        staffDyn.set("createtime", new Date());
        // 状态
        staffDyn.set("status", "A");
        return staffDyn;
    }

    /**
     * 拼接编制名称，总长度不超过255：能放下时用"、"连接各组织名称，
     * 第一个组织名称就放不下时截取其前面一段并加省略号，最后拼接年份和后缀
     */
    private String createOrgName(List<StaffRuleConfigEntryBO> entryBoList, String year) {
        // nameLength first counts the year and suffix, then grows by each accepted name plus one
        // separator.
        int nameLength = 0;
        String post = ResManager.loadKDString("年编制信息", "HRBigDataMultiEntityExportTask_0", "hrmp-hbp-formplugin");
        nameLength += year.length();
        nameLength += post.length();
        StringBuilder nameSB = new StringBuilder();
        // The first name decides the branch: if it fits together with the year and suffix within
        // 255 characters, names are joined; otherwise the first name is cut.
        if (nameLength + entryBoList.get(0).getAdminOrgName().length() <= 255) {
            for (StaffRuleConfigEntryBO entryBO : entryBoList) {
                String adminOrgName = entryBO.getAdminOrgName();
                // resultStrLength - 1 is the length with this name added and its trailing
                // separator dropped. Example: year and suffix 9, names of 200 and 50: 200 gives
                // 209 and is kept (nameLength 210), 50 gives 260 and stops the loop, so the name
                // is 209 characters.
                Integer resultStrLength = 1 + nameLength + adminOrgName.length();
                // The first name always passes this check, because the branch condition already
                // fit it, so at least one separator exists to delete after the loop.
                if (resultStrLength - 1 > 255) {
                    break;
                }
                nameSB.append(adminOrgName);
                nameSB.append("、");
                nameLength = nameLength + 1 + adminOrgName.length();
            }
            //删除最后一个分隔符
            nameSB.deleteCharAt(nameSB.length() - 1);
        } else {
            //截取第一个组织名称的前面一段
            nameSB.append(entryBoList.get(0).getAdminOrgName().substring(0, 255 - nameLength - 1));
            // The cut keeps 254 minus the year and suffix length, so with the ellipsis the whole
            // name is exactly 255 characters.
            nameSB.append("…");
        }
        nameSB.append(year);
        nameSB.append(post);
        return nameSB.toString();
    }

    /**
     * 预生成指定数量的编码数组
     */
    private String[] getStaffNumberArray(Map<Long, Map<Long, List<StaffRuleConfigEntryBO>>> ruleConfigIdVsBoListMap) {
        // Counts one number per entry to be built, summed over all configurations; for example {7:
        // {11, 12}, 8: {20}} needs 3. The main loop walks entities in another order, but here only
        // the count matters.
        int newStaffSize = 0;
        for (Map.Entry<Long, Map<Long, List<StaffRuleConfigEntryBO>>> entries : ruleConfigIdVsBoListMap.entrySet()) {
            Map<Long, List<StaffRuleConfigEntryBO>> entryIdVsBoListMap = entries.getValue();
            Set<Map.Entry<Long, List<StaffRuleConfigEntryBO>>> entryIdVsBoListSet = entryIdVsBoListMap.entrySet();
            newStaffSize += entryIdVsBoListSet.size();
        }
        return StaffRuleConfigHelper.getNumbers("haos_staff", newStaffSize, 0L);
    }

    /**
     * For each use-org row, adds position, job and labor relation sub-rows according to the
     * dimension ids on the staff project's staffdimension multi-select.
     */
    private void buildMultiEntry(Map<Long, DynamicObject> useOrgBoIdVsDynMap, DynamicObject staffProjectDyn, Map<Long, HashSet<Long>[]> positionAndJobIdMap) {
        List<Long> staffDimensionIdList = staffProjectDyn.getDynamicObjectCollection("staffdimension").stream().map(dimension -> dimension.getLong("fbasedataid.id")).collect(Collectors.toList());
        //每个使用组织boId => 及其动态实体对象
        Set<Map.Entry<Long, DynamicObject>> entries = useOrgBoIdVsDynMap.entrySet();
        // Labor relation type ids are the same for every use org, so they are queried once per
        // staff object.
        Set<Long> laborRelTypeIds = LaborRelTypeRepository.getInstance().queryLaborRelType();
        for (Map.Entry<Long, DynamicObject> entry : entries) {
            Long useOrgBoId = entry.getKey();
            //使用组织分录动态对象
            DynamicObject useOrgEntryDyn = entry.getValue();
            DynamicObjectCollection positionSubEntryCol = useOrgEntryDyn.getDynamicObjectCollection("centryentity");
            DynamicObjectCollection jobSubEntryCol = useOrgEntryDyn.getDynamicObjectCollection("dentryentity");
            DynamicObjectCollection laborSubEntryCol = useOrgEntryDyn.getDynamicObjectCollection("eentryentity");

            HashSet<Long>[] positionAndJobIds = positionAndJobIdMap.get(useOrgBoId);
            // A use org with no entry in positionAndJobIdMap gets no position or job rows, but can
            // still get labor relation rows.
            if (positionAndJobIds != null && positionAndJobIds.length > 0) {
                //如果编制维度包含岗位，则构建使用组织的岗位明细
                if (staffDimensionIdList.contains(1010L)) {
                    buildDimensionInfo("c", positionAndJobIds[0], positionSubEntryCol, staffProjectDyn);
                }
                //如果编制维度包含职务，则构建使用组织的职务明细
                if (staffDimensionIdList.contains(1020L)) {
                    buildDimensionInfo("d", positionAndJobIds[1], jobSubEntryCol, staffProjectDyn);
                }
            }
            //如果编制维度包含用工关系，则构建使用组织的用工关系明细
            if (staffDimensionIdList.contains(1050L)) {
                if (!CollectionUtils.isEmpty(laborRelTypeIds)) {
                    buildDimensionInfo("e", laborRelTypeIds, laborSubEntryCol, staffProjectDyn);
                }
            }
        }
    }

    /**
     * 构建维度子分录数据，对每个维度值构建一行
     */
    private void buildDimensionInfo(String prefix, Set<Long> keyFieldIds, DynamicObjectCollection subEntryCol, DynamicObject staffProjectDyn) {
        // Example: prefix "c" with ids {5, 6} adds two rows with cdutyworkrole_id 5 and 6. Each
        // row copies the project's control strategy, elastic control and count into
        // ccontrolstrategy, celasticcontrol and celasticcount.
        if (!CollectionUtils.isEmpty(keyFieldIds)) {
            DynamicObjectType objectType = subEntryCol.getDynamicObjectType();
            for (long keyFieldId : keyFieldIds) {
                DynamicObject dyn = new DynamicObject(objectType);
                if ("c".equals(prefix)) {
                    dyn.set("cdutyworkrole_id", keyFieldId);
                } else if ("d".equals(prefix)) {
                    dyn.set("djob_id", keyFieldId);
                } else {
                    dyn.set("elaborreltype_id", keyFieldId);
                }
                dyn.set(prefix + "controlstrategy", staffProjectDyn.getString("controlstrategy"));
                dyn.set(prefix + "elasticcontrol", staffProjectDyn.getString("elasticcontrol"));
                dyn.set(prefix + "elasticcount", staffProjectDyn.getInt("elasticcount"));
                subEntryCol.add(dyn);
            }
        }
    }


    /**
     * 生成一行使用组织分录，包含下级时递归处理子节点
     */
    private void traverseUseOrgEntryBo(UseOrgEntryParamBO useOrgEntryParamBO, StaffRuleConfigEntryBO staffRuleConfigEntryBO, DynamicObjectCollection useOrgEntryColl) {
        // The row for this BO is added first, so its new id is set before the children read it as
        // their pid. With includeSub every descendant in the BO tree follows depth-first; without
        // it, only this org gets a row.
        Boolean includeSub = staffRuleConfigEntryBO.getIncludeSub();
        buildUseOrgEntryData(useOrgEntryParamBO, staffRuleConfigEntryBO, useOrgEntryColl);
        if (includeSub) {
            List<UseOrgEntryParamBO> childEntryInfos = useOrgEntryParamBO.getChildEntryInfos();
            if (CollectionUtils.isEmpty(childEntryInfos)) {
                return;
            }
            childEntryInfos.stream().forEach(childEntryParamBO -> {
                // Children are shared BOs, so their parent id is reassigned on each traversal to
                // point at this row's id in the current staff object.
                childEntryParamBO.setParentEntryId(useOrgEntryParamBO.getId());
                traverseUseOrgEntryBo(childEntryParamBO, staffRuleConfigEntryBO, useOrgEntryColl);
            });
        }
    }

    /**
     * 构建产生一行使用组织分录
     */
    private void buildUseOrgEntryData(UseOrgEntryParamBO useOrgEntryParamBO, StaffRuleConfigEntryBO staffRuleConfigEntryBO, DynamicObjectCollection useOrgEntryColl) {
        DynamicObject useOrgEntryDyn = new DynamicObject(useOrgEntryColl.getDynamicObjectType());
        // Each row gets a new id, kept on the BO so child rows can use it as pid. pid refers to
        // another row's id, or is 0 for a root.
        useOrgEntryParamBO.setId(concurrentIdCreator.getId());
        useOrgEntryDyn.set("id", useOrgEntryParamBO.getId());
        useOrgEntryDyn.set("pid", useOrgEntryParamBO.getParentEntryId());
        useOrgEntryDyn.set("buseorg", useOrgEntryParamBO.getAdminOrgDyn());
        DynamicObject staffProjectDyn = staffRuleConfigEntryBO.getStaffProjectDyn();
        DynamicObjectCollection staffDimensionCol = useOrgEntryDyn.getDynamicObjectCollection("bstaffdimension");
        // Each row repeats the project's dimensions in its own bstaffdimension multi-select, next
        // to the project's control settings.
        buildMultiBaseData(staffDimensionCol, staffProjectDyn);
        useOrgEntryDyn.set("bstaffdimension", staffDimensionCol);
        useOrgEntryDyn.set("bcontrolstrategy", staffProjectDyn.getString("controlstrategy"));
        useOrgEntryDyn.set("belasticcontrol", staffProjectDyn.getString("elasticcontrol"));
        useOrgEntryDyn.set("belasticcount", staffProjectDyn.getInt("elasticcount"));
        useOrgEntryColl.add(useOrgEntryDyn);
    }

    /**
     * Appends one row per project dimension, holding that dimension's base data object, to the
     * given collection and returns that same collection; rows already present are kept.
     */
    private DynamicObjectCollection buildMultiBaseData(DynamicObjectCollection staffDimensionCol, DynamicObject staffProjectDyn) {
        DynamicObjectType entryType = staffDimensionCol.getDynamicObjectType();
        List<DynamicObject> staffDimensionList =
                staffProjectDyn.getDynamicObjectCollection("staffdimension").stream().map(dyn -> dyn.getDynamicObject("fbasedataid")).collect(Collectors.toList());
        for (DynamicObject staffDimensionFromProject : staffDimensionList) {
            DynamicObject row = new DynamicObject(entryType);
            row.set("fbasedataid", staffDimensionFromProject);
            staffDimensionCol.add(row);
        }
        return staffDimensionCol;
    }

    /**
     * Loads the admin orgs of every configuration's organization, filtered by the enable, init,
     * data status and version fields and ordered by sort code. Each admin org becomes a
     * UseOrgEntryParamBO linked to its parent; the result maps organization id to a boid-keyed map
     * of these BOs.
     */
    private Map<Long, Map<Long, UseOrgEntryParamBO>> getOrgIdVsBoMap(DynamicObject[] dataEntities) {
        // Configurations without an org are left out of the query.
        List<Long> orgIdList = Arrays.stream(dataEntities)
                .filter(dataEntity -> Objects.nonNull(dataEntity.getDynamicObject("org")))
                .map(dataEntity -> dataEntity.getLong("org.id")).collect(Collectors.toList());
        QFilter orgIdFilter = new QFilter("org", "in", orgIdList);
        //数据有效
        orgIdFilter.and(new QFilter("enable", "=", "1"));
        orgIdFilter.and(new QFilter("initstatus", "=", "2"));
        orgIdFilter.and(new QFilter("datastatus", "=", "1"));
        orgIdFilter.and(new QFilter("haos_orgsortcode.datastatus", "=", "1"));
        orgIdFilter.and(new QFilter("iscurrentversion", "=", "0"));
        orgIdFilter.and(new QFilter("haos_orgsortcode.iscurrentversion", "=", "0"));
        //按排序码查询行政组织
        DynamicObject[] adminOrgDyns = AdOrgRepository.getInstance().queryArrayOrderBy("id, enable, boid, parent, org",
                new QFilter[]{orgIdFilter}, "haos_orgsortcode.sortcode");
        // groupingBy keeps the sort-code order inside each organization's list.
        Map<Long, List<DynamicObject>> orgIdVsAdminOrgDynListMap = Arrays.stream(adminOrgDyns).collect(Collectors.groupingBy(dyn -> dyn.getLong("org.id")));

        //组织id -> 行政组织boId vs 使用组织分录bo map
        Map<Long, Map<Long, UseOrgEntryParamBO>> orgIdVsEntryBoIdVsBOMap = Maps.newLinkedHashMapWithExpectedSize(16);
        Set<Map.Entry<Long, List<DynamicObject>>> entries = orgIdVsAdminOrgDynListMap.entrySet();
        for (Map.Entry<Long, List<DynamicObject>> entry : entries) {
            Map<Long, UseOrgEntryParamBO> adminOrgBoIdVsBoMap = Maps.newHashMapWithExpectedSize(16);
            List<UseOrgEntryParamBO> useOrgEntryBoList = Lists.newArrayListWithExpectedSize(16);
            List<DynamicObject> adminOrgDynList = entry.getValue();
            // The id list is logged only for organizations with fewer than 30 admin orgs, which
            // keeps the log short.
            if (adminOrgDynList.size() < 30) {
                List<Long> adminOrgIdList = adminOrgDynList.stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
                logger.info("OrgStaffRuleConfigSaveOp.getOrgIdVsBoMap,orgId={}, adminOrgIdList={}", entry.getKey(), adminOrgIdList);
            }
            for (DynamicObject adminOrgDyn : adminOrgDynList) {
                //获取行政组织的id和bo id
                long adminOrgId = adminOrgDyn.getLong("id");
                long adminOrgBoId = adminOrgDyn.getLong("boid");
                //行政组织动态对象生成BO
                UseOrgEntryParamBO staffEntryParamBO = new UseOrgEntryParamBO("bentryentity", "buseorg", adminOrgDyn);
                // This id is a placeholder; buildUseOrgEntryData replaces it each time a row is
                // built from this BO.
                staffEntryParamBO.setId(concurrentIdCreator.getId());
                staffEntryParamBO.setAdminOrgId(adminOrgId);
                staffEntryParamBO.setBoId(adminOrgBoId);
                staffEntryParamBO.setParentOrgId(adminOrgDyn.getLong("parent.id"));
                adminOrgBoIdVsBoMap.put(adminOrgBoId, staffEntryParamBO);
                useOrgEntryBoList.add(staffEntryParamBO);
            }

            this.buildStaffStructInfo(useOrgEntryBoList, adminOrgBoIdVsBoMap);
            // Keyed by boid like adminOrgBoIdVsBoMap and holding the same BO instances, so the
            // tree links set by buildStaffStructInfo are visible through it.
            Map<Long, UseOrgEntryParamBO> idVsBoMap = useOrgEntryBoList.stream().collect(Collectors.toMap(bo -> bo.getBoId(), bo -> bo));
            orgIdVsEntryBoIdVsBOMap.put(entry.getKey(), idVsBoMap);
        }
        return orgIdVsEntryBoIdVsBOMap;
    }

    /**
     * 按上级组织构建使用组织分录bo的父子关系
     */
    private void buildStaffStructInfo(List<UseOrgEntryParamBO> useOrgEntryBoList, Map<Long, UseOrgEntryParamBO> adminOrgBoIdVsBoMap) {
        // Walks the list from last to first, so each parent's child list holds its children in
        // reverse sort-code order. A BO whose parent is not in the map stays a root. The parent
        // entry id set here is overwritten later, during traversal.
        int size = useOrgEntryBoList.size();
        for (int i = size - 1; i >= 0; i--) {
            UseOrgEntryParamBO staffEntryParamBO = useOrgEntryBoList.get(i);
            long parentOrgId = staffEntryParamBO.getParentOrgId();
            // parent.id is looked up among boids, the key of adminOrgBoIdVsBoMap.
            UseOrgEntryParamBO parentUseOrgEntryBo = adminOrgBoIdVsBoMap.get(parentOrgId);
            if (parentUseOrgEntryBo != null) {
                List<UseOrgEntryParamBO> childStaffEntryBoList;
                if (parentUseOrgEntryBo.getChildEntryInfos() == null) {
                    childStaffEntryBoList = Lists.newArrayListWithExpectedSize(16);
                } else {
                    childStaffEntryBoList = parentUseOrgEntryBo.getChildEntryInfos();
                }
                childStaffEntryBoList.add(staffEntryParamBO);
                parentUseOrgEntryBo.setChildEntryInfos(childStaffEntryBoList);
                staffEntryParamBO.setParentEntryId(parentUseOrgEntryBo.getId());
            }
        }
    }

    /**
     * 将未引用编制的规则配置分录的组织转成StaffRuleConfigEntryBO
     */
    private Map<Long, Map<Long, List<StaffRuleConfigEntryBO>>> getRuleConfigIdVsBoList(DynamicObject[] dataEntities) {
        // Entries that already reference a staff record are skipped, so saving again does not
        // build a second staff for them. Example: configuration 7 with entry 11 selecting orgs A
        // and B and entry 12 selecting C gives {7: {11: [A, B], 12: [C]}}; an entry with no
        // selected org yields no BO and so no staff.
        List<StaffRuleConfigEntryBO> ruleConfigEntryBOList = Lists.newArrayListWithExpectedSize(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection ruleConfigEntryCol = dataEntity.getDynamicObjectCollection("entryentity");
            ruleConfigEntryCol.stream()
                    .filter(entry -> Objects.isNull(entry.getDynamicObject("refstaff")))
                    .forEach(entry -> ruleConfigEntryBOList.addAll(buildRuleConfigEntryBO(dataEntity, entry)));
        }
        //转成嵌套 map 第一层key为规则配置的id，第二层key为分录id
        return ruleConfigEntryBOList.stream()
                .collect(Collectors.groupingBy(StaffRuleConfigEntryBO::getRuleConfigId,
                        Collectors.groupingBy(StaffRuleConfigEntryBO::getEntryId)));
    }

    /**
     * Builds one BO per org selected in the entry's staffruleorg multi-select, each carrying the
     * configuration, the entry and that org.
     */
    private List<StaffRuleConfigEntryBO> buildRuleConfigEntryBO(DynamicObject ruleConfigDyn, DynamicObject entryDyn) {
        List<DynamicObject> staffRuleOrgDynList = entryDyn.getDynamicObjectCollection("staffruleorg").stream().map(staffRuleOrgDyn -> staffRuleOrgDyn.getDynamicObject("fbasedataid")).collect(Collectors.toList());
        return staffRuleOrgDynList.stream().map(ruleConfigOrgDyn -> new StaffRuleConfigEntryBO(ruleConfigDyn, entryDyn, ruleConfigOrgDyn)).collect(Collectors.toList());
    }

}
