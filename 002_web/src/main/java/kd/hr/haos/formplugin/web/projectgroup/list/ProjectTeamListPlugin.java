/*
 * Serves the project-team list. It narrows F7 pickers and column filters to the organizations the
 * user may manage, and it rewrites list filter properties onto real entity properties.
 * afterDoOperation takes each toolbar operation key and opens the matching page: create, change
 * parent or info, cooperation change, disable, or member join. Pages opened with a close callback
 * report back through closedCallBack, which reopens the add page on save-and-new or runs the
 * disable operation with the returned values, then refreshes. The tree's current node drives
 * creation, because getCurrentNode, checkDisableData and showNewProjectPage all read it. State is
 * shared through form show parameter custom params and the page cache key hisCustomQFilters.
 */
package kd.hr.haos.formplugin.web.projectgroup.list;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListHyperLinkClickEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;
import kd.hr.haos.business.domain.repository.prjorg.PRJOrgRepository;
import kd.hr.haos.business.service.projectgroup.service.ProjectGroupBaseService;
import kd.hr.haos.business.servicehelper.ProjectGroupServiceHelper;
import kd.hr.haos.business.util.BaseDataHelper;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.haos.common.constants.projectgroup.ProjectGroupMDConstants;
import kd.hr.haos.formplugin.web.projectgroup.util.PrjOrgPermHelper;
import kd.hr.hbp.business.servicehelper.AppIdServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Description: 项目团队列表插件
 **/
public class ProjectTeamListPlugin extends HRDataBaseList implements ProjectGroupMDConstants {

    /**
     * FORBIDDEN serves as the operation key passed to itemClickForbidden and as the message box
     * callback id checked in confirmCallBack.
     */
    private static final String FORBIDDEN = "forbidden";
    /**
     * Close-callback action id of the disable info page; closedCallBack matches it to run the
     * disable operation.
     */
    private static final String CALL_BACK_DISABLE = "callback_disable";

    /**
     * Built once per plugin instance over haos_adminorgteam; getCurrentNode uses it to load the
     * selected tree node.
     */
    private HRBaseServiceHelper orgTeamServiceHelper = new HRBaseServiceHelper("haos_adminorgteam");

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // Only parentprojectteam.name points the F7 at haos_projteambaseinfo. Every other field
        // resets both custom params to null, so an earlier parent-team pick cannot leak into the
        // next F7.
        String fieldName = args.getFieldName();
        // 父项目团队
        if ("parentprojectteam.name".equals(fieldName)) {
            // 确定f7基础资料实体编码
            this.getView().getFormShowParameter().setCustomParam("customHREntityNumber", "haos_projteambaseinfo");
            // The same two params are written to the form show parameter and to the event, so both
            // the cached form state and this F7 request carry them.
            this.getView().getFormShowParameter().setCustomParam("parentprojectteam", "parentprojectteam");
            args.getCustomParams().put("customHREntityNumber", "haos_projteambaseinfo");
            args.getCustomParams().put("parentprojectteam", "parentprojectteam");
            // Without caching the show parameter, the custom params set above would not survive to
            // later requests.
            this.getView().cacheFormShowParameter();

            // The filter starts as an always-true "1 = 1", so it restricts nothing when the user
            // has all-org permission. Otherwise the org-in condition is attached to it.
            QFilter permFilter = new QFilter("1", "=", 1);
            // 获取项目团队管理权限
            HasPermOrgResult hrPermOrg = PrjOrgPermHelper.getOrgPermResult();
            // Optional.of requires a non-null permission result; a null would throw here instead
            // of skipping the filter.
            Optional.of(hrPermOrg)
                    .filter(orgPermResult -> !orgPermResult.hasAllOrgPerm())
                    .ifPresent(orgPermResult -> permFilter
                            .and("org", "in", orgPermResult.getHasPermOrgs()));
            // This filter is added even when it stays "1 = 1", which leaves the choices unchanged.
            args.getCustomQFilters().add(permFilter);

            // 项目团队授权任职组织权限控制
            QFilter proTeamCoopOrgPermFilter = ProjectGroupBaseService.getInstance().getProTeamCoopOrgPermFilter("homs",
                "haos_projteambaseinfo", "parentorg");
            // The cooperation-org filter for app homs on parentorg is added next to the org
            // filter, so both restrict the parent-team choices.
            args.getCustomQFilters().add(proTeamCoopOrgPermFilter);
        } else {
            // 确定F7默认基础资料实体编码
            this.getView().getFormShowParameter().setCustomParam("customHREntityNumber", null);
            this.getView().getFormShowParameter().setCustomParam("parentprojectteam", null);
            this.getView().cacheFormShowParameter();
        }

