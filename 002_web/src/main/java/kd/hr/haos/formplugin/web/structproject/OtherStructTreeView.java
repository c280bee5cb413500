/*
 * Keeps an editable tree of organizations for a non-administrative structure project in step with
 * the form, the page cache and a snapshot of the starting tree. When the tree is first built, the
 * serialized root-node cache is copied as a baseline. Later edits (adding nodes from a source
 * tree, dragging, re-parenting, deleting) change rootNode and the TreeView together, then refresh
 * the cache through updateRootNodeCache. getOtherStructList compares the current nodes with that
 * baseline to label each change. The permission result is kept as a "true"/"false" string in the
 * page cache; checkPerm and the no-data panel read it, and it lets every check pass when it is
 * true.
 */
package kd.hr.haos.formplugin.web.structproject;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.tree.TreeNodeLabel;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.control.TreeView;
import kd.bos.org.utils.OrgTreeUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;
import kd.hr.haos.business.domain.repository.adorg.AdminOrgStructRepository;
import kd.hr.haos.business.service.ext.DefOtherStructTreeExtend;
import kd.hr.haos.business.service.otherstruct.model.OtherStructVO;
import kd.hr.haos.business.servicehelper.SystemParamHelper;
import kd.hr.haos.common.constants.changetransaction.ChangeTransactionConstants;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.haos.common.model.StructProjectVO;
import kd.hr.haos.common.util.HaosOrgUnitServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.QueryEntityServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;
import kd.sdk.hr.hrmp.haos.extpoint.IOtherStructTreeExtend;

/**
 * 其它组织类型树封装
 *
 */
public class OtherStructTreeView extends StructTreeView {

    /**
     * Page-cache key for the serialized OtherStructVO list captured right after initTree, used as
     * the baseline for change types and permission flags.
     */
    private static final String CACHE_ALL_NODES_OTHER_TREE = "CACHE_ALL_NODES_OTHER_TREE";

    /**
     * Page-cache key for the string form of the all-permission flag that getPermOrgResultWithSub
     * writes.
     */
    private static final String CACHE_HAS_ALL_PERM = "CACHE_HAS_ALL_PERM";
    private static final String NO_DATA_AP = "nodataap";
    /**
     * Created on first use by getExtendPluginProxy and reused for the life of this view object.
     */
    private PluginProxy<IOtherStructTreeExtend> extendPluginProxy;
    /**
     * Extension results keyed by org id; setExtendResultMap replaces it for each queried batch,
     * and setNodeValue reads it while nodes from that batch are built.
     */
    private Map<Long, Map<String, String>> extendResultMap;
    /**
     * Null until isShowBelongCompany first reads the form parameter, then fixed for this instance.
     */
    private Boolean showBelongCompany;
    private final StructProjectVO structProjectVO;
    /**
     * Null until the first row is checked; that row's type then decides for all later rows.
     */
    private Boolean existsVirtual;

    public OtherStructTreeView(TreeView treeView, boolean isInitTree) {
        super(treeView, isInitTree);
        // The form's data entity must already hold a structproject reference, or the reads below
        // fail.
        DynamicObject dy = this.treeView.getView().getModel().getDataEntity().getDynamicObject("structproject");
        structProjectVO = new StructProjectVO(dy.getLong("id"), dy.getLong("org.id"),
                dy.getString("enable"), dy.getLong("creator.id"));
    }

    @Override
    public void initTree() {
        // The parent's build must run first so the root-node cache exists before it is copied as
        // the baseline.
        super.initTree();
        //缓存所有节点(以构造方法构造的树结果为基线)
        cacheAllInitialNodes();
        //控制无数据权限页面展示
        showNoDataPerm();
    }

    @Override
    protected String getOrderBys() {
        // Sorts by level and then by org number, so parents are read before their children and
        // siblings come in number order.
        return "level,adminorg.number asc";
    }

    @Override
    protected String structSelectFields() {
        return orgStructSelectFields();
    }

    @Override
    protected String orgSelectFields() {
        return "id,name,enable,tobedisableflag,belongcompany.name,adminorgtype.adminorgtypestd.id,isvirtualorg";
    }

