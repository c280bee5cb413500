/*
 * Builds an organization tree for one structure project inside a TreeView and lets the user search
 * it, stepping through the matches. initTree() picks full or partial permission, queries the
 * structure rows and links them into TreeNodes. It then flattens the tree into OtherStructVO
 * records (org id, parent id, permission flag) and stores them as JSON in the page cache. Later,
 * when the constructor runs with isInitTree false, it rebuilds the tree from that cache and
 * reloads node data by org id. Subclasses supply the fields, sort order, project id and permission
 * result. Search keeps its progress in page-cache keys so that repeating the same text focuses the
 * next match.
 */
package kd.hr.haos.formplugin.web.structproject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.tree.TreeNodeLabel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.org.model.OrgTreeSearchParam;
import kd.bos.org.utils.OrgTreeUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;
import kd.hr.haos.business.domain.repository.adorg.AdminOrgStructRepository;
import kd.hr.haos.business.service.otherstruct.model.OtherStructVO;
import kd.hr.haos.common.constants.changetransaction.ChangeTransactionConstants;
import kd.hr.haos.common.util.tree.TreeAssistUtils;
import kd.hr.hbp.business.servicehelper.org.TreeTemplateHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Base for struct-project trees. Subclasses implement the query fields, ordering, project id and
 * permission lookup, and may override setNodeValue, setExtendResultMap and defaultRootNode to
 * shape node content.
 */
public abstract class StructTreeView {

    /**
     * Used as the parent id of the root node, meaning "no parent", and removed from the
     * structure-number set before querying.
     */
    protected static final String EMPTY = "";
    protected final TreeView treeView;
    protected final IPageCache pageCache;
    /**
     * Set by initTree() or restored from the page cache; stays null when no tree is to be shown.
     */
    protected TreeNode rootNode;

    /**
     * @param treeView     树视图
     * @param isInitTree   是否 initTree()
     */
    public StructTreeView(TreeView treeView, boolean isInitTree) {
        this.treeView = treeView;
        this.pageCache = treeView.getView().getPageCache();

        // Without a fresh build, the in-memory tree is recreated from the cached flat structure.
        // Search and getAllOtherStructList then still have a root to walk on a later request.
        if (!isInitTree) {
            initRootNodeFromCache();
        }
    }

    /**
     * Entry point for a first display: builds the root, adds it to the control and caches it. Call
     * this before search() when the instance was created with isInitTree true, otherwise rootNode
     * is null and search returns at once.
     */
    public void initTree() {
        // 由子类判断是否需要构建树，不需要时子类重写 initRootNode() 返回 null
        this.rootNode = initRootNode();

        // The root gets an empty parent id so that getAllOtherStructList stores a null parent for
        // it and the cache restore can recognise it as the top.
        if (this.rootNode != null) {
            this.rootNode.setParentid(EMPTY);
            this.rootNode.setIsOpened(true);
        }

        treeView.addNode(this.rootNode);
        // Writes the flattened tree to the page cache so that the next request's constructor can
        // restore it.
        this.updateRootNodeCache();
    }

    public void search(String searchText) {
        // 搜索请求(查询条件变时会清空上次结果)
        OrgTreeSearchParam orgTreeSearchParam = new OrgTreeSearchParam(searchText, treeView.getView(), treeView, rootNode, 0L);
        // The project id goes in as a string; when it differs from the cached one, all earlier
        // search state is discarded.
        this.searchFromLazyOrgTree(String.valueOf(this.getStructProjectId()), orgTreeSearchParam, searchText);
    }

    /**
     * 获得树内所有节点的结构信息
     */
    protected List<OtherStructVO> getAllOtherStructList(Map<String, TreeNode> allTargetNodeMap) {
        // Fills the map in pre-order starting at the root, and removes duplicate-id children from
        // the live tree as a side effect.
        this.getAllNodesMap(allTargetNodeMap ,rootNode);
        // An empty parent id becomes a null parent. The permission flag is the inverse of the
        // node's disabled state, so a partial-permission path node restores as disabled.
        return allTargetNodeMap.values().stream()
                .map(node -> new OtherStructVO(Long.valueOf(node.getId()), ChangeTransactionConstants.ADD, "".equals(node.getParentid()) ? null : Long.valueOf(node.getParentid()), !node.isDisabled()))
                .collect(Collectors.toList());
    }