        // This check runs independently of the branch above and covers both the name and id keys
        // of belongadminorg. It adds a filter only when the user lacks all-org permission.
        if ("belongadminorg.name".equals(fieldName) || "belongadminorg.id".equals(fieldName)) {
            HasPermOrgResult orgPermResult = PrjOrgPermHelper.getOrgPermResult();
            if (!orgPermResult.hasAllOrgPerm()) {
                QFilter baseDataFilter = BaseDataHelper.getAdminOrgBaseDataFilter("haos_adminorgdetail", orgPermResult.getHasPermOrgs());
                args.getCustomQFilters().add(baseDataFilter);
            }
        }
    }

    /**
     * 过滤字段映射转换
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // Replaces the filters without calling super; convertFilter does all the work.
        convertFilter(e);
    }

    private void convertFilter(SetFilterEvent e) {
        // A null filter list is left alone. Null entries are dropped and the rest pass through
        // mapFilter, so "projectname like x" becomes "rootprojectteam.projectname like x" with the
        // same operator and value.
        Optional.ofNullable(e.getQFilters())
                .ifPresent(qFilterList -> {
                    List<QFilter> newQFilterList = qFilterList.stream()
                            .filter(Objects::nonNull)
                            .map(this::mapFilter)
                            .collect(Collectors.toList());

                    // Clearing and refilling keeps the list instance the event holds, rather than
                    // handing it a new one.
                    e.getQFilters().clear();
                    e.getQFilters().addAll(newQFilterList);
                });
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent event) {
        // For belongadminorg.name this applies the same org permission filter as the F7 picker. It
        // also records the filter in the page cache keyed by field name.
        super.filterColumnSetFilter(event);
        String fieldName = event.getFieldName();
        if ("belongadminorg.name".equals(fieldName)) {
            QFilter permFilter = new QFilter("1", "=", 1);
            HasPermOrgResult hrPermOrg = PrjOrgPermHelper.getOrgPermResult();
            Optional.of(hrPermOrg)
                    .filter(orgPermResult -> !orgPermResult.hasAllOrgPerm())
                    .ifPresent(orgPermResult -> permFilter.and("org", "in", orgPermResult.getHasPermOrgs()));
            // hisCustomQFilters holds a JSON map from field name to serialized filters. Reading it
            // first keeps entries already stored for other fields.
            String hisCustomQFilters = getPageCache().get("hisCustomQFilters");
            Map<String, List<String>> customQFilterMap;
            if (HRStringUtils.isNotEmpty(hisCustomQFilters)) {
                // The cached JSON is deserialized into a raw Map; an empty or missing entry starts
                // a fresh map instead.
                customQFilterMap = SerializationUtils.fromJsonString(hisCustomQFilters, Map.class);
            } else {
                customQFilterMap = Maps.newHashMapWithExpectedSize(16);
            }
            // The event receives the live QFilter; the cache below receives only its serialized
            // string.
            event.getCustomQFilters().add(permFilter);

            List<String> customQFilters = Lists.newArrayListWithCapacity(10);
            customQFilters.add(permFilter.toSerializedString());
            // put replaces this field's earlier entry, so repeated filtering keeps one filter per
            // field rather than accumulating them.
            customQFilterMap.put(fieldName, customQFilters);
            getPageCache().put("hisCustomQFilters", SerializationUtils.toJsonString(customQFilterMap));
        }
    }



    /**
     * 项目团队管理权限组织
     */
    private HasPermOrgResult getOrgPermResult() {
        // Returns the organizations OrgPermHelper reports the user may manage for
        // haos_projteambaseinfo.
        return OrgPermHelper.getHRPermOrg("haos_projteambaseinfo");
    }

    /**
     * 获取当前用户授权的行政组织范围
     */
    private AuthorizedOrgResult getAuthorizedAdOrgResult() {
        // The permission app id comes from two inputs: the entry app id carried in the list show
        // parameter and the list's bill form id. Both then go to a remote hrcs permission service
        // together with user id, entity, permission item and the boid property. The cast to
        // ListShowParameter requires this plugin to run on a list form.
        long userId = RequestContext.get().getCurrUserId();
        String permItemId = "47150e89000000ac";
        ListShowParameter listParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String permEntityId = listParameter.getBillFormId();
        String entryAppId = HRPermUtil.getAppIdFromShowParam(listParameter);
        String appId = AppIdServiceHelper.getPermAppId(entryAppId, permEntityId);
        // The remote call returns Object, and the result is cast to AuthorizedOrgResult.
        return (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService("hrcs",
                "IHRCSBizDataPermissionService",
                "getAuthorizedAdminOrgSet",
                new Object[] { userId, appId, "haos_projteambaseinfo", permItemId, "boid" });
    }

    /**
     * New bills keep their default caption. Any other status loads the record's name by pk and
     * shows "项目团队-<name>". The two flags tell the opened bill to use this caption.
     */
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter billShowParameter = e.getParameter();
        if (!billShowParameter.getStatus().equals(OperationStatus.ADDNEW)) {
            Object pkId = billShowParameter.getPkId();
            DynamicObject dataEntity = new HRBaseServiceHelper("haos_projteambaseinfo").queryOne("name", pkId);
            String name = dataEntity.getString("name");
            String  prefix = ResManager.loadKDString("项目团队", "ProjectTeamListPlugin_3", "hrmp-haos-formplugin", new Object[0]);
            billShowParameter.setCaption(prefix + "-" + name);
            billShowParameter.setCustomParam("ue_param", "true");
            billShowParameter.setCustomParam("force_set_caption", "true");
        }

    }

    /**
     * 禁用
     */
    public void itemClickForbidden(String key) {
        // Compares counts against the selection size. If all rows are enabled, the disable page
        // opens. If all are disabled, a tip is shown. Any mix opens the page, e.g. 3 selected with
        // 2 enabled and 1 disabled gives 2 ≠ 3 and 1 ≠ 3, so the page opens.
        if (FORBIDDEN.equals(key)) {
            // An empty selection returns before any query.
            List<Long> selectIds = this.getSelectedRows().stream().map(x -> (Long)x.getPrimaryKeyValue()).collect(Collectors.toList());
            if (selectIds.size() < 1) {
                return;
            }
            DynamicObject[] groups = ProjectGroupServiceHelper.getProjectGroupByFilters(new QFilter[] {new QFilter("id", "in", selectIds.toArray())});
            // enable is read as an int and compared with 1 and 0 only. A record with another
            // value, or an id not returned, counts toward neither total and so ends up in the
            // mixed case.
            int enableCount = (int)Arrays.stream(groups).filter(x -> 1 == x.getInt("enable")).count();
            if (enableCount == selectIds.size()) {
                showDisableInfoPage();
            } else {
                int disableCount = (int)Arrays.stream(groups).filter(x -> 0 == x.getInt("enable")).count();
                if (disableCount == selectIds.size()) {
                    this.getView().showTipNotification(ResManager.loadKDString("数据已为禁用状态", "ProjectTeamListPlugin_1", "hrmp-haos-formplugin", new Object[0]));
                } else {
                    showDisableInfoPage();
                }
            }
        }
    }

    /**
     * 确认回调
     */
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Opens the disable page only when the closed box is the forbidden callback and the user
        // answered Yes.
        String callBackId = evt.getCallBackId();
        if (FORBIDDEN.equals(callBackId) && "Yes".equals(evt.getResultValue())) {
            showDisableInfoPage();
        }
    }

    /**
     * Requires at least one selected row, since the first row's pk is sent as pkId.
     * itemClickForbidden checks this before calling.
     */
    private void showDisableInfoPage() {
        BaseShowParameter formShowParameter = new BaseShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setFormId("haos_projectgroupforbidde");
        // All selected pks are passed, so one modal disables the whole selection.
        formShowParameter.setCustomParam("selectIds", this.getSelectedRows().stream().map(s -> (Long)s.getPrimaryKeyValue()).collect(Collectors.toList()));
        formShowParameter.setCustomParam("pkId", this.getSelectedRows().get(0).getPrimaryKeyValue());
        formShowParameter.setCustomParam("disableFlag1", Boolean.FALSE);
        formShowParameter.setCustomParam("operate_type", "donothing_disable");
        // The CALL_BACK_DISABLE action id routes this page's return map to the disable branch of
        // closedCallBack.
        formShowParameter.setCloseCallBack(new CloseCallBack(this,CALL_BACK_DISABLE));
        this.getView().showForm(formShowParameter);
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Adds nothing to the base behaviour before an operation runs.
        super.beforeDoOperation(args);
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // A switch on a String throws NullPointerException if operateKey is null. Unknown keys
        // fall through to default and do nothing.
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        ListSelectedRowCollection selectedRows  = this.getSelectedRows();
        switch (operateKey) {
            // Checks run in order: the node's otclassify id must not be 1020, the user must hold
            // permission on the node's boid, and checkDisableData must pass. The add page opens
            // only if all three pass.
            case "donothing_new_parent":
                // 创建顶层(行政组织使用)
                DynamicObject adTeam = getCurrentNode();
                // getCurrentNode parses the tree node id, so a node must be selected before this
                // operation.
                if (adTeam.getLong("otclassify.id") == 1020L) {
                    this.getView().showTipNotification(ResManager.loadKDString("父项目团队必须成立在行政组织下，请左树选择对应行政组织", "ProjectTeamListPlugin_6", "hrmp-haos-formplugin", new Object[0]));
                } else if (!isCurNodeHasAdOrgPerm(adTeam)) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有该行政组织权限，请检查", "ProjectTeamListPlugin_8", "hrmp-haos-formplugin", new Object[0]));
                } else if (this.checkDisableData()) {
                    showNewProjectPage(operateKey);
                }
                break;
            // Mirrors the parent case with otclassify id 1010 rejected and a project-team
            // permission check instead of the admin-org one.
            case "donothing_new_son":
                DynamicObject project = getCurrentNode();
                if (project.getLong("otclassify.id") == 1010L) {
                    this.getView().showTipNotification(ResManager.loadKDString("子项目团队必须成立在项目团队下，请左树选择对应项目团队", "ProjectTeamListPlugin_7", "hrmp-haos-formplugin", new Object[0]));
                } else if (!isCurNodeHasPrjOrgPerm(project)) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有该项目团队权限，请检查", "ProjectTeamListPlugin_9", "hrmp-haos-formplugin", new Object[0]));
                } else if (this.checkDisableData()) {
                    showNewProjectPage(operateKey);
                }
                break;
            case "cooprel_change":
                // 变更协作关系
                showCoOpRelChangePage("coopreltype");
                break;
            // Both change operations need exactly one selected, enabled team, as isLegal checks.
            // They pass that row's pk to the change page with a different operate type.
            case "donothing_changeparent":
                if (isLegal(selectedRows)) {
                    // 变更上级组织
                    showChangeInfoPage((Long)selectedRows.get(0).getPrimaryKeyValue(), "changeparent");
                }
                break;
            case "donothing_changeinfo":
                if (isLegal(selectedRows)) {
                    showChangeInfoPage((Long)selectedRows.get(0).getPrimaryKeyValue(), "changeinfo");
                }
                break;
            // Routes to itemClickForbidden with the same key, so its FORBIDDEN check always
            // matches from here.
            case "forbidden":
                // 禁用组织
                this.itemClickForbidden("forbidden");
                break;
            case "donothing_memberjoin":
                // 成员加入
                showMemberJoinPage();
                break;
            // The list refreshes on full success or on partial success, meaning any success pks. A
            // null result skips the refresh.
            case "enable_donothing":
                // 启用
                if (afterDoOperationEventArgs.getOperationResult() != null && (afterDoOperationEventArgs.getOperationResult().isSuccess() || !CollectionUtils.isEmpty(afterDoOperationEventArgs.getOperationResult().getSuccessPkIds())) ) {
                    // 有启用成功的数据才刷新
                    this.getView().invokeOperation("refresh");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loads the boid of every admin org passing the permission filter, then tests whether the
     * node's boid is among them.
     */
    private boolean isCurNodeHasAdOrgPerm(DynamicObject adTeam) {
        // 权限控制再校验一次
        QFilter permFilter = PrjOrgPermHelper.getAdOrgPermFilterWithBU();
        DynamicObject[] dynamicObjects = AdOrgRepository.getInstance().queryOriginalArray("boid", new QFilter[]{permFilter});
        Set<Object> permIdSet = Arrays.stream(dynamicObjects).map(dy -> dy.get("boid")).collect(Collectors.toSet());
        // The set holds raw boid values and is probed with a boxed Long, so the match relies on
        // Object.equals between them.
        return permIdSet.contains(adTeam.getLong("boid"));
    }

    /**
     * Same check as isCurNodeHasAdOrgPerm, but against project-team records from PRJOrgRepository.
     */
    private boolean isCurNodeHasPrjOrgPerm(DynamicObject projectTeam) {
        // 权限控制再校验一次
        QFilter permFilter = PrjOrgPermHelper.getPrjOrgPermFilterWithBU();
        DynamicObject[] dynamicObjects = PRJOrgRepository.getInstance().queryOriginalArray("boid", new QFilter[]{permFilter});
        Set<Object> permIdSet = Arrays.stream(dynamicObjects).map(dy -> dy.get("boid")).collect(Collectors.toSet());
        return permIdSet.contains(projectTeam.getLong("boid"));
    }

    /**
     * 关闭弹窗回调
     *
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only the add page and the disable page are handled. Other callbacks, such as
        // ptmm_teammemberjoin or haos_projteamcooprelalter, do nothing here.
        String actionId = closedCallBackEvent.getActionId();
        IFormView view = this.getView();
        if ("haos_projectgroupadd".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // Closing the add page without return data skips both the reopen and the refresh.
            if (returnData != null) {
                Map<String,String> map = (Map<String,String>)returnData;
                String operateKey = map.get("operateKey");
                // On save-and-new the add page is reopened with the newType it returned, giving a
                // create loop. The list is refreshed in either case.
                if (HRStringUtils.equals(operateKey, "donothing_saveandnew")) {
                    showNewProjectPage(map.get("newType"));
                }
                // 刷新视图
                view.invokeOperation("refresh");
                view.sendFormAction(view);
            }
        } else if (CALL_BACK_DISABLE.equals(actionId)) {
            // 获取禁用信息页面的值，然后调用禁用操作
            OperateOption operateOption = OperateOption.create();
            // Closing the disable page with no values cancels the disable.
            Map<String, Object> returnData = (Map<String, Object>)closedCallBackEvent.getReturnData();
            if (returnData == null || returnData.size() <=  0) {
                return;
            }
            // The page must return bsed, changescene, changereason and changeoperate. A missing
            // key makes toString throw before the operation is invoked.
            operateOption.setVariableValue("bsed", returnData.get("bsed").toString());
            operateOption.setVariableValue("changescene", returnData.get("changescene").toString());
            operateOption.setVariableValue("changereason", returnData.get("changereason").toString());
            operateOption.setVariableValue("changeoperate", returnData.get("changeoperate").toString());
            operateOption.setVariableValue("interactionconfirmresult", "interactionconfirmresult");
            // 调用单据禁用接口
            OperationResult result = getView().invokeOperation("disable_donothing", operateOption);
            if (result.isSuccess()) {
                // 刷新视图
                view.invokeOperation("refresh");
                view.sendFormAction(view);
            }
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        // In the parentorg.name column the parent's name is shown only when the parent's
        // otclassify id is 1020. A row whose parent has id 1010 displays an empty cell.
        AbstractColumnDesc columnDesc = (AbstractColumnDesc)e.getSource();
        if ("parentorg.name".equals(columnDesc.getFieldKey())) {
            long otClassifyId = e.getRowData().getLong("parentorg.otclassify.id");
            if (otClassifyId != 1020L) {
                e.setFormatValue("");
            }
        }
    }

    /**
     * Marks the list's own show parameter with operate_type detail when a row hyperlink is
     * clicked.
     */
    public void hyperLinkClick(ListHyperLinkClickEvent event) {
        // 单据界面增加参数
        this.getView().getFormShowParameter().setCustomParam("operate_type", "detail");
    }

    /**
     * The tree node id is a String parsed with Long.valueOf, so a null or non-numeric id throws
     * NumberFormatException. The node loads with id, boid, name and otclassify.id.
     */
    private DynamicObject getCurrentNode() {
        ListView view = (ListView)this.getView();
        String currentNodeId = (String)view.getTreeListView().getTreeModel().getCurrentNodeId();
        QFilter filter = new QFilter("id", "=", Long.valueOf(currentNodeId));
        return orgTeamServiceHelper.queryOne("id,boid,name,otclassify.id", filter.toArray());
    }

    /**
     * 互锁
     *
     */
    private void doMutex(BeforeDoOperationEventArgs args) {
        // 操作互锁
        AbstractOperate operate = (AbstractOperate) args.getSource();
        // Only the three change operations take a lock; any other key returns at once.
        String operateKey = operate.getOperateKey();

        List<String> list = Arrays.asList(
                "cooprel_change",
                "donothing_changeparent",
                "donothing_changeinfo");

        if (!list.contains(operateKey)) {
            return;
        }
        StringBuilder errMsg = new StringBuilder();

        String entityId = "haos_projectgroupchange";
        //单据动态对象pkid
        String positionId = getSelectedRows().get(0).toString();

        // Requests a modify lock on haos_projectgroupchange keyed by the first selected row's
        // string form. On failure errMsg holds the reason, and the operation is cancelled with
        // that tip.
        if (!MutexHelper.require(entityId, positionId, "modify",true, errMsg)) {
            args.setCancel(true);
            this.getView().showTipNotification(errMsg.toString());
        } else {
            // A granted lock is recorded as isMutex=true in the page cache.
            this.getView().getPageCache().put("isMutex", "true");
        }
    }

    /**
     * 显示项目新增界面
     */
    private void showNewProjectPage(String newType){
        // Opens haos_projectgroupadd in a new main tab. The current tree node id and newType go
        // along as custom params.
        ListView view = (ListView)this.getView();
        Object currentNodeId = view.getTreeListView().getTreeModel().getCurrentNodeId();

        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("haos_projectgroupadd");
        // The callback id equals the form id, which closedCallBack matches to refresh and support
        // save-and-new.
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "haos_projectgroupadd"));
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        String caption = "";
        baseShowParameter.setStatus(OperationStatus.ADDNEW);
        // 区分是新增详情页还是列表页
        baseShowParameter.setCustomParam("operate_type", "addNew");
        // 设置单据标题
        if (HRStringUtils.equals(newType, "donothing_new_parent")) {
            caption = ResManager.loadKDString("创建项目及团队", "ProjectTeamListPlugin_4", "hrmp-haos-formplugin", new Object[0]);
        } else if (HRStringUtils.equals(newType, "donothing_new_son")) {
            caption = ResManager.loadKDString("新增子项目团队", "ProjectTeamListPlugin_5", "hrmp-haos-formplugin", new Object[0]);
        }
        baseShowParameter.setCaption(caption);

        // 上级组织
        baseShowParameter.setCustomParam("newType", newType);
        baseShowParameter.setCustomParam("currentNodeId", currentNodeId);
        baseShowParameter.setCustomParam("ue_param", "true");
        view.showForm(baseShowParameter);
    }

    /**
     * 判断项目上级是否有效
     */
    private boolean checkDisableData(){
        // A missing or empty tree node id shows a tip and blocks creation.
        ListView view = (ListView)this.getView();
        Object currentNodeId = view.getTreeListView().getTreeModel().getCurrentNodeId();
        if (currentNodeId != null && !StringUtils.isEmpty(currentNodeId.toString())) {
            Long pkValue = Long.valueOf(currentNodeId.toString());
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_projteambaseinfo");
            // An id with no haos_projteambaseinfo record passes. A record with enable "0" shows a
            // tip and fails, and any other value passes.
            DynamicObject projectGroupDyn = serviceHelper.loadDynamicObject(new QFilter[]{new QFilter("id", "=", pkValue)});
            if (projectGroupDyn == null) {
                return true;
            } else {
                String enable = projectGroupDyn.getString("enable");
                if ("0".equals(enable)) {
                    this.getView().showTipNotification(ResManager.loadKDString("上级已禁用，请重新选择。", "PositionTeamListPlugin_5", "hrmp-haos-formplugin", new Object[0]));
                    return false;
                } else {
                    return true;
                }
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("没有可用的上级组织", "PositionTeamListPlugin_6", "hrmp-haos-formplugin", new Object[0]));
            return false;
        }
    }

    /**
     * 判断是否合法
     * 选中数据行校验
     * @return boolean
     */
    private boolean isLegal(ListSelectedRowCollection selectedRows) {
        //1. 选中数据行校验
        if (selectedRows.isEmpty()) {
            // Requires exactly one selected row: none or several each show a tip and return false.
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据进行变更。", "PositionTeamListPlugin_1", "hrmp-haos-formplugin", new Object[0]));
            return false;
        }
        if (selectedRows.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("只能选择一条数据。", "PositionTeamListPlugin_2", "hrmp-haos-formplugin", new Object[0]));
            return false;
        }
        //2. 是否禁用项目校验
        ListSelectedRowCollection selectedRowCollection = selectedRows.getBillListSelectedRowCollection();
        // Takes the pk from the bill-level selection, loads the record, and rejects it when enable
        // is "0".
        Long pkValue = (Long)selectedRowCollection.get(0).getPrimaryKeyValue();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_projteambaseinfo");
        DynamicObject projectGroupDyn = serviceHelper.loadDynamicObject(new QFilter[]{new QFilter("id", "=", pkValue)});
        String enable = projectGroupDyn.getString("enable");
        if ("0".equals(enable)) {
            this.getView().showTipNotification(ResManager.loadKDString("不可变更已禁用的项目团队信息。", "PositionTeamListPlugin_3", "hrmp-haos-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 成员加入
     */
    private void showMemberJoinPage() {
        // After isLegal passes, the first selected pk becomes projectTeamId, and the caption is
        // "加入成员-<row name>".
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        if (this.isLegal(selectedRows)) {
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId("ptmm_teammemberjoin");
            showParameter.setCloseCallBack(new CloseCallBack(this, "ptmm_teammemberjoin"));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("projectTeamId", this.getSelectedRows().stream().map(x->(Long)x.getPrimaryKeyValue()).toArray()[0]);
            String prefix = ResManager.loadKDString("加入成员", "ProjectTeamListPlugin_10", "hrmp-haos-formplugin", new Object[0]);
            showParameter.setCaption(prefix + "-" + this.getSelectedRows().get(0).getName());
            getView().showForm(showParameter);
        }
    }

    /**
     * 变更组织信息(上级变更，项目团队信息变更）
     */
    private void showChangeInfoPage(Long id, String operatetype) {
        // An id of 0 opens nothing. Otherwise the record is loaded only to read its name for the
        // caption "项目团队-<name>".
        if (id != 0L) {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setFormId("haos_projectgroupchange");
            List<Long> idList = Lists.newArrayListWithExpectedSize(16);
            idList.add(id);
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_projteambaseinfo");
            DynamicObject[] projectGroups = serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", idList)});
            // 设置单据标题
            String prefix = ResManager.loadKDString("项目团队", "ProjectTeamListPlugin_3", "hrmp-haos-formplugin", new Object[0]);
            showParameter.setCaption(prefix + "-" + projectGroups[0].getString("name"));

            // The page opens in EDIT status on this pk, and operate_type carries which change was
            // chosen: changeparent or changeinfo.
            showParameter.setCustomParam("operate_type", operatetype);
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setPkId(id);
            showParameter.setCustomParam("ue_param", "true");
            getView().showForm(showParameter);
        }
    }

    /**
     * 变更协作关系
     */
    private void showCoOpRelChangePage(String operatetype) {
        // After isLegal passes, the cooperation-change page opens on the first selected pk, with
        // operate_type set to the passed value (coopreltype from afterDoOperation).
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        if (this.isLegal(selectedRows)) {
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId("haos_projteamcooprelalter");
            showParameter.setCloseCallBack(new CloseCallBack(this, "haos_projteamcooprelalter"));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("operate_type", operatetype);

            showParameter.setPkId(this.getSelectedRows().stream().map(x->(Long)x.getPrimaryKeyValue()).toArray()[0]);
            String prefix = ResManager.loadKDString("项目团队", "ProjectTeamListPlugin_3", "hrmp-haos-formplugin", new Object[0]);
            showParameter.setCaption(prefix + "-" + this.getSelectedRows().get(0).getName());
            showParameter.setCustomParam("fromPage", "page_custom_param");
            showParameter.setCustomParam("ue_param", "true");
            showParameter.setCustomParam("force_set_caption", "true");
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 将列表过滤字段映射为实体上的实际属性
     */
    private QFilter mapFilter(QFilter qFilter){
        // Maps four list-only properties to entity paths and keeps the operator and value, e.g.
        // "parentprojectteam.id = 5" becomes "parentorg.id = 5". Any other filter is returned
        // unchanged. A filter with a null property makes the String switch throw.
        String property = qFilter.getProperty();
        switch (property) {
            case "parentprojectteam.id":
                return new QFilter("parentorg.id", qFilter.getCP(), qFilter.getValue());
            case "projectname":
                return new QFilter("rootprojectteam.projectname", qFilter.getCP(), qFilter.getValue());
            case "projectnumber":
                return new QFilter("rootprojectteam.projectnumber", qFilter.getCP(), qFilter.getValue());
            case "description":
                return new QFilter("rootprojectteam.description", qFilter.getCP(), qFilter.getValue());
        }
        return qFilter;
    }

}