    /**
     * Moves the source-tree selection under the first selected target node, or to the top level
     * when nothing is selected, and returns every target id removed on the way. The caller's list
     * is changed in place: the drop target and its ancestors are taken out, so an org cannot be
     * placed under itself or under its own descendant. Returns null when nothing is left to add.
     */
    public List<String> addNodes(List<String> srcSelectedNodeIds) {
        List<String> targetSelected = treeView.getTreeState().getSelectedNodeId();
        String parentId = CollectionUtils.isEmpty(targetSelected) ? "" : targetSelected.get(0);
        Map<String, TreeNode> allTargetNodes = new HashMap<>(16);
        getAllNodesMap(allTargetNodes, rootNode);

        //去除添加节点同时选择两个父子关系的情况
        removeAddedParentNode(parentId, allTargetNodes, srcSelectedNodeIds);
        if (CollectionUtils.isEmpty(srcSelectedNodeIds)) {
            return null;
        }
        //由源树选中节点构造的树结构
        List<TreeNode> srcSelectedList = buildSrcSelectedNodeList(srcSelectedNodeIds, parentId);
        //目标树中需要删除的节点
        List<String> deleteNodeIds = srcSelectedNodeIds.stream()
                .filter(selectedNodeId -> allTargetNodes.get(selectedNodeId) != null).collect(Collectors.toList());
        //删除
        List<String> allDeleteNodeIds = deleteNodes(deleteNodeIds);
        //添加
        addNodes(allTargetNodes, srcSelectedList, parentId);
        //树节点数据放入页面缓存
        updateRootNodeCache();
        return allDeleteNodeIds;
    }

    public void addVirtualNode(DynamicObject dy){
        // A parent id of 0 means a top-level org and maps to the empty parent id.
        String parentId = dy.getLong("parentorg.id") == 0 ? "" :
                dy.getString("parentorg.id");
        String id = dy.getString("orgid");
        String name = dy.getString("name");
        TreeNode treeNode = new TreeNode(parentId,id,name);
        setVirtualLabel(treeNode);
        Map<String, TreeNode> allTargetNodes = new HashMap<>(1);
        // The map holds only the parent, which may be null; addNodes then falls back to the root.
        allTargetNodes.put(parentId, OrgTreeUtils.getNode(rootNode,parentId));
        addNodes(allTargetNodes,Lists.newArrayList(treeNode),parentId);
        //树节点数据放入页面缓存
        updateRootNodeCache();
    }

    /**
     * Re-parents a node and its subtree by detaching it and adding the same node object back under
     * the new parent.
     */
    public void treeNodeDragged(String nodeId,String newParentId){
        TreeNode node = OrgTreeUtils.getNode(rootNode,nodeId);
        List<String> orgTreeNodeList = Lists.newArrayListWithCapacity(10);
        OrgTreeUtils.getAllNodeId(node,Boolean.TRUE,orgTreeNodeList);
        // The collected ids include the node itself, so dropping onto itself or onto any of its
        // descendants is ignored.
        if (orgTreeNodeList.contains(newParentId)){
            return;
        }
        deleteNodes(Lists.newArrayList(nodeId));
        Map<String, TreeNode> allTargetNodes = new HashMap<>(1);
        allTargetNodes.put(newParentId, OrgTreeUtils.getNode(rootNode,newParentId));
        // The parent id has to be set before addNodes, which groups nodes by parent id and only
        // adds those under newParentId.
        node.setParentid(newParentId);
        addNodes(allTargetNodes,Lists.newArrayList(node),newParentId);
        //树节点数据放入页面缓存
        updateRootNodeCache();
    }

    /**
     * Moves the node when the parent on the edited row is different from the tree. A virtual org
     * with the same parent only has its text renamed in place. Any other org with the same parent
     * leaves the tree unchanged.
     */
    public void editOrg(DynamicObject dy,boolean isVirtual){
        String id = dy.getString("orgid");
        String parentId = dy.getLong("parentorg.id") == 0 ? "" :
                dy.getString("parentorg.id");
        String name = dy.getString("name");
        TreeNode node = OrgTreeUtils.getNode(rootNode,id);
        if (!HRStringUtils.equals(parentId,node.getParentid())){
            deleteNodes(Lists.newArrayList(id));
            Map<String, TreeNode> allTargetNodes = new HashMap<>(1);
            // Looked up after the delete, so the parent is found in the tree as it now stands.
            allTargetNodes.put(parentId, OrgTreeUtils.getNode(rootNode,parentId));
            node.setText(name);
            node.setParentid(parentId);
            addNodes(allTargetNodes,Lists.newArrayList(node),parentId);
            treeView.focusNode(node);
            treeView.checkNode(node);
            //树节点数据放入页面缓存
            updateRootNodeCache();
        } else if (isVirtual){
            //node设置名称信息
            node.setText(name);
            // Only the view node is refreshed here; the root cache is not rewritten, because the
            // parent is unchanged.
            treeView.updateNode(node);
        }
    }

    //设置虚拟组织标识
    private void setVirtualLabel(TreeNode treeNode){
        List<Map<String, String>> map = treeNode.getLabelPara();
        // Label show type 1 is set before the label is appended, and the node's existing label
        // list is changed in place.
        treeNode.setLabelShowType(1);
        map.add(new TreeNodeLabel(ResManager.loadKDString("虚拟组织", "OtherStructTreeView_3", "hrmp-haos-formplugin", new Object[0]), "#55A0F5").returnPara());
    }