    /**
     * 需要查询的排序字段集合：name, ...
     */
    protected abstract String getOrderBys();

    /**
     * 需要构建树的结构人力体系字段集合：name, ...
     */
    protected abstract String structSelectFields();

    /**
     * 需要加载到节点上的字段集合：number, ...
     */
    protected abstract String orgSelectFields();

    /**
     * 其它条件。无须重写则返回 null
     */
    protected QFilter getOtherQFilter() {
        return null;
    }

    public TreeView getTreeView() {
        return treeView;
    }

    public TreeNode getRootNode() {
        return rootNode;
    }

    /**
     * Full permission loads every valid row of the project. Otherwise only the permitted
     * structures and their connecting ancestors are loaded, and nodes outside the permission set
     * are disabled.
     */
    protected TreeNode initRootNode() {
        // 首先判断是否有权限查看
        AuthorizedOrgResultWithSub resultWithSub = this.getPermOrgResultWithSub();
        if (resultWithSub.isHasAllOrgPerm()) { // 有全部权限
            DynamicObjectCollection col = this.queryValidColByStructProject(this.structSelectFields(), this.getStructProjectId(), null, this.getOtherQFilter(), this.getOrderBys());
            return this.buildTreeNode(col, null);
        } else { // 有部分权限
            return this.buildPermTreeNode(resultWithSub);
        }
    }

    /**
     * Called for every built or restored node. Overrides must cope with the row coming from either
     * structSelectFields() (fresh build) or orgSelectFields() (cache restore).
     */
    protected void setNodeValue(TreeNode node, DynamicObject dy) {
        // default: name, enable, tobedisableflag
        node.setText(dy.getString("name"));
        this.setLabelPara(node, dy.getString("enable"), dy.getString("tobedisableflag"));
    }

    /**
     * 定制部分org附加字段，例如负责人
     * 在buildTreeNode()及从缓存恢复树时调用；重写buildTreeNode()，请手动调用本方法
     */
    protected void setExtendResultMap(DynamicObjectCollection col) {
    }

    protected TreeNode buildTreeNodeByDy(DynamicObject dy) {
        // A parentorg of 0 marks a top-level row and maps to the empty parent id; otherwise the
        // parent id is the parent org id as text.
        TreeNode node = new TreeNode(dy.getLong("parentorg") == 0 ? EMPTY : dy.getString("parentorg"), dy.getString("id"), EMPTY);
        node.setLongNumber(dy.getString("structlongnumber"));
        setNodeValue(node, dy);

        return node;
    }

    protected void updateRootNodeCache() {
        // A LinkedHashMap keeps pre-order, so the root is the first cached record.
        List<OtherStructVO> allOtherStructList = this.getAllOtherStructList(new LinkedHashMap<>(16));
        put(this.getRootNodeKey(), allOtherStructList);
    }

    /**
     * Restores only when no root exists yet and the cache holds a non-empty list. Each record
     * becomes a node, org data is fetched for all ids in one query, and nodes are linked by parent
     * id.
     */
    private void initRootNodeFromCache() {
        if (this.rootNode != null) {
            return;
        }
        String rootNodeCache = pageCache.get(this.getRootNodeKey());
        if (HRStringUtils.isEmpty(rootNodeCache)) {
            return;
        }
        List<OtherStructVO> structList = SerializationUtils.fromJsonStringToList(rootNodeCache, OtherStructVO.class);
        if (CollectionUtils.isEmpty(structList)) {
            return;
        }

        // Ids are collected while the nodes are built, so a single queryOriginalColByPks call
        // covers the whole tree.
        Set<Long> orgIdSet = new HashSet<>(structList.size());
        Map<String, TreeNode> nodeMap = structList.stream().map(structVO -> {
            orgIdSet.add(structVO.getOrgId());
            TreeNode structNode = new TreeNode(
                    structVO.getParentId() == null ? EMPTY : String.valueOf(structVO.getParentId()),
                    String.valueOf(structVO.getOrgId()),
                    EMPTY);
            structNode.setDisabled(!structVO.isPermFlag());
            return structNode;
        }).collect(Collectors.toMap(TreeNode::getId, structNode -> structNode));

        DynamicObjectCollection orgDys = this.queryOriginalColByPks(this.orgSelectFields(), orgIdSet);
        Map<Long, DynamicObject> orgMap = orgDys.stream().collect(Collectors.toMap(orgDy -> orgDy.getLong("id"), orgDy -> orgDy));
        // The extension hook runs before any setNodeValue call, so subclass data prepared from
        // these rows is ready when nodes are filled.
        this.setExtendResultMap(orgDys);
        for (OtherStructVO otherStructVO : structList) {
            TreeNode node = nodeMap.get(String.valueOf(otherStructVO.getOrgId()));
            this.setNodeValue(node, orgMap.get(otherStructVO.getOrgId()));
            // A node whose parent id is not in the map does not get attached as a child. The first
            // such node becomes the root (normally the first record, whose parent is empty).
            TreeNode parentNode = nodeMap.get(node.getParentid());
            if (parentNode != null) {
                parentNode.addChild(node);
            } else if (this.rootNode == null) {
                this.rootNode = node;
            }
        }
    }

