// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.formplugin.web.org.template;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.tree.TreeNodeLabel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.AppIdServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.QueryEntityServiceHelper;
import kd.hr.hbp.business.servicehelper.org.TreeTemplateHelper;
import kd.hr.hbp.business.servicehelper.org.util.OrgTreeUtils;
import kd.hr.hbp.common.constants.org.OrgTreeSearchParam;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.AuthorizedStructResult;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;
import kd.hr.hbp.formplugin.web.org.structproject.StructProjectCapable;
import kd.hr.hbp.formplugin.web.org.structproject.imp.AdminOrgSpProcessor;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;

/**
 * The HR layer's admin org tree list: a list of admin orgs (the main entity) beside the tree of a
 * structure project, built from the stored struct rows of the tree entity (adminorg, parentorg,
 * structlongnumber, structproject). A node's id is its admin org's id, its data the org's boid, its
 * long number the row's structlongnumber. With filterTreePerm the tree holds the user's permitted
 * orgs and their superiors only, and the list the permitted orgs (getPermFilter). Choosing a node
 * filters the list to the node and its children (buildNodeClickFilter). The model's "structproject"
 * names the project (default the admin org structure 1010), "chkincludechild" whether a node's
 * descendants are listed; the show parameter's "chkshowdisable" shows disabled orgs too.
 */
public class AdminOrgTreeListTemplate extends AbstractTreeListPlugin {
    private static final String TREE_FIELDS = "adminorg.id id, adminorg.boid boid, adminorg.name name, "
        + "parentorg.id parentorg, structlongnumber, adminorg.enable enable, adminorg.tobedisableflag tobedisableflag, "
        + "adminorg.isvirtualorg isvirtualorg";
    private static final String PERM_ITEM_VIEW = "47150e89000000ac";
    private static final String HRCS = "hrcs";
    private static final String PERM_SERVICE = "IHRCSBizDataPermissionService";
    private static final String SEPARATOR = "!";

    protected OrgTreeModel orgTreeModel;
    /** The user's permitted orgs, worked out once per plug-in (getPermOrgResultWithSub). */
    protected AuthorizedOrgResultWithSub permOrgResultWithSub;
    /** The property of a row's struct number. */
    protected String orgStructNumberProperty = "structnumber";
    /** "1" when the list shows virtual orgs too, "0" when not. */
    protected String isvirtualorg;
    private StructProjectCapable structProjectCapable = new AdminOrgSpProcessor();
    private TreeNode rootNode;
    private Boolean inCludeChild;

    public AdminOrgTreeListTemplate(OrgTreeModel orgTreeModel) {
        this.orgTreeModel = orgTreeModel;
    }

    @Override
    public void setView(IFormView view) {
        super.setView(view);
        structProjectCapable.wrapView(view);
    }

    public StructProjectCapable getStructProjectCapable() {
        return structProjectCapable;
    }

    public void setStructProjectCapable(StructProjectCapable structProjectCapable) {
        this.structProjectCapable = structProjectCapable;
        structProjectCapable.wrapView(getView());
    }

    public String getEntityName() {
        return orgTreeModel.getEntityName();
    }

    /** The show-disabled choice and the search date are offered only where isShowDisableAndSearchDate. */
    @Override
    public void initialize() {
        super.initialize();
        getView().setVisible(isShowDisableAndSearchDate(), "isshowdisabled", "searchdate");
    }

