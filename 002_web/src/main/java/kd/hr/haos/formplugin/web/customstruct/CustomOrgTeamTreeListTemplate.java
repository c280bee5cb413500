/*
 * Adapts the generic org-team tree list to a single custom structure project whose id and
 * classification come from the form show parameters. The constructor installs a struct-project
 * processor that reads those parameters, clears the model's classification settings and orders
 * sub-trees by sort code. The query, search and root-lookup methods then read the entity with
 * their own field lists, combined with filters from the parent template. setFilter narrows both
 * the bill list and the filter event to the list permission filter when the user lacks all-org
 * permission, and an enable value of '0' becomes a grey disabled label on tree nodes.
 */
package kd.hr.haos.formplugin.web.customstruct;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.tree.TreeNodeLabel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.customstruct.CustomStructHelper;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.org.TreeTemplateHelper;
import kd.hr.hbp.business.servicehelper.org.util.OrgTreeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;
import kd.hr.hbp.formplugin.web.org.structproject.imp.DefaultStructProjectProcessor;
import kd.hr.hbp.formplugin.web.org.template.OrgTeamTreeListTemplate;

/**
 * <p>临时组织机构页签</p>
 *
 */
public class CustomOrgTeamTreeListTemplate extends OrgTeamTreeListTemplate {

    // 组织核心字段
    private static final String CUR_SUB_TREE_STRUCT_FIELDS = "orgteam.id id, orgteam.boid boid, orgteam.name name, orgteam.number number,"
            + "parentorgteam.id parentorgteam, structlongnumber, isleaf, orgteam.otclassify.id otclassify, orgteam.enable enable,"
            + "orgteam.sortcode";

    /**
     * Lighter field list for name search: it aliases orgteam.id as boid and leaves out number,
     * classification and enable.
     */
    private static final String SEARCH_CUR_SUB_TREE_STRUCT_FIELDS = "orgteam.id id,orgteam.id as boid, orgteam.name name, "
            + "parentorgteam.id parentorgteam, structlongnumber, isleaf,orgteam.sortcode";

    /**
     * Field list for root-node lookup, with no parent or leaf columns.
     */
    private static final String CUR_TREE_ROOT_STRUCT_FIELDS = "orgteam.id id, orgteam.boid boid, orgteam.name name,"
            + "structlongnumber, orgteam.otclassify.id otclassify, orgteam.enable enable";

    public CustomOrgTeamTreeListTemplate(OrgTreeModel orgTreeModel) {
        super(orgTreeModel);
        // The anonymous processor resolves the project id and classification from the current
        // view's show parameters on every call, so the view must exist whenever these methods run.
        super.setStructProjectCapable(new DefaultStructProjectProcessor() {

            @Override
            public Set<Long> getStructProjectIdSet() {
                // Single-element set holding this form's structure project id.
                return Sets.newHashSet(getStructProjectId());
            }

            @Override
            public QFilter getOtClassifyStructProjectFilter() {
                return new QFilter("otclassify.id", "=", getOtClassify());
            }

            public long getDefaultFirstStructProjectId() {
                return getStructProjectId();
            }

            protected long getOtClassify() {
                FormShowParameter formShowParameter = getView().getFormShowParameter();
                return CustomStructHelper.getOtClassifyId(formShowParameter);
            }

            /**
             * 获取架构项目ID
             * @return Long
             */
            private Long getStructProjectId() {
                FormShowParameter formShowParameter = getView().getFormShowParameter();
                return CustomStructHelper.getStructProjectId(formShowParameter);
            }
        });
        // Clears the list and tree classification on the passed model.
        orgTreeModel.setListOtClassify(null);
        orgTreeModel.setTreeOtClassify(null);
        // Sub-tree rows are sorted by org-team sort code; queryCurTreeViewDynamicCollection and
        // searchCurTreeNode sort in memory with this order.
        super.setSubTreeOrderBys("orgteam.sortcode");
    }

    public List<Long> getOTTreeFocus() {
        return getOrgTreeListClassify();
    }

    protected List<Long> getOrgTreeListClassify() {
        // The cast requires the custom param to be stored as a Long. When the param is absent the
        // list still holds one element, a null.
        Long classifyId = (Long) getView().getFormShowParameter().getCustomParam("struct_project_classify_id");
        return Lists.newArrayList(classifyId);
    }

    public Long getCurNodeIdByRowClick(ListRowClickEvent evt) {
        // Converts the clicked row's primary key to a Long through its string form.
        return Long.valueOf(evt.getCurrentListSelectedRow().getPrimaryKeyValue().toString());
    }

    @Override
    public List<String> getAllPermissionStructLongNumbers() {
        // Returns the structlongnumber of every row matching getOrgTreeFilter, in query order,
        // with duplicates kept.
        DynamicObjectCollection collection = HRBaseDaoFactory.getInstance(getEntityName())
                .queryColl("structlongnumber", new QFilter[]{getOrgTreeFilter()}, null);
        return collection.stream().map(dynamicObject -> dynamicObject.getString("structlongnumber"))
                .collect(Collectors.toList());
    }