    protected String getRootNodeKey() {
        // One cache entry per tree control key, so several trees on the same page keep separate
        // cached structures.
        return "ROOT_NODE_" + this.treeView.getKey();
    }

    protected void put(String key, Object cache) {
        // A null value removes the entry instead of storing a serialized null.
        if (cache == null) {
            this.pageCache.remove(key);
        } else {
            this.pageCache.put(key, SerializationUtils.toJsonString(cache));
        }
    }

    /**
     * @param col       查询结果
     * @param permStructSet 权限结构人力体系，全权限为 null
     */
    protected TreeNode buildTreeNode(DynamicObjectCollection col, Set<String> permStructSet) {
        if (CollectionUtils.isEmpty(col)) {
            return defaultRootNode();
        }

        this.setExtendResultMap(col);

        TreeNode rootNode = null;
        Map<String, TreeNode> nodeMap = new HashMap<>(col.size());
        for (int index = 0; index < col.size(); index++) {
            DynamicObject dy = (DynamicObject) col.get(index);
            TreeNode node = buildTreeNodeByDy(dy);
            // With partial permission, rows outside the permitted set stay in the tree as path
            // nodes but are disabled.
            if (permStructSet != null && !permStructSet.contains(dy.getString("structlongnumber"))) {
                node.setDisabled(true); // 仅部分权限的节点需设置
            }

            if (index == 0) {
                rootNode = node;
                nodeMap.put(rootNode.getId(), rootNode);
            } else {
                TreeNode parentNode = nodeMap.get(node.getParentid());
                if (parentNode != null) {
                    parentNode.addChild(node);
                    nodeMap.put(node.getId(), node);
                }
            }
        }

        return rootNode;
    }

    /**
     * 获得具有权限的结构人力体系
     */
	private Set<String> getPermStructSet(AuthorizedOrgResultWithSub permissionModel) {
        QFilter permFilter = TreeTemplateHelper.getPermStructLongNumberFilter(permissionModel, "adminorg.id");
        if (permFilter == null) {
            return new HashSet<>(0);
        }

        DynamicObjectCollection col = this.queryValidColByStructProject("structlongnumber", this.getStructProjectId(), permFilter, this.getOtherQFilter(), null);
        return col.stream().map(dy -> dy.getString("structlongnumber")).collect(Collectors.toSet());
    }