    /**
     * 删除
     *
     * @return java.util.List
     */
    public List<String> deleteNodes() {
        // Deletes the selected nodes with all their descendants, unchecks whatever is still
        // reported as selected, and saves the new tree to the cache.
        List<String> selectedNodes = treeView.getTreeState().getSelectedNodeId();
        List<String> allDeleteNodeIds = deleteNodes(selectedNodes);
        List<String> selectedList = treeView.getTreeState().getSelectedNodeId();
        if (!CollectionUtils.isEmpty(selectedList)) {
            treeView.uncheckNodes(selectedList);
        }
        //树节点数据放入页面缓存
        updateRootNodeCache();
        return allDeleteNodeIds;
    }

    /**
     * Works out the same id list that deleteNodes() would remove, without touching the tree or the
     * view, so the caller can check or confirm first.
     */
    public List<String> getAllDeleteNodeIds() {
        List<String> selectedNodes = treeView.getTreeState().getSelectedNodeId();
        List<String> allDeleteNodeIds = new ArrayList<>(selectedNodes.size());
        getAllDeleteNode(rootNode, selectedNodes, allDeleteNodeIds);
        return allDeleteNodeIds;
    }

    /**
     * Returns true when the change must be stopped, after a tip has been shown. It returns false
     * when the user holds all permission, when none of the ids is an enabled member of this
     * project, or when both checks below pass. Every id must parse as a long.
     */
    public boolean checkPerm(List<String> selectedNodeIds) {
        if ("true".equals(pageCache.get(CACHE_HAS_ALL_PERM))) {
            return false;
        }

        Set<Long> idSet = selectedNodeIds.stream().map(Long::valueOf).collect(Collectors.toSet());

        DynamicObjectCollection col = AdminOrgStructRepository.getInstance().queryEnabledColByOrgAndStructProject(
                "structlongnumber,adminorg.id id,adminorg.name name,adminorg.number number", idSet, structProjectVO.getStructProjectId());

        if (CollectionUtils.isEmpty(col)) {
            return false;
        }

        // Permission comes from the baseline snapshot, not from the live tree, so orgs added in
        // this session carry no permission flag here.
        Set<Long> permSet = getInitOtherStructList().stream().filter(OtherStructVO::isPermFlag)
                .map(OtherStructVO::getOrgId).collect(Collectors.toSet());
        Map<String, DynamicObject> longNumberMap = new HashMap<>();
        for (DynamicObject dy : col) {
            // The first selected org without permission stops the whole check.
            if (!permSet.contains(dy.getLong("id"))) {
                treeView.getView().showTipNotification(ResManager.loadKDString("[{0}/{1}]已存在右树中，您无权变更该组织。",
                        "OtherStructTreeView_0", "hrmp-haos-formplugin", dy.getString("name"), dy.getString("number")));
                return true;
            }
            // The key is the structure long number, used below to match a descendant back to the
            // selected org it sits under.
            longNumberMap.put(dy.getString("structlongnumber"), dy);
        }

        // The repository looks for a descendant of the selected long numbers within this project;
        // a result whose org is outside the permitted set blocks the removal.
        DynamicObject dy = AdminOrgStructRepository.getInstance().querySubDyBySLN(longNumberMap.keySet(), permSet,
                structProjectVO.getStructProjectId());
        if (dy != null && !permSet.contains(dy.getLong("adminorg.id"))) {
            String longNumber = dy.getString("structlongnumber");
            // The prefix match, up to the separator, picks out which selected org the blocking descendant belongs to.
            longNumberMap.entrySet().stream().filter(entry -> longNumber.startsWith(entry.getKey() + "!")).findFirst()
                    .ifPresent(mapEntry -> treeView.getView().showTipNotification(
                            ResManager.loadKDString("检测到组织[{0}]存在下级组织，但您没有移除这些下级组织的权限，无法移除组织[{1}]。",
                                    "OtherStructTreeView_1", "hrmp-haos-formplugin",
                                    mapEntry.getValue().getString("name"), mapEntry.getValue().getString("name"))));
            return true;
        }
        return false;
    }

