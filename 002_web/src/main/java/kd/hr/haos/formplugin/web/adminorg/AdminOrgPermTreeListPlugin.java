/*
 * Shows an administrative organization tree list whose rows and parent-organization filter are
 * limited by the current user's data permissions. getPermOrgResult asks the HR permission service
 * which organizations the user may see, turns their ids into boid values and keeps the result as
 * JSON in the page cache, so later calls on the same page reuse it. The with-sub result from the
 * base class narrows the parent-organization quick filter and fills its drop-down items. A row
 * count that beforePackageData keeps in the page cache is handed to the exceeded-max-count
 * listener, which then cancels the event. The structure with id 1010 is left out of both the
 * cached count and the drop-down.
 */
package kd.hr.haos.formplugin.web.adminorg;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.QueryExceedMaxCountEvent;
import kd.bos.list.events.QueryExceedMaxCountListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.adorg.AdminOrgStructRepository;
import kd.hr.haos.formplugin.web.adminorg.template.AdminOrgPermTreeListBase;
import kd.hr.hbp.business.servicehelper.AppIdServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.QueryEntityServiceHelper;
import kd.hr.hbp.business.servicehelper.org.TreeTemplateHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;

/**
 * The page cache is the only state these methods share; the key constants below name its entries.
 */
public class AdminOrgPermTreeListPlugin extends AdminOrgPermTreeListBase {

    private static final String IHRCS_PERM_SERVICE = "IHRCSBizDataPermissionService";
    private static final String HRCS = "hrcs";
    /**
     * Page-cache key for the JSON of the AuthorizedOrgResult built by getPermOrgResult; while it
     * is present the permission service is not called again.
     */
    private static final String CACHE_PERM_ORG_RESULT = "perm_org_result";
    private static final String CACHE_PERM_ORG_RESULT_WITHSUB = "perm_org_result_withsub";
    private static final String CACHE_PERM_ORG_RESULT_WITHSUB_NUMBER = "perm_org_result_withsub_number";
    
    /**
     * Page-cache key for the row count taken from listInfoMap: beforePackageData writes it,
     * removes it for structure 1010, and registerListener reads it.
     */
    private static final String LIST_COUNT = "list_count";

    /**
     * 权限控制
     * 父组织快速筛选：没有全部组织权限时，按有权限组织的结构长编码过滤当前版本数据
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent event) {
        super.filterColumnSetFilter(event);
        String fieldName = event.getFieldName();
        // Only the parent-organization quick filter is narrowed here; with all-organization
        // rights, or when no filter can be built, the event keeps what the base class set.
        if ("parentorg.name".equals(fieldName)) {
            AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub();
            if (!permOrgResultWithSub.isHasAllOrgPerm()) {
                // 没有所有权限的情况下，过滤父组织数据
                QFilter permFilter = TreeTemplateHelper.getPermStructLongNumberFilter(permOrgResultWithSub, "boid");
                if (permFilter != null) {
                    // Restricting to iscurrentversion '1' keeps only current-version rows, so
                    // older versions that match the same long numbers are not offered as parents.
                    permFilter.and("iscurrentversion", "=", '1');
                    event.setSpecialDataPermQFilter(permFilter);
                }
            }
        }
    }


    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // 添加查询最大条数监听
        BillList billList = this.getControl("billlistap");
        // The count is read once, when listeners are registered; the anonymous listener captures
        // this local value, so a count cached later is seen only by listeners registered after it.
        String listCountStr = getView().getPageCache().get(LIST_COUNT);
        // 监听查询最大条数事件
        QueryExceedMaxCountListener listener = new QueryExceedMaxCountListener() {
            @Override
            public void queryExceedMaxCount(QueryExceedMaxCountEvent queryExceedMaxCountEvent) {
                // With no cached count the event is left untouched; otherwise the cached number
                // becomes the data count and the event is cancelled. A value that is not an
                // integer would make parseInt throw.
                if (HRStringUtils.isNotEmpty(listCountStr)) {
                    queryExceedMaxCountEvent.setDataCount(Integer.parseInt(listCountStr));
                    queryExceedMaxCountEvent.setCancel(true);
                }
            }
        };
        billList.addQueryExceedMaxCountListener(listener);
    }

    public void beforePackageData(BeforePackageDataEvent e) {
        DynamicObject structDy = (DynamicObject)this.getModel().getDataEntity().get("structproject");
        // For the structure with id 1010 the cached count is dropped, so listeners registered
        // afterwards leave the event to its default handling.
        if(structDy.getLong("id") ==1010l){
            getView().getPageCache().remove(LIST_COUNT);
            return;
        }
        // listInfoMap comes from the base class; when it has no count, "0" is cached, which the
        // listener still treats as a count because the string is not empty.
        if (listInfoMap != null && listInfoMap.containsKey(LIST_COUNT)) {
            getView().getPageCache().put(LIST_COUNT, String.valueOf(listInfoMap.get(LIST_COUNT)));
        } else {
            getView().getPageCache().put(LIST_COUNT, "0");
        }
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        // History trees get the historical data-status and effective-date filter; otherwise the
        // current one is added. Either way it is appended to the filters the base class already
        // set.
        if (orgTreeModel.isHisTree()) {
            // 如果是历史树形图，过滤
            setFilterEvent.getQFilters().add(getHisListDataStatusBSedFilter());
        } else {
            setFilterEvent.getQFilters().add(getDataStatusAndBSedFilter());
        }
    }

    /**
     * 是否包含下级组织，取自界面上的勾选框
     */
    @Override
    public boolean isInCludeChild() {
        return getModel().getDataEntity(true).getBoolean("chkincludechild");
    }