    /**
     * Loads the permitted structures plus every structure between them and their common ancestor,
     * then builds the tree with the non-permitted ones disabled.
     */
    protected TreeNode buildPermTreeNode(AuthorizedOrgResultWithSub permissionModel) {
        Set<String> permStructSet = this.getPermStructSet(permissionModel);

        String minStructLongNumber = TreeAssistUtils.getCommonPrefixStructLongNumber(new ArrayList<>(permStructSet));
        // An empty common prefix is treated as "no permission" and falls back to the default root,
        // which is null unless overridden.
        if (HRStringUtils.isEmpty(minStructLongNumber)) { //没有权限
            return defaultRootNode();
        }

        Set<String> allStructSet = new HashSet<>(permStructSet.size());
        int index = minStructLongNumber.lastIndexOf("!");
        // Long numbers are "!"-separated structure numbers, and the last segment of the common
        // prefix is the common ancestor's own number. For example, with common prefix "a!b" this
        // adds "b".
        allStructSet.add(index == -1 ? minStructLongNumber : minStructLongNumber.substring(index + 1));
        permStructSet.forEach(struct -> {
            // Stripping the prefix leaves the path below the ancestor. With prefix "a!b",
            // "a!b!d!e" becomes "!d!e", which splits into "", "d" and "e". A long number equal to
            // the prefix leaves no "!" and adds nothing.
            struct = struct.startsWith(minStructLongNumber) ? struct.substring(minStructLongNumber.length()) : struct;
            if (struct.contains("!")) {
                allStructSet.addAll(Arrays.asList(struct.split("!")));
            }
        });
        // Leading separators produce empty segments in the split, and those must not reach the IN
        // filter.
        allStructSet.remove(EMPTY);
        QFilter structLongNumberFilter = new QFilter("adminorg.structnumber", "in", allStructSet);
        DynamicObjectCollection col = this.queryValidColByStructProject(this.structSelectFields(), this.getStructProjectId(), structLongNumberFilter, this.getOtherQFilter(), this.getOrderBys());
        return this.buildTreeNode(col, permStructSet);
    }

    /**
     * 获得信息查询的权限结果，包括部分权限或全部权限
     */
    protected abstract AuthorizedOrgResultWithSub getPermOrgResultWithSub();

    /**
     * 获得树构建查询的人力体系ID
     */
    protected abstract Long getStructProjectId();

    /**
     * 默认根节点为null，表示不显示树
     */
    protected TreeNode defaultRootNode() {
        return null;
    }

    /**
     * 设置已停用/待停用标签
     */
    protected void setLabelPara(TreeNode node, String enable, String tobeDisableFlag) {
        // Existing labels are cleared first, so a node that is enabled again loses its old tag.
        node.getLabelPara().clear();
        List<TreeNodeLabel> labelParaList = new ArrayList<>(0);
        node.setLabelShowType(1);
        // "0" in enable means disabled, and that label wins over the to-be-disabled flag; at most
        // one label is set.
        if ("0".equals(enable)) {
            TreeNodeLabel treeNodeLabel = new TreeNodeLabel(ResManager.loadKDString("已停用", "AdminOrgTreeListTemplate_1", "hrmp-hbp-formplugin", new Object[0]), "#999999");
            labelParaList.add(treeNodeLabel);
        } else if (HRStringUtils.equals(Boolean.TRUE.toString(), tobeDisableFlag)) {
            TreeNodeLabel treeNodeLabel = new TreeNodeLabel(ResManager.loadKDString("待停用", "AdminOrgTreeListTemplate_2", "hrmp-hbp-formplugin", new Object[0]), "#FF991C");
            labelParaList.add(treeNodeLabel);
        }
        if (!CollectionUtils.isEmpty(labelParaList)) {
            node.setLabelPara(labelParaList);
        }
    }

    /**
     * 树形组织架构查询框搜索。相同搜索文本再次搜索时依次定位到下一个匹配节点。 <br>
     * @param searchParam 后台查询Service参数
     */
    protected void searchFromLazyOrgTree(String structProjectIdStr, OrgTreeSearchParam searchParam, String searchText) {
        if (HRStringUtils.isEmpty(searchText)) {
            return;
        }

        TreeNode rootNode = searchParam.getRootNode();
        if (searchParam.getRootNode() == null) {
            return;
        }
        IFormView formView = searchParam.getTreeView().getView();

        List<TreeNode> treeNodes = null;

        IPageCache pageCache = formView.getPageCache();
        // Search results from another project's tree must not be reused.
        if (!structProjectIdStr.equals(pageCache.get("_oldSearchViewSchema"))) {
            removeAllSearchTreeNodeCache(pageCache);
        }
        pageCache.put("_oldSearchViewSchema", structProjectIdStr);

        String oldSearchText = pageCache.get("_oldSearchText");
        pageCache.put("_oldSearchText", searchText);

        // The same text as before continues with the remaining matches left by the previous call,
        // rather than searching again.
        if (searchText.equals(oldSearchText)) {
            String searchNodesCache = pageCache.get("_searchNodes");
            if (HRStringUtils.isNotEmpty(searchNodesCache)) {
                treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
            }
        } else {
            pageCache.remove("_searchNodes");
            treeNodes = searchTreeNode(rootNode, searchText);
            // No match at all: finishSearch shows the "no result" tip, focuses the root and stops
            // here.
            if (finishSearch(searchParam, treeNodes, true)) {
                return;
            }

            // The total lets the helper tell whether nothing has been consumed yet, which decides
            // between the "no result" and "finished" messages.
            pageCache.put("_resultTotalCacheKey", Integer.toString(treeNodes.size()));
        }

        if (CollectionUtils.isEmpty(treeNodes)) {
            // The same text with no remaining matches means every match was visited, so a success
            // notice is shown and the old text is cleared; the next search restarts from the first
            // match.
            finishSearch(searchParam, treeNodes, false);
        } else {
            searchFromLazyOrgTree(searchParam, treeNodes);
        }
    }