    /**
     * 删除选中节点及其所有子节点
     *
     * @param selectedNodes selectedNodes
     */
    protected List<String> deleteNodes(List<String> selectedNodes) {
        // Collects the ids of the selected nodes and all their descendants, detaches them from
        // rootNode, then updates the view in one call for deletes and one for parents that became
        // leaves. Returns the full id list, descendants included. The caller's list is emptied as
        // a side effect.
        List<String> allDeleteNodeIds = new ArrayList<>(selectedNodes.size());
        getAllDeleteNode(rootNode, selectedNodes, allDeleteNodeIds);
        //无可删除节点
        if (CollectionUtils.isEmpty(allDeleteNodeIds)) {
            return allDeleteNodeIds;
        }
        List<String> nodeIds = new ArrayList<>(allDeleteNodeIds.size());
        List<TreeNode> updateLeafNodes = new ArrayList<>(allDeleteNodeIds.size());
        for (String nodeId : allDeleteNodeIds) {
            // Deleting the root clears the whole tree, so only the root id is sent to the view and
            // the loop stops; the returned list still holds every id.
            if (nodeId.equals(rootNode.getId())) {
                rootNode = null;
                nodeIds = new ArrayList<>(1);
                nodeIds.add(nodeId);
                break;
            }
            nodeIds.add(nodeId);
            TreeNode node = OrgTreeUtils.getNode(rootNode, nodeId);
            // A node detached earlier with one of its ancestors is no longer found; it is skipped
            // here, but its id still goes to the view.
            if (node == null) {
                continue;
            }
            TreeNode parentNode = OrgTreeUtils.getNode(rootNode, node.getParentid());
            if (parentNode == null) {
                // A node with no parent in the tree is detached from the root directly.
                rootNode.deleteChildNode(nodeId);
                continue;
            }
            parentNode.deleteChildNode(nodeId);
            // A parent left with no children is turned into a leaf, and its display is refreshed
            // below.
            if (setTreeNodeLeaf(parentNode)) {
                updateLeafNodes.add(parentNode);
            }
        }
        treeView.deleteNodes(nodeIds);
        treeView.updateNodes(updateLeafNodes);
        return allDeleteNodeIds;
    }

    /**
     * 如果选择节点中同时有父子节点，则只添加父节点
     *
     * @param parentId        parentId
     * @param allTargetNodes  allTargetNodes
     * @param srcSelectedNodes srcSelectedNodes
     */
    private void removeAddedParentNode(String parentId, Map<String, TreeNode> allTargetNodes,
                                       List<String> srcSelectedNodes) {
        // An empty target means the nodes are added at top level, where there are no ancestors to
        // guard against.
        if ("".equals(parentId)) {
            return;
        }
        srcSelectedNodes.remove(parentId);
        if (CollectionUtils.isEmpty(srcSelectedNodes)) {
            return;
        }
        List<String> parentNodeIds = new ArrayList<>(srcSelectedNodes.size());
        findAllParentNodeIds(allTargetNodes, parentId, parentNodeIds);
        // Example: target tree A > B > C with C as the drop target gives ancestors [C, B, A]. A
        // source selection of [A, D] becomes [D].
        srcSelectedNodes.removeAll(parentNodeIds);
    }

    /**
     * parentId指向的所有父节点ID
     *
     * @param allTargetNodes allTargetNodes
     * @param parentId       parentId
     * @param parentNodeIds  parentNodeIds
     */
    private void findAllParentNodeIds(Map<String, TreeNode> allTargetNodes, String parentId, List<String> parentNodeIds) {
        // Walks upward from parentId, the start included, until an id is not in the map. A
        // top-level node's empty parent id ends the walk.
        TreeNode treeNode = allTargetNodes.get(parentId);
        if (treeNode == null) {
            return;
        }
        parentNodeIds.add(treeNode.getId());
        findAllParentNodeIds(allTargetNodes, treeNode.getParentid(), parentNodeIds);
    }

    /**
     * 递归获取所有待删除节点ID（含选中节点及其所有子节点）
     *
     * @param rootNode       当前树所有根节点
     * @param selectedNodes  待删除节点集合
     * @param allDeleteNodeIds 所有待删除节点集合
     */
    private void getAllDeleteNode(TreeNode rootNode, List<String> selectedNodes, List<String> allDeleteNodeIds) {
        if (CollectionUtils.isEmpty(selectedNodes)) {
            return;
        }
        // Takes ids from the front of the caller's list; the list is used up as the recursion
        // advances.
        String nodeId = selectedNodes.remove(0);
        TreeNode node = OrgTreeUtils.getNode(rootNode, nodeId);
        if (node == null) {
            return;
        }
        OrgTreeUtils.getAllNodeId(node, true, allDeleteNodeIds);
        //剔除待删除选中节点的子节点
        selectedNodes.removeAll(allDeleteNodeIds);
        getAllDeleteNode(rootNode, selectedNodes, allDeleteNodeIds);
    }

    /**
     * 设置节点是否是叶子
     *
     * @param node node
     * @return true 设置为叶子 false 非叶子
     */
    private boolean setTreeNodeLeaf(TreeNode node) {
        if (node == null) {
            return false;
        }
        if (CollectionUtils.isEmpty(node.getChildren())) {
            // Children are set to null as well as leaf so the node is drawn without an expand
            // control.
            node.setLeaf(true);
            node.setChildren(null);
            return true;
        }
        return false;
    }

    /**
     * 所有初始化数据
     *
     * @return List
     */
    private List<OtherStructVO> getInitOtherStructList() {
        // Returns an empty, read-only list when the baseline was never cached.
        String cacheValue = pageCache.get(CACHE_ALL_NODES_OTHER_TREE);
        List<OtherStructVO> list = Collections.emptyList();
        if (!HRStringUtils.isEmpty(cacheValue)) {
            list = SerializationUtils.fromJsonStringToList(cacheValue, OtherStructVO.class);
        }
        return list;
    }

