/*
 * Drives a report page whose administrative-organization tree decides which organizations the
 * report queries: the selected node, optionally with its descendants, becomes the "orgIds" custom
 * query parameter and the view is refreshed. beforeBindData builds the tree from a root node,
 * which is cached as JSON in the page cache, plus its first level of children, and deeper levels
 * load on demand through queryTreeNodeChildren. Child queries are narrowed by data status and
 * enable state and, where configured, by structure project and by the user's organization
 * permission, which is fetched from the HRCS data-permission service each time it is needed.
 * Page-cache keys carry state between requests, such as the include-child flag, the show-disabled
 * choice and pending name-search matches.
 */
package kd.hr.haos.formplugin.web.adminorg.report;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.tree.TreeNodeLabel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.haos.formplugin.web.adminorg.util.TreeNodeNameSetter;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.QueryEntityServiceHelper;
import kd.hr.hbp.business.servicehelper.org.TreeTemplateHelper;
import kd.hr.hbp.business.servicehelper.org.util.OrgTreeUtils;
import kd.hr.hbp.business.util.OrgServiceUtil;
import kd.hr.hbp.common.constants.org.OrgTreeDynEnum;
import kd.hr.hbp.common.constants.org.TreeTemplateConstants;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.AuthorizedStructResult;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;
import kd.hr.hbp.formplugin.web.org.structproject.StructProjectCapable;
import kd.hr.hbp.formplugin.web.org.structproject.imp.AdminOrgSpProcessor;

public class AbstractReportPlugin extends AbstractReportFormPlugin implements TreeNodeQueryListener, TreeNodeClickListener, BeforeF7SelectListener {

    /**
     * Key of the tree control; several methods look the control up again by the same literal
     * "treeviewap" instead of using this constant or the treeView field.
     */
    private static final String KEY_TREEVIEW = "treeviewap";

    /**
     * 组织树模型
     */
    private OrgTreeModel orgTreeModel;

    /**
     * 当前树的根节点
     */
    private TreeNode rootNode;

    /**
     * 根节点查询字段
     */
    private static final String CUR_TREE_ROOT_STRUCT_FIELDS = "adminorg.id id, adminorg.boid boid,adminorg.name name, structlongnumber, " +
            "adminorg.enable enable,adminorg.tobedisableflag tobedisableflag";

    /**
     * Columns for child-level queries on the structure entity; the aliases id, boid, name,
     * parentorg, isleaf, structlongnumber, enable and tobedisableflag are exactly the names
     * encapsulationTreeMap and searchCurTreeNode read back.
     */
    private static final String CUR_SUB_TREE_STRUCT_FIELDS = "adminorg.id id, adminorg.boid boid, adminorg.name name, parentorg.id parentorg, " +
            "structlongnumber, isleaf, adminorg.enable enable,adminorg.tobedisableflag tobedisableflag";

    /**
     * Column list for the main organization entity, used only by queryCurTreeViewDynamicCollection
     * on a current (non-history) admin structure-project tree; isleaf is selected as an empty
     * literal because setOrgLeaf fills it in afterwards.
     */
    private static final String CUR_SUB_TREE_FIELDS = " id, boid , name , parentorg,'' isleaf, structlongnumber, enable, tobedisableflag";

    /**
     * Long numbers of all organizations under the tree filter, loaded by
     * getAllPermissionStructNumbers while the list is empty and then reused by later
     * full-permission child queries on this plugin instance.
     */
    private List<String> allPermLongNumberList;

    /**
     * Holds the last filter built by getDataStatusAndBSedFilter; each call creates a new instance,
     * so a caller that extends the returned filter does not change the next one.
     */
    private QFilter dataStatusAndBSedFilter;

    /**
     * Same pattern for getOrgEnableFilter: rebuilt on each call from the current show-disabled
     * choice.
     */
    private QFilter orgEnableFilter;

    /**
     * One-shot page-cache flag: queryTreeNodeChildrenByStructNumbers sets it to "true" before
     * asking the tree to load nodes found by search, and getCurrentChildFilter reads and removes
     * it, so only the next child query switches to the structure-number filter.
     */
    public static final String SELECT_ALL_TREENODE = "select_all_treenode";

    /**
     * Order-by used to sort sort-code rows and, on the main-entity path, the child query itself.
     */
    String subTreeOrderBys = "sortcode";

    /**
     * Serves both as the checkbox field key and as the page-cache key under which propertyChanged
     * stores the checkbox value for treeNodeClick to read.
     */
    private static final String CHK_INCLUDE_CHILD = "chkincludechild";

    /**
     * Property used in structure-number filters; initialize picks it by history mode, but
     * queryTreeNodeChildrenByStructNumbers and getCurrentChildFilter set it back to
     * "adminorg.structnumber" whenever the tree is not the admin structure-project tree.
     */
    private String orgStructNumberProperty = "adminorg.structnumber";

    /**
     * Adds company-level suffixes to node names and prepares rows for the query date; used only
     * when the tree is not the admin structure-project tree.
     */
    private TreeNodeNameSetter treeNodeNameSetter;
    private TreeView treeView;

    /**
     * Memoized show-disabled choice; null means not yet read from the page cache. closedCallBack
     * assigns it directly before rebuilding, so the new choice applies before it is written back
     * to the cache.
     */
    private Boolean isShowDisable = null;

    public static final String PARENT_ORG = "parentorg";
    /**
     * 架构项目模型
     */
    private StructProjectCapable structProjectCapable;

    /**
     * Sends a client action that sets labelShowType 1 on the tree control, loads the tree model
     * and stores the tree control in the field that init, the listeners and the click handlers
     * use. History trees filter on the entry property "adminorg.structnumber", current trees on
     * the entity's own "structnumber".
     */
    @Override
    public void initialize() {
        super.initialize();
        IClientViewProxy service = getView().getService(IClientViewProxy.class);
        Map<String, Object> hashMap = new HashMap<>();
        hashMap.put("key", KEY_TREEVIEW);
        hashMap.put("labelShowType", 1);
        service.addAction("u", hashMap);
        this.orgTreeModel = getOrgTreeModel();
        treeView = getControl(KEY_TREEVIEW);

        if (this.orgTreeModel.isHisTree()) {
            this.orgStructNumberProperty = "adminorg.structnumber";
        } else {
            this.orgStructNumberProperty = "structnumber";
        }
        this.treeNodeNameSetter = new TreeNodeNameSetter();
    }

    /**
     * The processor is created only while the field is still null, then bound to the current view
     * and given its two callbacks.
     */
    @Override
    public void setView(IFormView formView) {
        super.setView(formView);

        if (structProjectCapable == null) {
            structProjectCapable = new AdminOrgSpProcessor();
        }

        structProjectCapable.wrapView(getView());
        // Evaluated by the processor when it needs the data-permission property: a list opened in
        // lookup mode gets null, any other view gets getListPermProKey, which is "boid" unless
        // overridden.
        structProjectCapable.setPropKeySupplier(() -> {
            if (getView().getFormShowParameter() instanceof ListShowParameter &&
                    ((ListShowParameter) getView().getFormShowParameter()).isLookUp()) {
                return null;
            }

            return getListPermProKey();
        });

        // getPermStructProject returns null here, so the processor receives no project permissions
        // unless a subclass overrides it.
        structProjectCapable.setGetStructProjectPerm(this::getPermStructProject);
    }

    /**
     * 数据权限prop属性值
     */
    protected String getListPermProKey() {
        return "boid";
    }

    /**
     * 新建数据后设置默认架构项目
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs only when structure-project coding is enabled; the finish flag goes into the page
        // cache only after the default project has been set and its id cached.
        if (structProjectCapable.enableStructProjectCode()) {
            setDefaultStructProject();
            markStructProjectInitFinish();
        }
    }

    private void setDefaultStructProject() {
        // Skipped when the form has no structproject field, so such forms get neither a default
        // project nor cached permission ids.
        if (hasStructProjectControl()) {
            getModel().setValue("structproject", structProjectCapable.getStructProject());

            // 缓存当前架构项目用于权限计算
            cacheStructProject4perm();
        }
    }

    public final boolean hasStructProjectControl() {
        return getModel().getProperty("structproject") != null;
    }

    private void cacheStructProject4perm() {
        // Stored as a one-element JSON array of the project id string under
        // "tree_perm_structprojectids".
        List<String> list = new ArrayList<>();
        list.add(structProjectCapable.getStructProject().getString("id"));
        getView().getPageCache().put("tree_perm_structprojectids", SerializationUtils.toJsonString(list));
    }

    private void markStructProjectInitFinish() {
        getPageCache().put("struct_project_init_finish", "true");
    }

    /**
     * 获取当前用户的架构项目权限
     */
    protected AuthorizedStructResult getPermStructProject() {
        // Default of null; subclasses override it to give the processor the user's
        // structure-project permissions.
        return null;
    }

    /**
     * Reacts to two fields: toggling include-child re-runs the click logic for the focused node,
     * and changing the structure project rebuilds the whole tree and reloads the report for the
     * new root.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        String propertyName = changedArgs.getProperty().getName();
        if (CHK_INCLUDE_CHILD.equals(propertyName)) {
            //刷新列表
            Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
            // The new value must reach the page cache before treeNodeClick runs, because
            // treeNodeClick reads the flag from the cache, not from the model.
            getView().getPageCache().put(CHK_INCLUDE_CHILD, String.valueOf((Boolean) changedArgs.getChangeSet()[0].getNewValue()));
            // The focused node's id and parent id come from the client tree state and are passed
            // through a synthetic click event.
            this.treeNodeClick(new TreeNodeEvent(this, (String) focusNode.get("parentid"), (String) focusNode.get("id")));
        } else if ("structproject".equals(propertyName)) {
            ChangeData changeData = changedArgs.getChangeSet()[0];
            // Clearing the project is not allowed: the old value is put back and nothing is
            // rebuilt.
            if (changeData.getNewValue() == null) {
                this.getModel().setValue("structproject", changeData.getOldValue());
                return;
            }

            // Order matters: the helper's cache cleanup runs first, the processor switches
            // project, the old nodes are removed, init builds a fresh root, its node and children
            // are pushed to the client, and a synthetic click on the root reloads the report.
            TreeTemplateHelper.removeRootAndStructLongNumberCache(getPageCache());
            structProjectCapable.propertyChanged(changedArgs);
            treeView.deleteAllNodes();
            TreeNode treeNode = init();
            treeView.updateNode(treeNode);
            treeView.updateNodes(treeNode.getChildren());
            treeNodeClick(new TreeNodeEvent(this, treeNode.getParentid(), treeNode.getId()));
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Builds the tree and sets rootNode before data binding, so beforeQuery normally finds
        // rootNode already set.
        init();
    }

    /**
     * Fills orgIds only when nothing has set it yet, for example before any node has been clicked.
     * With full permission, or with the root id among the permitted ids, orgIds is the root id
     * alone; otherwise it is [-1]. A user permitted on ids 200 and 300, with the root id not among
     * them, gets [-1]. setCustomParam replaces the whole custom map.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);

        if (queryParam.getCustomParam().get("orgIds") == null) {
            if (rootNode == null) {
                // rootNode is still null when beforeBindData has not run on this instance, so init
                // builds it here.
                rootNode = init();
            }
            AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub();
            Map<String, Object> param = new HashMap<>();
            if (permOrgResultWithSub.isHasAllOrgPerm()) {
                param.put("orgIds", Collections.singletonList(Long.valueOf(rootNode.getId())));
            } else {
                List<Long> permOrgIds = permOrgResultWithSub.getHasPermOrgsWithSub().stream().map(per -> per.getOrgId()).collect(Collectors.toList());
                if (permOrgIds.contains(Long.valueOf(rootNode.getId()))) {
                    param.put("orgIds", Collections.singletonList(Long.valueOf(rootNode.getId())));
                } else {
                    param.put("orgIds", Collections.singletonList(-1L));
                }
            }
            queryParam.setCustomParam(param);
        }
    }

    /**
     * Reloads the tree model, rebuilds the root with its first level and adds it to the tree
     * control; it focuses the root only when nothing is focused, so an existing focus is not
     * moved. A root without children becomes a leaf with null children.
     */
    private TreeNode init() {
        this.orgTreeModel = getOrgTreeModel();
        this.rootNode = initAllOrgTree();
        treeView.addNode(rootNode);

        if (treeView.getTreeState().getFocusNode() == null) {
            treeView.focusNode(rootNode);
        }

        if (CollectionUtils.isEmpty(this.rootNode.getChildren())) {
            this.rootNode.setLeaf(true);
            this.rootNode.setChildren(null);
        }

        return rootNode;
    }

