/*
 * Customizes the import of organisation function records for one custom structure project, through
 * hooks the framework calls in turn. After parsing, each row's number and parent number get the
 * project prefix. Before validation, on new imports, a permitted organisation (or the project
 * root) is found and cached in the shared custom params. Rows whose parent is not in the database
 * are repointed to it, and the original parent is recorded. After conversion, the prefix is
 * stripped, those parents are relinked to rows in the same batch, and objects are regrouped as
 * "new" and "update". Before the operation call, each group gets its own save operation.
 */
package kd.hr.haos.formplugin.web.iexport;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.haos.formplugin.web.iexport.util.CustomeImportUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.plugin.AfterConvertDynamicObjectsEventArgs;
import kd.hr.impt.common.plugin.AfterInitContextArgs;
import kd.hr.impt.common.plugin.AfterParseBillDataEventArgs;
import kd.hr.impt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;

/**
 * 组织职能导入插件
 */
public class CustomOrgTeamImport extends CustomImportBase {
    private static Log LOGGER = LogFactory.getLog(CustomOrgTeamImport.class);

    private static final HRBaseServiceHelper STRUCT_PROJECT = new HRBaseServiceHelper("haos_customstructproject");
    private static final HRBaseServiceHelper CUS_ADMINORGTEAM = new HRBaseServiceHelper("haos_cusadminorgteam");
    private static final HRBaseServiceHelper OT_STRUCT = new HRBaseServiceHelper("haos_customotstruct");

    /**
     * These keys index the shared customParams map, so values resolved once in beforeValidate are
     * reused on later calls and read again in afterConvertDynamicObjects.
     */
    private static final String NO_PERM = "no_perm";//无有权限组织标识
    private static final String HASPERM_ORGNUMBER = "hasPermOrgNumber";//当前登录人有权限的组织
    private static final String HASPERM_ORGTEAMBOID = "hasPermOrgTeamBoId";
    private static final String REPLACEORG_MAP = "replaceOrgMap";

    /**
     * 初始化导入插件
     */
    @Override
    public void afterInitContext(AfterInitContextArgs args) {
        args.setEnableSequenceInstore(true);
    }


    /**
     * 可只处理系统导入时触发的业务基础资料(和系统数据比对)
     */
    @Override
    public void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
        super.afterQueryRefBd(args);