    @Override
    public boolean isInCludeChild() {
        // Reads the include-child checkbox from the current data entity.
        return getModel().getDataEntity(true).getBoolean("chkincludechild");
    }

    /**
     * 根据查询条件查询当前Tree View 动态实体集合
     *
     * @param qFilters 查询条件
     * @return DynamicObjectCollection动态集合
     */
    public DynamicObjectCollection queryCurTreeViewDynamicCollection(QFilter[] qFilters) {
        logger.info("queryCurTreeViewDynamicCollection, qFilters={}", JSON.toJSONString(qFilters));
        DynamicObjectCollection dynCol = HRBaseDaoFactory.getInstance(getEntityName())
                .queryColl(CUR_SUB_TREE_STRUCT_FIELDS, qFilters, null);

        // A null query result is returned as null rather than as an empty collection, so callers
        // must check for it.
        if (dynCol == null) {
            return null;
        }
        // 自定义排序
        OrgTreeUtils.sortDynColsOrderBys(dynCol, getSubTreeOrderBys());
        logger.info("queryCurTreeViewDynamicCollection, dynCol.size={}", dynCol.size());
        return dynCol;
    }

    /**
     * 根据名称、编码、名称拼音或编码拼音搜索时，查询搜索节点列表
     *
     * @param searchIdVal 搜索节点ID
     */
    public List<TreeNode> getSearchNodesBySearchId(Long searchIdVal) {
        List<TreeNode> treeNodes = new ArrayList<>(16);
        if (null == searchIdVal) {
            return treeNodes;
        }
        // Resolves the searched id to its main record under the enable and status filters; that
        // record's boid then identifies the org team.
        DynamicObject orgMainDyn = TreeTemplateHelper.getMainDynByVidAndCommonFilter(
                orgTreeModel.getMainEntityName(),
                getOrgEnableFilter(),
                getDataStatusAndBSedFilter(),
                searchIdVal);

        if (orgMainDyn == null) {
            return treeNodes;
        }

        QFilter orgIdFilter = new QFilter("orgteam.id", "=", orgMainDyn.getLong("boid"));
        // Current tree: the helper fills treeNodes using the full field list with parentorgteam as
        // the parent key. History tree: the search goes to getHisTreeSearchDynCol instead.
        if (!orgTreeModel.isHisTree()) {
            QFilter[] filters = {orgIdFilter, getDataStatusAndBSedFilter(), getOrgEnableFilter()};
            TreeTemplateHelper.assemblyCurTreeSearchNodes(treeNodes, getEntityName(),
                    CUR_SUB_TREE_STRUCT_FIELDS, "parentorgteam", filters,
                    null);
            return treeNodes;
        }
        // 查询历史版本组织树
        return getHisTreeSearchDynCol(searchIdVal, "parentorgteam", queryHisTreeDateCount,
                getSubTreeOrderBys());
    }

    /**
     * 按照名称搜索当前组织树
     */
    public List<TreeNode> searchCurTreeNode(String searchText, QFilter structFilter) {
        List<TreeNode> treeNodes = Lists.newArrayListWithCapacity(16);
        // Contains-match on the name: the search text is wrapped in '%' on both sides.
        QFilter nameFilter = new QFilter("orgteam.name", "like", "%" + searchText + "%");
        QFilter[] filters = {nameFilter, structFilter, getOrgTreeFilter()};
        DynamicObjectCollection dynCol = HRBaseDaoFactory.getInstance(getEntityName())
                .queryColl(SEARCH_CUR_SUB_TREE_STRUCT_FIELDS, filters, null);
        if (dynCol == null) {
            return treeNodes;
        }
        // Leaf flags are set from the parentorgteam links before sorting. Each row then becomes a
        // node keyed by its org id under its parent id.
        setOrgLeaf(dynCol, "parentorgteam");
        OrgTreeUtils.sortDynColsOrderBys(dynCol, getSubTreeOrderBys());
        dynCol.forEach(dynamicObject -> {
            String orgId = dynamicObject.getString("id");
            TreeNode treeNode = new TreeNode(dynamicObject.getString("parentorgteam"), orgId,
                    dynamicObject.getString("name"));
            treeNode.setLongNumber(dynamicObject.getString("structlongnumber"));
            treeNodes.add(treeNode);
        });
        return treeNodes;
    }

    /**
     * 根据动态集合中行政组织的启用信息，更新节点名称
     *
     * @param node 待更新的节点
     * @param dyn  动态实体对象
     */
    protected void resetOrgNameByEnableInfo(TreeNode node, DynamicObject dyn) {
        if (node == null || dyn == null) {
            return;
        }

        String enable = dyn.getString("enable");
        // Label show type 1 is set on every non-null node, whether or not a disabled label
        // follows.
        node.setLabelShowType(1);
        addDisabledOrgTeamNameLabel(node, enable);
    }