    /**
     * With project status "10" the whole current list is returned without change types. Otherwise
     * only differences from the baseline are returned. A new org gets ADD and is refined below. An
     * org under a different parent gets PARENT. An unchanged org is removed. A baseline org that
     * is gone is appended as DISABLE. Example: baseline {A, B under A}, now {A, C under A} gives C
     * as ADD and B as DISABLE.
     */
    public List<OtherStructVO> getOtherStructList() {
        List<OtherStructVO> allOtherStructList = getAllOtherStructList(new LinkedHashMap<>(16));
        if (HRStringUtils.equals(structProjectVO.getEnable(), "10")) {
            return allOtherStructList;
        }

        // Collectors.toMap throws IllegalStateException if the baseline holds the same org id
        // twice.
        Map<Long, OtherStructVO> initMap = getInitOtherStructList().stream()
                .collect(Collectors.toMap(OtherStructVO::getOrgId, otherStructVO -> otherStructVO));

        Map<Long, OtherStructVO> addMap = new HashMap<>(allOtherStructList.size());
        Iterator<OtherStructVO> it = allOtherStructList.iterator();
        while (it.hasNext()) {
            OtherStructVO vo = it.next();
            OtherStructVO beforeVO = initMap.get(vo.getOrgId());
            if (beforeVO == null) {
                vo.setChangeTypeId(ChangeTransactionConstants.ADD);
                addMap.put(vo.getOrgId(), vo);
                continue;
            }
            // A baseline entry with no parent id counts as unchanged whatever its current parent
            // is.
            if (beforeVO.getParentId() != null && !beforeVO.getParentId().equals(vo.getParentId())) {
                vo.setChangeTypeId(ChangeTransactionConstants.PARENT);
            } else {
                //不变的组织
                it.remove();
            }
            // What is left in initMap after the loop is only the orgs that no longer appear in the
            // tree.
            initMap.remove(beforeVO.getOrgId());
        }
        initMap.values().forEach(vo -> {
            vo.setChangeTypeId(ChangeTransactionConstants.DISABLE);
            allOtherStructList.add(vo);
        });
        setAddOtherStructChangeType(addMap);
        return allOtherStructList;
    }

    /**
     * 新增组织若已存在于该结构中，按上级是否变化设置变动类型
     *
     * @param addMap addMap
     */
    private void setAddOtherStructChangeType(Map<Long, OtherStructVO> addMap) {
        if (CollectionUtils.isEmpty(addMap)) {
            return;
        }
        // Looks up the ADD orgs in this project's stored relations through the overridable query
        // hook; an org already stored there is not new to the structure.
        DynamicObjectCollection col = queryColByOrgAndStructProject(structSimpleSelectFields(), addMap.keySet(),
                structProjectVO.getStructProjectId());
        if (CollectionUtils.isEmpty(col)) {
            return;
        }
        col.forEach(dy -> {
            OtherStructVO otherStructVO = addMap.get(dy.getLong("id"));
            if (otherStructVO != null) {
                // The stored parent is compared with the tree parent: a different parent gives
                // PARENT, and the same parent gives INFO.
                otherStructVO.setChangeTypeId(dy.getLong("parentorg") != otherStructVO.getParentId() ?
                        ChangeTransactionConstants.PARENT : ChangeTransactionConstants.INFO);
            }
        });
    }

    /**
     * 由源树选中节点构造树结构
     *
     * @param srcSelectedNodeIds 源树选中节点ID集合
     * @return java.util.List
     */
    protected List<TreeNode> buildSrcSelectedNodeList(List<String> srcSelectedNodeIds, String parentId) {
        // Loads the selected orgs from the administrative org structure, not from this project,
        // and turns each row into a node. Each node is then attached to its nearest selected
        // ancestor by long number. Nodes with no selected ancestor get the given target parentId.
        // All nodes stay in the flat returned list, children included.
        Set<Long> idSet = srcSelectedNodeIds.stream().map(Long::valueOf).collect(Collectors.toSet());
        DynamicObjectCollection col = AdminOrgStructRepository.getInstance()
                .queryColByOrgAndStructProject(orgStructSelectFields(), idSet, AdminOrgConstants.ADMINORG_STRUCT);
        List<TreeNode> nodeList = new ArrayList<>(col.size());
        //longnumber=>treenode
        Map<String, TreeNode> longNumberMap = new HashMap<>(col.size());
        // Extension results have to be fetched before the nodes are built, because setNodeValue
        // reads them for each row.
        setExtendResultMap(col);
        col.forEach(dy -> {
            TreeNode node = buildTreeNodeByDy(dy);
            nodeList.add(node);
            longNumberMap.put(node.getLongNumber(), node);
        });
        //构造父子关系
        nodeList.forEach(node -> {
            String longNumber = node.getLongNumber();
            TreeNode parentNode;
            do {
                //longnumber去除最后一节，对应parent节点
                int index = longNumber.lastIndexOf("!");
                if (index == -1) {
                    node.setParentid(parentId);
                    // This return ends only the current node's lambda; the forEach goes on with
                    // the next node.
                    return;
                }
                longNumber = longNumber.substring(0, index);
                parentNode = longNumberMap.get(longNumber);
                if (parentNode == null) {
                    continue;
                }
                node.setParentid(parentNode.getId());
                parentNode.addChild(node);
            } while (parentNode == null);
        });
        //清理缓存 longnumber
        nodeList.forEach(node -> node.setLongNumber(null));
        return nodeList;
    }