    /**
     * Where offered, the user picks whether disabled orgs show (isshowdisabled: the show parameter's "chkshowdisable")
     * or a search date (searchdate: kept in the page cache as a day in JSON; a day other than today reads the history
     * versions valid on it); the tree and the rows are built anew.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (!isShowDisableAndSearchDate() || !"isshowdisabled".equals(name) && !"searchdate".equals(name)) {
            return;
        }
        Date searchDate = (Date) getModel().getValue("searchdate");
        if (searchDate == null) {
            getPageCache().remove("searchdate");
        } else {
            getPageCache().put("searchdate", JSON.toJSONString(TreeTemplateHelper.date2LocalDate(searchDate)));
        }
        orgTreeModel.setHisTree(!isCurNowDate());
        getView().getFormShowParameter().setCustomParam("chkshowdisable", getModel().getValue("isshowdisabled"));
        TreeTemplateHelper.removeRootAndStructLongNumberCache(getPageCache());
        rebuildTreeNode();
        getView().refresh();
    }

    /** A new list shows the project of its processor (the default project). */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (!(getModel().getDataEntity().get("structproject") instanceof DynamicObject)) {
            getModel().setValue("structproject", structProjectCapable.getStructProject());
        }
    }

    /**
     * Builds the tree: the root (getRootDynamicObject) with all the levels below it; the root is chosen.
     * Without a root row the root is a node of id and data "-1" (no org), which lists nothing.
     */
    @Override
    public void initializeTree(EventObject e) {
        permOrgResultWithSub = null;
        rootNode = getRootNode();
        if (isOrgNode(rootNode)) {
            loadSubTree(rootNode);
        }
        ITreeModel treeModel = getTreeModel();
        treeModel.setRoot(rootNode);
        getTreeModel().setCurrentNodeId(rootNode.getId());
    }

    /**
     * The tree's root node: that of the root row (getRootDynamicObject); without one a node of id and
     * data "-1" (no org).
     */
    public TreeNode getRootNode() {
        TreeNode root = new TreeNode("", "-1", ResManager.loadKDString("未初始化根组织", "AdminOrgTreeListTemplate_0",
            "hrmp-hbp-formplugin"));
        root.setData("-1");
        DynamicObject rootDy = getRootDynamicObject();
        if (rootDy != null) {
            encapsulateRootNode(root, rootDy);
        }
        return root;
    }

    /** Nodes built for ids of no org (custom nodes) by the id of the root row they stand for; none here. */
    protected Map<Long, Supplier<TreeNode>> getDefinedDyVsCustomNode() {
        return new HashMap<>(0);
    }

    /** True for the node of an org (a positive id), whose levels below are loaded. */
    private static boolean isOrgNode(TreeNode node) {
        try {
            return node != null && node.getId() != null && Long.parseLong(node.getId()) > 0L;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Builds the tree anew. */
    protected void rebuildTreeNode() {
        initializeTree(null);
    }

    private void loadSubTree(TreeNode node) {
        List<TreeNode> children = getChildNodes(node);
        node.setChildren(children.isEmpty() ? null : children);
        node.setLeaf(children.isEmpty());
        for (TreeNode child : children) {
            loadSubTree(child);
        }
    }

    /**
     * Shows a clicked node's children in the tree control: those given, else (none loaded yet) the
     * node's child nodes, which it then holds.
     */
    protected void addChildNodeWrap(String nodeId, List<TreeNode> children) {
        TreeNode node = OrgTreeUtils.getNode(getTreeModel().getRoot(), nodeId);
        if (node == null) {
            return;
        }
        List<TreeNode> shown = children;
        if (shown == null || shown.isEmpty()) {
            shown = getChildNodes(node);
            node.setChildren(shown.isEmpty() ? null : shown);
            node.setLeaf(shown.isEmpty());
        }
        if (!shown.isEmpty()) {
            getTreeListView().getTreeView().addNodes(shown);
        }
    }

    /**
     * Loads anew, with all their levels, the children of the parents of the tree rows of the orgs with
     * these struct numbers (the orgs of a searched node's path not loaded yet), and sends them to the
     * tree control, so that the searched node is found in the tree.
     */
    protected void queryTreeNodeChildrenByStructNumbers(OrgTreeSearchParam searchParam, List<String> structNumbers,
            TreeNode node) {
        DynamicObjectCollection rows = HRBaseDaoFactory.getInstance(getEntityName()).queryColl(TREE_FIELDS,
            new QFilter[] {getOrgTreeFilter(), getTreeVersionFilter(), new QFilter("adminorg.structnumber", QCP.in,
                structNumbers)}, "structlongnumber");
        for (DynamicObject row : rows) {
            TreeNode parent = OrgTreeUtils.getNode(searchParam.getRootNode(), row.getString("parentorg"));
            if (parent != null) {
                loadSubTree(parent);
                if (parent.getChildren() != null) {
                    searchParam.getTreeView().addNodes(parent.getChildren());
                }
            }
        }
    }

    /**
     * Marks each tree row (by its boid) a leaf or not ("isleaf"): a leaf when no row of the tree names it
     * as its parent in the given parent field.
     */
    protected void setOrgLeaf(DynamicObjectCollection rows, String parentProperty) {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        Set<Long> boIds = new HashSet<>();
        rows.forEach(row -> boIds.add(row.getLong("boid")));
        Set<Long> parents = new HashSet<>();
        HRBaseDaoFactory.getInstance(getEntityName()).queryColl(parentProperty, new QFilter[] {getOrgTreeFilter(),
            getTreeVersionFilter(), new QFilter(parentProperty, QCP.in, boIds)}, null)
            .forEach(child -> parents.add(child.getLong(parentProperty)));
        rows.forEach(row -> row.set("isleaf", !parents.contains(row.getLong("boid"))));
    }

    /** Loads the children of the expanded node anew. */
    @Override
    public void refreshNode(RefreshNodeEvent refreshNodeEvent) {
        TreeNode node = OrgTreeUtils.getNode(getTreeModel().getRoot(), String.valueOf(refreshNodeEvent.getNodeId()));
        if (node == null || node.getId() == null) {
            return;
        }
        List<TreeNode> children = getChildNodes(node);
        node.setChildren(children.isEmpty() ? null : children);
        node.setLeaf(children.isEmpty());
        refreshNodeEvent.setChildNodes(children);
    }

    /** The child nodes of a node: the tree rows below it (see getTreeRowFilter), by long number. */
    protected List<TreeNode> getChildNodes(TreeNode parent) {
        QFilter parentFilter = new QFilter("parentorg", QCP.equals, Long.valueOf(parent.getId()));
        DynamicObjectCollection rows = HRBaseDaoFactory.getInstance(getEntityName()).queryColl(TREE_FIELDS,
            new QFilter[] {getOrgTreeFilter(), getTreeVersionFilter(), parentFilter, getTreeRowFilter()}, "structlongnumber");
        List<TreeNode> nodes = new ArrayList<>();
        for (Map<String, String> map : encapsulationTreeMap(rows)) {
            TreeNode node = new TreeNode(parent.getId(), map.get("id"), map.get("name"));
            node.setLongNumber(map.get("longnumber"));
            node.setData(map.get("boid"));
            resetOrgNameByEnableInfo(node, map);
            nodes.add(node);
        }
        return nodes;
    }

    /** The tree's rows as node maps: id, boid, name, parent, longnumber, enable, tobedisableflag, isvirtualorg. */
    public List<Map<String, String>> encapsulationTreeMap(DynamicObjectCollection dyColl) {
        List<Map<String, String>> maps = new ArrayList<>();
        if (dyColl == null) {
            return maps;
        }
        for (DynamicObject dyn : dyColl) {
            Map<String, String> map = new HashMap<>(16);
            map.put("id", dyn.getString("id"));
            map.put("boid", dyn.getString("boid"));
            map.put("name", dyn.getString("name"));
            map.put("parent", dyn.getString("parentorg"));
            map.put("longnumber", dyn.getString("structlongnumber"));
            map.put("enable", dyn.getString("enable"));
            map.put("tobedisableflag", dyn.getString("tobedisableflag"));
            map.put("isvirtualorg", dyn.getString("isvirtualorg"));
            maps.add(map);
        }
        return maps;
    }

    /** Fills the root node from its row, and labels it. */
    protected void encapsulateRootNode(TreeNode rootNode, DynamicObject dynamicObject) {
        rootNode.setId(dynamicObject.getString("id"));
        rootNode.setText(dynamicObject.getString("name"));
        rootNode.setLongNumber(dynamicObject.getString("structlongnumber"));
        rootNode.setData(dynamicObject.getString("boid"));
        rootNode.setIsOpened(true);
        resetOrgNameByEnableInfo(rootNode, dynamicObject);
    }

    /** Labels a node of a disabled org "已停用". */
    protected void resetOrgNameByEnableInfo(TreeNode node, DynamicObject dyn) {
        if (node != null && dyn != null) {
            label(node, dyn.getString("enable"));
        }
    }

    /** Labels a node of a disabled org "已停用". */
    protected void resetOrgNameByEnableInfo(TreeNode node, Map<String, String> nodeMap) {
        if (node != null && nodeMap != null) {
            label(node, nodeMap.get("enable"));
        }
    }

    private static void label(TreeNode node, String enable) {
        if ("0".equals(enable)) {
            node.setLabelPara(Collections.singletonList(new TreeNodeLabel(
                ResManager.loadKDString("已停用", "AdminOrgTreeListTemplate_1", "hrmp-hbp-formplugin"), "#999999")));
        }
    }

    /**
     * The tree's root row: with full permission the project's root org (else, when there is none, the
     * common superior of the tree's rows), else the permitted orgs' common superior.
     */
    protected DynamicObject getRootDynamicObject() {
        AuthorizedOrgResultWithSub perm = getPermOrgResultWithSub();
        if (!orgTreeModel.isFilterTreePerm() || perm.isHasAllOrgPerm()) {
            DynamicObject root = getRootDynByRootId();
            return root != null ? root : commonSuperiorRow(getAllPermissionStructLongNumbers());
        }
        return commonSuperiorRow(TreeTemplateHelper.getPermissionStructLongNumbersWithSub(perm, getEntityName(),
            getOrgTreeFilter().and(getTreeVersionFilter()), "adminorg.boid", "structlongnumber"));
    }

    /** The row of the deepest struct long number that the given ones are at or below; null when none. */
    private DynamicObject commonSuperiorRow(List<String> longNumbers) {
        if (longNumbers.isEmpty()) {
            return null;
        }
        String common = longNumbers.get(0);
        for (String longNumber : longNumbers) {
            while (!common.isEmpty() && !longNumber.equals(common) && !longNumber.startsWith(common + SEPARATOR)) {
                common = common.contains(SEPARATOR) ? common.substring(0, common.lastIndexOf(SEPARATOR)) : "";
            }
        }
        return treeRow(new QFilter("structlongnumber", QCP.equals, common));
    }

    /** The row of the project's root org; for a project without one, its top row. */
    protected DynamicObject getRootDynByRootId() {
        long rootOrgId = structProjectCapable.getStructProjectRootOrgId();
        return treeRow(rootOrgId != 0L ? new QFilter("adminorg", QCP.equals, rootOrgId) : QFilter.isNull("parentorg"));
    }

    private DynamicObject treeRow(QFilter filter) {
        DynamicObjectCollection rows = HRBaseDaoFactory.getInstance(getEntityName()).queryColl(TREE_FIELDS,
            new QFilter[] {getOrgTreeFilter(), getTreeVersionFilter(), filter}, "structlongnumber");
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** With filterTreePerm and without full permission: the rows of permitted orgs and of their superiors. */
    private QFilter getTreeRowFilter() {
        AuthorizedOrgResultWithSub perm = getPermOrgResultWithSub();
        if (!orgTreeModel.isFilterTreePerm() || perm.isHasAllOrgPerm()) {
            return null;
        }
        Set<String> shown = new HashSet<>();
        for (String longNumber : TreeTemplateHelper.getPermissionStructLongNumbersWithSub(perm, getEntityName(),
                getOrgTreeFilter().and(getTreeVersionFilter()), "adminorg.boid", null)) {
            String number = longNumber;
            while (!number.isEmpty()) {
                shown.add(number);
                number = number.contains(SEPARATOR) ? number.substring(0, number.lastIndexOf(SEPARATOR)) : "";
            }
        }
        return new QFilter("structlongnumber", QCP.in, shown);
    }

    /** The tree's rows at or below the root of the tree shown; null when the root is no org row. */
    protected QFilter getSearchTreeStructFilter() {
        TreeNode root = getTreeModel().getRoot();
        String longNumber = root == null ? null : root.getLongNumber();
        return longNumber == null || longNumber.isEmpty() ? null : new QFilter("structlongnumber", QCP.like, longNumber + "%");
    }

    /** The list takes the chosen node's filter (buildNodeClickFilter). */
    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent buildTreeListFilterEvent) {
        buildTreeListFilterEvent.addQFilter(buildNodeClickFilter(buildTreeListFilterEvent));
    }

    /** The rows of the chosen node and its children; with isInCludeChild, of all its descendants. */
    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent buildTreeListFilterEvent) {
        TreeNode node = OrgTreeUtils.getNode(getTreeModel().getRoot(), String.valueOf(buildTreeListFilterEvent.getNodeId()));
        if (node == null || node.getData() == null) {
            return null;
        }
        long boId = Long.parseLong(node.getData().toString());
        if (isInCludeChild()) {
            return new QFilter("structlongnumber", QCP.like, node.getLongNumber() + "%");
        }
        return new QFilter("boid", QCP.equals, boId).or(new QFilter("parentorg", QCP.equals, boId));
    }

    /** Besides the chosen node's filter, the list shows the permitted orgs only (getPermFilter). */
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        QFilter permFilter = getPermFilter();
        if (permFilter != null) {
            setFilterEvent.getQFilters().add(permFilter);
        }
    }

    /** The list's rows of the permitted orgs (on getListPermProKey); null with full permission or without filterTreePerm. */
    protected QFilter getPermFilter() {
        if (!orgTreeModel.isFilterTreePerm()) {
            return null;
        }
        return TreeTemplateHelper.getPermStructLongNumberFilter(getPermOrgResultWithSub(), getListPermProKey());
    }

    /** The list rows' property that permissions are checked on. */
    protected String getListPermProKey() {
        return "boid";
    }

    /** Whether a node lists its descendants too: as set (setInCludeChild), else the model's "chkincludechild". */
    public boolean isInCludeChild() {
        return inCludeChild != null ? inCludeChild : getModel().getDataEntity(true).getBoolean("chkincludechild");
    }

    public void setInCludeChild(Boolean inCludeChild) {
        this.inCludeChild = inCludeChild;
    }

    /** Whether the tree shows the admin org structure (project 1010). */
    public boolean isAdminStructProjectTree() {
        return structProjectCapable.getStructProject().getLong("id") == AdminOrgSpProcessor.ADMIN_STRUCT_PROJECT;
    }

    /** Whether the list offers the show-disabled choice and the search date. */
    protected boolean isShowDisableAndSearchDate() {
        return false;
    }

    /** Disabled orgs are shown where offered and chosen (the show parameter's "chkshowdisable"). */
    protected boolean isShowDisable() {
        Object chosen = getView().getFormShowParameter().getCustomParam("chkshowdisable");
        return isShowDisableAndSearchDate() && Boolean.parseBoolean(String.valueOf(chosen));
    }

    /** The search date: the page cache's "searchdate" (a day as JSON), else now. */
    public Date getDateParam() {
        String searchDate = getPageCache().get("searchdate");
        return searchDate == null ? new Date() : HRDateTimeUtils.localDate2Date(JSON.parseObject(searchDate, LocalDate.class));
    }

    /** Whether the search date is today (or none). */
    public boolean isCurNowDate() {
        Date date = getDateParam();
        return date == null || TreeTemplateHelper.date2LocalDate(date).isEqual(LocalDate.now());
    }

    /** The current versions of the data states the tree shows. */
    protected QFilter getDataStatusAndBSedFilter() {
        return new QFilter("iscurrentversion", QCP.equals, "1")
            .and(new QFilter("datastatus", QCP.in, orgTreeModel.getDataStatusList()));
    }

    /** The history versions valid on the search date. */
    protected QFilter getHisListDataStatusBSedFilter() {
        Date date = getDateParam();
        return new QFilter("bsed", QCP.less_equals, date).and(new QFilter("bsled", QCP.large_equals, date))
            .and(new QFilter("datastatus", QCP.in, new String[] {"1", "2"}))
            .and(new QFilter("iscurrentversion", QCP.equals, "0"));
    }

    private QFilter getTreeVersionFilter() {
        return orgTreeModel.isHisTree() && !isCurNowDate() ? getHisListDataStatusBSedFilter() : getDataStatusAndBSedFilter();
    }

    /** The tree rows of the project (getTreeStructProjectFilter), of enabled orgs unless disabled ones are shown. */
    protected QFilter getOrgTreeFilter() {
        return getTreeStructProjectFilter().and(getOrgTreeEnableFilter());
    }

    /** The tree rows of the project: those of the ids of getStructProjectCapable. */
    public QFilter getTreeStructProjectFilter() {
        return new QFilter("structproject", QCP.in, structProjectCapable.getStructProjectIdSet());
    }

    /** The tree rows of enabled orgs (or pending ones), of all orgs where disabled ones are shown. */
    protected QFilter getOrgTreeEnableFilter() {
        return isShowDisable() ? new QFilter("1", QCP.equals, 1) : new QFilter("adminorg.enable", QCP.in, new String[] {"1", "10"});
    }

    /** The list's rows of enabled orgs, and of disabled ones where shown. */
    protected QFilter getOrgEnableFilter() {
        QFilter filter = new QFilter("enable", QCP.equals, "1");
        return isShowDisable() ? filter.or(new QFilter("enable", QCP.equals, "0")) : filter;
    }

    /** The struct long numbers of the project's tree rows. */
    protected List<String> getAllPermissionStructLongNumbers() {
        return TreeTemplateHelper.getAllPermissionStructLongNumbers(getEntityName(),
            new QFilter[] {getOrgTreeFilter(), getTreeVersionFilter()}, "structlongnumber");
    }

    /** The main entity's orgs valid on the search date: id (the boid), parent, structlongnumber. */
    protected DynamicObject[] queryConditionalOrgAtSearchDate() {
        return new HRBaseServiceHelper(orgTreeModel.getMainEntityName()).queryOriginalArray(
            "boid id, parentorg parent, structlongnumber", new QFilter[] {getHisListDataStatusBSedFilter()});
    }

    /** The caller's own filter of the list (the show parameter's "custom_list_data_status_bsed_filter"), or null. */
    protected QFilter getCurrentCustomQFilter() {
        Object custom = getView().getFormShowParameter().getCustomParam("custom_list_data_status_bsed_filter");
        if (custom instanceof QFilter) {
            return (QFilter) custom;
        }
        return custom instanceof String ? QFilter.fromSerializedString((String) custom) : null;
    }

    /** Whether the permission service is asked if the entity ignores data rules. */
    protected boolean isCheckIgnoreConfig() {
        return true;
    }

    /**
     * The orgs the user may see (boids) in the list's entity, or for a selection list (F7) in the
     * opening form's entity with its permission item, asked of the HR permission service.
     */
    protected AuthorizedOrgResult getPermOrgResult() {
        FormShowParameter parameter = getView().getFormShowParameter();
        boolean lookUp = parameter instanceof ListShowParameter && ((ListShowParameter) parameter).isLookUp();
        String entity = lookUp ? HRPermUtil.getF7ParentEntityId(getView()) : billFormId(parameter);
        String permItem = lookUp ? HRPermUtil.getF7ParentPermItemId(getView()) : PERM_ITEM_VIEW;
        String prop = lookUp ? getParentF7PropWrap((ListShowParameter) parameter) : getListPermProKey();
        entity = QueryEntityServiceHelper.getDataEntityNumber(entity);
        String appId = AppIdServiceHelper.getPermAppId(HRPermUtil.getAppIdFromShowParam(parameter), entity);
        return (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService(HRCS, PERM_SERVICE, "getUserAdminOrgs",
            new Object[] {RequestContext.get().getCurrUserId(), appId, entity, permItem, prop,
                getStructProjectCustomInParamWithDate(prop)});
    }

    private String billFormId(FormShowParameter parameter) {
        String billFormId = parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId() : null;
        return billFormId != null ? billFormId : getView().getEntityId();
    }

    /**
     * The permitted orgs (getPermOrgResult) with their struct numbers in the tree's project, each on
     * its own (its subordinates are among the permitted orgs when granted).
     */
    protected AuthorizedOrgResultWithSub getPermOrgResultWithSub() {
        if (permOrgResultWithSub == null) {
            AuthorizedOrgResult result = getPermOrgResult();
            permOrgResultWithSub = new AuthorizedOrgResultWithSub(result.isHasAllOrgPerm());
            if (!result.isHasAllOrgPerm()) {
                QFilter orgFilter = new QFilter("adminorg", QCP.in, result.getHasPermOrgs());
                DynamicObjectCollection rows = HRBaseDaoFactory.getInstance(getEntityName()).queryColl(
                    "adminorg.boid boid, structlongnumber", new QFilter[] {orgFilter,
                        new QFilter("structproject", QCP.in, structProjectCapable.getStructProjectIdSet()),
                        getTreeVersionFilter()}, "structlongnumber");
                for (DynamicObject row : rows) {
                    OrgSubInfo info = new OrgSubInfo();
                    String longNumber = row.getString("structlongnumber");
                    info.setOrgId(row.getLong("boid"));
                    info.setLongStructNumber(longNumber);
                    info.setStructNumber(longNumber.substring(longNumber.lastIndexOf(SEPARATOR) + 1));
                    permOrgResultWithSub.getHasPermOrgsWithSub().add(info);
                }
            }
        }
        return permOrgResultWithSub;
    }

    /** The structure projects the user may choose; null: the list does not narrow them. */
    protected AuthorizedStructResult getPermStructProject() {
        return null;
    }

    /** The permission service's custom parameter: the tree's project for the property. */
    public Map<String, Object> getStructProjectCustomInParam(String prop) {
        Map<String, Object> param = new HashMap<>(3);
        param.put("hr_dataperm_structprojectid_prop_" + prop,
            Collections.singletonList(structProjectCapable.getStructProject().getLong("id")));
        return param;
    }

    /** As getStructProjectCustomInParam, checked on the search date. */
    public Map<String, Object> getStructProjectCustomInParamWithDate(String prop) {
        Map<String, Object> param = getStructProjectCustomInParam(prop);
        param.put("hr_dataperm_bsedtime", getDateParam());
        param.put("hr_dataperm_bsledtime", getDateParam());
        return param;
    }

    /**
     * The permission property of the opening form's field of a selection list: the opening form's
     * "custom_parent_f7_prop", else the field's mapped property (getFilterContainerCustomPermProp),
     * else the field itself.
     */
    protected String getParentF7PropWrap(ListShowParameter listParameter) {
        IFormView parent = getView().getViewNoPlugin(listParameter.getParentPageId());
        Object custom = parent == null ? null : parent.getFormShowParameter().getCustomParam("custom_parent_f7_prop");
        if (custom != null) {
            return custom.toString();
        }
        String field = getOriginallyF7ProKey();
        String mapped = field == null ? null : getFilterContainerCustomPermProp(field);
        return mapped != null ? mapped : field;
    }

    /** The permission property that controls a field of the opening form; null when not mapped. */
    protected String getFilterContainerCustomPermProp(String prop) {
        return null;
    }

    /**
     * The opening form's field whose selection list this is: the show parameter's
     * "originallyF7ProKey" (a field of a filter container), else the close callback's control key.
     */
    protected String getOriginallyF7ProKey() {
        FormShowParameter parameter = getView().getFormShowParameter();
        Object field = parameter.getCustomParam("originallyF7ProKey");
        if (field != null) {
            return field.toString();
        }
        CloseCallBack closeCallBack = parameter.getCloseCallBack();
        return closeCallBack == null ? null : closeCallBack.getControlKey();
    }
}
