// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.formplugin.web.org.template;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.org.TreeTemplateHelper;
import kd.hr.hbp.business.servicehelper.org.util.OrgTreeUtils;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;
import kd.hr.hbp.formplugin.web.org.structproject.StructProjectCapable;
import kd.hr.hbp.formplugin.web.org.structproject.imp.DefaultStructProjectProcessor;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;

/**
 * The HR layer's org team tree list: a list of org teams (the main entity: boid, parent,
 * structlongnumber, otclassify, enable) beside the tree of their places in structure projects (the
 * tree entity: orgteam, parentorgteam, structlongnumber, structproject, enable, isroot). A node's id is
 * its team's id, its data the team's boid, its long number the row's structlongnumber. The tree holds
 * the project's root team (getCurTreeRootNodeDyn) with every level below it (queryCurTreeViewDynamicCollection
 * per parent, in getSubTreeOrderBys order); without permission on every team, the common superior of
 * the permitted teams (getCurVerTreeNodeDynInPerm) with the permitted teams and their superiors. Choosing
 * a node lists its team and the teams right below it (with isInCludeChild, all below it); the list
 * holds the permitted teams only (getListPermFilter, a data permission filter). Permissions: the HR
 * permission service's org teams of the list's form and the view item (getPermOrgResult).
 */
public class OrgTeamTreeListTemplate extends AbstractTreeListPlugin {
    private static final String TREE_FIELDS = "orgteam.id id, orgteam.boid boid, orgteam.name name, "
        + "parentorgteam.id parentorgteam, structlongnumber, orgteam.enable enable";
    private static final String PERM_ITEM_VIEW = "47150e89000000ac";
    private static final String SEPARATOR = "!";

    protected final Log logger = LogFactory.getLog(getClass());
    protected OrgTreeModel orgTreeModel;
    /** The most rows a search of the history tree reads. */
    protected int queryHisTreeDateCount = 1000;
    private StructProjectCapable structProjectCapable = new DefaultStructProjectProcessor();
    private String subTreeOrderBys = "structlongnumber";
    /** The permitted teams' tree rows filter of the tree being built (null: every row). */
    private QFilter treePermRowFilter;

