/*
 * Lets the user pick administrative organizations on a left tree (org_tree) and place them under
 * nodes of a custom structure tree (other_tree), then saves them as new custom org-team records.
 * beforeBindData loads both trees at the same time on a shared two-thread pool and waits for both
 * before it sets the default effective date and the title. Clicks, drags and searches go to
 * CustomOrgStructTreeView and CustomStructTreeView wrappers, which are built anew over the same
 * tree controls on each call. Saving is checked in beforeDoOperation and carried out in
 * afterDoOperation. The page cache keys struct_project_date and close_confirmed_cache_key decide
 * whether closing the form asks for confirmation.
 */
package kd.hr.haos.formplugin.web.customstruct;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeDragEvent;
import kd.bos.form.control.events.TreeNodeDragListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;
import kd.hr.haos.business.domain.repository.customstruct.CustomOrgTeamRepository;
import kd.hr.haos.business.domain.repository.customstruct.CustomStructHelper;
import kd.hr.haos.business.domain.repository.customstruct.CustomStructProjectRepository;
import kd.hr.haos.business.domain.repository.customstruct.NumberPrefixRepository;
import kd.hr.haos.business.service.otherstruct.model.OtherStructVO;
import kd.hr.haos.business.util.OperateLogUtil;
import kd.hr.haos.common.constants.customstruct.CustomOrgTeamAddByOrgConstants;
import kd.hr.haos.common.constants.structproject.StructProjectConstants;
import kd.hr.hbp.business.servicehelper.org.TreeTemplateHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 编辑界面插件
 */