    /**
     * 获取树仓库模型
     * 此处只是个默认实现，不同树有不同的树仓库模型
     */
    protected OrgTreeModel getOrgTreeModel() {
        // Default model built from the admin structure entity and the admin main entity with three
        // boolean options; subclasses can return a different model.
        return new OrgTreeModel(OrgTreeDynEnum.ADMIN_STRUCT.getDynEntity(), OrgTreeDynEnum.ADMIN_MAIN_ENTITY.getDynEntity(),
                Boolean.FALSE, Boolean.TRUE, Boolean.FALSE);
    }

    /**
     * Only the org_tree_filter control opens the show-disabled dialog; its key becomes the
     * close-callback action id that closedCallBack checks.
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("org_tree_filter".equals(control.getKey())) {
            CloseCallBack closeCallBack = new CloseCallBack(this, control.getKey());
            this.showAdminOrgTreeFilterDialog(closeCallBack, control.getKey());
        }
    }

    /**
     * Floating dialog anchored right-centre on the clicked control, 140 by 50 px, seeded with the
     * show-disabled value cached under "chkshowdisable" plus the control key, which is null until
     * the first change.
     */
    private void showAdminOrgTreeFilterDialog(CloseCallBack closeCallBack, String key) {
        FormShowParameter formShowParameter = new FormShowParameter();
        OpenStyle openStyle = formShowParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Floating);
        openStyle.setFloatingDirection(FloatingDirection.RightCenter);
        openStyle.setTargetKey(key);
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("140px");
        cssValue.setHeight("50px");
        openStyle.setInlineStyleCss(cssValue);
        formShowParameter.setFormId("haos_reportorgtreefilter");
        formShowParameter.setCaption(ResManager.loadKDString("显示禁用", "AbstractReportPlugin_0",
                "hrmp-haos-formplugin", new Object[0]));
        formShowParameter.setCloseCallBack(closeCallBack);
        String chkShowDisable = (String) this.getPageCache().get("chkshowdisable" + key);
        formShowParameter.setCustomParam("chkshowdisable", chkShowDisable);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void registerListener(EventObject e) {
        addlistener();
    }

    /**
     * Needs treeView, which initialize sets, and expects a "searchap" control on the form.
     */
    private void addlistener() {
        // 查询树节点事件监听
        treeView.addTreeNodeQueryListener(this);
        // 树节点点击事件
        treeView.addTreeNodeClickListener(this);
        // 单击事件监听
        addClickListeners("org_tree_filter");
        // 勾选包含下级单击事件监听
        addClickListeners(CHK_INCLUDE_CHILD);
        // The structproject F7 listener is added only when the form has that field.
        BasedataEdit structProjectBdEdit = getControl("structproject");
        if (structProjectBdEdit != null) {
            structProjectBdEdit.addBeforeF7SelectListener(this);
        }
        //树搜索框回车事件监听
        Search search = this.getControl("searchap");
        // 搜索监听
        search.addEnterListener(searchEnterEvt -> {
            // Blank text is ignored; otherwise the search starts from the current root.
            String searchText = searchEnterEvt.getText();
            if (!HRStringUtils.isEmpty(searchText)) {
                searchFromLazyOrgTree(searchText, this.rootNode);
            }
        });
    }

    /**
     * Handles the show-disabled dialog. The new value is read from this view's show-parameter
     * custom param "chkshowdisable", with null counting as "false", and compared with the cached
     * value, with empty counting as "false". Only a real change updates the memoized flag,
     * rebuilds the tree with the new enable filters and writes the value under
     * "chkshowdisableorg_tree_filter", the key isShowDisable reads.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("org_tree_filter".equals(actionId)) {
            Boolean checkShowDisable = (Boolean) this.getView().getFormShowParameter().getCustomParam("chkshowdisable");
            String checkShowDisableStr = checkShowDisable != null ? String.valueOf(checkShowDisable) : "false";
            String oldCheckShowDisableStr = (String) this.getPageCache().get("chkshowdisable" + actionId);
            oldCheckShowDisableStr = HRStringUtils.isEmpty(oldCheckShowDisableStr) ? "false" : oldCheckShowDisableStr;
            if (!oldCheckShowDisableStr.equals(checkShowDisableStr)) {
                // Must be set before init so that the filters built during the rebuild see the new
                // choice.
                this.isShowDisable = Boolean.valueOf(checkShowDisableStr);
                TreeNode treeNode = this.init();
                treeView.updateNode(treeNode);
                treeView.updateNodes(treeNode.getChildren());
                this.getPageCache().put("chkshowdisable" + actionId, String.valueOf(checkShowDisableStr));
            }
        }
    }

    /**
     * Name search over the lazy tree that steps through matches one Enter at a time. The last text
     * is kept in "org_oldSearchText" and unvisited matches in "org_searchNode". Repeating the same
     * text resumes from the cached list, while new text clears it and runs a fresh query, showing
     * a tip when nothing matches. An exhausted cached list ends the search with a success
     * notification.
     */
    public void searchFromLazyOrgTree(String searchText, TreeNode rootNode) {
        TreeView allOrgTreeView = (TreeView) this.getView().getControl("treeviewap");
        this.rootNode = this.initAllOrgTree();
        //懒加载添加根节点
        allOrgTreeView.addNode(rootNode);
        boolean firstSearch = true;
        if (!StringUtils.isBlank(searchText)) {
            List<TreeNode> treeNodes = Lists.newArrayListWithCapacity(16);
            IPageCache pageCache = this.getView().getPageCache();
            String oldSearchText = pageCache.get("org_oldSearchText");
            pageCache.put("org_oldSearchText", searchText);
            //判断是第一次查询还是重新标红
            if (searchText.equals(oldSearchText)) {
                //读取上次搜索结果
                String searchNodesCache = (String) pageCache.get("org_searchNode");
                if (StringUtils.isNotBlank(searchNodesCache)) {
                    treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
                }
            } else {
                pageCache.remove("org_searchNode");
                QFilter structFilter = this.getSearchTreeStructFilter();
                treeNodes = this.searchCurTreeNode(searchText, structFilter);
                // finishSearch returns true only for an empty result, after it has cleared the
                // search cache and shown the no-result tip.
                if (this.finishSearch(treeNodes, true)) {
                    return;
                }
            }
            if (CollectionUtils.isEmpty(treeNodes)) {
                this.finishSearch(treeNodes, false);
            } else {
                this.searchFromLazyOrgTree(treeNodes, firstSearch);
            }
        }
    }

    /**
     * Focuses the first candidate that can be placed on the loaded tree and removes it from the
     * list, so the next Enter moves on. The remaining candidates go back to "org_searchNode", or
     * null once none are left.
     */
    private void searchFromLazyOrgTree(List<TreeNode> treeNodes, boolean firstSearch) {
        IPageCache pageCache = this.getView().getPageCache();
        // The lookup can itself drop candidates that cannot be found, so the list may be shorter
        // on return.
        TreeNode node = this.searchExistsNodeFromLazyOrgTree(treeNodes, 0);
        //说明在根节点中不存在
        if (node == null) {
            // 结束搜索
            this.finishSearch(treeNodes, firstSearch);
        } else {
            //说明搜索成功,指定搜索节点
            this.focusNodeAfterSearch(node);
            treeNodes.remove(0);
        }
        if (ObjectUtils.isEmpty(treeNodes)) {
            pageCache.put("org_searchNode", null);
        } else {
            pageCache.put("org_searchNode", SerializationUtils.toJsonString(treeNodes));
        }
    }

    /**
     * Focuses the node, expands it, then simulates a click through the tree control on the node's
     * parent and id.
     */
    private void focusNodeAfterSearch(TreeNode node) {
        ((TreeView) this.getView().getControl("treeviewap")).focusNode(node);
        ((TreeView) this.getView().getControl("treeviewap")).expand(node.getId());
        ((TreeView) this.getView().getControl("treeviewap")).treeNodeClick(node.getParentid(), node.getId());
    }