    private void removeAllSearchTreeNodeCache(IPageCache pageCache) {
        pageCache.remove("_searchNodes");
        pageCache.remove("_oldSearchText");
        pageCache.remove("_oldSearchViewSchema");
        pageCache.remove("_resultTotalCacheKey");
    }

    /**
     * Tries the first remaining match. If it cannot be found in the in-memory tree, it is dropped
     * and the next one is tried recursively. Once a match is found it is focused and consumed, and
     * the rest is saved for the next call.
     */
    private void searchFromLazyOrgTree(OrgTreeSearchParam searchParam, List<TreeNode> treeNodes) {
        if (treeNodes == null || treeNodes.size() == 0)
            return;

        IPageCache pageCache = searchParam.getPageCache();
        String resultTotal = pageCache.get("_resultTotalCacheKey");
        // True while no match has been consumed (cached total equals the list size), so running
        // out at this point counts as "no result".
        boolean firstTimeCheck = HRStringUtils.isNotEmpty(resultTotal)
                && (Integer.parseInt(resultTotal) == treeNodes.size());

        TreeView treeView = searchParam.getTreeView();
        TreeNode node = searchExistsNodeFromLazyOrgTree(searchParam, treeNodes);

        if (node == null) {
            treeNodes.remove(0);
            if (!finishSearch(searchParam, treeNodes, firstTimeCheck)) {
                searchFromLazyOrgTree(searchParam, treeNodes);
                return;
            }
        } else {
            searchParam.getTreeView().focusNode(node);
            treeView.unCheckNodeWithoutChild(node.getId());
            if (!CollectionUtils.isEmpty(treeNodes))
                treeNodes.remove(0);
        }

        pageCache.put("_searchNodes", SerializationUtils.toJsonString(treeNodes));
    }

    /**
     * Returns false while matches remain. Otherwise it clears the match list and remembered text,
     * shows either the no-result tip or the finished notice, and moves focus back to the root
     * unless it is already there.
     */
    private boolean finishSearch(OrgTreeSearchParam searchParam, List<TreeNode> treeNodes, boolean noResult) {
        if (!CollectionUtils.isEmpty(treeNodes)) {
            return false;
        }

        searchParam.getPageCache().put("_searchNodes", "");
        searchParam.getPageCache().remove("_oldSearchText");

        if (noResult) {
            searchParam.getFormView().showTipNotification(BaseMessage.getMessage("M00030"));
        } else {
            searchParam.getFormView().showSuccessNotification(BaseMessage.getMessage("M00029"));
        }
        TreeView treeView = searchParam.getTreeView();
        TreeNode rootNode = searchParam.getRootNode();
        if (!rootNode.getId().equals(treeView.getTreeState().getFocusNodeId())) {
            treeView.focusNode(rootNode);
            treeView.unCheckNodeWithoutChild(rootNode.getId());
        }

        return true;
    }

    /**
     * 按搜索到的结果展开多层级节点
     */
    private TreeNode searchExistsNodeFromLazyOrgTree(OrgTreeSearchParam searchParam, List<TreeNode> treeNodes) {
        TreeNode node;
        if (CollectionUtils.isEmpty(treeNodes)) {
            return null;
        }
        node = treeNodes.get(0);

        String parentId = node.getParentid();
        TreeNode parentNode = OrgTreeUtils.getNode(searchParam.getRootNode(), parentId);

        if (isChildNode(parentNode, node)) {
            List<String> loopController = new ArrayList<>();
            List<TreeNode> unExpendNodes = new ArrayList<>();
            // Ancestors are collected from the nearest upward and inserted at the front, so the
            // loop below expands from the outermost one inward.
            expandParentNode(searchParam, parentId, loopController, unExpendNodes);
            for (TreeNode treeNode : unExpendNodes) {
                if (searchParam.isQueryBeforeExpend()) {
                    searchParam.getTreeView().queryTreeNodeChildren(treeNode.getParentid(), treeNode.getId());
                }
                expandNode(searchParam.getTreeView(), treeNode);
            }
        }
        node = OrgTreeUtils.getNode(searchParam.getRootNode(), node.getId());
        return node;
    }