public class CustomOrgTeamAddByOrgEditPlugin extends HRDataBaseEdit
        implements StructProjectConstants, CustomOrgTeamAddByOrgConstants, TreeNodeDragListener, TreeNodeClickListener {

    private static final Log LOGGER = LogFactory.getLog(CustomOrgTeamAddByOrgEditPlugin.class);
    /**
     * Every instance of this plugin shares this two-thread pool, which matches the two tree loads
     * that beforeBindData submits and waits for.
     */
    private static final ThreadPool THREAD_POOL = ThreadPools.newFixedThreadPool(
            CustomOrgTeamAddByOrgEditPlugin.class.getName(), 2);
    /**
     * Property names of the two checkboxes handled in propertyChanged: orgcheckbox targets
     * org_tree, and the other entry targets other_tree.
     */
    private static final List<String> checkBoxList = Arrays.asList("orgcheckbox", "othercheckbox");

    @Override
    public void initialize() {
        super.initialize();
        // Both trees get the same client-side label setting during initialize, before any data is
        // bound.
        addLabelShowTypeAction("org_tree");
        addLabelShowTypeAction("other_tree");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // click handles only clean_org and clean_struct, and beforeClick handles btn_addnode and
        // btn_delnode.
        addClickListeners("org_tree_filter", "struct_tree_filter", "clean_org", "clean_struct", "btn_addnode",
                "btn_delnode", "add_org", "retract", "expand", "vectorap_retract", "vectorap_expand");
        addSearchControlListener();
        // Drag and node-click events from the right tree come back to this plugin, and
        // treeNodeDragged passes each move on to the tree wrapper.
        TreeView otherTree = (TreeView) this.getView().getControl("other_tree");
        otherTree.addTreeNodeDragListener(this);
        otherTree.addTreeNodeClickListener(this);
    }


    @Override
    public void beforeBindData(EventObject evt) {
        IFormView formView = this.getView();
        // Each bind resets the show-disabled flag to false, and propertyChanged on chkshowdisable
        // later overwrites it under the same key.
        formView.getPageCache().put("chkshowdisableorg_tree_filter", "false");
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        long structProjectId = CustomStructHelper.getStructProjectId(formShowParameter);
        IDataModel dataModel = this.getModel();
        // structproject must be set before setStructProjectEffDate and the title lookup below,
        // because both read fields through this reference.
        dataModel.setValue("structproject", structProjectId);
        String currentNodeName = (String) formShowParameter.getCustomParam("adminorg");
        // Each task catches and logs its own exception and returns FALSE, so a failed load of one
        // tree does not stop the other; the returned Boolean is not read below, so a failure shows
        // only in the log.
        Future<Boolean> orgTreeFuture = THREAD_POOL.submit(() -> {
            try {
                CustomOrgStructTreeView orgStructTreeView = this.getOrgStructTreeView(true);
                orgStructTreeView.initTree();
            } catch (Exception e) {
                LOGGER.error("init org struct view error", e);
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        });
        Future<Boolean> otherTreeFuture = THREAD_POOL.submit(() -> {
            try {
                CustomStructTreeView customStructTreeView = this.getCustomStructTreeView(true);
                customStructTreeView.initTree();
                // When the form is opened with an adminorg parameter, the right tree is searched
                // for that text right after it loads.
                if (StringUtils.isNotEmpty(currentNodeName)) {
                    customStructTreeView.search(currentNodeName);
                }
            } catch (Exception e) {
                LOGGER.error("init custom org struct view error", e);
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        });
        try {
            // Blocks binding until both loads finish, so the date and title are set only after the
            // trees exist; an exception from either get is logged and binding goes on.
            orgTreeFuture.get();
            otherTreeFuture.get();
        } catch (Exception exception) {
            LOGGER.error("load tree error", exception);
        }

        // 设置默认生效日期
        this.setStructProjectEffDate();

        // 设置标题
        Label otherLap = (Label) formView.getControl("otherlap");
        String structProjectName = dataModel.getDataEntity().getString("structproject.name");
        otherLap.setText(structProjectName);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // A Yes on the continue_close prompt from beforeClosed drops the date-change flag,
        // switches the show parameter to VIEW and sets close_confirmed_cache_key, so beforeClosed
        // returns early on the close that follows instead of prompting again.
        if (HRStringUtils.equals(callBackId, "continue_close") && evt.getResult() == MessageBoxResult.Yes) {
            IFormView formView = this.getView();
            IPageCache pageCache = formView.getPageCache();
            pageCache.remove("struct_project_date");
            FormShowParameter showParameter = formView.getFormShowParameter();
            showParameter.setStatus(OperationStatus.VIEW);
            pageCache.put("close_confirmed_cache_key", "true");
            formView.close();
        } else if (HRStringUtils.equals(callBackId, "btn_delnode") && evt.getResult() == MessageBoxResult.Yes) {
            this.deleteNodes(this.getCustomStructTreeView(false));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        if (checkBoxList.contains(name)) {
            // For example, ticking orgcheckbox calls setCcn(true, "org_tree"), and ticking
            // othercheckbox updates other_tree instead.
            String treeName = "orgcheckbox".equals(name) ? "org_tree" : "other_tree";
            this.setCcn((Boolean) args.getChangeSet()[0].getNewValue(), treeName);
        } else if ("bsed".equals(name)) {
            // 生效日期变化
            this.getView().getPageCache().put("struct_project_date", "true");
        } else if ("chkshowdisable".equals(name)) {
            Boolean checkShowDisable = (Boolean) args.getChangeSet()[0].getNewValue();
            // Stores the new value under the key that beforeBindData set, then clears every node
            // of the left tree and builds it again from scratch.
            this.getPageCache().put("chkshowdisableorg_tree_filter", Boolean.toString(checkShowDisable));
            TreeView orgTreeView = (TreeView) this.getControl("org_tree");
            orgTreeView.deleteAllNodes();
            this.getOrgStructTreeView(false).initTree();
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (HRStringUtils.equals("clean_org", key) || HRStringUtils.equals("clean_struct", key)) {
            // clean_org acts on the left tree and clean_struct on the right tree; each unchecks
            // only the currently selected ids and does nothing when none are selected.
            TreeView treeView = HRStringUtils.equals("clean_org", key) ?
                    (TreeView) this.getControl("org_tree") :
                    (TreeView) this.getControl("other_tree");
            List<String> selectIds = treeView.getTreeState().getSelectedNodeId();
            if (CollectionUtils.isEmpty(selectIds)) {
                return;
            }
            treeView.uncheckNodes(selectIds);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // A new wrapper over other_tree is built for every click, including keys that match no
        // case.
        CustomStructTreeView customStructTreeView = this.getCustomStructTreeView(false);
        switch (key) {
            case "btn_delnode":
                // checkDelete returns true after showing a tip when nothing is selected, which
                // cancels the click; otherwise the nodes are removed right away.
                if (this.checkDelete(customStructTreeView)) {
                    evt.setCancel(true);
                    break;
                }
                this.deleteNodes(customStructTreeView);
                break;
            case "btn_addnode":
                // 点击添加
                TreeView orgTreeView = (TreeView) this.getControl("org_tree");
                // A true result means checkAdd showed a tip or checkPerm refused, so the click is
                // cancelled and nothing is added.
                if (this.checkAdd(customStructTreeView, orgTreeView)) {
                    evt.setCancel(true);
                    return;
                }
                // checkAdd has already made sure this list is not empty and, once the right tree
                // has a root, that exactly one right-tree node is selected.
                List<String> selectedList = orgTreeView.getTreeState().getSelectedNodeId();
                customStructTreeView.addNodes(selectedList);
                // 添加后取消勾选
                orgTreeView.uncheckNodes(selectedList);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (HRStringUtils.equals(operateKey, "btnsave")) {
            // 判断是否有修改
            IFormView formView = this.getView();
            CustomStructTreeView customStructTreeView = this.getCustomStructTreeView(false);
            List<OtherStructVO> otherStructVos = customStructTreeView.getOtherStructList();
            // An empty change list cancels the save with a tip, so the permission check runs only
            // when there is something to save.
            if (CollectionUtils.isEmpty(otherStructVos)) {
                formView.showTipNotification(ResManager.loadKDString("无信息修改，请确认",
                        "CustomOrgTeamAddByOrgEditPlugin_2", "hrmp-haos-formplugin"));
                args.setCancel(true);
            } else {
                String appId = this.getView().getFormShowParameter().getAppId();
                String permEntityNumber = this.getPermEntityNumber();
                // Checks the current user against the given permission item for the entity number
                // passed as entitytype.number, under the form's app id.
                boolean hasPermission = PermissionServiceHelper.checkPermission(
                        RequestContext.get().getCurrUserId(),
                        appId,
                        permEntityNumber,
                        "3ZD+BCF49Q+6"
                );
                // The entity's display name is read here but is used only in the denial message.
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(permEntityNumber);
                String displayName = dataEntityType.getDisplayName().getLocaleValue();
                if (!hasPermission) {
                    formView.showErrorNotification(String.format(ResManager.loadKDString("无“%1$s”的“从行政组织添加”"
                            + "权限，请联系管理员。", "CustomOrgTeamAddByOrgEditPlugin_1", "hrmp-haos-formplugin"),
                            displayName));
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        // Only a successful btnsave goes on to build and save the new org-team records.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        String operateKey = args.getOperateKey();
        if (!HRStringUtils.equals(operateKey, "btnsave")) {
            return;
        }
        CustomStructTreeView customStructTreeView = this.getCustomStructTreeView(false);
        List<OtherStructVO> otherStructVos = customStructTreeView.getOtherStructList();
        if (CollectionUtils.isEmpty(otherStructVos)) {
            return;
        }
        // Keeps only VOs whose change type id equals 1010; no other VO in the list is saved here.
        List<OtherStructVO> vos = otherStructVos.stream()
                .filter(vo -> vo.getChangeTypeId().longValue() == 1010L).collect(Collectors.toList());

        int size = vos.size();
        // The parent ids of the kept VOs are queried as existing teams, and the loop then adds
        // each new team to the same map.
        Set<Long> parentIds = vos.stream().map(OtherStructVO::getParentId).collect(Collectors.toSet());
        CustomOrgTeamRepository customOrgTeamRepository = CustomOrgTeamRepository.getRepository();
        Map<Long, DynamicObject> parentNodeOrgTeamMap = customOrgTeamRepository.queryByIds(
                new ArrayList<>(parentIds), null);

        Set<Long> orgIds = vos.stream().map(OtherStructVO::getOrgId).collect(Collectors.toSet());
        AdOrgRepository adOrgRepository = AdOrgRepository.getInstance();
        DynamicObject[] orgArray = adOrgRepository.queryByPks("number,name", orgIds);
        // If an id comes back twice, the merge function keeps the first object.
        Map<Long, DynamicObject> orgMap = Arrays.stream(orgArray).collect(
                Collectors.toMap(org -> org.getLong("id"), org -> org, (v1, v2) -> v1));
        List<DynamicObject> orgTeams = new ArrayList<>(size);

        long structProjectId = CustomStructHelper.getStructProjectId(this.getView().getFormShowParameter());
        DynamicObject structProject = CustomStructProjectRepository.getRepository()
                .queryOne("otclassify.id", structProjectId);

        // One id per kept VO is generated in a single batch before building, so each new team has
        // its id before a later VO can use it as a parent.
        long[] orgTeamIds = ORM.create().genLongIds("haos_cusadminorgteam", size);
        Date bsed = this.getModel().getDataEntity().getDate("bsed");
        for (int i = 0; i < size; i++) {
            OtherStructVO vo = vos.get(i);
            DynamicObject orgTeam = customOrgTeamRepository.generateEmptyDynamicObject();
            orgTeams.add(orgTeam);
            long orgId = vo.getOrgId();
            long orgTeamId = orgTeamIds[i];
            orgTeam.set("id", orgTeamId);
            // Stores the new team under its org id, the same key that later VOs look up with their
            // parentId. For example, with VOs [A under existing P, B under A], A gets P from the
            // query and is stored under A's org id, and B then finds the unsaved A; this works
            // only when a parent VO comes before its child.
            parentNodeOrgTeamMap.put(orgId, orgTeam);

            Long parentId = vo.getParentId();
            // A parentId that is neither among the queried teams nor added earlier in the loop
            // gives a null parent.
            DynamicObject parentOrgTeam = parentNodeOrgTeamMap.get(parentId);
            orgTeam.set("parent", parentOrgTeam);

            DynamicObject org = orgMap.get(orgId);
            // Number and name are copied from the administrative organization with the VO's org
            // id.
            orgTeam.set("number", org.get("number"));
            orgTeam.set("name", org.get("name"));
            // New teams take the bsed value shown on the form with the time removed.
            orgTeam.set("bsed", HRDateTimeUtils.truncateDate(bsed));
            orgTeam.set("parent", parentOrgTeam);
            orgTeam.set("structproject", structProject);
        }
        // The number prefix of the project's otclassify selects the custom team entity name that
        // ot_his_newsave runs against for the whole batch.
        String numberPrefix = NumberPrefixRepository.getRepository().getNumberPrefixById(
                structProject.getLong("otclassify.id"));
        String customOrgTeamEntityName = CustomStructHelper.getCustomOrgTeamEntityName(numberPrefix);
        OperationResult result = OperationServiceHelper.executeOperate(
                "ot_his_newsave", customOrgTeamEntityName,
                orgTeams.toArray(new DynamicObject[0]), OperateOption.create());
        IFormView formView = this.getView();
        if (result.isSuccess()) {
            // 刷新父页面树结构
            IFormView parentView = formView.getParentView();
            // The parent page is refreshed only when it is a ListView; the form closes on success
            // either way.
            if (parentView instanceof ListView) {
                IListView listView = (IListView) parentView;
                ITreeListView treeListView = listView.getTreeListView();
                treeListView.focusRootNode();
                IPageCache pageCache = parentView.getPageCache();
                // The cached root and struct long-number entries are removed and
                // treeConditionChanged is set before refresh() is called.
                TreeTemplateHelper.removeRootAndStructLongNumberCache(pageCache);
                pageCache.put("treeConditionChanged", "true");
                treeListView.refresh();
                listView.invokeOperation("refresh");
                // 提示保存成功
                String opDescription = ResManager.loadKDString("保存成功。",
                        "CustomOrgTeamAddByOrgEditPlugin_0", "hrmp-haos-formplugin");
                listView.showSuccessNotification(opDescription);
                // Sends the list view's queued actions with this form's response, so the parent
                // page gets the refresh and the success notice.
                formView.sendFormAction(listView);
                OperateLogUtil.addOperateLog("haos_cusotaddbyorg",
                        ResManager.loadKDString("保存", "GenMetaDataHelper_0", "hrmp-haos-business"),
                        opDescription);
            }
            // 不弹确认框直接关闭页面
            IPageCache pageCache = formView.getPageCache();
            // Because this flag is set, the close below skips the unsaved-changes prompt in
            // beforeClosed.
            pageCache.put("close_confirmed_cache_key", "true");
            pageCache.remove("struct_project_date");
            formView.close();
        } else {
            // On failure the result is shown and the form stays open with its changes.
            formView.showOperationResult(result);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        super.beforeClosed(evt);

        // 判断生效日期是否变化
        IFormView formView = this.getView();
        IPageCache pageCache = formView.getPageCache();
        String closeConfirmed = pageCache.get("close_confirmed_cache_key");
        // This flag is set by a Yes on the close prompt or after a successful save.
        if (HRStringUtils.equals(closeConfirmed, "true")) {
            // 无需再次确认
            return;
        }
        String dateChg = pageCache.get("struct_project_date");
        CustomStructTreeView customStructTreeView = this.getCustomStructTreeView(false);
        List<OtherStructVO> otherStructVos = customStructTreeView.getOtherStructList();
        // Counts as changed when bsed was edited or the right tree has any pending VO; the close
        // is cancelled and the prompt is shown, and a Yes returns through confirmCallBack with id
        // continue_close.
        if (HRStringUtils.isNotEmpty(dateChg) || !CollectionUtils.isEmpty(otherStructVos)) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_close", this);
            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                    ResManager.loadKDString("返回编辑", "HRBaseDataCommonBillEdit_0", "hrmp-hbp-formplugin"));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                    ResManager.loadKDString("直接退出", "HRBaseDataCommonBillEdit_1", "hrmp-hbp-formplugin"));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            String msg = MessageFormat.format(
                    ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？{0}若不保存，将丢失这些更改。",
                            "HRBaseDataCommonBillEdit_2", "hrmp-hbp-formplugin"),
                    System.lineSeparator());
            formView.showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
            evt.setCancel(Boolean.TRUE);
        }
    }

    @Override
    public void treeNodeDragged(TreeNodeDragEvent treeNodeDragEvent) {
        // Node ids are cast to String before the move is passed to the tree wrapper.
        String nodeId = (String) treeNodeDragEvent.getNodeId();
        String toParentId = (String) treeNodeDragEvent.getToParentId();
        CustomStructTreeView otherStructTreeView = this.getCustomStructTreeView(false);
        otherStructTreeView.treeNodeDragged(nodeId, toParentId);
    }

    /**
     * Defaults bsed to today, or to the project's effdt when structproject is set and its enable
     * field equals "10".
     */
    private void setStructProjectEffDate() {
        IDataModel dataModel = this.getModel();
        DynamicObject dynamicObject = dataModel.getDataEntity().getDynamicObject("structproject");
        Date date = HRDateTimeUtils.getNowDate();
        if (dynamicObject != null && HRStringUtils.equals("10", dynamicObject.getString("enable"))) {
            date = dynamicObject.getDate("effdt");
        }
        dataModel.setValue("bsed", date);
    }

    /**
     * 校验右树是否已选择要移除的组织，未选择时给出提示
     */
    private boolean checkDelete(CustomStructTreeView customStructTreeView) {
        // Reads the selected nodes from the right tree only; the left tree's selection has no
        // effect on removal.
        List<Map<String, Object>> selectedList = customStructTreeView.getTreeView().getTreeState().getSelectedNodes();
        if (CollectionUtils.isEmpty(selectedList)) {
            this.getView().showTipNotification(ResManager.loadKDString("请从右树选择需要移除的组织。",
                    "OtherStructDetailEditPlugin_0", "hrmp-haos-formplugin"));
            return true;
        }
        return false;
    }

    /**
     * Returns true to block the add. This happens when nothing is selected on the left, when there
     * is no root yet and more than one left node is selected (three selected gives a tip showing
     * 3), or when a root exists and the right selection is not exactly one node. Otherwise
     * checkPerm decides.
     */
    private boolean checkAdd(CustomStructTreeView customStructTreeView, TreeView orgTreeView) {
        List<String> srcSelectedList = orgTreeView.getTreeState().getSelectedNodeId();
        IFormView formView = this.getView();
        if (CollectionUtils.isEmpty(srcSelectedList)) {
            formView.showTipNotification(ResManager.loadKDString("请从左树选择要添加的组织。",
                    "OtherStructDetailEditPlugin_3", "hrmp-haos-formplugin"));
            return true;
        }
        // 校验目标父级组织
        if (customStructTreeView.getRootNode() == null) {
            if (srcSelectedList.size() > 1) {
                formView.showTipNotification(
                        ResManager.loadKDString("请先从左树选择一个组织添加为根组织，当前已选数量：%s。",
                                "OtherStructDetailEditPlugin_2", "hrmp-haos-formplugin", srcSelectedList.size()));
                return true;
            }
        } else {
            List<String> targetSelectedList = customStructTreeView.getTreeView().getTreeState().getSelectedNodeId();
            if (CollectionUtils.isEmpty(targetSelectedList)) {
                formView.showTipNotification(ResManager.loadKDString("请从右树选择一个组织作为上级组织。",
                        "OtherStructDetailEditPlugin_4", "hrmp-haos-formplugin"));
                return true;
            } else if (targetSelectedList.size() > 1) {
                formView.showTipNotification(
                        ResManager.loadKDString("请从右树选择一个组织作为上级组织，当前已选数量：%s。",
                                "OtherStructDetailEditPlugin_5", "hrmp-haos-formplugin", targetSelectedList.size()));
                return true;
            }
        }
        return customStructTreeView.checkPerm(srcSelectedList);
    }


    /**
     * 添加组织搜索框监听
     */
    private void addSearchControlListener() {
        // Enter with empty text is ignored on both search boxes; otherwise only the matching tree
        // is searched.
        Search search = (Search) this.getControl("searchap");
        search.addEnterListener(searchEnterEvt -> {
            String searchText = searchEnterEvt.getText();
            if (!HRStringUtils.isEmpty(searchText)) {
                CustomOrgStructTreeView orgStructTreeView = this.getOrgStructTreeView(false);
                orgStructTreeView.search(searchText);
            }
        });
        Search otherSearch = (Search) this.getControl("othersearch");
        otherSearch.addEnterListener(searchEnterEvt -> {
            String searchText = searchEnterEvt.getText();
            if (!HRStringUtils.isEmpty(searchText)) {
                CustomStructTreeView customStructTreeView = this.getCustomStructTreeView(false);
                customStructTreeView.search(searchText);
            }
        });
    }

    /**
     * Queues one client action for the given control key with labelShowType set to 1.
     */
    private void addLabelShowTypeAction(String value) {
        IClientViewProxy service = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> map = new HashMap<>(2);
        map.put("key", value);
        map.put("labelShowType", 1);
        service.addAction("u", map);
    }

    /**
     * Shared by the direct path in beforeClick and by the btn_delnode confirm callback.
     */
    private void deleteNodes(CustomStructTreeView customStructTreeView) {
        customStructTreeView.deleteNodes();
    }

    /**
     * Updates the named tree's control metadata with the checkbox value and with cpn fixed to
     * false.
     */
    private void setCcn(boolean flag, String name) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("ccn", flag);
        map.put("cpn", Boolean.FALSE);
        this.getView().updateControlMetadata(name, map);
    }

    /**
     * isInitTree is true only on the calls from beforeBindData; later calls wrap the tree that is
     * already loaded.
     */
    private CustomOrgStructTreeView getOrgStructTreeView(boolean isInitTree) {
        String permEntityNumber = getPermEntityNumber();
        return new CustomOrgStructTreeView((TreeView) this.getControl("org_tree"), isInitTree, permEntityNumber);
    }

    /**
     * The entity number and project id come from the show parameters each time; structproject is
     * cast straight to Long.
     */
    private CustomStructTreeView getCustomStructTreeView(boolean isInitTree) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String permEntityNumber = (String) formShowParameter.getCustomParam("entitytype.number");
        Long structProjectId = (Long) formShowParameter.getCustomParam("structproject");
        return new CustomStructTreeView((TreeView) this.getControl("other_tree"), isInitTree, permEntityNumber,
                structProjectId);
    }

    /**
     * The left tree and the save permission check both use this entity number.
     */
    private String getPermEntityNumber() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return (String) formShowParameter.getCustomParam("entitytype.number");
    }
}