    /**
     * Works on the head of the list. If the node's parent is loaded and holds the node, the
     * collapsed ancestors are expanded top-down; otherwise a lazy load along its path is
     * requested. The node is then looked up again, and if it is still missing, it and its
     * descendants are removed and the next candidate is tried. Returns null on an empty list, a
     * null head or a count above 20.
     */
    private TreeNode searchExistsNodeFromLazyOrgTree(List<TreeNode> treeNodes, int recursionCount) {
        if (!CollectionUtils.isEmpty(treeNodes) && recursionCount <= 20) {
            TreeNode node = treeNodes.get(0);
            if (node == null) {
                return null;
            } else {
                //根据上级id遍历是否是懒加载页面存在的节点
                String parentId = node.getParentid();
                TreeNode parentNode = OrgTreeUtils.getNode(this.rootNode, parentId);
                if (OrgTreeUtils.isChildNode(parentNode, node)) {
                    //懒加载树包含当前节点,判断父节点是否展开,没有展开的话,展开
                    Set<String> loopController = Sets.newHashSetWithExpectedSize(16);
                    List<String> expendIds = Lists.newArrayListWithCapacity(16);
                    this.expandParentNode(parentId, loopController, expendIds, 0);

                    // expandParentNode collects ids from the parent upward, so walking the list
                    // backwards expands the highest collapsed ancestor first.
                    for (int i = expendIds.size() - 1; i >= 0; --i) {
                        ((TreeView) this.getView().getControl("treeviewap")).expand(expendIds.get(i));
                    }
                } else {
                    //不包含当前节点,查找当前节点
                    this.queryTreeNodeWithParent(node); //开启异步加载
                }
                // Re-read from the in-memory tree so the returned node is the one attached under
                // rootNode rather than the search result.
                node = OrgTreeUtils.getNode(this.rootNode, node.getId());
                if (node == null) {
                    //node移除当前节点及其下属节点
                    TreeNode removeNode = treeNodes.remove(0);
                    // Descendants share the removed node's long number plus a separator: removing
                    // "A!B" also removes "A!B!C" but keeps "A!BC".
                    String subNodeLongNumber = removeNode.getLongNumber() + "!";
                    List<TreeNode> removeSubNodes = Lists.newArrayList();
                    for (TreeNode subNode : treeNodes) {
                        if (subNode.getLongNumber() != null && subNode.getLongNumber().startsWith(subNodeLongNumber)) {
                            removeSubNodes.add(subNode);
                        }
                    }
                    treeNodes.removeAll(removeSubNodes);
                    return this.searchExistsNodeFromLazyOrgTree(treeNodes, recursionCount);
                } else {
                    return node;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * 当前树待加载的节点不在树上时，异步查询当前节点并刷新到树
     */
    private void queryTreeNodeWithParent(TreeNode node) {
        // Requests loading of the path to a node missing from the tree. With the virtual parent
        // node "999999999" focused, the load starts at the first long-number segment and
        // layerCount is the number of separators, so "01!02!03" gives "01" and 2. Otherwise, with
        // root long-number length R and level length L, the load starts at the last segment of the
        // first R+L characters, and layerCount is (length − (R+L)) / L.
        TreeView treeView = (TreeView) this.getView().getControl("treeviewap");
        Object currentNodeId = treeView.getTreeState().getFocusNodeId();
        String structLongNumber = node.getLongNumber();
        List<String> structNumbers;
        int layerCount;
        String notLoadParentLongNumber;
        if (StringUtils.equals("999999999", currentNodeId.toString())) {
            //当前待加载节点为虚拟节点或者第一层级部门
            String[] splitedStructLongNumber = structLongNumber.split("!");
            layerCount = splitedStructLongNumber.length - 1;
            notLoadParentLongNumber = splitedStructLongNumber[0];
        } else {
            //当前待加载节点为真实节点且非第一层级
            int nextLongNumberLength = this.rootNode.getLongNumber().length() + TreeTemplateConstants.LONG_NUMBER_AND_SPLIT_LENGTH;
            // A long number shorter than R+L cannot lie below the root's first level, so no load
            // is requested.
            if (structLongNumber.length() < nextLongNumberLength) {
                return;
            }

            String newParentStructLongNumber = structLongNumber.substring(0, nextLongNumberLength);
            notLoadParentLongNumber = newParentStructLongNumber.substring(newParentStructLongNumber.lastIndexOf(33) + 1);
            layerCount = (structLongNumber.length() - newParentStructLongNumber.length()) / TreeTemplateConstants.LONG_NUMBER_AND_SPLIT_LENGTH;
        }

        structNumbers = new ArrayList<>();
        structNumbers.add(notLoadParentLongNumber);
        this.getView().getFormShowParameter().setCustomParam("layerCount", layerCount);
        this.queryTreeNodeChildrenByStructNumbers(structNumbers, node);
    }

    /**
     * Fetches the structure rows whose structure number is in the list and sorts them by long
     * number so parents come before children. It then fills their leaf flags and sets the one-shot
     * SELECT_ALL_TREENODE flag before asking the tree to load children along that path.
     */
    private void queryTreeNodeChildrenByStructNumbers(List<String> structNumbers, TreeNode node) {
        if (structNumbers.isEmpty()) {
            return;
        }

        String selectFields = "adminorg.id, adminorg.boid boid, parentorg.id parentorg, structlongnumber, isleaf";
        // Outside the admin structure-project tree, structure-number filters must use the entry
        // property, so the shared field is reset before any child query runs.
        if (!this.isAdminStructProjectTree()) {
            this.orgStructNumberProperty = "adminorg.structnumber";
        }

        QFilter numberFilter = new QFilter("adminorg.structnumber", "in", structNumbers);
        DynamicObjectCollection structDynCols = HRBaseDaoFactory.getInstance(this.orgTreeModel.getEntityName()).queryColl(selectFields,
                new QFilter[]{this.getDataStatusFilter(), numberFilter}, null);
        OrgTreeUtils.sortDynColsOrderBys(structDynCols, "structlongnumber");
        setOrgLeaf(structDynCols, PARENT_ORG);
        getView().getPageCache().put(SELECT_ALL_TREENODE, "true");
        this.lazyCurTreeNodeChildren(structDynCols, node, "adminorg.id", PARENT_ORG);
    }

    /**
     * Requests a child load for each row whose node is absent from the in-memory tree, has no
     * loaded children, or is the parent of the searched node; nodes already present with children
     * are skipped. parentNode is overwritten by the lookup on each row.
     */
    public void lazyCurTreeNodeChildren(DynamicObjectCollection structDynCols, TreeNode node, String nodeIdPropertyName, String parentIdPropertyName) {
        TreeNode parentNode = this.rootNode;
        for (DynamicObject dynamicObject : structDynCols) {
            String orgId = dynamicObject.getString(nodeIdPropertyName);
            //判断要加载的节点是否存在，存在则不加载,根节点一般是存在的
            parentNode = OrgTreeUtils.getNode(this.rootNode, orgId);
            //如果节点不存在或当前要查询的节点是原来最后一个懒加载节点
            if (parentNode == null || ObjectUtils.isEmpty(parentNode.getChildren()) || node.getParentid().equals(orgId)) {
                String parentId = dynamicObject.getString(parentIdPropertyName);
                ((TreeView) this.getView().getControl("treeviewap")).queryTreeNodeChildren(parentId, orgId);
            }
        }

    }

    /**
     * Walks from nodeId toward the root through parent ids, marking each collapsed node as
     * expanded and either expanding it at once (expendIds null) or recording its id. The walk
     * stops at a blank id, a node missing from rootNode, or a node already expanded.
     * loopController receives each visited id.
     */
    private void expandParentNode(String nodeId, Set<String> loopController, List<String> expendIds, int recursionCount) {
        if (recursionCount > 20) {
            return;
        }

        if (!StringUtils.isBlank(nodeId) && loopController != null && this.rootNode != null) {
            //记录已访问的节点
            loopController.add(nodeId);
            TreeNode treeNode = OrgTreeUtils.getNode(this.rootNode, nodeId);
            if (treeNode != null && !treeNode.isExpend()) {
                if (expendIds == null) {
                    ((TreeView) this.getView().getControl("treeviewap")).expand(nodeId);
                } else {
                    expendIds.add(nodeId);
                }
                // The flag is set on the in-memory node, so a later walk over the same path stops
                // here.
                treeNode.setExpend(true);
                this.expandParentNode(treeNode.getParentid(), loopController, expendIds, recursionCount);
            }
        }
    }

    /**
     * With candidates left it returns false and changes nothing. With none it resets the search
     * cache, so the next Enter runs a fresh query even for the same text, and shows M00030 when
     * noResult is true or M00029 otherwise.
     */
    public boolean finishSearch(List<TreeNode> treeNodes, boolean noResult) {
        if (!CollectionUtils.isEmpty(treeNodes)) {
            return false;
        } else {
            this.getView().getPageCache().put("org_searchNode", "");
            this.getView().getPageCache().remove("org_oldSearchText");
            if (noResult) {
                this.getView().showTipNotification(BaseMessage.getMessage("M00030"));
            } else {
                this.getView().showSuccessNotification(BaseMessage.getMessage("M00029"));
            }

            return true;
        }
    }

    /**
     * Finds organizations whose name contains the text within the given structure filter and the
     * tree filter, sets their leaf flags, and returns nodes in sort-code order. That order comes
     * from a second query on the sort-code entity: its rows are sorted by sortcode and matched by
     * their adminorg.id against boid keys, so a match without a sort-code row is left out.
     * Collectors.toMap throws IllegalStateException if two matches share a boid.
     */
    public List<TreeNode> searchCurTreeNode(String searchText, QFilter structFilter) {
        // 查询结果
        List<TreeNode> treeNodes = Lists.newArrayListWithCapacity(16);

        QFilter nameFilter = new QFilter("adminorg.name", "like", "%" + searchText + "%");

        QFilter[] filters = new QFilter[]{nameFilter, structFilter, this.getOrgTreeFilter()};
        // 获取模型对应的动态对象集合
        DynamicObjectCollection dynCol = HRBaseDaoFactory.getInstance(this.orgTreeModel.getEntityName()).queryColl(CUR_SUB_TREE_STRUCT_FIELDS,
                filters, null);
        if (dynCol == null) {
            return treeNodes;
        }
        this.setOrgLeaf(dynCol, PARENT_ORG);
        // 按boid构建映射
        Map<Long, DynamicObject> dynBoMap = dynCol.stream().collect(Collectors.toMap(dyn -> dyn.getLong("boid"), dyn -> dyn));
        // 根据条件查询部门的排序码
        QFilter sortCodeAdminOrgFilter = new QFilter("adminorg.id", "in", dynBoMap.keySet());
        DynamicObjectCollection sortCodeCol =
                HRBaseDaoFactory.getInstance(OrgTreeDynEnum.ADMIN_SORT_CODE.getDynEntity()).queryColl("id,adminorg.id orgId, adminorg.number number,sortcode",
                        new QFilter[]{sortCodeAdminOrgFilter, this.getDataStatusFilter()}, null);
        // 根据sortCode进行排序
        OrgTreeUtils.sortDynColsOrderBys(sortCodeCol, subTreeOrderBys);
        // 最终结果
        List<DynamicObject> dynColList = new ArrayList<>();
        // 循环处理
        for (DynamicObject dyn : sortCodeCol) {
            // 排序码对应的组织id
            long orgId = dyn.getLong("orgId");
            // 获取部门树对象
            DynamicObject treeNodeDyn = dynBoMap.get(orgId);
            if (treeNodeDyn == null)
                continue;
            dynColList.add(treeNodeDyn);
        }

        dynColList.forEach(dynamicObject -> {
            String orgId = dynamicObject.getString("id");
            // Nodes carry the structure row id as id, parentorg as parent id, the long number for
            // the later ancestry checks and the boid as data.
            TreeNode treeNode = new TreeNode(dynamicObject.getString("parentorg"), orgId, dynamicObject.getString("name"));
            treeNode.setLongNumber(dynamicObject.getString("structlongnumber"));
            treeNode.setData(dynamicObject.getString("boid"));
            treeNodes.add(treeNode);
        });
        return treeNodes;
    }

    /**
     * Limits the search to structure numbers below the current root: the long numbers of rows
     * passing the enable and data-status filters are narrowed by OrgTreeUtils to those under
     * rootNode. Returns null when no long numbers are found.
     */
    public QFilter getSearchTreeStructFilter() {
        List<String> structLongNumbers = TreeTemplateHelper.getAllPermissionStructLongNumbers(this.orgTreeModel.getEntityName(), new QFilter[]{this.getOrgEnableFilter(), this.getDataStatusFilter()}, null);
        if (null != structLongNumbers && 0 != structLongNumbers.size()) {
            List<String> allSubStructNumbers = OrgTreeUtils.getAllSubStructNumbers(this.rootNode.getLongNumber(), structLongNumbers, true);
            return new QFilter("adminorg.structnumber", "in", allSubStructNumbers);
        } else {
            return null;
        }
    }

    /**
     * Builds the root on each call from the cached or queried root, opens it and attaches its
     * first-level children. rootNode is assigned before the child query because
     * getCurrentChildFilter can walk ancestors through it, and with rootNode unset that walk would
     * call init.
     */
    public TreeNode initAllOrgTree() {
        /**
         * 当前树的根节点
         */
        final TreeNode rootNode = this.getRootNode();
        this.rootNode = rootNode;
        // 默认展开
        rootNode.setIsOpened(Boolean.TRUE);
        List<TreeNode> childNodes = getChildNodesWrap(rootNode);
        if (!childNodes.isEmpty()) {
            rootNode.addChildren(childNodes);
        }

        return rootNode;
    }

    private List<TreeNode> getChildNodesWrap(TreeNode treeNode) {
        // The placeholder root built when no root row exists has a null id, so it gets an empty
        // list and no query runs.
        if (HRStringUtils.isEmpty(treeNode.getId())) {
            return Lists.newArrayListWithExpectedSize(16);
        }
        List<Map<String, String>> treeView = getTreeViewByParentId(treeNode);
        return buildTreeChildNodes(treeView);
    }

    /**
     * Turns flat rows into a forest: a node whose parent is in the same batch is nested under it,
     * and any other node becomes a top-level result. For rows A (parent P, not in the batch) and B
     * (parent A), the result is [A] with B as A's child. Non-leaf nodes without children get an
     * empty child list from setLazyNodeLeafChildren.
     */
    private List<TreeNode> buildTreeChildNodes(List<Map<String, String>> treeView) {
        List<TreeNode> nodes = new ArrayList<>(16);
        if (treeView != null && treeView.size() > 0) {
            for (Map<String, String> map : treeView) {
                nodes.add(this.genTreeNodeWrap(map));
            }
        }

        List<TreeNode> list = new ArrayList<>();
        if (nodes.size() < 1) {
            return list;
        } else {
            Map<String, TreeNode> dctItems = new HashMap<>(nodes.size());
            for (TreeNode node : nodes) {
                dctItems.put(node.getId(), node);
            }

            for (TreeNode node : nodes) {
                TreeNode parentNode = dctItems.get(node.getParentid());
                if (parentNode != null) {
                    if (parentNode.getChildren() == null) {
                        parentNode.addChildren(new ArrayList<>());
                    }

                    parentNode.getChildren().add(node);
                } else {
                    list.add(node);
                }

                this.setLazyNodeLeafChildren(node);
            }

            return list;
        }
    }

    /**
     * A map without an id yields a node with only its parent id. Otherwise name, long number, leaf
     * flag ("1" means leaf) and boid are copied. setLabelPara runs after resetOrgNameByEnableInfo
     * and clears the label list, so the labels left are the disabled or pending ones it adds; the
     * company suffix already added to the text stays.
     */
    private TreeNode genTreeNodeWrap(Map<String, String> map) {
        TreeNode node = new TreeNode();
        node.setParentid((String) map.get("parent"));
        String nodeId = (String) map.get("id");
        if (StringUtils.isBlank(nodeId)) {
            return node;
        } else {
            node.setId(nodeId);
            node.setText(map.get("name"));
            resetOrgNameByEnableInfo(node, map);
            node.setLongNumber((String) map.get("longnumber"));
            boolean isLeaf = "1".equals(map.get("isleaf"));
            node.setLeaf(isLeaf);
            node.setData(map.get("boid"));
            this.setLabelPara(node, (String) map.get("enable"), map.get("tobedisableflag"));
            return node;
        }
    }

    /**
     * Replaces the node's labels: enable "0" gives the grey disabled label; otherwise a
     * tobedisableflag of "1" or "true" gives the orange pending label. An "isvirtualorg" of "true"
     * adds the blue virtual label; maps from encapsulationTreeMap have no such key, so it reads as
     * "false". Outside the admin structure-project tree, a non-empty company suffix from
     * TreeNodeNameSetter is appended in full-width parentheses.
     */
    protected void resetOrgNameByEnableInfo(TreeNode node, Map<String, String> nodeMap) {
        if (node != null && nodeMap != null) {
            String enable = nodeMap.get("enable");
            node.getLabelPara().clear();
            List<TreeNodeLabel> labelParaList = new ArrayList(0);
            String tobedisableflag = nodeMap.get("tobedisableflag");
            TreeNodeLabel treeNodeLabel;
            if ("0".equals(enable)) {
                treeNodeLabel = new TreeNodeLabel(ResManager.loadKDString("已停用", "AdminOrgTreeListTemplate_1",
                        "hrmp-hbp-formplugin", new Object[0]), "#999999");
                labelParaList.add(treeNodeLabel);
            } else if ("1".equals(tobedisableflag) || "true".equals(tobedisableflag)) {
                treeNodeLabel = new TreeNodeLabel(ResManager.loadKDString("待停用", "AdminOrgTreeListTemplate_2",
                        "hrmp-hbp-formplugin", new Object[0]), "#FF991C");
                labelParaList.add(treeNodeLabel);
            }

            String isVirtualOrg = nodeMap.getOrDefault("isvirtualorg", Boolean.FALSE.toString());
            if (HRStringUtils.equals(isVirtualOrg, Boolean.TRUE.toString())) {
                treeNodeLabel = new TreeNodeLabel(ResManager.loadKDString("虚拟组织",
                        "AdminOrgTreeListTemplate_3", "hrmp-hbp-formplugin", new Object[0]), "#55A0F5");
                labelParaList.add(treeNodeLabel);
            }

            if (!CollectionUtils.isEmpty(labelParaList)) {
                node.setLabelPara(labelParaList);
            }

            if (!isAdminStructProjectTree()) {
                // 公司层级后缀
                String companyName = treeNodeNameSetter.createCompanySuffix(nodeMap);
                if (HRStringUtils.isNotEmpty(companyName)) {
                    node.setText(String.format("%s（%s）", node.getText(), companyName));
                }
            }
        }
    }

    /**
     * Stricter label rule than resetOrgNameByEnableInfo: disabled when enable is "0", otherwise
     * pending only when tobedisableflag is exactly "true", not "1". When neither applies, the node
     * is left with no labels.
     */
    private void setLabelPara(TreeNode node, String enable, String tobedisableflag) {
        node.getLabelPara().clear();
        List<TreeNodeLabel> labelParaList = new ArrayList(0);
        TreeNodeLabel treeNodeLabel;
        if ("0".equals(enable)) {
            treeNodeLabel = new TreeNodeLabel(ResManager.loadKDString("已停用", "AbstractReportPlugin_1",
                    "hrmp-haos-formplugin", new Object[0]), "#999999");
            labelParaList.add(treeNodeLabel);
        } else if (HRStringUtils.equals("true", tobedisableflag)) {
            treeNodeLabel = new TreeNodeLabel(ResManager.loadKDString("待停用", "AbstractReportPlugin_2",
                    "hrmp-haos-formplugin", new Object[0]), "#FF991C");
            labelParaList.add(treeNodeLabel);
        }

        if (!CollectionUtils.isEmpty(labelParaList)) {
            node.setLabelPara(labelParaList);
        }

    }

    /**
     * Leaves keep null children and non-leaves get an empty list; init does the reverse for a
     * childless root by making it a leaf with null children.
     */
    private void setLazyNodeLeafChildren(TreeNode node) {
        if (node == null) {
            return;
        }
        if (!node.isLeaf() && node.getChildren() == null) {
            node.addChildren(new ArrayList(0));
        }
    }

    public List<Map<String, String>> getTreeViewByParentId(TreeNode treeNode) {
        DynamicObjectCollection dyColl = getTreeViewCollection(treeNode);
        return encapsulationTreeMap(dyColl);
    }

    /**
     * Converts rows into string maps keyed id, boid, name, enable, parent, isleaf ("1" or "0"),
     * longnumber and tobedisableflag, which is empty when the row lacks that property. Outside the
     * admin structure-project tree the name setter first prepares the rows for the query date,
     * even when the collection is empty or null.
     */
    public List<Map<String, String>> encapsulationTreeMap(DynamicObjectCollection dyColl) {
        if (!this.isAdminStructProjectTree()) {
            treeNodeNameSetter.beforeEncapsulationTreeMap(dyColl, getDateParam());
        }
        List<Map<String, String>> list = Lists.newArrayList();
        if (CollectionUtils.isEmpty(dyColl)) {
            return list;
        }
        for (DynamicObject dyn : dyColl) {
            Map<String, String> map = Maps.newHashMap();
            map.put("id", dyn.getString("id"));
            map.put("boid", dyn.getString("boid"));
            map.put("name", dyn.getString("name"));
            map.put("enable", dyn.getString("enable"));
            map.put("parent", dyn.getString("parentorg"));
            String isLeaf = dyn.getBoolean("isleaf") ? "1" : "0";
            map.put("isleaf", isLeaf);
            map.put("longnumber", dyn.getString("structlongnumber"));
            map.put("tobedisableflag", dyn.containsProperty("tobedisableflag") ? dyn.getString("tobedisableflag") : "");
            list.add(map);
        }

        return list;
    }

    /**
     * Returns null for a null node. Otherwise it queries the children of a node whose id must be
     * numeric, combining the common business filter with the permission-aware child filter, then
     * fills leaf flags from a follow-up child query.
     */
    private DynamicObjectCollection getTreeViewCollection(TreeNode currentNode) {
        if (currentNode == null) {
            return null;
        } else {
            // 获取当前节点的长编码字符串
            String currentStructLongNumber = currentNode.getLongNumber();
            // 以长编码开始进行筛选
            QFilter treeViewStructNumberFilter = getCurrentChildFilter(currentStructLongNumber, Long.valueOf(currentNode.getId()));

            DynamicObjectCollection treeViewDynObjColl = queryCurTreeViewDynamicCollection(new QFilter[]{
                    this.getCurTreeBizCommonQFilter(), treeViewStructNumberFilter});

            //设置叶子属性
            this.setOrgLeaf(treeViewDynObjColl, "parentorg");

            return treeViewDynObjColl;
        }
    }

    /**
     * Chooses how the children of one node are filtered. After a search load (flag "true") it
     * filters by structure numbers below the node. Without tree permission filtering, or with full
     * permission, parentorg alone decides. Otherwise a child must have the node as parentorg and
     * be a permitted org or lie on the path to one; if none qualify it returns 1 != 1, which
     * matches no rows.
     */
    public QFilter getCurrentChildFilter(String currentStructLongNumber, Long currentOrgId) {
        String selectAll = getView().getPageCache().get(SELECT_ALL_TREENODE);
        // Removing the flag at once keeps it one-shot even when this call takes another branch.
        getView().getPageCache().remove(SELECT_ALL_TREENODE);
        if (!this.isAdminStructProjectTree()) {
            this.orgStructNumberProperty = "adminorg.structnumber";
        }
        if (HRStringUtils.equals(selectAll, "true")) {
            return this.getTreeViewStructNumberFilter(currentStructLongNumber);
        } else if (!this.isAdminStructProjectTree()) {
            this.orgStructNumberProperty = "adminorg.structnumber";
        }
        if (orgTreeModel.isFilterTreePerm() && !getPermOrgResultWithSub().isHasAllOrgPerm()) {
            List<OrgSubInfo> hasPermOrgsWithSub = getPermOrgResultWithSub().getHasPermOrgsWithSub();
            // 收集当前节点及其所有上级节点的id
            Set<Long> parentOrgSet = Sets.newHashSet();
            parentOrgSet.add(currentOrgId);
            getParentTreeNodeIdSet(currentOrgId, parentOrgSet);

            // 当前节点或其上级拥有包含下级的权限时，直接按父id查询
            for (OrgSubInfo orgSubInfo : hasPermOrgsWithSub) {
                // A permitted org with containsSub on the node or any ancestor grants all direct
                // children.
                if (parentOrgSet.contains(orgSubInfo.getOrgId()) && orgSubInfo.isContainsSub()) {
                    return new QFilter("parentorg", "=", currentOrgId);
                }
            }
            List<String> childStructNumbers = Lists.newArrayList();
            List<Long> currentChildIds = Lists.newArrayList();
            // Each permitted org under the node adds the structure number of the direct child that
            // leads to it; the code treats one level as 13 characters, a separator plus a
            // 12-character number. For current "P" and permitted "P!C!D", the difference exceeds
            // 13, so the 12 characters after "P!" give "C". A difference below 13 adds the org's
            // own number, and an org without structure data is collected by id instead.
            for (OrgSubInfo orgSubInfo : hasPermOrgsWithSub) {
                String structNumber = orgSubInfo.getStructNumber();
                String longStructNumber = orgSubInfo.getLongStructNumber();
                if (HRStringUtils.isEmpty(structNumber) || HRStringUtils.isEmpty(longStructNumber)) {
                    currentChildIds.add(orgSubInfo.getOrgId());
                    continue;
                }
                if (!longStructNumber.startsWith(currentStructLongNumber)) {
                    continue;
                }
                if (longStructNumber.length() - currentStructLongNumber.length() == 13) {
                    childStructNumbers.add(structNumber);
                } else if (longStructNumber.length() - currentStructLongNumber.length() > 13) {
                    structNumber = longStructNumber.substring(currentStructLongNumber.length() + 1, currentStructLongNumber.length() + 13);
                    childStructNumbers.add(structNumber);
                } else {
                    childStructNumbers.add(structNumber);
                }
            }
            QFilter qFilter;
            // Structure numbers win over the id list: when both are collected the ids are ignored.
            // Admin structure-project trees filter on "structnumber", others on
            // "adminorg.structnumber", and both add parentorg = current id.
            if (!CollectionUtils.isEmpty(childStructNumbers)) {
                if (this.isAdminStructProjectTree()) {
                    qFilter = new QFilter("structnumber", "in", childStructNumbers);
                } else {
                    qFilter = new QFilter("adminorg.structnumber", "in", childStructNumbers);
                }
                return qFilter.and(new QFilter(PARENT_ORG, "=", currentOrgId));
            } else if (!CollectionUtils.isEmpty(currentChildIds)) {
                qFilter = new QFilter("boid", "in", currentChildIds);
                return qFilter.and(new QFilter(PARENT_ORG, "=", currentOrgId));
            } else {
                return new QFilter("1", "!=", 1);
            }
        } else {
            return new QFilter(PARENT_ORG, "=", currentOrgId);
        }
    }

    /**
     * 获取某个树节点所有上级树节点的id值集合
     */
    private void getParentTreeNodeIdSet(Long treeParentId, Set<Long> parentTreeNodeIdSet) {
        // Adds the ancestor ids of treeParentId by looking each node up in rootNode (search depth
        // 20) and following parent ids until a node is missing or has an empty parent id. Builds
        // the tree through init when rootNode is not yet set.
        if (rootNode == null) {
            rootNode = this.init();
        }

        TreeNode treeNode = rootNode.getTreeNode(String.valueOf(treeParentId), 20);
        if (!Objects.nonNull(treeNode) || !HRStringUtils.isNotEmpty(treeNode.getParentid())) {
            return;
        }
        parentTreeNodeIdSet.add(Long.valueOf(treeNode.getParentid()));
        getParentTreeNodeIdSet(Long.valueOf(treeNode.getParentid()), parentTreeNodeIdSet);
    }

    /**
     * 设置组织是否叶子
     * 只查询所有子组织的父BOID设置叶子
     *
     * @param dynObjCol 树列表派生组织动态对象
     */
    public void setOrgLeaf(DynamicObjectCollection dynObjCol, String dynParentProperty) {
        // Sets isleaf on the rows: rows are keyed by boid, and their children are queried by
        // parent boid, using the history variant when the page cache holds
        // "do_not_have_parent_org_structlongnumber". Children are grouped by dynParentProperty,
        // and a row is a leaf when no child points to it: for rows with boid 10 and 20 and
        // children whose parent is 10, row 10 becomes non-leaf and row 20 a leaf. A null child
        // result marks the rows as leaves. Rows sharing a boid keep only the last one in the map.
        if (dynObjCol == null) {
            return;
        }
        // 将当前节点默认为叶子节点，在查询出所有子节点后在进行一次筛选
        Map<Long, DynamicObject> notLeafDynMap = new HashMap<>(dynObjCol.size());
        for (DynamicObject dyn : dynObjCol) {
            notLeafDynMap.put(dyn.getLong("boid"), dyn);
        }

        // 查询需要设置的叶子
        Map<Long, DynamicObject> queryChildDynMap = getNeedQueryToSetLeafDynMap(notLeafDynMap);
        DynamicObjectCollection childDynCol;

        // 根据结构编码判断缓存里是否有值，从而判断是否是仅历史生效组织
        String doNotHaveParentCache = this.getView().getPageCache().get("do_not_have_parent_org_structlongnumber");
        if (doNotHaveParentCache != null) {
            // 查询出当前树的所有子组织
            childDynCol = getHisChildDynColl(queryChildDynMap.keySet());
        } else {
            // 查询出当前树的所有子组织
            childDynCol = getCurChildDynCol(queryChildDynMap.keySet());
        }

        if (childDynCol == null) {
            for (DynamicObject dyn : notLeafDynMap.values()) {
                dyn.set("isleaf", Boolean.TRUE);
            }
        } else {
            // 按父组织分组
            Map<Long, List<DynamicObject>> curOrgGroupParentCol =
                    childDynCol.stream().collect(Collectors.groupingBy(dyn -> dyn.getLong(dynParentProperty)));
            Set<Map.Entry<Long, DynamicObject>> curOrgColEntry = queryChildDynMap.entrySet();
            for (Map.Entry<Long, DynamicObject> curOrgMap : curOrgColEntry) {
                Long curOrgId = curOrgMap.getKey();
                DynamicObject curOrgDyn = curOrgMap.getValue();
                List<DynamicObject> childDynList = curOrgGroupParentCol.get(curOrgId);
                if (ObjectUtils.isEmpty(childDynList)) {
                    curOrgDyn.set("isleaf", Boolean.TRUE);
                } else {
                    curOrgDyn.set("isleaf", Boolean.FALSE);
                }
            }
        }
    }
    /**
     * 动态对象获取树的子级
     *
     * @param orgBoIdSet       树列表派生组织id
     * @return 树对应机构动态对象集合
     */
    public DynamicObjectCollection getCurChildDynCol(Set<Long> orgBoIdSet) {
        // Returns the children of the given parent boids, with parentorg aliased to the parent's
        // boid, which is what setOrgLeaf groups on. Under restricted permission the permission
        // filter limits them to permitted orgs and their subtrees; otherwise that array slot is
        // null.
        if (ObjectUtils.isEmpty(orgBoIdSet)) {
            return null;
        }
        QFilter structLongNumberAndSubFilter = null;
        AuthorizedOrgResultWithSub permOrgResultWithSub = this.getPermOrgResultWithSub();
        // 判断是否是组织树完的所有权限，如果是，就不用根据结构编码筛选最大组织范围
        if (this.orgTreeModel.isFilterTreePerm()
                && !permOrgResultWithSub.isHasAllOrgPerm()) {
            structLongNumberAndSubFilter =
                    TreeTemplateHelper.getOrgAndSubInPermFilter(this.getPermOrgResultWithSub(), "adminorg.boid");
        }
        QFilter parentBoIdFilter = new QFilter(PARENT_ORG, "in", orgBoIdSet);
        QFilter[] qFilters = new QFilter[] {this.getOrgTreeFilter(), parentBoIdFilter, structLongNumberAndSubFilter};
        return HRBaseDaoFactory.getInstance(this.orgTreeModel.getEntityName()).queryColl("structlongnumber, isleaf,adminorg.boid boid, parentorg.boid parentorg", qFilters,
                null);
    }

    /**
     * 动态对象获取树的子级
     *
     * @param orgBoIdSet       树列表派生组织id
     * @return 树对应机构动态对象集合
     */
    private DynamicObjectCollection getHisChildDynColl(Set<Long> orgBoIdSet) {
        // History variant: under restricted permission with a non-empty permitted list, it first
        // collects the boids that pass the permission filter and then filters the children by that
        // id set; otherwise the slot stays null.
        if (ObjectUtils.isEmpty(orgBoIdSet)) {
            return null;
        }
        QFilter adminOrgBoIdFilter = null;
        AuthorizedOrgResultWithSub permOrgResultWithSub = this.getPermOrgResultWithSub();
        // 判断是否是组织树完的所有权限，如果是，就不用根据结构编码筛选最大组织范围
        if (this.orgTreeModel.isFilterTreePerm()
                && !permOrgResultWithSub.isHasAllOrgPerm() && kd.bos.util.CollectionUtils.isNotEmpty(permOrgResultWithSub.getHasPermOrgsWithSub())) {
            QFilter structLongNumberAndSubFilter =
                    TreeTemplateHelper.getOrgAndSubInPermFilter(this.getPermOrgResultWithSub(), "adminorg.boid");
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(this.orgTreeModel.getEntityName());
            // serviceHelper查询的结构中分录的字段需要用全名，所以这里字段需要使用 adminorg.boid
            DynamicObjectCollection originalDynColl =
                    serviceHelper.queryOriginalCollection("adminorg.boid", structLongNumberAndSubFilter.toArray());
            //  查询有权限数据的BOID
            Set<Long> adminOrgBoIdSet =
                    originalDynColl.stream().map(dyn -> dyn.getLong("adminorg.boid")).collect(Collectors.toSet());
            adminOrgBoIdFilter = new QFilter("adminorg.boid", "in", adminOrgBoIdSet);
        }
        QFilter parentBoIdFilter = new QFilter(PARENT_ORG, "in", orgBoIdSet);
        QFilter[] qFilters = new QFilter[] {this.getOrgTreeFilter(), parentBoIdFilter, adminOrgBoIdFilter};
        return HRBaseDaoFactory.getInstance(this.orgTreeModel.getEntityName()).queryColl("structlongnumber, isleaf,adminorg.boid boid, parentorg.boid parentorg", qFilters,
                null);
    }

    /**
     * 树的叶子只需要查询子级的父BOID即可，
     * 如果有权限控制，则需要只查询传入的有权限的数据
     *
     * @param notLeafDynMap 所有查询出的节点
     * @return 需要查询的节点
     */
    public Map<Long, DynamicObject> getNeedQueryToSetLeafDynMap(Map<Long, DynamicObject> notLeafDynMap) {
        // Picks the rows whose leaf flag must be computed. Each branch copies all given entries
        // keyed by boid, so the result holds the same entries as the input; an empty input gives
        // an empty map.
        Map<Long, DynamicObject> queryChildDynMap = new HashMap<>();
        if (ObjectUtils.isEmpty(notLeafDynMap)) {
            return queryChildDynMap;
        }
        List<DynamicObject> notIsLeafDynList = new ArrayList<>(notLeafDynMap.values());
        // 判断覆盖组织的子代机构，过滤树列表有权限的派生组织的子节点是否是叶子节点
        if (orgTreeModel.isFilterTreePerm() && !this.getPermOrgResultWithSub().isHasAllOrgPerm()) {
        		if ("orgTeam".equals(orgTreeModel.getOrgType())) {
        			queryChildDynMap.putAll(notLeafDynMap);
        		} else {
            for (DynamicObject dyn : notIsLeafDynList) {
                queryChildDynMap.put(dyn.getLong("boid"), dyn);
            }
        		}
        } else {
            queryChildDynMap.putAll(notLeafDynMap);
        }
        return queryChildDynMap;
    }

    /**
     * 动态对象获取树的子级
     *
     * @param qFilters 实体过滤器
     * @return 树对应机构动态对象集合
     */
    public DynamicObjectCollection queryCurTreeViewDynamicCollection(QFilter[] qFilters) {
        // On a current admin structure-project tree it reads children straight from the main
        // entity, ordered by sortcode in the query. Otherwise it reads the structure entity and
        // reorders by a second query on the sort-code entity, matching each sort-code row's
        // adminorg.id against the boid keys. Rows without a sort code are dropped, and duplicate
        // boids make Collectors.toMap throw IllegalStateException.
        if (!this.orgTreeModel.isHisTree() && this.isAdminStructProjectTree()) {
            DynamicObjectCollection dynCol =
                    HRBaseDaoFactory.getInstance((!this.orgTreeModel.isHisTree()) && this.isAdminStructProjectTree() ?
                            this.orgTreeModel.getMainEntityName() : this.orgTreeModel.getEntityName())
                            .queryColl(!this.orgTreeModel.isHisTree() && this.isAdminStructProjectTree() ? CUR_SUB_TREE_FIELDS : CUR_SUB_TREE_STRUCT_FIELDS,
                                    qFilters, subTreeOrderBys);
            return dynCol;
        } else {
            // 获取模型对应的动态对象集合
            DynamicObjectCollection dynCol =
                    HRBaseDaoFactory.getInstance(this.orgTreeModel.getEntityName()).queryColl(CUR_SUB_TREE_STRUCT_FIELDS, qFilters,
                            null);
            if (dynCol == null) {
                return null;
            }
            // 按boid构建映射
            Map<Long, DynamicObject> dynBoMap = dynCol.stream().collect(Collectors.toMap(dyn -> dyn.getLong("boid"), dyn -> dyn));
            // 根据条件查询部门的排序码
            QFilter sortCodeAdminOrgFilter = new QFilter("adminorg.id", "in", dynBoMap.keySet());
            DynamicObjectCollection sortCodeCol =
                    HRBaseDaoFactory.getInstance(OrgTreeDynEnum.ADMIN_SORT_CODE.getDynEntity()).queryColl("id,adminorg.id orgId, adminorg.number number, sortcode",
                            new QFilter[]{sortCodeAdminOrgFilter, this.getDataStatusFilter()}, null);
            // 根据sortCode进行排序
            OrgTreeUtils.sortDynColsOrderBys(sortCodeCol, subTreeOrderBys);
            // 最终结果
            DynamicObjectCollection retDynCol = new DynamicObjectCollection();
            // 循环处理
            for (DynamicObject dyn : sortCodeCol) {
                // 排序码对应的组织id
                long orgId = dyn.getLong("orgId");
                // 获取部门树对象
                DynamicObject treeNodeDyn = dynBoMap.get(orgId);
                if (treeNodeDyn == null) {
                    continue;
                }
                retDynCol.add(treeNodeDyn);
            }
            return retDynCol;
        }
    }

    /**
     * 此处用来判断当前树是否为行政组织架构树
     */
    public final boolean isAdminStructProjectTree() {
        // Several choices here switch on this test: main-entity versus structure-entity child
        // queries, "structnumber" versus "adminorg.structnumber" filters, and whether company
        // suffixes and date preparation apply.
        return structProjectCapable.getStructProject().getLong("id") == 1010L;
    }

    /**
     * Full permission takes structure numbers from all long numbers under the tree filter, while
     * restricted permission uses only the permitted long numbers with their subtrees. Both are cut
     * to levels below the current long number, up to 20 layers, and filtered on
     * orgStructNumberProperty.
     */
    private QFilter getTreeViewStructNumberFilter(String currentStructLongNumber) {
        // 当前节点的长度+1(下面级别部门)
        QFilter structNumberFilter = null;
        if (this.getPermOrgResultWithSub().isHasAllOrgPerm()) {
            structNumberFilter =
                    new QFilter(this.orgStructNumberProperty, "in", this.getAllPermissionStructNumbers(currentStructLongNumber));
        } else {
            structNumberFilter = this.getPermissionTreeViewStructNumbers(this.getPermOrgResultWithSub(), currentStructLongNumber);
        }

        return structNumberFilter;
    }

    /**
     * 从缓存获取有权限的组织架构树的结构在上级结构中
     *
     * @param currentStructLongNumber 当前节点的结构长编码
     * @param permissionModel         权限模型
     * @return 根据权限生成的过滤器
     */
    private QFilter getPermissionTreeViewStructNumbers(AuthorizedOrgResultWithSub permissionModel, String currentStructLongNumber) {
        // 记载当前用户可以操作的根据权限和全部权限分开处理
        List<String> structLongNumbers = this.getStructLongNumberInPermCache(permissionModel);
        // 根据当前的结构编码筛选全部子级组织
        List<String> subStructNumbers =
                OrgTreeUtils.getMultiLayerSubStructNumber(currentStructLongNumber, structLongNumbers, false,
                        20);
        return new QFilter(this.orgStructNumberProperty, "in", subStructNumbers);
    }

    /**
     * 从缓存获取有权限的组织架构树的结构长编码
     *
     * @param permissionModel 权限模型
     * @return 有权限的结构长编码
     */
    private List<String> getStructLongNumberInPermCache(AuthorizedOrgResultWithSub permissionModel) {
        // 记载当前用户可以操作的根据权限和全部权限分开处理
        List<String> structLongNumbers;
        // Permitted long numbers are stored as JSON under "all_struct_long_number_in_perm" and
        // read back from the page cache in later requests; this class never removes that key
        // itself.
        IPageCache pageCache = this.getView().getPageCache();

        // 先查缓存，当前用户所有权限列表
        String structLongNumberInPermStr = pageCache.get("all_struct_long_number_in_perm");
        if (!StringUtils.isEmpty(structLongNumberInPermStr)) {
            structLongNumbers =
                    SerializationUtils.fromJsonStringToList(structLongNumberInPermStr, String.class);
        } else {
            structLongNumbers = TreeTemplateHelper.getPermissionStructLongNumbersWithSub(permissionModel,
                    this.orgTreeModel.getEntityName(), this.getOrgTreeFilter(), "adminorg.id", null);
            pageCache.put("all_struct_long_number_in_perm", SerializationUtils.toJsonString(structLongNumbers));
        }
        return structLongNumbers;
    }

    /**
     * Loads the list into allPermLongNumberList only while it is empty, so a tree with no rows
     * queries again on each call.
     */
    private List<String> getAllPermissionStructNumbers(String currentStructLongNumber) {
        IPageCache pageCache = this.getView().getPageCache();
        if (ObjectUtils.isEmpty(this.allPermLongNumberList)) {
            this.allPermLongNumberList = this.getAllPermissionStructLongNumbers();
            // 缓存有排序的树仓库数据
            pageCache.put("all_struct_long_number", SerializationUtils.toJsonString(this.allPermLongNumberList));
        }

        List<String> subStructNumbers = OrgTreeUtils.getMultiLayerSubStructNumber(currentStructLongNumber, this.allPermLongNumberList,
                false, 20);
        return subStructNumbers;
    }

    /**
     * All structlongnumber values under the tree filter, in query order.
     */
    public List<String> getAllPermissionStructLongNumbers() {
        DynamicObjectCollection collection =
                HRBaseDaoFactory.getInstance(this.orgTreeModel.getEntityName()).queryColl("structlongnumber", new QFilter[]{this.getOrgTreeFilter()}, null);
        return collection.stream().map(dynamicObject -> dynamicObject.getString("structlongnumber")).collect(Collectors.toList());
    }

    /**
     * Reuses the root cached as JSON under "org_root_node", otherwise builds it. A missing root
     * row returns the untitled placeholder with a null id, and root ids -1 and -2 return virtual
     * nodes; neither case is cached, so the next call queries again. A real root gets its name and
     * labels and is then cached.
     */
    private TreeNode getRootNode() {
        IPageCache pageCache = this.getView().getPageCache();

        this.structProjectCapable.getStructProject();
        // 先从缓存获取构建的根节点
        String rootNodeStr = pageCache.get("org_root_node");
        if (!StringUtils.isEmpty(rootNodeStr)) {
            TreeNode rootTreeNode = (TreeNode) SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);
            return rootTreeNode;
        } else {
            TreeNode rootNode =
                    new TreeNode("", null, ResManager.loadKDString("未初始化根组织", "AbstractReportPlugin_3",
                            "hrmp-haos-formplugin", new Object[0]));

            // 获取根节点动态对象
            DynamicObject rootNodeDynamicObj = getRootDynamicObject();
            // 没有根节点数据时返回默认节点
            if (rootNodeDynamicObj == null) {
                return rootNode;
            }
            // 当前节点是否为自定义虚拟根节点
            if (this.getDefinedDyVsCustomNode().containsKey(rootNodeDynamicObj.getLong("id"))) {
                return this.getDefinedDyVsCustomNode().get(rootNodeDynamicObj.getLong("id")).get();
            }
            encapsulateRootNode(rootNode, rootNodeDynamicObj);
            this.setLabelPara(rootNode, rootNodeDynamicObj.getString("enable"), rootNodeDynamicObj.getString("tobedisableflag"));
            pageCache.put("org_root_node", SerializationUtils.toJsonString(rootNode));
            return rootNode;
        }
    }

    /**
     * Outside the admin structure-project tree, prepares the row for the query date first. It then
     * lets TreeTemplateHelper populate the node from the row and applies labels and the company
     * suffix.
     */
    private void encapsulateRootNode(TreeNode rootNode, DynamicObject rootDyn) {
        if (rootDyn == null) {
            return;
        }

        if (!isAdminStructProjectTree()) {
            treeNodeNameSetter.beforeEncapsulationNode(rootDyn, getDateParam());
        }

        TreeTemplateHelper.encapsulateRootOrgTeamNode(rootNode, rootDyn, this.orgTreeModel);
        this.resetOrgNameByEnableInfo(rootNode, rootDyn);
    }

    /**
     * Like the map version, except that a missing enable or tobedisableflag property defaults to
     * "1" or "false", the pending label needs exactly "true", and a grey yyyy-MM-dd label is added
     * when the cached "searchdate" differs from today. Without a cached date the date is today, so
     * no date label appears.
     */
    protected void resetOrgNameByEnableInfo(TreeNode node, DynamicObject dyn) {
        if (node != null && dyn != null) {
            String enable = dyn.containsProperty("enable") ? dyn.getString("enable") : "1";
            String tobedisableflag = dyn.containsProperty("tobedisableflag") ? dyn.getString("tobedisableflag") : "false";
            node.getLabelPara().clear();
            List<TreeNodeLabel> labelParaList = new ArrayList(0);
            TreeNodeLabel treeNodeLabel;
            if ("0".equals(enable)) {
                treeNodeLabel = new TreeNodeLabel(ResManager.loadKDString("已停用", "AdminOrgTreeListTemplate_1",
                        "hrmp-hbp-formplugin", new Object[0]), "#999999");
                labelParaList.add(treeNodeLabel);
            } else if (HRStringUtils.equals("true", tobedisableflag)) {
                treeNodeLabel = new TreeNodeLabel(ResManager.loadKDString("待停用", "AdminOrgTreeListTemplate_2",
                        "hrmp-hbp-formplugin", new Object[0]), "#FF991C");
                labelParaList.add(treeNodeLabel);
            }

            String isVirtualOrg = dyn.containsProperty("isvirtualorg") ? dyn.getString("isvirtualorg") : Boolean.FALSE.toString();
            if (HRStringUtils.equals(isVirtualOrg, Boolean.TRUE.toString())) {
                treeNodeLabel = new TreeNodeLabel(ResManager.loadKDString("虚拟组织",
                        "AdminOrgTreeListTemplate_3", "hrmp-hbp-formplugin", new Object[0]), "#55A0F5");
                labelParaList.add(treeNodeLabel);
            }

            String cachedSearchDateStr = (String) this.getView().getPageCache().get("searchdate");
            // 初始进来，缓存里没值，那么就是当前时间，得到今天的格式化之后的日期
            LocalDate cachedSearchDate = cachedSearchDateStr == null ? TreeTemplateHelper.date2LocalDate(new Date()) :
                    (LocalDate) JSON.parseObject(cachedSearchDateStr, LocalDate.class);

            // 获取今天的日期
            LocalDate today = TreeTemplateHelper.date2LocalDate(new Date());
            if (!cachedSearchDate.isEqual(today)) {
                TreeNodeLabel searchDate = new TreeNodeLabel(cachedSearchDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")), "#666666");
                labelParaList.add(searchDate);
            }

            if (!CollectionUtils.isEmpty(labelParaList)) {
                node.setLabelPara(labelParaList);
            }

            if (!isAdminStructProjectTree()) {
                // 公司层级后缀
                String companyName = treeNodeNameSetter.createCompanySuffix(dyn);
                if (HRStringUtils.isNotEmpty(companyName)) {
                    node.setText(String.format("%s（%s）", node.getText(), companyName));
                }
            }
        }
    }

    /**
     * 获取树一级节点动态对象
     *
     * @return 一级节点对象
     */
    private DynamicObject getRootDynamicObject() {
        // With full permission the root is the common parent of all tree rows. Otherwise
        // TreeTemplateHelper picks the root among the permitted orgs, and if it finds none the
        // fixed root row from getRootDynByRootId is used.
        if (this.getPermOrgResultWithSub().isHasAllOrgPerm()) {
            return this.getRootNodeDyn();
        }
        QFilter permFilter = TreeTemplateHelper.getOrgAndSubInPermFilter(this.getPermOrgResultWithSub(), "adminorg.boid");

        QFilter orgTreeFilter = this.getOrgTreeFilter();
        DynamicObject rootNodeDynamicObj =
                TreeTemplateHelper.getCurTreeRootNodeDynamicObj(this.orgTreeModel.getEntityName(), CUR_TREE_ROOT_STRUCT_FIELDS,
                        permFilter, orgTreeFilter, this.getCurTreeBizCommonQFilter());
        if (null == rootNodeDynamicObj) {
            return this.getRootDynByRootId();
        }
        return rootNodeDynamicObj;
    }

    /**
     * Common filter for child and root queries: current version and data status plus an enable
     * condition. The admin structure-project tree uses the entity's own "enable"; other trees use
     * "adminorg.enable" in "1" or "10", or no restriction when disabled orgs are shown, plus the
     * structure-project filter when coding is enabled.
     */
    QFilter getCurTreeBizCommonQFilter() {
        if (this.isAdminStructProjectTree()) {
            return this.getDataStatusAndBSedFilter().and(this.getOrgEnableFilter());
        } else {
            QFilter curTreeBizCommonQFilter = this.getDataStatusAndBSedFilter().and(this.getOrgTreeEnableFilter());
            // 添加架构项目过滤条件
            if (structProjectCapable.enableStructProjectCode()) {
                curTreeBizCommonQFilter.and(this.getTreeStructProjectFilter());
            }
            return curTreeBizCommonQFilter;
        }
    }
    /**
     * 获取组织树过滤条件
     * @return 过滤条件
     */
    protected QFilter getOrgTreeEnableFilter() {
        // Showing disabled orgs lifts the enable restriction entirely through a 1 = 1 filter.
        if (this.isShowDisable()) {
            // 返回1=1的过滤器
            return QFilterHelper.create1Equals1Filter();
        } else {
            return new QFilter("adminorg.enable", "in", new String[]{"1", "10"});
        }
    }

    /**
     * 获取实体有效性的过滤器
     *
     * @return QFilter
     */
    protected QFilter getOrgEnableFilter() {
        // Rebuilt on each call: enable "1", or "1" or "0" when disabled orgs are shown.
        this.orgEnableFilter = new QFilter("enable", "=", "1");
        if (this.isShowDisable()) {
            QFilter disableFilter = new QFilter("enable", "=", "0");
            this.orgEnableFilter.or(disableFilter);
        }

        return this.orgEnableFilter;
    }

    /**
     * 数据状态
     *
     * @return QFilter
     */
    protected QFilter getDataStatusAndBSedFilter() {
        // Current-version rows whose data status is in the model's list, restricted to the model's
        // init status when it has one.
        QFilter dataStatusFilter = new QFilter("datastatus", "in", this.orgTreeModel.getDataStatusList());
        if (StringUtils.isNotBlank(this.orgTreeModel.getInitStatus())) {
            dataStatusFilter.and(new QFilter("initstatus", "=", this.orgTreeModel.getInitStatus()));
        }

        this.dataStatusAndBSedFilter = new QFilter("iscurrentversion", "=", "1");
        this.dataStatusAndBSedFilter.and(dataStatusFilter);
        return this.dataStatusAndBSedFilter;
    }

    /**
     * Last-resort root: the structure row for the fixed adminorg id in the filter, used when no
     * permitted or common-parent root is found.
     */
    private DynamicObject getRootDynByRootId() {
        return HRBaseDaoFactory.getInstance(this.orgTreeModel.getEntityName()).queryOriginalOne(CUR_TREE_ROOT_STRUCT_FIELDS,
                new QFilter("adminorg.id", "=", 100000L).toArray());
    }

    /**
     * Rows must belong to the processor's project id set; for projects outside
     * SYSTEM_STRUCT_PROJECT only enabled rows pass, while system projects accept "1" and "0".
     */
    protected QFilter getTreeStructProjectFilter() {
        QFilter result = new QFilter("structproject", "in", structProjectCapable.getStructProjectIdSet());

        // 非系统预置架构项目只取启用数据
        if (!TreeTemplateConstants.SYSTEM_STRUCT_PROJECT.contains(structProjectCapable.getStructProject().getLong("id"))) {
            result.and(new QFilter("enable", "=", "1"));
        } else {
            result.and(new QFilter("enable", "in", new String[] {"1", "0"}));
        }

        return result;
    }

    /**
     * 组织树过滤条件
     */
    private QFilter getOrgTreeFilter() {
        // Status, enable and, when coding is enabled, structure-project conditions;
        // getOrgRootTreeFilter builds the same filter.
        QFilter orgTreeFilter = this.getOrgCommonFilter();

        // 添加架构项目过滤条件
        if (structProjectCapable.enableStructProjectCode()) {
            orgTreeFilter.and(this.getTreeStructProjectFilter());
        }
        return orgTreeFilter;
    }

    /**
     * Reads the page-cache value once per instance; an absent value means false.
     */
    private boolean isShowDisable() {
        if (this.isShowDisable != null) {
            return this.isShowDisable;
        } else {
            String cacheStrShowDisable = (String) this.getView().getPageCache().get("chkshowdisableorg_tree_filter");
            this.isShowDisable = cacheStrShowDisable == null ? false : Boolean.parseBoolean(cacheStrShowDisable);
            return this.isShowDisable;
        }
    }

    /**
     * Finds all rows under the tree filter, asks TreeTemplateHelper for their common parent long
     * number and loads that row as the root. No rows, or a null filter, falls back to the fixed
     * root.
     */
    private DynamicObject getRootNodeDyn() {
        QFilter orgTreeFilter = getOrgRootTreeFilter();
        if (orgTreeFilter == null) {
            return this.getRootDynByRootId();
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(this.orgTreeModel.getEntityName());
        DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray("structlongnumber", new QFilter[]{orgTreeFilter});
        if (null == dynamicObjects || 1 > dynamicObjects.length) {
            return this.getRootDynByRootId();
        }
        String commonParentStructLongNumber = TreeTemplateHelper.getParentOrgStructLongNumberByOrgArray(dynamicObjects);
        // 按公共上级的结构长编码查询根组织
        QFilter[] filters =
                new QFilter[]{new QFilter("structlongnumber", "=", commonParentStructLongNumber), this.getDataStatusAndBSedFilter()};
        return serviceHelper.queryOriginalOne(CUR_TREE_ROOT_STRUCT_FIELDS, filters);
    }

    public QFilter getOrgRootTreeFilter() {
        QFilter treeFilter = this.getOrgCommonFilter();

        // 添加架构项目过滤条件
        if (structProjectCapable.enableStructProjectCode()) {
            treeFilter.and(this.getTreeStructProjectFilter());
        }
        return treeFilter;
    }

    /**
     * 返回组织的过滤器条件
     *
     * @return 组织的过滤条件
     */
    private QFilter getOrgCommonFilter() {
        QFilter dataStatusAndBSedFilter = this.getDataStatusAndBSedFilter();
        dataStatusAndBSedFilter.and(this.getOrgEnableFilter());
        return dataStatusAndBSedFilter;
    }

    /**
     * 数据状态
     *
     * @return QFilter
     */
    private QFilter getDataStatusFilter() {
        // Same conditions as getDataStatusAndBSedFilter, combined in a different order and not
        // stored in a field.
        QFilter dataStatusFilter = new QFilter("datastatus", "in", this.orgTreeModel.getDataStatusList());
        if (StringUtils.isNotBlank(this.orgTreeModel.getInitStatus())) {
            dataStatusFilter.and(new QFilter("initstatus", "=", this.orgTreeModel.getInitStatus()));
        }

        dataStatusFilter.and(new QFilter("iscurrentversion", "=", "1"));
        return dataStatusFilter;
    }

    /**
     * 获取当前用户的行政组织权限（含下级）
     * @return 权限模型
     */
    protected AuthorizedOrgResultWithSub getPermOrgResultWithSub() {
        // Calls the HRCS data-permission service on each call, with no caching. Defaults are the
        // admin-org detail entity, a fixed permission item, the app of the current form and
        // "boid"; a "permParams" custom param replaces all four, and missing keys become null. The
        // result is then widened to full permission when the root is granted with subordinates,
        // and rebuilt from structure rows.
        Long userId = RequestContext.get().getCurrUserId();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, String> permParams = (Map)formShowParameter.getCustomParam("permParams");
        String permEntityId = "haos_adminorgdetail";
        String permItemId = "47150e89000000ac";
        permEntityId = QueryEntityServiceHelper.getDataEntityNumber(permEntityId);
        String appId = getAppIdFromShowParam(this.getView().getFormShowParameter());
        String propKey = "boid";
        if (permParams != null) {
            permEntityId = (String)permParams.get("permEntityId");
            permItemId = (String)permParams.get("permItemId");
            appId = (String)permParams.get("appId");
            propKey = (String)permParams.get("propKey");
        }

        // The extra map passes the current structure project and the query date.
        AuthorizedOrgResultWithSub permResult = (AuthorizedOrgResultWithSub)HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService", "getUserAdminOrgsWithSub", new Object[]{userId, appId, permEntityId, permItemId, propKey, this.getStructProjectCustomInParamWithDate(propKey)});
        this.resetPermOrgResultWitchSub(permResult);
        permResult = this.orgAuthToOrgAuthSub(permResult);
        return permResult;
    }

    /**
     * Rebuilds the permission from structure rows of the current project. Each permitted row
     * becomes an entry with its boid, its long number, containsSub false and its own structure
     * number: the last segment, so "A!B!C" gives "C", or the whole value when there is no
     * separator. Permitted orgs without a matching structure row drop out, and full permission
     * yields a new result with only the flag set.
     */
    private AuthorizedOrgResultWithSub orgAuthToOrgAuthSub(AuthorizedOrgResultWithSub authorizedOrgResult) {
        AuthorizedOrgResultWithSub orgResultWithSub = new AuthorizedOrgResultWithSub(authorizedOrgResult.isHasAllOrgPerm());
        if (!authorizedOrgResult.isHasAllOrgPerm()) {
            List<OrgSubInfo> hasPermOrgsWithSub = new ArrayList(authorizedOrgResult.getHasPermOrgsWithSub().size());
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("haos_adminorgstruct");
            QFilter structProjectFilter = new QFilter("structproject", "=", this.structProjectCapable.getStructProject().getLong("id"));
            QFilter adminOrgFilter = TreeTemplateHelper.getPermStructLongNumberFilter(authorizedOrgResult, "adminorg.boid");
            DynamicObject[] orgDyArr = hrBaseServiceHelper.query("adminorg.boid,isleaf,structlongnumber", new QFilter[]{adminOrgFilter, structProjectFilter, this.getDataStatusAndBSedFilter()});

            for(int i = 0; i < orgDyArr.length; ++i) {
                OrgSubInfo orgSubInfo = new OrgSubInfo();
                DynamicObject orgDy = orgDyArr[i];
                orgSubInfo.setOrgId(orgDy.getLong("adminorg.boid"));
                String structlongnumber = orgDy.getString("structlongnumber");
                orgSubInfo.setContainsSub(Boolean.FALSE);
                orgSubInfo.setLongStructNumber(structlongnumber);
                if (structlongnumber.indexOf("!") == -1) {
                    orgSubInfo.setStructNumber(structlongnumber);
                } else {
                    orgSubInfo.setStructNumber(structlongnumber.substring(structlongnumber.lastIndexOf("!") + 1));
                }

                hasPermOrgsWithSub.add(orgSubInfo);
            }

            orgResultWithSub.setHasPermOrgsWithSub(hasPermOrgsWithSub);
        }

        return orgResultWithSub;
    }

    /**
     * 重置包含下级权限模型中是否具有全部权限标识
     * @param permOrgResultWithSub 权限模型
     */
    protected void resetPermOrgResultWitchSub(AuthorizedOrgResultWithSub permOrgResultWithSub) {
        // Mutates the given result: a grant on the admin root organization that includes
        // subordinates counts as full permission, and the loop stops at the first such entry.
        if (permOrgResultWithSub.isHasAllOrgPerm()) {
            return;
        }
        // 是否具有全部权限标识：当有权限组织数据集合中拥有行政组织根节点及其下级节点时
        for (OrgSubInfo orgSubInfo : permOrgResultWithSub.getHasPermOrgsWithSub()) {
            // 如果是行政组织根节点，判断其权限范围是否包含下级
            if (OrgServiceUtil.getAdminRootOrgId() == orgSubInfo.getOrgId().longValue() && orgSubInfo.isContainsSub()) {
                permOrgResultWithSub.setHasAllOrgPerm(true);
                break;
            }
        }
    }

    /**
     * 优先取缓存的查询日期，没有时取当前时间
     */
    public Date getDateParam() {
        // Parses the page-cache "searchdate", a JSON LocalDate, when present; otherwise returns
        // the current time.
        String searchDateStr = (String) this.getPageCache().get("searchdate");
        if (searchDateStr == null) {
            return new Date();
        } else {
            LocalDate searchDate = (LocalDate) JSON.parseObject(searchDateStr, LocalDate.class);
            return HRDateTimeUtils.localDate2Date(searchDate);
        }
    }

    /**
     * Maps the form's app number to the app id through AppMetadataCache; returns null for a blank
     * number or an unknown app.
     */
    public static String getAppIdFromShowParam(FormShowParameter showParameter) {
        String appNumber = showParameter.getAppId();
        if (HRStringUtils.isEmpty(appNumber)) {
            return null;
        }

        AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
        return appInfo != null ? appInfo.getId() : null;
    }

    /**
     * 定义主动动态对象虚构节点映射
     *
     * @return key动态对象ID，value 自定义节点模型
     */
    private Map<Long, Supplier<TreeNode>> getDefinedDyVsCustomNode() {
        // Built afresh on each call. Root row id -1 maps to the leaf "no data" node, and -2 maps
        // to an opened virtual parent whose id "999999999" is the one queryTreeNodeWithParent
        // checks.
        Map<Long, Supplier<TreeNode>> map = new HashMap<>();
        map.put(-1L, this::noDataVirtualNode);
        map.put(-2L, () -> {
            TreeNode treeNode = parentVirtualNode("");
            treeNode.setIsOpened(true);
            return treeNode;
        });
        return map;
    }

    /**
     * 无数据虚构节点
     *
     * @return 树节点
     */
    private TreeNode noDataVirtualNode() {
        // A leaf with id "-1" and an empty parent id, so it has no children to load.
        TreeNode treeNode = new TreeNode();
        treeNode.setId("-1");
        treeNode.setText(ResManager.loadKDString("当前日期无数据", "TreeListTemplateBase_2",
                "hrmp-hbp-formplugin", new Object[0]));
        treeNode.setParentid("");
        treeNode.setLeaf(Boolean.TRUE);
        return treeNode;
    }

    /**
     * 无父节点虚构节点
     *
     * @return 树节点
     */
    private TreeNode parentVirtualNode(String parentNodeId) {
        // Non-leaf with an empty, non-null child list, matching how setLazyNodeLeafChildren marks
        // nodes whose children come later.
        TreeNode treeNode = new TreeNode();
        treeNode.setId("999999999");
        treeNode.setText(ResManager.loadKDString("当前日期无父节点", "TreeListTemplateBase_3",
                "hrmp-hbp-formplugin", new Object[0]));
        treeNode.setParentid(parentNodeId);
        treeNode.setLeaf(Boolean.FALSE);
        treeNode.setChildren(new ArrayList<>());
        return treeNode;
    }

    /**
     * 查询树节点的子节点
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent event) {
        // Lazy-loads one level. Null or empty ids, and nodes without a structure row under the
        // tree filter, are ignored. Otherwise the node's long number drives a child query, the
        // children are re-parented to nodeId and added to the tree control, and, when the node
        // exists in the in-memory root, attached there too so later searches and ancestor walks
        // can find them.
        if (null == event.getNodeId()) {
            return;
        }
        String nodeId = event.getNodeId().toString();

        if (HRStringUtils.isEmpty(nodeId)) {
            return;
        }

        QFilter qFilter = new QFilter("adminorg", "=", Long.valueOf(nodeId));

        DynamicObject dynamicObject = HRBaseDaoFactory.getInstance(this.orgTreeModel.getEntityName()).queryOne("structlongnumber",
                new QFilter[]{this.getOrgTreeFilter(), qFilter});

        if (dynamicObject != null) {
            TreeNode treeNode = new TreeNode();
            treeNode.setId(nodeId);
            treeNode.setLongNumber(dynamicObject.getString("structlongnumber"));
            List<TreeNode> childNodesWrap = getChildNodesWrap(treeNode);
            if (!CollectionUtils.isEmpty(childNodesWrap)) {
                // 设置子节点的父级ID
                TreeView allOrgTreeView = (TreeView) this.getView().getControl(KEY_TREEVIEW);
                childNodesWrap.stream().forEach(nod -> nod.setParentid(nodeId));
                allOrgTreeView.addNodes(childNodesWrap);
                TreeNode node = OrgTreeUtils.getNode(this.rootNode, nodeId);
                if (node == null)
                    return;
                node.addChildren(childNodesWrap);
            }
        }
    }

    /**
     * Turns the clicked node into orgIds and refreshes the view. Without include-child, orgIds is
     * the node's id when permitted, else [-1]. With include-child it collects rows whose long
     * number starts with the node's, within the tree filter, permission and enable state, and adds
     * the node id when permitted. The event's node id must be a numeric string.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);

        Map<String, Object> param = new HashMap<>();

        String includeChild = getView().getPageCache().get(CHK_INCLUDE_CHILD);
        AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub();

        if (includeChild != null && Boolean.TRUE.toString().equals(includeChild)) {
            // 包含下级
            QFilter qFilter = new QFilter("adminorg", "=", Long.valueOf((String) evt.getNodeId()));
            DynamicObject dynamicObject = HRBaseDaoFactory.getInstance(this.orgTreeModel.getEntityName()).queryOne("structlongnumber",
                    new QFilter[]{this.getOrgTreeFilter(), qFilter});
            // A node without a structure row under the tree filter stops here, leaving the query
            // parameters unchanged.
            if (dynamicObject == null) {
                return;
            }
            // The prefix match on the long number covers the node's own row and its descendants.
            String longNumber = dynamicObject.getString("structlongnumber");

            // like的搜索条件直接使用长编码
            QFilter longNumberLike = new QFilter("structlongnumber", "like", longNumber + '%');
            QFilter enabledFilter = new QFilter("enable", "=", "1");
            if (isShowDisable()) {
                enabledFilter = new QFilter("enable", "in", new String[] {"1", "0"});
            }

            List<Long> permOrgIds =
                    permOrgResultWithSub.getHasPermOrgsWithSub().stream().map(per -> per.getOrgId()).collect(Collectors.toList());

            // Under restricted permission only the listed orgs are kept, so descendants that were
            // not granted themselves are excluded.
            QFilter permQFilter = permOrgResultWithSub.isHasAllOrgPerm() ? new QFilter("1", "=", 1) : new QFilter("adminorg.id", "in", permOrgIds);
            DynamicObjectCollection dynamicObjectCollection = HRBaseDaoFactory.getInstance(this.orgTreeModel.getEntityName()).queryColl("adminorg.id",
                    new QFilter[]{this.getOrgTreeFilter(), longNumberLike, permQFilter, enabledFilter}, null);
            List<Long> ids = dynamicObjectCollection.stream().map(dyn -> dyn.getLong("adminorg.id")).collect(Collectors.toList());

            if (permOrgResultWithSub.isHasAllOrgPerm()) {
                ids.add(Long.valueOf((String) evt.getNodeId()));
            } else {
                List<Long> permIds =
                        permOrgResultWithSub.getHasPermOrgsWithSub().stream().map(OrgSubInfo::getOrgId).collect(Collectors.toList());
                if (permIds.contains(Long.valueOf((String) evt.getNodeId()))) {
                    ids.add(Long.valueOf((String) evt.getNodeId()));
                }
            }
            param.put("orgIds", ids);
        } else {
            // 不包含下级
            if (permOrgResultWithSub.isHasAllOrgPerm()) {
                param.put("orgIds", Collections.singletonList(Long.valueOf((String) evt.getNodeId())));
            } else {
                List<Long> orgIds =
                        permOrgResultWithSub.getHasPermOrgsWithSub().stream().map(OrgSubInfo::getOrgId).collect(Collectors.toList());
                if (orgIds.contains(Long.valueOf((String) evt.getNodeId()))) {
                    param.put("orgIds", Collections.singletonList(Long.valueOf((String) evt.getNodeId())));
                } else {
                    param.put("orgIds", Collections.singletonList(-1L));
                }
            }
        }
        // Replaces the custom params, so beforeQuery finds orgIds and leaves them as set here.
        this.getQueryParam().setCustomParam(param);
        getView().refresh();
    }

    /**
     * Applies only to the structproject F7: it adds the processor's project filters and lists
     * system-preset projects first, then sorts by number.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String properName = beforeF7SelectEvent.getProperty().getName();
        // 架构项目控件过滤
        if ("structproject".equals(properName)) {
            // 获取架构项目组的过滤条件
            List<QFilter> structProjectControlFilterList = getStructProjectAllFilter();
            structProjectControlFilterList.forEach(beforeF7SelectEvent::addCustomQFilter);

            // 系统预置架构项目排在前面
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().setOrderBy("issyspreset desc, number asc");
        }

    }

    /**
     * 获取整个架构项目的过滤条件
     * @return 架构项目组的过滤条件
     */
    public List<QFilter> getStructProjectAllFilter() {
        // Empty when coding is disabled. With an explicit project id filter, only that filter and
        // the config filter apply; otherwise the enable-control, classification and config filters
        // do. Null filters are dropped.
        if (!this.structProjectCapable.enableStructProjectCode()) {
            return Collections.emptyList();
        }

        QFilter structProjectIdFilter = this.structProjectCapable.getStructProjectIdFilter();
        if (structProjectIdFilter != null) {
            return Stream.of(structProjectIdFilter,
                    this.structProjectCapable.getStructProjectFilterFromConfigFilter()).filter(Objects::nonNull).collect(Collectors.toList());
        } else {
            return Stream.of(this.structProjectCapable.getEnableStructProjectControlFilter(),
                    this.structProjectCapable.getOtClassifyStructProjectFilter(),
                    this.structProjectCapable.getStructProjectFilterFromConfigFilter()).filter(Objects::nonNull).collect(Collectors.toList());
        }
    }

    /**
     * 获取带有架构项目、有效日期、失效日期的自定义入参数据。 例如：查多个组织的查询权限
     *
     * @param prop 查询数据时比较的数据权限的属性
     * @return 权限参数
     */
    public Map<String, Object> getStructProjectCustomInParamWithDate(String prop) {
        // Extra parameters for the permission service: the current project id under a key suffixed
        // with prop, and the same query date as both start and end time.
        Map<String, Object> map = new HashMap<>(3);
        map.put("hr_dataperm_structprojectid_prop_" + prop,
                Collections.singletonList(this.structProjectCapable.getStructProject().getLong("id")));

        map.put("hr_dataperm_bsedtime", this.getDateParam());
        map.put("hr_dataperm_bsledtime", this.getDateParam());
        return map;
    }
}