    public OrgTeamTreeListTemplate(OrgTreeModel orgTreeModel) {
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

    /** The order of the children of a node (fields of the rows queryCurTreeViewDynamicCollection gives). */
    public String getSubTreeOrderBys() {
        return subTreeOrderBys;
    }

    public void setSubTreeOrderBys(String subTreeOrderBys) {
        this.subTreeOrderBys = subTreeOrderBys;
    }

    /** The tree entity. */
    public String getEntityName() {
        return orgTreeModel.getEntityName();
    }

    /**
     * Builds the tree: its root (with full permission getCurTreeRootNodeDyn, else the permitted teams'
     * common superior) with every level below it; the root is the current node. Without a root row
     * the root is a node of id and data "-1", which lists nothing.
     */
    @Override
    public void initializeTree(java.util.EventObject e) {
        AuthorizedOrgTeamResult perm = getPermOrgResult();
        DynamicObject rootDyn;
        if (perm.isHasAllOrgPerm()) {
            treePermRowFilter = null;
            rootDyn = getCurTreeRootNodeDyn(TREE_FIELDS);
        } else {
            QFilter permFilter = new QFilter("orgteam.boid", QCP.in, getPermOrgTeamIds(perm));
            treePermRowFilter = getPermTreeRowFilter(permFilter);
            rootDyn = getCurVerTreeNodeDynInPerm(permFilter, getOrgTreeFilter());
        }
        TreeNode rootNode = new TreeNode("", "-1", ResManager.loadKDString("未初始化根组织", "OrgTeamTreeListTemplate_0",
            "hrmp-hbp-formplugin"));
        rootNode.setData("-1");
        if (rootDyn != null) {
            TreeTemplateHelper.encapsulateRootOrgTeamNode(rootNode, rootDyn, orgTreeModel);
            resetOrgNameByEnableInfo(rootNode, rootDyn);
            loadSubTree(rootNode);
        }
        getTreeModel().setRoot(rootNode);
        getTreeModel().setCurrentNodeId(rootNode.getId());
    }

    private void loadSubTree(TreeNode node) {
        QFilter parentFilter = new QFilter("parentorgteam", QCP.equals, Long.valueOf(node.getId()));
        DynamicObjectCollection rows = queryCurTreeViewDynamicCollection(
            new QFilter[] {getOrgTreeFilter(), parentFilter, treePermRowFilter});
        List<TreeNode> children = new ArrayList<>();
        for (DynamicObject row : rows == null ? new ArrayList<DynamicObject>() : rows) {
            TreeNode child = new TreeNode(node.getId(), row.getString("id"), row.getString("name"));
            child.setLongNumber(row.getString("structlongnumber"));
            child.setData(row.getString("boid"));
            resetOrgNameByEnableInfo(child, nodeMap(row));
            children.add(child);
            loadSubTree(child);
        }
        node.setChildren(children.isEmpty() ? null : children);
        node.setLeaf(children.isEmpty());
    }

    private static Map<String, String> nodeMap(DynamicObject row) {
        Map<String, String> map = new HashMap<>(8);
        map.put("id", row.getString("id"));
        map.put("boid", row.getString("boid"));
        map.put("name", row.getString("name"));
        map.put("parent", row.getString("parentorgteam"));
        map.put("longnumber", row.getString("structlongnumber"));
        map.put("enable", row.getString("enable"));
        return map;
    }

    /** The tree rows of the permitted teams and of their superiors. */
    private QFilter getPermTreeRowFilter(QFilter permFilter) {
        Set<String> shown = new HashSet<>();
        for (DynamicObject row : new HRBaseServiceHelper(getEntityName()).queryOriginalArray("structlongnumber",
                new QFilter[] {permFilter, getOrgTreeFilter()})) {
            String number = row.getString("structlongnumber");
            while (number != null && !number.isEmpty()) {
                shown.add(number);
                number = number.contains(SEPARATOR) ? number.substring(0, number.lastIndexOf(SEPARATOR)) : "";
            }
        }
        return new QFilter("structlongnumber", QCP.in, shown);
    }

    /** The tree rows (TREE_FIELDS) that pass the filters, in getSubTreeOrderBys order. */
    public DynamicObjectCollection queryCurTreeViewDynamicCollection(QFilter[] qFilters) {
        return HRBaseDaoFactory.getInstance(getEntityName()).queryColl(TREE_FIELDS, qFilters, getSubTreeOrderBys());
    }

    /** The root row of the tree with full permission: the project's top team (getRootDynByRootId). */
    public DynamicObject getCurTreeRootNodeDyn(String selectFields) {
        return getRootDynByRootId();
    }

    /** The root row of the tree without full permission: the common superior of the permitted rows. */
    public DynamicObject getCurVerTreeNodeDynInPerm(QFilter permFilter, QFilter orgTreeFilter) {
        return TreeTemplateHelper.getCurTreeRootNodeDynamicObj(getEntityName(), TREE_FIELDS, permFilter, orgTreeFilter,
            getCurTreeBizCommonQFilter());
    }

    /** The row of the top team of the page's project (no parent team), or null. */
    protected DynamicObject getRootDynByRootId() {
        QFilter treeFilter = getOrgRootTreeFilter();
        if (treeFilter == null) {
            return null;
        }
        DynamicObjectCollection rows = HRBaseDaoFactory.getInstance(getEntityName()).queryColl(TREE_FIELDS,
            new QFilter[] {treeFilter, QFilter.isNull("parentorgteam")}, "structlongnumber");
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The tree rows of the page's projects (a new filter each call); null when the page names no project. */
    protected QFilter getOrgRootTreeFilter() {
        Set<Long> projectIds = new HashSet<>(structProjectCapable.getStructProjectIdSet());
        projectIds.remove(0L);
        projectIds.remove(null);
        return projectIds.isEmpty() ? null : getOrgTreeFilter();
    }

    /** The tree's rows: those of the page's projects (getTreeStructProjectFilter), current versions, of the tree's classifications. */
    protected QFilter getOrgTreeFilter() {
        QFilter filter = getTreeStructProjectFilter().and(getDataStatusAndBSedFilter());
        if (orgTreeModel.getTreeOtClassify() != null) {
            filter.and(new QFilter("otclassify", QCP.in, orgTreeModel.getTreeOtClassify()));
        }
        return filter;
    }

    /** The rows of the page's structure projects (getStructProjectCapable). */
    public QFilter getTreeStructProjectFilter() {
        return new QFilter("structproject", QCP.in, structProjectCapable.getStructProjectIdSet());
    }

    /** The common filter of the tree's rows: the current versions of the data states the tree shows. */
    protected QFilter getCurTreeBizCommonQFilter() {
        return getDataStatusAndBSedFilter();
    }

    /** The current versions of the data states the tree shows. */
    protected QFilter getDataStatusAndBSedFilter() {
        return new QFilter("iscurrentversion", QCP.equals, "1")
            .and(new QFilter("datastatus", QCP.in, orgTreeModel.getDataStatusList()));
    }

    /** The enabled and the disabled teams (not those still being set up). */
    protected QFilter getOrgEnableFilter() {
        return new QFilter("enable", QCP.in, new String[] {"1", "0"});
    }

    /** The struct long numbers of the tree's rows. */
    public List<String> getAllPermissionStructLongNumbers() {
        return TreeTemplateHelper.getAllPermissionStructLongNumbers(getEntityName(), new QFilter[] {getOrgTreeFilter()},
            "structlongnumber");
    }

    /** Sets each row's isleaf: true when no tree row lies below its structlongnumber (parentKey: the rows' parent field). */
    protected void setOrgLeaf(DynamicObjectCollection dynCol, String parentKey) {
        List<String> longNumbers = getAllPermissionStructLongNumbers();
        for (DynamicObject row : dynCol) {
            String prefix = row.getString("structlongnumber") + SEPARATOR;
            row.set("isleaf", longNumbers.stream().noneMatch(number -> number != null && number.startsWith(prefix)));
        }
    }

    /** Marks a node by its team's state; the template itself leaves it as it is. */
    protected void resetOrgNameByEnableInfo(TreeNode node, DynamicObject dyn) {
    }

    /** Marks a node by its team's state (the node's map: id, boid, name, parent, longnumber, enable); left as it is here. */
    protected void resetOrgNameByEnableInfo(TreeNode node, Map<String, String> nodeMap) {
    }

    /** The user searched the tree for a text: the teams whose name holds it (searchCurTreeNode). */
    @Override
    public List<TreeNode> searchNodes(String searchText) {
        return searchCurTreeNode(searchText, getTreeStructProjectFilter());
    }

    /** The user picked a match of the search box: getSearchNodesBySearchId. */
    @Override
    public List<TreeNode> searchNodesById(Long searchId) {
        return getSearchNodesBySearchId(searchId);
    }

    /** The nodes of the tree's rows whose team's name holds the text, in the struct filter. */
    public List<TreeNode> searchCurTreeNode(String searchText, QFilter structFilter) {
        List<TreeNode> nodes = new ArrayList<>();
        TreeTemplateHelper.assemblyCurTreeSearchNodes(nodes, getEntityName(), TREE_FIELDS, "parentorgteam",
            new QFilter[] {new QFilter("orgteam.name", QCP.like, "%" + searchText + "%"), structFilter, getOrgTreeFilter()},
            getSubTreeOrderBys());
        return nodes;
    }

    /** The nodes of the team of the record id (any version of it) in the tree; none for null. */
    public List<TreeNode> getSearchNodesBySearchId(Long searchIdVal) {
        List<TreeNode> nodes = new ArrayList<>();
        if (searchIdVal == null) {
            return nodes;
        }
        DynamicObject main = new HRBaseServiceHelper(orgTreeModel.getMainEntityName()).queryOriginalOne("boid", searchIdVal);
        if (main != null) {
            TreeTemplateHelper.assemblyCurTreeSearchNodes(nodes, getEntityName(), TREE_FIELDS, "parentorgteam",
                new QFilter[] {new QFilter("orgteam.boid", QCP.equals, main.getLong("boid")), getOrgTreeFilter()}, null);
        }
        return nodes;
    }

    /**
     * The history tree's nodes of the team of the record id: the history rows of the tree valid on the
     * search date (the page cache's "searchdate", a day as JSON, else today), at most dateCount, in order.
     */
    protected List<TreeNode> getHisTreeSearchDynCol(Long searchIdVal, String parentKey, int dateCount, String orderBys) {
        List<TreeNode> nodes = new ArrayList<>();
        DynamicObject main = searchIdVal == null ? null
            : new HRBaseServiceHelper(orgTreeModel.getMainEntityName()).queryOriginalOne("boid", searchIdVal);
        if (main == null) {
            return nodes;
        }
        String searchDate = getPageCache().get("searchdate");
        Date date = searchDate == null ? new Date()
            : kd.hr.hbp.common.util.HRDateTimeUtils.localDate2Date(
                com.alibaba.fastjson.JSON.parseObject(searchDate, java.time.LocalDate.class));
        QFilter filter = new QFilter("orgteam.boid", QCP.equals, main.getLong("boid"))
            .and(new QFilter("bsed", QCP.less_equals, date)).and(new QFilter("bsled", QCP.large_equals, date))
            .and(new QFilter("iscurrentversion", QCP.equals, "0"));
        DynamicObjectCollection rows = HRBaseDaoFactory.getInstance(getEntityName()).queryColl(TREE_FIELDS,
            new QFilter[] {filter, getTreeStructProjectFilter()}, orderBys);
        for (int i = 0; i < rows.size() && i < dateCount; i++) {
            DynamicObject row = rows.get(i);
            TreeNode node = new TreeNode(row.getString(parentKey), row.getString("id"), row.getString("name"));
            node.setLongNumber(row.getString("structlongnumber"));
            node.setData(row.getString("boid"));
            nodes.add(node);
        }
        return nodes;
    }

    /** The list takes the chosen node's teams: its own and those right below it; with isInCludeChild all below it. */
    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent event) {
        TreeNode node = OrgTreeUtils.getNode(getTreeModel().getRoot(), String.valueOf(event.getNodeId()));
        if (node == null || node.getData() == null) {
            return;
        }
        long boId = Long.parseLong(node.getData().toString());
        if (isInCludeChild()) {
            event.addQFilter(new QFilter("structlongnumber", QCP.like, node.getLongNumber() + "%"));
        } else {
            event.addQFilter(new QFilter("boid", QCP.equals, boId).or(new QFilter("parent", QCP.equals, boId)));
        }
    }

    /** Whether a node lists all the teams below it: the model's "chkincludechild". */
    public boolean isInCludeChild() {
        return getModel().getDataEntity(true).getBoolean("chkincludechild");
    }

    /**
     * Besides the chosen node's filter, the list's rows of the list's classifications and, without
     * permission on every team, of the permitted teams (a data permission filter).
     */
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        if (orgTreeModel.getListOtClassify() != null) {
            setFilterEvent.getQFilters().add(new QFilter("otclassify", QCP.in, orgTreeModel.getListOtClassify()));
        }
        if (!getPermOrgResult().isHasAllOrgPerm()) {
            setFilterEvent.getDataPermQFilters().add(getListPermFilter());
        }
    }