    /**
     * 行政组织详情列表时隐藏 flexpanelap3 面板
     */
    @Override
    public void initialize() {
        super.initialize();
        String billFormId = ((BillList)this.getControl("billlistap")).getBillFormId();
        if (HRStringUtils.equalsIgnoreCase(billFormId, "homs_adminorgdetail")) {
            getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap3"});
        }
    }

    protected boolean isShowDisableAndSearchDate() {
        // Only the haos_adminorglist entity shows the disabled-organization option and the search
        // date; the Boolean constants are unboxed to the primitive return.
        if (HRStringUtils.equals(getView().getEntityId(), "haos_adminorglist")) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;

    }
    
    @Override
    public Date getDateParam() {
        // The search date is cached as the JSON of a LocalDate; when nothing is cached the current
        // moment is returned, time of day included.
        String searchDateStr = this.getPageCache().get("searchdate");
        if (searchDateStr == null) {
            return new Date();
        }
        LocalDate searchDate = JSON.parseObject(searchDateStr, LocalDate.class);
        return HRDateTimeUtils.localDate2Date(searchDate);
    }

    protected String getListPermProKey() {
        // boid is the permission property, which matches the boid values that getPermOrgResult
        // stores in place of ids.
        return "boid";
    }

    /**
     * 缓存，优化性能 使用 缓存权限计算结果，避免频繁运算
     */
    @Override
    protected AuthorizedOrgResult getPermOrgResult() {
        //用户id
        Long userId = RequestContext.get().getCurrUserId();
        //先从缓存里面取
        String orgResultString = this.getPageCache().get(CACHE_PERM_ORG_RESULT);
        // A cached result skips everything below, including the ignore-rule check and the
        // id-to-boid conversion, so the cache holds the already converted result.
        if (!HRStringUtils.isEmpty(orgResultString)) {
            return SerializationUtils.fromJsonString(orgResultString, AuthorizedOrgResult.class);
        }
        //缓存里没有数据，从服务拿里数据，然后缓存结果：
        ListShowParameter listParameter = (ListShowParameter)this.getView().getFormShowParameter();
        String permEntityId = listParameter.getBillFormId();
        String permItemId = "47150e89000000ac";
        boolean isF7 = listParameter.isLookUp();
        // When the list is opened as an F7 lookup, permission is checked against the parent form's
        // entity and permission item instead of this list's bill form.
        if (isF7) {// f7用{parentform}参数
            permEntityId = HRPermUtil.getF7ParentEntityId(getView());
            permItemId = HRPermUtil.getF7ParentPermItemId(getView());
        }
        // 获取当前功能的业务实体编码以及应用id
        permEntityId = QueryEntityServiceHelper.getDataEntityNumber(permEntityId);
        String appId = getAppIdWithDealThirdApp(listParameter, permEntityId);

        if (this.isCheckIgnoreConfig()) {
            // 增加忽略配置，人力框架提供接口判断某个实体是否配置了忽略规则
            Boolean isIgnoreDataRule =
                (Boolean)HRMServiceHelper.invokeHRMPService(HRCS, IHRCS_PERM_SERVICE,
                    "isIgnoreEntityDataRule", new Object[] {appId, permEntityId});
            // An entity configured to ignore data rules gets an all-organization result, which is
            // cached like any other result so later calls skip the service.
            if (isIgnoreDataRule) {
                // 忽略配置直接返回所有组织权限
                AuthorizedOrgResult permResult = AuthorizedOrgResult.allOrg();
                this.getPageCache().put(CACHE_PERM_ORG_RESULT, SerializationUtils.toJsonString(permResult));
                return permResult;
            }
        }
        
        String cachedSearchDateStr = this.getPageCache().get("searchdate");
        Date searchDate = HRDateTimeUtils.truncateDate(new Date());
        if (HRStringUtils.isNotEmpty(cachedSearchDateStr)) {
            searchDate = JSON.parseObject(cachedSearchDateStr, Date.class);
        }

        AuthorizedOrgResult authorizedOrgResult = null;
        // 2.3如果F7调用到了列表获取权限
        if (isF7) {
            // 父组织F7特殊处理
            String permField = getParentF7Prop(listParameter);
            // Both branches pass the same argument shape; they differ only in the service method
            // and the permission field, which for F7 comes from the parent form's property.
            authorizedOrgResult = (AuthorizedOrgResult)HRMServiceHelper
                .invokeHRMPService(HRCS, IHRCS_PERM_SERVICE, "getUserAdminOrgsF7",
                    new Object[] {userId, appId, permEntityId, permItemId, permField,
                        this.getStructProjectCustomInParamWithDate(permField)});
        } else {
            // 2.1获取列表的权限对象属性
            String permField = getListPermProKey();
            // 2.2调用人力框架获取当前有查看权限的组织ID集合
            authorizedOrgResult =
                (AuthorizedOrgResult)HRMServiceHelper.invokeHRMPService(HRCS, IHRCS_PERM_SERVICE, "getUserAdminOrgs",
                    new Object[] {userId, appId, permEntityId, permItemId, permField,
                        this.getStructProjectCustomInParamWithDate(permField)});
        }
        //如果不是有全组权限，就把组织id,用boid替代
        if (!authorizedOrgResult.isHasAllOrgPerm() && !CollectionUtils.isEmpty(authorizedOrgResult.getHasPermOrgs())) {
            // A limited, non-empty result is looked up in haos_adminorgdetail, excluding rows with
            // datastatus -2, and each matching row contributes its boid. Example: ids 11 and 12
            // that both carry boid 7 give [7, 7]; an id with no matching row is dropped.
            HRBaseServiceHelper orgMasterHelper = new HRBaseServiceHelper("haos_adminorgdetail");
            DynamicObjectCollection dynamicObjects =
                orgMasterHelper.queryOriginalCollection("id,boid", new QFilter[] {
                    new QFilter("id", "in", authorizedOrgResult.getHasPermOrgs()), new QFilter("datastatus", "!=", "-2")});
            List<Long> orgBoIdS = new ArrayList<>(dynamicObjects.size());
            dynamicObjects.stream().forEach(dynamicObject ->{
                    orgBoIdS.add(dynamicObject.getLong("boid"));
                });
            // The result's own list is cleared and refilled in place, so the object that is
            // returned and cached carries boids rather than ids.
            authorizedOrgResult.getHasPermOrgs().clear();
            authorizedOrgResult.getHasPermOrgs().addAll(orgBoIdS);
        }
        this.getPageCache().put(CACHE_PERM_ORG_RESULT, SerializationUtils.toJsonString(authorizedOrgResult));
        return authorizedOrgResult;
    }