    /**
     * 控制无数据权限页面展示
     */
    private void showNoDataPerm() {
        // With all permission the no-data panel is always hidden, even when the tree is empty.
        if ("true".equals(pageCache.get(CACHE_HAS_ALL_PERM))) {
            treeView.getView().setVisible(false, NO_DATA_AP);
            return;
        }
        //无树
        if (rootNode == null) {
            treeView.getView().setVisible(true, NO_DATA_AP);
            // With no tree the no-data panel is shown and the flexpanelap7 panel beside it is
            // hidden.
            treeView.getView().setVisible(false, "flexpanelap7");
        } else {
            //有树
            treeView.getView().setVisible(false, NO_DATA_AP);
        }
    }

    /**
     * 获取所有属于该结构的组织数据
     *
     * @param allTargetNodeMap 当前树节点map
     * @return java.util.List
     */
    @Override
    protected List<OtherStructVO> getAllOtherStructList(Map<String, TreeNode> allTargetNodeMap) {
        return super.getAllOtherStructList(allTargetNodeMap);
    }

    /**
     * 缓存初始树节点数据，作为后续变动比对的基线
     */
    private void cacheAllInitialNodes() {
        // Copies the cached root-node JSON as it is, so the baseline uses the same serialized
        // OtherStructVO form that getCurrentLongName reads.
        pageCache.put(CACHE_ALL_NODES_OTHER_TREE, pageCache.get(getRootNodeKey()));
    }

    /**
     * 添加
     *
     * @param allTargetNodes  allTargetNodes
     * @param srcSelectedList srcSelectedList
     * @param parentId        parentId
     */
    protected void addNodes(Map<String, TreeNode> allTargetNodes, List<TreeNode> srcSelectedList, String parentId) {
        // Only the nodes whose parent id equals parentId are attached; deeper nodes come along as
        // their children. Collectors.groupingBy throws NullPointerException when a node has a null
        // parent id.
        if (CollectionUtils.isEmpty(srcSelectedList)) {
            return;
        }
        Map<String, List<TreeNode>> parentNodeMap = srcSelectedList.stream()
                .collect(Collectors.groupingBy(TreeNode::getParentid));
        List<TreeNode> newTreeNodeList = parentNodeMap.get(parentId);
        if (CollectionUtils.isEmpty(newTreeNodeList)) {
            return;
        }
        // 一级节点
        if (rootNode == null) {
            // In an empty tree only the first top-level node becomes rootNode, though every node
            // in the group is still sent to the view.
            rootNode = newTreeNodeList.get(0);
        } else {
            TreeNode parentNode = allTargetNodes.get(parentId);
            // A parent not in the tree (an empty id too) falls back to the root, which becomes the
            // nodes' parent id as well, so the cached and saved structure match the shown tree.
            if (parentNode == null) {
                parentNode = rootNode;
                newTreeNodeList.forEach(node -> node.setParentid(rootNode.getId()));
            }
            newTreeNodeList.forEach(parentNode::addChild);
            // Marking the parent expanded and opened keeps the cached state matching the expand
            // call sent to the view below.
            parentNode.setExpend(true);
            parentNode.setIsOpened(true);
        }
        treeView.addNodes(newTreeNodeList);
        treeView.expand(parentId);
    }

    private void initCacheHasAllPerm(boolean flag) {
        // Stored as the string "true" or "false"; readers compare against "true", so a missing key
        // counts as no full permission.
        pageCache.put(CACHE_HAS_ALL_PERM, String.valueOf(flag));
    }

