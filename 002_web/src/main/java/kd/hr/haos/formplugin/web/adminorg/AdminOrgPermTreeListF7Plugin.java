/*
 * Runs the administrative-org tree-list lookup (F7) page and narrows what the user may pick by
 * data permission and by an optional search date. initialize and initializeTree switch history
 * mode on when a search date was passed and pick the matching struct-number property. setFilter
 * then appends enable, custom, status and permission filters, and beforeCreateListDataProvider
 * passes the base-class maps to an exact-match data provider. Permitted orgs and struct projects
 * are resolved lazily: first from the instance field, then from page-cache JSON, otherwise through
 * the hrcs permission service with arguments chosen by the parent view, falling back to the base
 * class. Toggling the show-disabled checkbox clears the tree caches and rebuilds the tree.
 */
package kd.hr.haos.formplugin.web.adminorg;

import java.text.ParseException;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListOperationColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.haos.formplugin.web.adminorg.template.AdminOrgExactMatchBasedataListDataProvider;
import kd.hr.haos.formplugin.web.adminorg.template.AdminOrgPermTreeListBase;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.org.TreeTemplateHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.AuthorizedStructResult;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;

/**
 * 行政组织F7增加数据权限控制场景标准插件
 */
public class AdminOrgPermTreeListF7Plugin extends AdminOrgPermTreeListBase {

    /**
     * Used only to log a search-date parse failure and the parent view's bill form id when
     * permissions are resolved.
     */
    private static final Log logger = LogFactory.getLog(AdminOrgPermTreeListF7Plugin.class);
    // region ===权限缓存及服务常量
    private static final String CACHE_PERM_ORG_RESULT_WITH_SUB = "perm_org_result_withsub";
    /**
     * App id given as the first argument of every HRMServiceHelper.invokeHRMPService call here;
     * the next constant names the service inside that app.
     */
    private static final String HRCS = "hrcs";
    private static final String IHRCS_BIZ_DATA_PERMISSION_SERVICE = "IHRCSBizDataPermissionService";

    private static final String CACHE_PERM_ORG_RESULT = "perm_org_result";
    //权限架构方案
    protected AuthorizedStructResult permStructProjectResult;
    /**
     * Page-cache key under which getPermStructProject stores permStructProjectResult as JSON, so a
     * later request on the same page can deserialize it and skip the service call.
     */
    protected String CACHE_PERM_STRUCT_PROJECT_RESULT = "perm_struct_project_result";
    // endregion