    @Override
    protected AuthorizedOrgResultWithSub getPermOrgResultWithSub() {
        // Delegates unchanged; filterColumnSetFilter and buildOrgComboItems both read permissions
        // through this method.
        return super.getPermOrgResultWithSub();
    }




    private String getParentF7Prop(ListShowParameter listParameter) {
        return getParentF7PropWrap(listParameter);
    }

    /**
     * 获取权限校验用的应用id
     */
    private String getAppIdWithDealThirdApp(FormShowParameter showParameter, String entityNumber) {
        // The app id taken from the show parameter is passed with the entity number to
        // AppIdServiceHelper, and its answer is the app id used for permission checks.
        String entryAppId = HRPermUtil.getAppIdFromShowParam(showParameter);
        return AppIdServiceHelper.getPermAppId(entryAppId, entityNumber);
    }


    /**
     * 父组织快速筛选改为下拉框，下拉项按权限构建
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // Only the parent-organization column changes, from free text to an enum drop-down whose
        // items come from buildOrgComboItems.
        for (FilterColumn filterColumn : commonFilterColumns) {
            String fieldName = filterColumn.getFieldName();
            // 过滤父组织
            if (HRStringUtils.equals(fieldName, "parentorg.name")) {
                DynamicObject structDy = (DynamicObject)this.getModel().getDataEntity().get("structproject");
                if(structDy.getLong("id") ==1010l){// 结构为 1010 时不改为下拉框
                    // This return ends the whole loop, so no later column is examined either.
                    return;
                }
                List<ComboItem> combos = buildOrgComboItems();
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                commonFilterColumn.setComboItems(combos);
                commonFilterColumn.setType("enum");
            }
        }
    }

    /**
     * 构建 组织下拉选择框内容，根据组织结构进行动态拼装
     */
    private List<ComboItem> buildOrgComboItems() {
        List<ComboItem> combos = new ArrayList<>();
        DynamicObject structDy = (DynamicObject)this.getModel().getDataEntity().get("structproject");
        // 获取有权限的组织
        AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub();
        if(permOrgResultWithSub.isHasAllOrgPerm() || CollectionUtils.isEmpty(permOrgResultWithSub.getHasPermOrgsWithSub())){
            // 如果是全组织 或者 没有可以查看的组织结构，则取当前组织结构下的所有管理组织
            DynamicObject[] adminorgDys = AdminOrgStructRepository.getInstance().queryStructInfoByStruct("adminorg.id,adminorg.name", structDy.getLong("id"), "structlongnumber");
            // In this branch the items are the organizations themselves, not their parents, in
            // structlongnumber order; the organization id serves as both item id and value, and
            // null entries are skipped.
            for(DynamicObject org : adminorgDys){
                if (org != null) {
                    ComboItem item = new ComboItem();
                    item.setId(String.valueOf(org.getLong("adminorg.id")));
                    item.setValue(String.valueOf(org.getLong("adminorg.id")));
                    item.setCaption(new LocaleString(org.getString("adminorg.name")));
                    combos.add(item);
                }
            }
            return combos;
        }

        // Permitted organizations are matched by id, and those flagged as containing subordinates
        // also by structure long number, within the selected structure.
        List<Long> orgIds =
            permOrgResultWithSub.getHasPermOrgsWithSub().stream().map(orgSubInfo -> orgSubInfo.getOrgId()).collect(Collectors.toList());
        // 包含下级的组织的结构长编码
        List<String> orgStructLongNumberList =
            permOrgResultWithSub.getHasPermOrgsWithSub().stream().filter(orgSubInfo -> orgSubInfo.isContainsSub()).map(
                orgSubInfo -> orgSubInfo.getLongStructNumber()).collect(Collectors.toList());
        // 查询所有符合条件的组织结构
        DynamicObject[] dynamicObjects = AdminOrgStructRepository.getInstance().queryOriginStructInfoLikeStructNumOrOrgIds(
            "id,adminorg.id,adminorg.name,parentorg.id,parentorg.name", orgStructLongNumberList, orgIds,
            structDy.getLong("id"), "structlongnumber");
        Set<Long> parengIdSet = Sets.newHashSet();
        for (DynamicObject org : dynamicObjects) {
            // The items are the parents of the matched rows. Example: rows with parent ids 5, 5
            // and 0 yield a single item, 5, whose id and value are both "5".
            if (org != null && org.getLong("parentorg.id") != 0 && !parengIdSet.contains(org.getLong("parentorg.id"))){
                    //有的数据没有值，需要排除      //去重
                parengIdSet.add(org.getLong("parentorg.id"));
                ComboItem item = new ComboItem();
                item.setId(String.valueOf(org.getLong("parentorg.id")));
                item.setValue(String.valueOf(org.getLong("parentorg.id")));
                item.setCaption(new LocaleString(org.getString("parentorg.name")));
                combos.add(item);
            }
        }
        return combos;
    }
}