    /**
     * 方案已启用或创建者有权限时拥有全部权限，否则调用权限服务查询
     *
     * @return AuthorizedOrgResultWithSub
     */
    @Override
    protected AuthorizedOrgResultWithSub getPermOrgResultWithSub() {
        // In order: an enabled project (status "10") grants all permission. Next, the project's
        // creator does when the system parameter of the project's org allows it. Otherwise the HR
        // permission service is asked for the user's admin orgs under this form's app and entity,
        // limited to this project by the custom parameter. Each branch caches the resulting flag.
        if ("10".equals(structProjectVO.getEnable())) {
            initCacheHasAllPerm(true);
            return new AuthorizedOrgResultWithSub(true);
        }
        if (RequestContext.get().getCurrUserId() == structProjectVO.getCreatorId()
                && SystemParamHelper.getCreatorHasPermission(structProjectVO.getOrgId())) {
            initCacheHasAllPerm(true);
            return new AuthorizedOrgResultWithSub(true);
        }
        Long userId = RequestContext.get().getCurrUserId();
        String permEntityId = "haos_structorgdetail";
        // The short entity name is turned into the entity number the permission service expects.
        permEntityId = QueryEntityServiceHelper.getDataEntityNumber(permEntityId);
        String appId = HRPermUtil.getAppIdFromShowParam(treeView.getView().getFormShowParameter());
        String propKey = "boid";
        AuthorizedOrgResultWithSub permResult = (AuthorizedOrgResultWithSub) HRMServiceHelper.invokeHRMPService("hrcs",
                "IHRCSBizDataPermissionService", "getUserAdminOrgsWithSub",
                new Object[]{userId, appId, permEntityId, "47150e89000000ac", propKey, getStructProjectCustomInParam(propKey)});
        initCacheHasAllPerm(permResult.isHasAllOrgPerm());
        return permResult;
    }

    private PluginProxy<IOtherStructTreeExtend> getExtendPluginProxy() {
        if (extendPluginProxy == null) {
            // DefOtherStructTreeExtend is the default implementation used when no extension plugin
            // is registered for the point id.
            extendPluginProxy = PluginProxy.create(new DefOtherStructTreeExtend(), IOtherStructTreeExtend.class,
                    "kd.hr.haos.formplugin.web.structproject.OtherStructTreeView.point");
        }
        return extendPluginProxy;
    }

    @Override
    protected Long getStructProjectId() {
        return structProjectVO.getStructProjectId();
    }

    @Override
    protected void setExtendResultMap(DynamicObjectCollection col) {
        // The ids are taken in row order from the same rows that will be turned into nodes, so
        // each later node can find its entry by org id.
        List<Long> orgIdList = col.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        getExtendPluginProxy().callAfter(plugin -> {
            extendResultMap = plugin.beforePoint(orgIdList);
            return null;
        });
    }

    private Boolean getExistsVirtual(DynamicObject dy) {
        if (existsVirtual == null) {
            // Checks the row type, not the value, so rows from queries without the isvirtualorg
            // field skip the virtual label without failing.
            existsVirtual = dy.getDynamicObjectType().getProperty("isvirtualorg") != null;
        }
        return existsVirtual;
    }

    @Override
    protected void setNodeValue(TreeNode node, DynamicObject dy) {
        super.setNodeValue(node, dy);
        // Only orgs whose standard type is in the company-and-area set get the company suffix, and
        // only when the form has not turned it off.
        if (isShowBelongCompany() && AdminOrgConstants.ADMIN_ORG_TYPE_COMPANY_AND_AREA
                .contains(dy.getLong("adminorgtype.adminorgtypestd.id"))) {
            String belongCompany = dy.getString("belongcompany.name");
            String name = dy.getString("name");
            // Example: name Sales with belonging company East gives Sales（East）, with full-width
            // brackets; with no company the name is left as it is.
            name = HRStringUtils.isEmpty(belongCompany) ? name : name + "（" + belongCompany + "）";
            node.setText(name);
        }
        //是否为虚拟组织
        if(getExistsVirtual(dy) && dy.getBoolean("isvirtualorg")){
            setVirtualLabel(node);
        }
        // Without extension results the plugin step is skipped; otherwise each plugin gets the
        // node and that org's entry, which may be null.
        if (CollectionUtils.isEmpty(extendResultMap)) {
            return;
        }
        getExtendPluginProxy().callAfter(plugin -> {
            plugin.afterPoint(node, extendResultMap.get(dy.getLong("id")));
            return null;
        });
    }


    /**
     * Walks the subtree under node and adds the id of each node that is not disabled. The node
     * whose id is nodeId is skipped along with its whole subtree. The result is the set of orgs
     * that can become the new parent of nodeId.
     */
    public void fillNodeSetNoContainsIdAndChild(Set<String> nodeIdSet, TreeNode node, String nodeId) {
        if (node == null) {
            return;
        }
        if (node.getId().equals(nodeId)) {
            return;
        }
        // 组织已失效不能加入可变更父组织Set
        if (!node.isDisabled()) {
            // A disabled node is left out, but its children are still visited below.
            nodeIdSet.add(node.getId());
        }
        if (CollectionUtils.isEmpty(node.getChildren())) {
            return;
        }
        for (TreeNode child : node.getChildren()) {
            fillNodeSetNoContainsIdAndChild(nodeIdSet, child, nodeId);
        }
    }