    // region ===单据及权限属性常量
    //临时行政组织变动单单据标识
    private static final String ORG_BATCH_CHG_BILL = "homs_orgbatchchgbill";
    // 权限控制属性
    private static final String PERM_PROP_KEY = "adminorgboid";
    // endregion

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The struct project chosen on the form decides which structure the provider loads. When
        // none is chosen, the default AdminOrgConstants.ADMINORG_STRUCT is used.
        DynamicObject structDy = getModel().getDataEntity().getDynamicObject("structproject");
        Long structProject = AdminOrgConstants.ADMINORG_STRUCT;
        if(structDy != null) {
            structProject = structDy.getLong("id");
        }
        // The provider is handed the lookup maps held by the base class, so those maps must be
        // filled before the list is created. The setters below pass on the history mode, the
        // search date and the virtual-org flag worked out in initialize.
        AdminOrgExactMatchBasedataListDataProvider provider = new AdminOrgExactMatchBasedataListDataProvider(orgGroupDataMap, orgCompanyDataMap, departmentDataMap,
                structDataMap, belongcompanyMap, parentOrgMap, false, structProject, listInfoMap);
        provider.setHisTree(orgTreeModel.isHisTree());
        provider.setHisCurDate(isCurNowDate());
        provider.setSearchDate(getDateParam());
        provider.setIsvirtualorg(isvirtualorg);
        args.setListDataProvider(provider);
    }

    @Override
    public void initialize() {
        super.initialize();
        // History mode is on exactly when getDateParam returns a date. In that mode the struct
        // number is read through the adminorg reference ("adminorg.structnumber"); otherwise it is
        // read directly ("structnumber").
        orgTreeModel.setHisTree(null != getDateParam());
        if (orgTreeModel.isHisTree()) {
            orgStructNumberProperty = "adminorg.structnumber";
        } else {
            orgStructNumberProperty = "structnumber";
        }
        // The parent view is fetched without its plugins, only to test whether it is a list view.
        IFormView parentView =
                getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
        FormShowParameter showParameter = getView().getFormShowParameter();
        String isvirtualorg = (String) showParameter.getCustomParam("isvirtualorg");
        // An explicit custom param of "1" wins. Otherwise the flag is "1" when the parent is a
        // list view and "0" when it is not. For example, a param of "0" with a list parent still
        // gives "1".
        if("1".equals(isvirtualorg)){
            this.isvirtualorg = isvirtualorg;
        } else if (parentView instanceof IListView) {
            this.isvirtualorg="1";
        } else {
            this.isvirtualorg="0";
        }
    }

    //支持查询历史数据树
    @Override
    public void initializeTree(EventObject e) {
        // The same history decision is made again before super.initializeTree, so the tree is
        // built with the property that matches the current date parameter.
        orgTreeModel.setHisTree(null != getDateParam());
        if (orgTreeModel.isHisTree()) {
            orgStructNumberProperty = "adminorg.structnumber";
        } else {
            orgStructNumberProperty = "structnumber";
        }
        super.initializeTree(e);
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        //移除操作列
        List<IListColumn> listColumns = args.getListColumns();
        // removeIf changes the list in place, dropping every ListOperationColumn; the list is then
        // set back on the event.
        listColumns.removeIf(column -> column instanceof ListOperationColumn);
        args.setListColumns(listColumns);
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        // The filters below are appended after the base class has filled in its own filters.
        super.setFilter(setFilterEvent);
        setFilterEvent.getQFilters().add(getOrgEnableFilter());
        setFilterEvent.getQFilters().add(getCurrentCustomQFilter());
        // A current tree always gets the status/bsed filter. A history tree gets the historical
        // variant only when the caller did not pass custom_list_data_status_bsed_filter, so a
        // caller-supplied range replaces the default one.
        if (!orgTreeModel.isHisTree()) {
            setFilterEvent.getQFilters().add(getDataStatusAndBSedFilter());
        } else {
            ListShowParameter formShowParameter = (ListShowParameter) getView().getFormShowParameter();
            Object customParam = formShowParameter.getCustomParam("custom_list_data_status_bsed_filter");
            //外部传入的查询条件范围控制条件
            if (customParam == null) {
                setFilterEvent.getQFilters().add(getHisListDataStatusBSedFilter());
            }
        }
        //在组织详情-基本信息,获取上级组织控件范围内追加权限组织控制
        //权限组织
        AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub();
        // The extra struct-long-number filter on boid is added only when all of these hold: the
        // user lacks all-org permission, the F7 was opened from an adminorg detail page, it is the
        // parentorg property, and the close callback targets a FilterContainer control.
        if(!permOrgResultWithSub.isHasAllOrgPerm()){
            String originallyF7ProKey = getOriginallyF7ProKey();
            String parentEntityId = HRPermUtil.getF7ParentEntityId(getView());
            if (HRStringUtils.isNotEmpty(originallyF7ProKey) && ("homs_adminorgdetail".equals(parentEntityId) || "haos_adminorgdetail".equals(parentEntityId))) {
                ListShowParameter listParameter = (ListShowParameter) getView().getFormShowParameter();
                String controlKey = listParameter.getCloseCallBack().getControlKey();
                Control control = this.getControl(controlKey);
                if (control instanceof FilterContainer && "parentorg".equals(originallyF7ProKey)) {
                    QFilter dataPermFilter = TreeTemplateHelper.getPermStructLongNumberFilter(permOrgResultWithSub, "boid");
                    setFilterEvent.getQFilters().add(dataPermFilter);
                }
            }
        }

    }

    /**
     * Returns null. In this class, data permission is applied through setFilter and the
     * permitted-org result instead of through this hook.
     */
    @Override
    protected QFilter getPermFilter() {
        return null;
    }

    /**
     * Always true for this F7.
     */
    protected boolean isShowDisableAndSearchDate() {
        return true;
    }

    @Override
    public Date getDateParam() {
        // The searchdate custom param may be a Date or a String. Strings are parsed with
        // HRDateTimeUtils.parseDate. An unparsable string is logged and returns null, and so does
        // a missing param or any other type. A null result keeps the tree out of history mode.
        Object param = getView().getFormShowParameter().getCustomParam("searchdate");
        if (param instanceof Date) {
            return (Date) param;
        } else if (param instanceof String) {
            try {
                return HRDateTimeUtils.parseDate(param.toString());
            } catch (ParseException e) {
                logger.error("AdminOrgPermTreeListF7Plugin parse date error!");
                return null;
            }
        }
        return null;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        super.propertyChanged(changedArgs);
        String propName = changedArgs.getProperty().getName();
        // The new checkbox value is copied into the chkshowdisable custom param so later reads see
        // it. The cached root and long numbers are removed before rebuildTreeNode, so the rebuilt
        // tree does not reuse stale nodes.
        if ("isshowdisabled".equals(propName)) {//如果点击是否显示未启用节点
            getView().getFormShowParameter().setCustomParam("chkshowdisable", getModel().getValue("isshowdisabled"));
            //移除缓存
            TreeTemplateHelper.removeRootAndStructLongNumberCache(getPageCache());
            //重新构建树
            rebuildTreeNode();
        }
    }

    /**
     * Always true, so child orgs are included.
     */
    @Override
    public boolean isInCludeChild(){
        return true;
    }

    /**
     * 在这个方法中设置父页面F7控件的权限匹配控制对应的标准权限对象
     * eg:控制属性parentorg，对应权限属性boid
     */
    protected String getFilterContainerCustomPermProp(String prop) {
        // Maps a parent F7 property key to the permission property checked for it. For example,
        // "chgbill.disorg.fbasedataid" gives "adminorg", and any unlisted key gives null. The map
        // is rebuilt on every call.
        Map<String,String> customPermPropMap = new HashMap<>(4);
        customPermPropMap.put("parentorg","boid");
        customPermPropMap.put("disorg.fbasedataid",PERM_PROP_KEY);
        customPermPropMap.put("chgbill.disorg.fbasedataid","adminorg");
        customPermPropMap.put("projteam.belongadminorg","projteam");
        return customPermPropMap.get(prop);
    }

    /**
     * 根据父视图确定权限参数，从hrcs获取有权限的行政组织（含下级），并写入页面缓存
     */
    @Override
    protected AuthorizedOrgResultWithSub getPermOrgResultWithSub(){
        // Lookup order: the field if already set, then the page cache, then a service call or the
        // base class.
        if (permOrgResultWithSub == null) {
            //用户ID
            Long userId = RequestContext.get().getCurrUserId();
            //从缓存中获取权限数据
            String orgResultString = this.getPageCache().get(CACHE_PERM_ORG_RESULT_WITH_SUB);
            //不存在则调用权限接口 获取权限数据
            if (!HRStringUtils.isEmpty(orgResultString)) {
                // A non-empty cache entry is deserialized, and no service call is made.
                permOrgResultWithSub = SerializationUtils.fromJsonString(orgResultString, AuthorizedOrgResultWithSub.class);
            } else {
                //父视图,通过父视图获取单据类型,用于作为参数获取对应的权限方案
                IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
                // For a missing or non-list parent, the parent entity id picks the arguments: user
                // id, "homs", an entity id, a permission item id, a property key, and struct
                // params from getStructProjectCustomInParam(propKey). The queried entity can
                // differ from the parent. homs_batchorgentitymerge and homs_chartparentlist query
                // homs_orgbatchchgbill with adminorgboid, and homs_adminorgdetailrevise queries
                // homs_adminorgdetail with boid.
                if (parentView == null || !(parentView.getFormShowParameter() instanceof ListShowParameter)) {
                    //根据父视图实体标识确定权限参数
                    if (Objects.nonNull(parentView) && HRStringUtils.equals(parentView.getEntityId(),"haos_staffruleconfig")) {
                        //权限项
                        String permItemId = "47156aff000000ac";
                        //权限属性
                        String propKey = "staffruleorgperm";
                        //去hrcs中获取有权限的使用组织
                        permOrgResultWithSub = (AuthorizedOrgResultWithSub) HRMServiceHelper.invokeHRMPService(
                                HRCS,
                                IHRCS_BIZ_DATA_PERMISSION_SERVICE,
                                "getUserAdminOrgsF7WithSub",
                                new Object[]{userId,"homs","haos_staffruleconfig",permItemId,propKey,getStructProjectCustomInParam(propKey)});
                        //添加到缓存
                        this.getPageCache().put(CACHE_PERM_ORG_RESULT_WITH_SUB, SerializationUtils.toJsonString(permOrgResultWithSub));
                    } else if (Objects.nonNull(parentView) &&
                            HRStringUtils.equals(parentView.getEntityId(),"haos_staff")){
                        //权限项
                        String permItemId = "47150e89000000ac";
                        //权限属性
                        String propKey = "useorg";
                        //去hrcs中获取有权限的使用组织
                        permOrgResultWithSub = (AuthorizedOrgResultWithSub) HRMServiceHelper.invokeHRMPService(
                                HRCS,
                                IHRCS_BIZ_DATA_PERMISSION_SERVICE,
                                "getUserAdminOrgsF7WithSub",
                                new Object[]{userId,"homs","haos_staff",permItemId,propKey,getStructProjectCustomInParam(propKey)});
                        //添加到缓存
                        this.getPageCache().put(CACHE_PERM_ORG_RESULT_WITH_SUB, SerializationUtils.toJsonString(permOrgResultWithSub));
                    }else if (Objects.nonNull(parentView) &&
                            HRStringUtils.equals(parentView.getEntityId(),"homs_batchorgentitymerge")) {
                        //权限项
                        String permItemId = "47156aff000000ac";
                        //去hrcs中获取有权限的使用组织
                        permOrgResultWithSub = (AuthorizedOrgResultWithSub) HRMServiceHelper.invokeHRMPService(
                                HRCS,
                                IHRCS_BIZ_DATA_PERMISSION_SERVICE,
                                "getUserAdminOrgsF7WithSub",
                                new Object[]{userId, "homs","homs_orgbatchchgbill",permItemId,PERM_PROP_KEY,getStructProjectCustomInParam(PERM_PROP_KEY)});
                        //添加到缓存
                        this.getPageCache().put(CACHE_PERM_ORG_RESULT_WITH_SUB, SerializationUtils.toJsonString(permOrgResultWithSub));
                    }else if (Objects.nonNull(parentView) &&
                            HRStringUtils.equals(parentView.getEntityId(),"homs_adminorgdetailrevise")) {
                        //权限项
                        String permItemId = "47150e89000000ac";
                        //权限属性
                        String propKey = "boid";
                        //去hrcs中获取有权限的使用组织
                        permOrgResultWithSub = (AuthorizedOrgResultWithSub) HRMServiceHelper.invokeHRMPService(
                                HRCS,
                                IHRCS_BIZ_DATA_PERMISSION_SERVICE,
                                "getUserAdminOrgsF7WithSub",
                                new Object[]{userId, "homs","homs_adminorgdetail",permItemId,propKey,getStructProjectCustomInParam(propKey)});
                        //添加到缓存
                        this.getPageCache().put(CACHE_PERM_ORG_RESULT_WITH_SUB, SerializationUtils.toJsonString(permOrgResultWithSub));
                    }else if (Objects.nonNull(parentView) &&
                            HRStringUtils.equals(parentView.getEntityId(),"homs_chartparentlist")) {
                        //权限项
                        String permItemId = "47156aff000000ac";
                        //去hrcs中获取有权限的使用组织
                        permOrgResultWithSub = (AuthorizedOrgResultWithSub) HRMServiceHelper.invokeHRMPService(
                                HRCS,
                                IHRCS_BIZ_DATA_PERMISSION_SERVICE,
                                "getUserAdminOrgsF7WithSub",
                                new Object[]{userId, "homs","homs_orgbatchchgbill",permItemId,PERM_PROP_KEY,getStructProjectCustomInParam(PERM_PROP_KEY)});
                    }else {
                        // Any other parent entity, and a null parent, defers to the base-class
                        // resolution.
                        permOrgResultWithSub = super.getPermOrgResultWithSub();
                    }
                } else {
                    // For a list parent, the entity comes from the billFormId custom param of the
                    // parent's show parameter, not from the parent view's own entity id.
                    String permEntityId = (String) parentView.getFormShowParameter().getCustomParams().get("billFormId");
                    logger.info("AdminOrgPermTreeListF7Plugin getPermOrgResultWithSub parentview : " + permEntityId);
                    //（1）临时行政组织变动单 根据单据标识进行控制
                    if (HRStringUtils.equals(permEntityId, ORG_BATCH_CHG_BILL)) {
                        //权限项
                        String permItemId = "47156aff000000ac";
                        //去hrcs中获取有权限的使用组织
                        permOrgResultWithSub = (AuthorizedOrgResultWithSub) HRMServiceHelper.invokeHRMPService(
                                HRCS,
                                IHRCS_BIZ_DATA_PERMISSION_SERVICE,
                                "getUserAdminOrgsF7WithSub",
                                new Object[]{userId, "homs", permEntityId, permItemId, PERM_PROP_KEY, getStructProjectCustomInParam(PERM_PROP_KEY)});
                        //添加到缓存
                        this.getPageCache().put(CACHE_PERM_ORG_RESULT_WITH_SUB, SerializationUtils.toJsonString(permOrgResultWithSub));
                        //（2）其他单据 默认控制引用他的父类 行政组织
                    }else {
                        // Every other billFormId, including a missing one, uses the base-class
                        // resolution.
                        permOrgResultWithSub = super.getPermOrgResultWithSub();
                    }
                }
            }
        }
        // The result is reused for the rest of this plugin instance; setFilter reads
        // isHasAllOrgPerm from it.
        return permOrgResultWithSub;
    }

    @Override
    protected AuthorizedStructResult getPermStructProject() {
        // Uses the same field, cache and service layering as getPermOrgResultWithSub, but calls
        // getUserStructProjectsF7 and passes null as the last argument instead of struct params.
        if (permStructProjectResult == null) {
            Long userId = RequestContext.get().getCurrUserId();
            String orgResultString = this.getPageCache().get(CACHE_PERM_STRUCT_PROJECT_RESULT);
            if (!HRStringUtils.isEmpty(orgResultString)) {
                permStructProjectResult = SerializationUtils.fromJsonString(orgResultString, AuthorizedStructResult.class);
            } else {
                //父视图
                IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
                // Branch choice and entity/property pairs mirror getPermOrgResultWithSub. For
                // example, homs_adminorgdetailrevise queries homs_adminorgdetail with "boid", and
                // the two merge/chart parents query homs_orgbatchchgbill with adminorgboid.
                if (parentView == null || !(parentView.getFormShowParameter() instanceof ListShowParameter)) {
                    //根据父视图实体标识确定权限参数
                    if (Objects.nonNull(parentView) && HRStringUtils.equals(parentView.getEntityId(),"haos_staffruleconfig")) {
                        //权限项
                        String permItemId = "47156aff000000ac";
                        //权限属性
                        String propKey = "staffruleorgperm";
                        //去hrcs中获取有权限的架构方案
                        permStructProjectResult = (AuthorizedStructResult) HRMServiceHelper.invokeHRMPService(
                                HRCS,
                                IHRCS_BIZ_DATA_PERMISSION_SERVICE,
                                "getUserStructProjectsF7",
                                new Object[]{userId, "homs","haos_staffruleconfig",permItemId ,propKey,null});
                        //添加到缓存
                        this.getPageCache().put(CACHE_PERM_STRUCT_PROJECT_RESULT, SerializationUtils.toJsonString(permStructProjectResult));
                    } else if (Objects.nonNull(parentView) &&
                            HRStringUtils.equals(parentView.getEntityId(),"haos_staff")){
                        //权限项
                        String permItemId = "47150e89000000ac";
                        //权限属性
                        String propKey = "useorg";
                        //去hrcs中获取有权限的架构方案
                        permStructProjectResult = (AuthorizedStructResult) HRMServiceHelper.invokeHRMPService(
                                HRCS,
                                IHRCS_BIZ_DATA_PERMISSION_SERVICE,
                                "getUserStructProjectsF7",
                                new Object[]{userId, "homs","haos_staff",permItemId ,propKey,null});
                        //添加到缓存
                        this.getPageCache().put(CACHE_PERM_STRUCT_PROJECT_RESULT, SerializationUtils.toJsonString(permStructProjectResult));
                    }else if (Objects.nonNull(parentView) &&
                            HRStringUtils.equals(parentView.getEntityId(),"homs_batchorgentitymerge")){
                        //权限项
                        String permItemId = "47156aff000000ac";

                        //去hrcs中获取有权限的架构方案
                        permStructProjectResult = (AuthorizedStructResult) HRMServiceHelper.invokeHRMPService(
                                HRCS,
                                IHRCS_BIZ_DATA_PERMISSION_SERVICE,
                                "getUserStructProjectsF7",
                                new Object[]{userId, "homs","homs_orgbatchchgbill",permItemId ,PERM_PROP_KEY,null});
                        //添加到缓存
                        this.getPageCache().put(CACHE_PERM_STRUCT_PROJECT_RESULT, SerializationUtils.toJsonString(permStructProjectResult));
                    }else if (Objects.nonNull(parentView) &&
                            HRStringUtils.equals(parentView.getEntityId(),"homs_adminorgdetailrevise")) {
                        //权限项
                        String permItemId = "47150e89000000ac";
                        //去hrcs中获取有权限的架构方案
                        permStructProjectResult = (AuthorizedStructResult) HRMServiceHelper.invokeHRMPService(
                                HRCS,
                                IHRCS_BIZ_DATA_PERMISSION_SERVICE,
                                "getUserStructProjectsF7",
                                new Object[]{userId, "homs","homs_adminorgdetail",permItemId ,"boid",null});
                        //添加到缓存
                        this.getPageCache().put(CACHE_PERM_STRUCT_PROJECT_RESULT, SerializationUtils.toJsonString(permStructProjectResult));
                    }else if (Objects.nonNull(parentView) &&
                            HRStringUtils.equals(parentView.getEntityId(),"homs_chartparentlist")) {
                        //权限项
                        String permItemId = "47156aff000000ac";
                        //去hrcs中获取有权限的架构方案
                        permStructProjectResult = (AuthorizedStructResult) HRMServiceHelper.invokeHRMPService(
                                HRCS,
                                IHRCS_BIZ_DATA_PERMISSION_SERVICE,
                                "getUserStructProjectsF7",
                                new Object[]{userId, "homs","homs_orgbatchchgbill",permItemId ,PERM_PROP_KEY,null});
                    }else {
                        // Any other parent entity, and a null parent, falls back to the base
                        // class.
                        permStructProjectResult = super.getPermStructProject();
                    }
                } else {
                    // As for orgs, a list parent is identified by its billFormId custom param.
                    String permEntityId = (String) parentView.getFormShowParameter().getCustomParams().get("billFormId");
                    logger.info("AdminOrgPermTreeListF7Plugin getpermStructProjectResult parentview : " + permEntityId);
                    //（1）临时行政组织变动单 根据单据标识进行控制
                    if (HRStringUtils.equals(permEntityId, ORG_BATCH_CHG_BILL)) {
                        //权限项
                        String permItemId = "47156aff000000ac";
                        //去hrcs中获取有权限的架构方案
                        permStructProjectResult = (AuthorizedStructResult) HRMServiceHelper.invokeHRMPService(
                                HRCS,
                                IHRCS_BIZ_DATA_PERMISSION_SERVICE,
                                "getUserStructProjectsF7",
                                new Object[]{userId, "homs",permEntityId,permItemId ,PERM_PROP_KEY,null});
                        //添加到缓存
                        this.getPageCache().put(CACHE_PERM_STRUCT_PROJECT_RESULT, SerializationUtils.toJsonString(permStructProjectResult));

                    }
                    //（2）其他单据 默认控制引用他的父类 行政组织
                    else {
                        // Every other billFormId uses the base-class struct projects.
                        permStructProjectResult = super.getPermStructProject();
                    }
                }
            }
        }

        // Whatever was resolved is returned and kept in the field, so later calls in this instance
        // skip both the cache and the service.
        return permStructProjectResult;
    }

}