    /** The list rows of the permitted teams (on getListPermProKey); null with permission on every team. */
    protected QFilter getListPermFilter() {
        AuthorizedOrgTeamResult perm = getPermOrgResult();
        return perm.isHasAllOrgPerm() ? null : new QFilter(getListPermProKey(), QCP.in, getPermOrgTeamIds(perm));
    }

    /** The list rows' property that permissions are checked on. */
    protected String getListPermProKey() {
        return "boid";
    }

    /**
     * The org teams the user may see: the HR permission service's org teams of the form the list
     * shows (its bill form) with the view item, on getListPermProKey.
     */
    protected AuthorizedOrgTeamResult getPermOrgResult() {
        IFormView view = getView();
        String billFormId = view.getFormShowParameter() instanceof ListShowParameter
            ? ((ListShowParameter) view.getFormShowParameter()).getBillFormId() : null;
        return (AuthorizedOrgTeamResult) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService",
            "getAuthorizedOrgTeamsF7", new Object[] {RequestContext.get().getCurrUserId(),
                HRPermUtil.getAppIdFromShowParam(view.getFormShowParameter()),
                billFormId != null ? billFormId : view.getEntityId(), PERM_ITEM_VIEW, getListPermProKey()});
    }

    /** The permitted teams of the page's projects. */
    private Set<Long> getPermOrgTeamIds(AuthorizedOrgTeamResult perm) {
        Set<Long> ids = new LinkedHashSet<>();
        for (Long projectId : structProjectCapable.getStructProjectIdSet()) {
            List<Long> teamIds = perm.getHasPermOrgTeamMap().get(projectId);
            if (teamIds != null) {
                ids.addAll(teamIds);
            }
        }
        return ids;
    }
}