    /**
     * True only when the parent exists and one of its listed children has the node's id.
     */
    private boolean isChildNode(TreeNode parentNode, TreeNode node) {
        if (parentNode == null || CollectionUtils.isEmpty(parentNode.getChildren()))
            return false;

        for (TreeNode child : parentNode.getChildren()) {
            if (node.getId().equals(child.getId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * 在内存树中依次寻找nodeId的所有父节点展开<br>
     * @param searchParam 搜索参数
     * @param nodeId           节点ID
     * @param loopController   保存已遍历的节点ID，防止因重复ID导致死循环
     * @param unExpendNodes    不为null时将不展开节点，加入此集合中
     */
    private void expandParentNode(OrgTreeSearchParam searchParam, String nodeId, List<String> loopController,
                                  List<TreeNode> unExpendNodes) {
        if (searchParam == null || HRStringUtils.isEmpty(nodeId))
            return;
        if (loopController == null || loopController.contains(nodeId))
            return;
        TreeNode rootNode = searchParam.getRootNode();
        if (rootNode == null)
            return;
        loopController.add(nodeId);

        TreeNode treeNode = OrgTreeUtils.getNode(rootNode, nodeId);
        if (treeNode != null && !treeNode.isExpend()) {
            if (unExpendNodes == null) {
                this.expandNode(searchParam.getTreeView(), treeNode);
            } else {
                unExpendNodes.add(0, treeNode);
            }
            this.expandParentNode(searchParam, treeNode.getParentid(), loopController, unExpendNodes);
        }
    }

    private void expandNode(TreeView treeView, TreeNode treeNode) {
        treeView.expand(treeNode.getId());
        // The expanded flag on the node is set as well, so later ancestor walks stop here instead
        // of expanding the node again.
        treeNode.setExpend(true);
    }

    /**
     * Case-sensitive substring match on node text, in pre-order. The results are copies holding
     * only parent id, id and text, so the cached JSON stays small and carries no children.
     */
    private List<TreeNode> searchTreeNode(TreeNode rootNode, String searchText) {
        Map<String, TreeNode> map = new LinkedHashMap<>(16);
        getAllNodesMap(map, rootNode);
        return map.values().stream()
                .filter(node -> node.getText().contains(searchText))
                .map(node -> new TreeNode(node.getParentid(), node.getId(), node.getText()))
                .collect(Collectors.toList());
    }

    /**
     * 获取树内所有节点，重复ID的子节点会被移除
     */
    protected void getAllNodesMap(Map<String, TreeNode> nodesMap, TreeNode node) {
        if (node == null) {
            return;
        }

        nodesMap.put(node.getId(), node);
        if (node.getChildren() == null) {
            return;
        }

        Iterator<TreeNode> iterator = node.getChildren().iterator();
        while (iterator.hasNext()) {
            TreeNode childNode = iterator.next();
            if (nodesMap.containsKey(childNode.getId())) {
                iterator.remove();
            } else {
                getAllNodesMap(nodesMap, childNode);
            }
        }
    }

    /**
     * Subclasses may override this to change how valid structure rows are loaded.
     */
    protected DynamicObjectCollection queryValidColByStructProject(String selectFields, Long structProjectId, QFilter permQFilter, QFilter otherQFilter, String orderBys) {
        return AdminOrgStructRepository.getInstance().queryValidColByStructProject(selectFields, structProjectId, permQFilter, otherQFilter, orderBys);
    }

    /**
     * Loads org rows by primary key; the cache restore uses it to refill node values.
     */
    protected DynamicObjectCollection queryOriginalColByPks(String selectFields, Collection<Long> pks) {
        return AdOrgRepository.getInstance().queryOriginalColByPks(selectFields, pks);
    }
}