    /**
     * Builds the full name of parentId and its ancestors from the cached tree, top-down and joined
     * with the org full-name separator. Names come from the org records, but a name edited in the
     * form's entry rows takes priority. Returns an empty string when there is no cache or parentId
     * is not in it.
     */
    public String getCurrentLongName(String parentId) {
        String rootNodeCache = pageCache.get(getRootNodeKey());
        if (HRStringUtils.isEmpty(rootNodeCache)) {
            return "";
        }
        List<OtherStructVO> structList = SerializationUtils.fromJsonStringToList(rootNodeCache, OtherStructVO.class);
        if (CollectionUtils.isEmpty(structList)) {
            return "";
        }
        Set<Long> orgIdSet = Sets.newHashSetWithExpectedSize(structList.size());
        Map<String, TreeNode> nodeMap = structList.stream().map(structVO -> {
            orgIdSet.add(structVO.getOrgId());
            return new TreeNode(structVO.getParentId() == null ? "" : String.valueOf(structVO.getParentId()),
                    String.valueOf(structVO.getOrgId()), "");
        }).collect(Collectors.toMap(TreeNode::getId, node -> node));
        DynamicObjectCollection orgDys = AdOrgRepository.getInstance()
                .queryOriginalColByPks(orgSelectFields(), orgIdSet);
        DynamicObjectCollection editCol = getTreeView().getView().getModel().getDataEntity(true)
                .getDynamicObjectCollection("entryentity");
        // Keyed by org id from the form's entry rows; two rows for the same org would make toMap
        // throw.
        Map<Long, String> editMap = editCol.stream().collect(Collectors.toMap(dy -> dy.getLong("orgid"),
                orgDy -> orgDy.getString("name")));
        for (DynamicObject orgDy : orgDys) {
            Long orgId = orgDy.getLong("id");
            String editName = editMap.get(orgId);
            TreeNode node = nodeMap.get(String.valueOf(orgId));
            if (HRStringUtils.isEmpty(editName)) {
                node.setText(orgDy.getString("name"));
            } else {
                node.setText(editName);
            }
        }

        StringBuilder longName = new StringBuilder();
        List<String> parentNodeIds = new ArrayList<>(10);
        // Example: chain A > B with parentId B collects [B, A]; reading it backwards gives A,
        // separator, B.
        findAllParentNodeIds(nodeMap, parentId, parentNodeIds);
        String nameSeparator = HaosOrgUnitServiceHelper.getFullNameSep();
        for (int i = parentNodeIds.size() - 1; i >= 0; i--) {
            longName.append(nodeMap.get(parentNodeIds.get(i)).getText()).append(nameSeparator);
        }
        // The last separator is cut off by its own length, so separators of any length work.
        return longName.length() == 0 ? "" : longName.substring(0, longName.length() - nameSeparator.length());
    }

    private boolean isShowBelongCompany() {
        if (showBelongCompany == null) {
            // Only the exact string "false" hides the company; a missing parameter leaves it
            // shown.
            showBelongCompany = !"false".equals(treeView.getView().getFormShowParameter().getCustomParam("company_name_visible"));
        }
        return showBelongCompany;
    }

    /**
     * 权限查询所需的结构方案入参
     *
     * @return Map
     */
    public Map<String, Object> getStructProjectCustomInParam(String prop) {
        Map<String, Object> map = new HashMap<>();
        // The key combines a fixed prefix with the property name passed in, and its value is a
        // one-item list holding this project's id.
        map.put("hr_dataperm_structprojectid_prop_" + prop,
                Collections.singletonList(structProjectVO.getStructProjectId()));
        return map;
    }

    // 其它组织类型树的组织关系查询字段
    protected String orgStructSelectFields() {
        // Struct columns are aliased to the names used in orgSelectFields (id, name, enable, and
        // so on), so setNodeValue can read either kind of row. structlongnumber and parentorg are
        // added for linking.
        return "structlongnumber,parentorg,adminorg.id id,adminorg.name name,adminorg.enable enable,"
                + "adminorg.isvirtualorg isvirtualorg,adminorg.tobedisableflag tobedisableflag,"
                + "adminorg.belongcompany.name belongcompany.name,"
                + "adminorg.adminorgtype.adminorgtypestd adminorgtype.adminorgtypestd.id";
    }

    protected String structSimpleSelectFields() {
        // Only the org id and stored parent are needed, to compare parents in
        // setAddOtherStructChangeType.
        return "adminorg.id id,parentorg";
    }

    //子类可重写以查询各自的组织关系表
    protected DynamicObjectCollection queryColByOrgAndStructProject(String selectFields, Set<Long> orgIds,
                                                                    Long structProjectId) {
        // Only setAddOtherStructChangeType goes through this hook; checkPerm and
        // buildSrcSelectedNodeList call the repository directly.
        return AdminOrgStructRepository.getInstance()
                .queryColByOrgAndStructProject(selectFields, orgIds, structProjectId);
    }

}