    /**
     * 根据动态集合中行政组织的启用信息，更新节点名称
     *
     * @param node    待更新的节点
     * @param nodeMap Map 映射的节点信息
     */
    protected void resetOrgNameByEnableInfo(TreeNode node, Map<String, String> nodeMap) {
        if (node == null || nodeMap == null) {
            return;
        }

        String enable = nodeMap.get("enable");
        node.setLabelShowType(1);
        addDisabledOrgTeamNameLabel(node, enable);
    }

    /**
     * 获取当前树模型的唯一根节点
     *
     * @param selectFields 查询字段
     * @return DynamicObject
     */
    public DynamicObject getCurTreeRootNodeDyn(String selectFields) {

        // Without a root tree filter, the root found by root id is used.
        QFilter orgTreeFilter = getOrgRootTreeFilter();
        if (orgTreeFilter == null) {
            return getRootDynByRootId();
        }

        // Limits the match to root rows that have no parent org team.
        orgTreeFilter.and(new QFilter("parentorgteam", "=", 0L));
        orgTreeFilter.and(new QFilter("isroot", "=", "1"));

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(getEntityName());
        DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray("structlongnumber", new QFilter[]{orgTreeFilter});

        // No matching root rows also falls back to the root found by root id.
        if (null == dynamicObjects || 1 > dynamicObjects.length) {
            return getRootDynByRootId();
        }

        // Derives one common parent long number from all matched root rows, then loads the single
        // row with that number that passes the status filter.
        String commonParentStructLongNumber = TreeTemplateHelper.getParentOrgStructLongNumberByOrgArray(dynamicObjects);
        QFilter[] filters = new QFilter[]{new QFilter("structlongnumber", "=", commonParentStructLongNumber), getDataStatusAndBSedFilter()};
        return serviceHelper.queryOriginalOne(selectFields, filters);
    }

    /**
     * The list permission filter is keyed on boid.
     */
    protected String getListPermProKey() {
        return "boid";
    }


    /**
     * 根据操作权限对象获取当前树模型的唯一根节点
     *
     * @param permFilter   加载操作权限
     * @param orgTreeFilter 组织树上节点查找
     *
     * @return DynamicObject
     */
    public DynamicObject getCurVerTreeNodeDynInPerm(QFilter permFilter, QFilter orgTreeFilter) {
        // Root lookup under the permission filter and tree filter, using the root field list and
        // the common business filter.
        return TreeTemplateHelper.getCurTreeRootNodeDynamicObj(orgTreeModel.getEntityName(),
                CUR_TREE_ROOT_STRUCT_FIELDS,
                permFilter,
                orgTreeFilter,
                getCurTreeBizCommonQFilter());
    }

    /**
     * 添加过滤条件
     *
     * @param setFilterEvent setFilterEvent
     */
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        // Without all-org permission, the bill list gets the list permission filter. The event's
        // data permission filters are replaced by the same list only when the event already
        // carried some.
        if (!getPermOrgResult().isHasAllOrgPerm()) {
            // 列表控件与过滤事件都使用同一权限条件
            List<QFilter> list = new ArrayList<>(1);
            list.add(getListPermFilter());
            ((BillList) getView().getControl("billlistap")).setDataPermQFilters(list);

            List<QFilter> dataPermQFilters = setFilterEvent.getDataPermQFilters();
            if (dataPermQFilters != null && !dataPermQFilters.isEmpty()) {
                setFilterEvent.setDataPermQFilters(list);
            }
        }

    }

    /**
     * 获取架构项目的限制filter
     *
     * @return 架构项目的限制filter
     */
    public QFilter getTreeStructProjectFilter() {
        Set<Long> structProjectIdSet = getStructProjectCapable().getStructProjectIdSet();
        QFilter filter = new QFilter("structproject", "in", structProjectIdSet);
        // Keeps rows of the configured projects whose enable is '1' or '0'.
        filter.and(new QFilter("enable", "in", new String[]{"1", "0"}));
        return filter;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // After a 'refresh' operation the tree view is rebuilt as well, whatever the operation
        // result.
        if (HRStringUtils.equals(operateKey, "refresh")) {

            ITreeListView treeListView = getTreeListView();
            treeListView.refreshTreeView();
        }
    }

    /**
     * 根据当前组织是否有效添加失效标签
     *
     * @param node   节点对象
     * @param enable 是否可用
     */
    private void addDisabledOrgTeamNameLabel(TreeNode node, String enable) {
        // Only an enable value of exactly '0' adds a label; any other value leaves the node's
        // labels unchanged.
        if (HRStringUtils.equals(enable, "0")) {
            List<TreeNodeLabel> labelParaList = new ArrayList<>(2);
            TreeNodeLabel treeNodeLabel = new TreeNodeLabel(
                    ResManager.loadKDString("已停用", "CustomOrgTeamTreeListTemplate_0", "hrmp-haos-formplugin", new Object[0]),
                    "#999999");
            labelParaList.add(treeNodeLabel);
            // Replaces the node's label list with the single localized disabled label in grey.
            node.setLabelPara(labelParaList);
        }
    }
}