        // For the organisation function base data, the queried reference rows are cleared unless
        // the lookup was made through the import invocation.
        if ("haos_cusadminorgteam".equals(args.getBaseDataName()) && !args.isImportInvoke()) {
            args.setDatas(null);
        }
    }


    /**
     * 匹配将Number补充前缀
     */
    @Override
    public void afterParseBillData(AfterParseBillDataEventArgs args) {
        ImportBillData importBillData = args.getData();
        String exParams = args.getExtParams();
        // Rows without data, a main entity id or extended parameters are left untouched.
        if (importBillData == null || importBillData.getData() == null || importBillData.getMainEntityId() == null || HRStringUtils.isEmpty(exParams)) {
            LOGGER.error("afterParseBillData");
            return;
        }

        String numberPrefix = CustomeImportUtil.getNumberPrefixFromExParams(exParams);
        if (HRStringUtils.isEmpty(numberPrefix)) {
            LOGGER.error("afterParseBillData numberPrefix is empty");
            return;
        }

        JSONObject jsonObject = importBillData.getData().getJSONObject(importBillData.getMainEntityId());
        if (jsonObject == null) {
            return;
        }

        String number = jsonObject.getString("number");
        if (HRStringUtils.isNotEmpty(number)) {
            // The prefix is upper-cased with Locale.ROOT so the result does not depend on the
            // server locale; for example prefix "abc" and number "001" give "ABC_001", and the
            // parent number gets the same treatment.
            jsonObject.put("number", numberPrefix.toUpperCase(Locale.ROOT) + "_" + number);
        }

        JSONObject parentOrg = jsonObject.getJSONObject("parent");
        if (parentOrg != null) {
            String parentNumber = parentOrg.getString("number");
            if (HRStringUtils.isNotEmpty(parentNumber)) {
                parentOrg.put("number", numberPrefix.toUpperCase(Locale.ROOT) + "_" + parentNumber);
            }
        }

    }


    /**
     * 校验数据之前
     * 判断是否为新增（数据库中数据）
     * 新建时将当前登录人有权限的组织赋给父级组织职能不存在的数据
     */
    @Override
    public void beforeValidate(BeforeValidateEventArgs args) {
        // 判断是否为新增
        if ("new".equals(args.getContext().getImporttype())) {
            // Only new-import runs reach this point; update imports keep their parents as given.
            List<ImportBillData> datas = args.getBillDatas();

            if (datas == null) {
                LOGGER.info("beforeValidate datas is null");
                return;
            }

            String exParams = args.getExtParams();
            String numberPrefix = CustomeImportUtil.getNumberPrefixFromExParams(exParams);
            if (HRStringUtils.isEmpty(numberPrefix)) {
                LOGGER.error("beforeValidate numberPrefix is null");
                return;
            }

            // May be null when the extended parameters carry no project, which then flows into the
            // permission and root lookups.
            Long structProjectId = CustomeImportUtil.getStructProjectFromExParams(exParams);

            // 查询并缓存
            Map<String, Object> customParams = args.getCustomParams();
            // A newly created map is stored back on the args so later hooks and later batches see
            // the same cache.
            if (customParams == null) {
                customParams = new ConcurrentHashMap<>(2);
                args.setCustomParams((ConcurrentHashMap) customParams);
            }

            String hasPermOrgNumber = (String) customParams.get(HASPERM_ORGNUMBER);
            Long hasPermOrgTeamBoId = (Long) customParams.get(HASPERM_ORGTEAMBOID);

            // Recomputed whenever either cached value is missing; if neither a permitted
            // organisation nor a root is found, nothing is cached, so the lookup repeats and both
            // values stay null for the rows below.
            if (hasPermOrgNumber == null || hasPermOrgTeamBoId == null) {
                // The permission entity name is built from the lower-cased prefix, e.g. prefix
                // "ABC" gives "haos_cusadminorgteam_abc".
                String orgMetaData = "haos_cusadminorgteam_" + numberPrefix.toLowerCase(Locale.ROOT); //当前登录人的有权限的组织范围
                DynamicObject hasPermOrgTeam = getHasPermOrgTeam(orgMetaData, structProjectId);
                // The no-permission flag is recorded before falling back to the project's root
                // organisation.
                if (hasPermOrgTeam == null) {
                    customParams.put(NO_PERM, Boolean.TRUE);//无有权限组织
                    hasPermOrgTeam = getRootOrgTeam(structProjectId); //获取根组织职能
                }

                if (hasPermOrgTeam != null) {
                    hasPermOrgNumber = hasPermOrgTeam.getString("number");
                    hasPermOrgTeamBoId = hasPermOrgTeam.getLong("id");
                    LOGGER.info("hasPermOrgNumber:{} hasPermOrgTeamBoId:{}", hasPermOrgNumber, hasPermOrgTeamBoId);
                    customParams.put(HASPERM_ORGNUMBER, hasPermOrgNumber);
                    customParams.put(HASPERM_ORGTEAMBOID, hasPermOrgTeamBoId);
                }
            }

            //将父组织不存在的组织职能的父组织替换
            Set<String> existNumbersDb = getExistNumbersDb(datas);

            // existNumbersDb is computed once for the whole batch, so each row's parent is checked
            // against a single database query.
            for (ImportBillData importBillData : datas) {
                JSONObject jsonObject = importBillData.getData().getJSONObject(importBillData.getMainEntityId());
                if (jsonObject == null) {
                    continue;
                }

                JSONObject parentOrg = jsonObject.getJSONObject("parent");
                // Rows without a parent are skipped entirely; any row that has a parent gets boid
                // set to the resolved organisation's id, even when its parent already exists.
                if (parentOrg == null) {
                    continue;
                }

                //设置boid为有权限组织的id
                jsonObject.put("boid", hasPermOrgTeamBoId);

                String parentNumber = parentOrg.getString("number");
                // A parent found in the database is kept; when existNumbersDb is null (no row had
                // a parent, or the load returned null), every parent is replaced.
                if (existNumbersDb != null && existNumbersDb.contains(parentNumber)) {
                    continue;
                }

                //将父组织替换成有权限的组织职能
                parentOrg.put("number", hasPermOrgNumber);

                // Maps the row's still-prefixed number to its original parent, e.g. row "ABC_002"
                // with missing parent "ABC_001" records "ABC_002" to "ABC_001", so
                // afterConvertDynamicObjects can relink it to a row from the same import.
                Map<String, String> replaceOrgMap = (Map<String, String>) customParams.computeIfAbsent(REPLACEORG_MAP, (val) -> new HashMap<>(2));
                replaceOrgMap.put(jsonObject.getString("number"), parentNumber);
            }
        }
    }

    /**
     * 数据库查询父组织number
     */
    private Set<String> getExistNumbersDb(List<ImportBillData> datas) {
        // Collects the parent numbers of rows that have both a main entity object and a parent,
        // which at this point already carry the prefix.
        Set<String> parentNumbers = datas.stream()
                .filter(val -> val.getData().getJSONObject(val.getMainEntityId()) != null)
                .filter(val -> val.getData().getJSONObject(val.getMainEntityId()).getJSONObject("parent") != null)
                .map(val -> val.getData().getJSONObject(val.getMainEntityId()).getJSONObject("parent").getString("number")).collect(Collectors.toSet());

        if (!parentNumbers.isEmpty()) {
            // 去数据库里再查一次
            QFilter qFilter = new QFilter("number", "in", parentNumbers);

            // Besides the number match, the two QFilterHelper filters further narrow which stored
            // rows count as existing.
            DynamicObject[] orgDys = CUS_ADMINORGTEAM.loadDynamicObjectArray(new QFilter[]{qFilter, QFilterHelper.createHisCurrentDataFilter(), QFilterHelper.createInitFinishedFilter()});
            if (orgDys != null) {
                return Arrays.stream(orgDys)
                        .map(val -> val.getString("number"))
                        .collect(Collectors.toSet());
            }
        }

        // Null is returned when no row had a parent or the load gave no array.
        return null;
    }


    /**
     * 获取当前用户有权限的组织结果
     */
    private AuthorizedOrgTeamResult getPermOrgResult(String permEntityNumber) {
        Long userId = RequestContext.get().getCurrUserId();
        String appId = "homs";
        String propKey = "boid";
        // Calls the hrcs permission service with the current user, the fixed app id, the
        // permission entity, the fixed id argument as given and the "boid" property.
        return (AuthorizedOrgTeamResult) HRMServiceHelper.invokeHRMPService("hrcs",
                "IHRCSBizDataPermissionService", "getAuthorizedOrgTeamsF7",
                new Object[]{userId, appId, permEntityNumber, "47150e89000000ac", propKey});
    }

    /**
     * 获取有权限的组织
     */
    private DynamicObject getHasPermOrgTeam(String permEntityNumber, Long structProjectId) {
        AuthorizedOrgTeamResult authorizedOrgResult = getPermOrgResult(permEntityNumber);
        // A user with permission on all organisations gets the project's root organisation.
        if (authorizedOrgResult.isHasAllOrgPerm()) { // 结构管控的组织数据权限中 - 是否拥有全部数据， 有则返回
            return getRootOrgTeam(structProjectId);
        }
        // 获取有权限的组织范围
        Map<Long, List<Long>> hasPermOrgTeamMap = authorizedOrgResult.getHasPermOrgTeamMap();
        if (hasPermOrgTeamMap == null || hasPermOrgTeamMap.isEmpty()) {
            return null;
        }

        // The permission map is keyed by structure project id, so only the ids for this project
        // are considered.
        List<Long> hasPermOrgIds = hasPermOrgTeamMap.get(structProjectId);
        if (CollectionUtils.isEmpty(hasPermOrgIds)) {
            return null;
        }

        // The first positive id wins and any later ids are ignored; its record is returned as
        // loaded, which may be null.
        for (Long orgId : hasPermOrgIds) {
            if (orgId <= 0) {
                continue;
            }
            return CUS_ADMINORGTEAM.queryOne(orgId);
        }

        // 没有有效的组织id，返回null
        return null;
    }

    /**
     * 根据结构项目id获取根组织职能
     */
    private DynamicObject getRootOrgTeam(Long structProjectId) {

        // The root is the structure relation of this project marked isroot, limited by the valid
        // current-history filter; only its orgteam field is loaded and returned.
        QFilter qFilter = new QFilter("structproject", "=", structProjectId)
                .and("isroot", "=", Boolean.TRUE)
                .and(QFilterHelper.createValidHisCurrentDataFilter());
        DynamicObject rootOrgTeamStruct = OT_STRUCT.queryOne("orgteam", new QFilter[]{qFilter});

        if (rootOrgTeamStruct != null) {
            return rootOrgTeamStruct.getDynamicObject("orgteam");
        }

        LOGGER.error("getRootOrgNumber is null");

        return null;
    }

    /**
     * 去掉编码前缀，还原父组织，按操作类型分组
     */
    @Override
    public void afterConvertDynamicObjects(AfterConvertDynamicObjectsEventArgs args) {
        // Maps primary keys to bill data so each converted object can find its op type.
        Map<Object, ImportBillData> map = CustomeImportUtil.initIdAndbillDataMap(args.getImportBillDatas());
        Map<String, DynamicObject[]> newMap = new HashMap<>();
        Map<String, List<DynamicObject>> tempMap = new HashMap<>(); // new和update数据根据操作类型分类
        Map<String, DynamicObject[]> dynamicObjects = args.getDynamicObjects();
        DynamicObject structProjectDy = null;
        Map<String, Object> extParamsMap = CustomeImportUtil.convertExtParamsMap(args.getExtParams());

        Object structProjectId = extParamsMap.get("structproject");
        if (structProjectId != null) {
            structProjectDy = STRUCT_PROJECT.queryOne(structProjectId);
        }
        // For example prefix "abc" gives "ABC_", matching the upper-cased prefix added in
        // afterParseBillData.
        String numberPrex = (extParamsMap.get("numberprefix") + "_").toUpperCase(Locale.ROOT);

        ConcurrentHashMap<String, Object> customParams = args.getCustomParams();
        for (Map.Entry<String, DynamicObject[]> entry : dynamicObjects.entrySet()) {
            DynamicObject[] dys = entry.getValue();

            Map<String, DynamicObject> numberMap = null;
            Map<String, String> replaceOrgMap = null;

            // Only new imports build the lookup tables; duplicate numbers keep the last object,
            // and the map covers only this entry's objects, so relinking works within one entry.
            if ("new".equals(args.getContext().getImporttype())) {
                numberMap = Arrays.stream(dys).collect(Collectors.toMap(val -> val.getString("number"),
                        val -> val, (oldObj, newObj) -> newObj));

                if (customParams != null && customParams.get(REPLACEORG_MAP) != null) {
                    replaceOrgMap = (Map<String, String>) customParams.get(REPLACEORG_MAP);
                }
            }

            for (DynamicObject dy : dys) {
                // Each converted object is expected to have bill data under its primary key, since
                // its op type is read below.
                ImportBillData billData = map.get(dy.getPkValue());

                dy.set("structproject", structProjectDy);
                dy.set("structproject_id", structProjectId);

                // orgNumber keeps the prefixed value, which matches the replaceOrgMap keys and the
                // numberMap keys built before stripping.
                String orgNumber = dy.getString("number");
                if (orgNumber != null && orgNumber.startsWith(numberPrex)) {
                    dy.set("number", orgNumber.substring(numberPrex.length()));
                }

                if ("new".equalsIgnoreCase(billData.getOpType())) {
                    // 新增数据需要处理
                    if (numberMap != null && replaceOrgMap != null) {
                        // 替换组织
                        String orginalParentNumber = replaceOrgMap.get(orgNumber);
                        if (orginalParentNumber != null) {
                            // If the original parent is not among this entry's objects, numberMap
                            // gives null and the parent is set to null.
                            dy.set("parent", numberMap.get(orginalParentNumber));
                        }
                    }

                    List<DynamicObject> newdys = tempMap.computeIfAbsent("new", (val) -> new LinkedList<>());
                    // New rows have boid reset to 0, overriding the id set in beforeValidate.
                    dy.set("boid", 0L);
                    newdys.add(dy);
                } else if ("update".equalsIgnoreCase(billData.getOpType())) {
                    List<DynamicObject> updatedys = tempMap.computeIfAbsent("update", (val) -> new LinkedList<>());
                    updatedys.add(dy);
                }
            }
        }


        // Empty groups are left out, so the result holds at most the keys "new" and "update".
        Iterator<Map.Entry<String, List<DynamicObject>>> iterator = tempMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<DynamicObject>> next = iterator.next();
            if (next != null && next.getValue() != null && next.getValue().size() > 0) {
                List<DynamicObject> values = next.getValue();
                newMap.put(next.getKey(), values.toArray(new DynamicObject[values.size()]));
            }
        }

        // Replacing the objects makes the group names seen in beforeCallOperation "new" and
        // "update".
        args.setDynamicObjects(newMap);
    }


    /**
     * 将服务名替换
     */
    @Override
    public void beforeCallOperation(BeforeCallOperationEventArgs args) {
        Map<String, String> submitOPs = args.getSubmitOPs();
        switch (args.getGroupName()) {
            case "new":
                // Assumes submitOPs has at least one entry; the first key is kept and its
                // operation replaced.
                submitOPs.put(submitOPs.keySet().stream().findFirst().get(), "ot_his_newsave"); // 新增数据操作
                break;
            case "update":
                submitOPs.put(submitOPs.keySet().stream().findFirst().get(), "donothing_ot_confirm_change"); // 更新数据操作
                break;
            default:
                break;
        }
    }

}
