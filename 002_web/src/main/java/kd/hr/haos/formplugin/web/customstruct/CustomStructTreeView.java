/*
 * Shows the org teams of one custom structure project as a tree, reusing OtherStructTreeView by
 * supplying select fields, ordering and queries against the custom org team repositories. The root
 * is built from the user's data permission: with all-org permission every valid team of the
 * project is loaded, otherwise only permitted teams and the paths that link them. Org nodes added
 * from the admin org structure are tracked as "added" in the page cache under "addNodeIds". Only
 * those added nodes can be dragged or removed, and each such change re-saves the root node cache
 * through the base class.
 */
package kd.hr.haos.formplugin.web.customstruct;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.TreeView;
import kd.bos.org.utils.OrgTreeUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.adorg.AdminOrgStructRepository;
import kd.hr.haos.business.domain.repository.customstruct.CustomOrgTeamRepository;
import kd.hr.haos.business.domain.repository.customstruct.CustomOrgTeamStructRepository;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.haos.common.util.tree.TreeAssistUtils;
import kd.hr.haos.formplugin.web.structproject.OtherStructTreeView;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;

/**
 * @description 自定义架构树视图
 */
public class CustomStructTreeView extends OtherStructTreeView {

    /**
     * 业务权限实体
     */
    private final String permEntityNumber;

    /**
     * 架构方案
     */
    private final Long structProjectId;

    /**
     * 新增节点id的页面缓存key
     */
    private static final String ADD_NODE_IDS_CACHE_KEY = "addNodeIds";

    /**
     * permEntityNumber is sent to the permission service; structProjectId selects this project's
     * entry in the permission result and filters every structure query.
     */
    public CustomStructTreeView(TreeView treeView, boolean isInitTree, String permEntityNumber, Long structProjectId) {
        super(treeView, isInitTree);
        this.permEntityNumber = permEntityNumber;
        this.structProjectId = structProjectId;
    }

    @Override
    protected String getOrderBys() {
        return "level,orgteam.number asc";
    }

    @Override
    protected String structSelectFields() {
        // The aliases (id, name, parentorg, enable, isvirtualorg) match those in
        // orgStructSelectFields, so buildTreeNodeByDy can read rows from either the custom
        // structure or the admin org structure.
        return "structlongnumber,parentorgteam parentorg,orgteam.id id,orgteam.name name,orgteam.enable enable,orgteam.isvirtualorg isvirtualorg";
    }

    @Override
    protected String structSimpleSelectFields() {
        return "orgteam.id id,parentorgteam parentorg";
    }

    @Override
    protected String orgSelectFields() {
        return "id,name,enable,isvirtualorg";
    }

    @Override
    protected String orgStructSelectFields() {
        return "structlongnumber,parentorg,adminorg.id id,adminorg.name name,"
                + "adminorg.enable enable,adminorg.isvirtualorg isvirtualorg,adminorg.tobedisableflag tobedisableflag,"
                + "adminorg.belongcompany.name belongcompany.name,adminorg.adminorgtype.adminorgtypestd adminorgtype.adminorgtypestd.id,"
                + "adminorg.number number";
    }

    @Override
    protected void setNodeValue(TreeNode node, DynamicObject dy) {
        // Only the name is copied; an empty row leaves the node text unchanged.
        if (!HRObjectUtils.isEmpty(dy)) {
            node.setText(dy.getString("name"));
        }
    }

    @Override
    protected DynamicObjectCollection queryValidColByStructProject(String selectFields, Long structProjectId, QFilter permQFilter, QFilter otherQFilter, String orderBys) {
        return CustomOrgTeamStructRepository.getRepository().queryValidColByStructProject(selectFields, structProjectId, permQFilter, otherQFilter, orderBys);
    }

    @Override
    protected DynamicObjectCollection queryOriginalColByPks(String selectFields, Collection<Long> pks) {
        // pks are org team ids, matched on the team's own id.
        QFilter filter = new QFilter("id", "in", pks);
        return CustomOrgTeamRepository.getRepository().queryOriginalCollection(selectFields, filter.toArray());
    }

    @Override
    protected DynamicObjectCollection queryColByOrgAndStructProject(String selectFields, Set<Long> orgIds, Long structProjectId) {
        return CustomOrgTeamStructRepository.getRepository().queryColByOrgAndStructProject(selectFields, orgIds, structProjectId);
    }

    /**
     * 将新增的节点拖拽到新的父节点下
     *
     * @param nodeId      被拖拽节点id
     * @param newParentId 拖拽后的父节点id
     */
    @Override
    public void treeNodeDragged(String nodeId, String newParentId) {
        TreeNode node = OrgTreeUtils.getNode(rootNode, nodeId);
        List<String> orgTreeNodeList = Lists.newArrayListWithCapacity(10);
        // 拖拽节点的所有子节点包括(自己)
        OrgTreeUtils.getAllNodeId(node, true, orgTreeNodeList);
        // Dropping a node onto itself or one of its descendants would make a cycle, so the drag is
        // ignored.
        if (orgTreeNodeList.contains(newParentId)) {
            return;
        }
        Set<Long> addNodeIds = getAddNodeIds();
        // 拖拽的节点不是新增节点,直接返回不执行拖拽操作
        if (!addNodeIds.contains(Long.parseLong(nodeId))) {
            return;
        }
        // The move is done as a detach followed by a re-add under newParentId with the parent id
        // updated; the node's id stays in addNodeIds.
        this.deleteNodes(Lists.newArrayList(nodeId));
        Map<String, TreeNode> allTargetNodes = new HashMap<>(1);
        allTargetNodes.put(newParentId, OrgTreeUtils.getNode(rootNode, newParentId));
        node.setParentid(newParentId);
        this.addNodes(allTargetNodes, Lists.newArrayList(node), newParentId);
        // Saves the changed tree so later requests rebuild it in its new shape.
        updateRootNodeCache();
    }

    @Override
    protected List<TreeNode> buildSrcSelectedNodeList(List<String> srcSelectedNodeIds, String parentId) {
        // Selected ids are admin org ids, so rows come from the admin org structure rather than
        // this project.
        Set<Long> idSet = srcSelectedNodeIds.stream().map(Long::valueOf).collect(Collectors.toSet());
        DynamicObjectCollection col = AdminOrgStructRepository.getInstance().queryColByOrgAndStructProject(this
                .orgStructSelectFields(), idSet, AdminOrgConstants.ADMINORG_STRUCT);

        int size = col.size();
        List<TreeNode> nodeList = new ArrayList(size);
        Map<String, TreeNode> longNumberMap = new HashMap(size);
        this.setExtendResultMap(col);
        Set<Long> addNodeIds = getAddNodeIds();
        for (DynamicObject dy : col) {
            TreeNode node = this.buildTreeNodeByDy(dy);
            nodeList.add(node);
            node.setText(dy.getString("name"));
            longNumberMap.put(node.getLongNumber(), node);
        }
        // 缓存新增的节点
        addNodeIds.addAll(idSet);
        updateAddNodeIdsPageCache(addNodeIds);
        // Each node's long number is shortened one "!"-separated segment at a time until an
        // ancestor among the selected nodes is found. For "1!5!9" it tries "1!5", then "1". A
        // match nests the node under that ancestor; with no match it attaches to parentId. Nested
        // nodes stay in nodeList too.
        nodeList.forEach(node1 -> {
            String longNumber = node1.getLongNumber();
            while (true) {
                int longNumberLastIndex = longNumber.lastIndexOf("!");
                if (longNumberLastIndex != -1) {
                    longNumber = longNumber.substring(0, longNumberLastIndex);
                    TreeNode parentNode = longNumberMap.get(longNumber);
                    if (parentNode != null) {
                        node1.setParentid(parentNode.getId());
                        parentNode.addChild(node1);
                        return;
                    }
                } else {
                    node1.setParentid(parentId);
                    return;
                }
            }
        });
        // longNumber不能返回出去
        nodeList.forEach(node1 -> node1.setLongNumber(null));
        return nodeList;
    }

    @Override
    public List<String> deleteNodes() {
        List<String> selectedNodes = this.treeView.getTreeState().getSelectedNodeId();
        Set<Long> selectedNodeIds = selectedNodes.stream().map(Long::valueOf).collect(Collectors.toSet());
        Set<Long> addNodeIds = getAddNodeIds();
        // 判断是否为新增的节点，不为新增组织则不允许移除
        for (Long selectedNodeId : selectedNodeIds) {
            if (!addNodeIds.contains(selectedNodeId)) {
                throw new KDBizException(ResManager.loadKDString("只可移除新增的组织", "CustomStructTreeView_0", "hrmp-haos-formplugin", new Object[0]));
            }
        }
        List<String> allDeleteNodeIds = this.deleteNodes(selectedNodes);
        // 更新新增组织列表
        addNodeIds.removeAll(allDeleteNodeIds.stream().map(Long::valueOf).collect(Collectors.toSet()));
        updateAddNodeIdsPageCache(addNodeIds);
        // The selection is read again after removal and unchecked, so no stale checks remain.
        List<String> selectedList = this.treeView.getTreeState().getSelectedNodeId();
        if (!CollectionUtils.isEmpty(selectedList)) {
            this.treeView.uncheckNodes(selectedList);
        }
        updateRootNodeCache();
        return allDeleteNodeIds;
    }

    @Override
    protected TreeNode initRootNode() {
        AuthorizedOrgTeamResult authorizedOrgResult = getPermOrgResult();
        // With all-org permission, no permission filter is applied and every valid team of the
        // project is loaded.
        if (authorizedOrgResult.isHasAllOrgPerm()) {
            DynamicObjectCollection col = this.queryValidColByStructProject(this.structSelectFields(),
                    this.getStructProjectId(), null,
                    this.getOtherQFilter(),
                    this.getOrderBys()
            );
            return this.buildTreeNode(col, null);
        }
        return buildPermTreeNode(authorizedOrgResult);
    }

    private AuthorizedOrgTeamResult getPermOrgResult() {
        Long userId = RequestContext.get().getCurrUserId();
        // The current user, the app id from the form's show parameter, the permission entity, a
        // fixed id and the property key "boid" are passed to the hrcs data-permission service.
        String appId = HRPermUtil.getAppIdFromShowParam(this.treeView.getView().getFormShowParameter());
        String propKey = "boid";

        return (AuthorizedOrgTeamResult) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService",
                "getAuthorizedOrgTeamsF7",
                new Object[]{
                        userId,
                        appId,
                        this.permEntityNumber,
                        "47150e89000000ac",
                        propKey
                });
    }

    private TreeNode buildPermTreeNode(AuthorizedOrgTeamResult authorizedOrgResult) {
        Set<String> permStructSet = this.getPermStructSets(authorizedOrgResult);
        // An empty common prefix, such as when nothing is permitted, falls back to the default
        // root node.
        String minStructLongNumber = TreeAssistUtils.getCommonPrefixStructLongNumber(new ArrayList<>(permStructSet));
        if (HRStringUtils.isEmpty(minStructLongNumber)) {
            return defaultRootNode();
        }
        Set<String> allStructSet = new HashSet<>(permStructSet.size());
        // Suppose permitted {"1!2!5", "1!2!7!8"} give the prefix "1!2". The last segment "2" is
        // added. Stripping the prefix leaves "!5" and "!7!8", whose segments add "5", "7" and "8".
        // The empty strings from the leading "!" are removed below, giving {2, 5, 7, 8}.
        int index = minStructLongNumber.lastIndexOf("!");
        allStructSet.add(index == -1 ? minStructLongNumber : minStructLongNumber.substring(index + 1));

        permStructSet.forEach(struct -> {
            struct = struct.startsWith(minStructLongNumber) ? struct.substring(minStructLongNumber.length()) : struct;
            if (struct.contains("!")) {
                allStructSet.addAll(Arrays.asList(struct.split("!")));
            }
        });
        allStructSet.remove("");

        // Matching each team's own struct number loads the shared ancestor and every team on the
        // path to each permitted team, but not their other siblings.
        QFilter structLongNumberFilter = new QFilter("orgteam.structnumber", "in", allStructSet);
        DynamicObjectCollection col = this.queryValidColByStructProject(this.structSelectFields(), this.getStructProjectId(), structLongNumberFilter,
                this.getOtherQFilter(),
                this.getOrderBys()
        );
        return this.buildTreeNode(col, permStructSet);
    }

    private Set<String> getPermStructSets(AuthorizedOrgTeamResult authorizedOrgResult) {
        // Keys are structure project ids; only this project's permitted team ids count.
        Map<Long, java.util.List<Long>> hasPermOrgTeamMap = authorizedOrgResult.getHasPermOrgTeamMap();
        if (hasPermOrgTeamMap == null || hasPermOrgTeamMap.isEmpty()) {
            return Collections.emptySet();
        }

        java.util.List<Long> hasPermOrgIds = hasPermOrgTeamMap.get(this.structProjectId);
        if (CollectionUtils.isEmpty(hasPermOrgIds)) {
            return Collections.emptySet();
        }
        QFilter permFilter = new QFilter("orgteam", "in", hasPermOrgIds);
        // Only structlongnumber is selected and no ordering is needed, since the result becomes a
        // set.
        DynamicObjectCollection col = this.queryValidColByStructProject("structlongnumber", this.getStructProjectId(), permFilter,
                this.getOtherQFilter(), null);
        return col.stream().map(dy -> dy.getString("structlongnumber")).collect(Collectors.toSet());
    }

    private Set<Long> getAddNodeIds() {
        // The cache holds a JSON array of ids such as "[101,102]"; a missing or empty value gives
        // an empty set. Each call returns a fresh set, so changes take effect only after
        // updateAddNodeIdsPageCache.
        String addNodeIdsStr = this.pageCache.get(ADD_NODE_IDS_CACHE_KEY);
        Set<Long> addNodeIds = new HashSet<>(16);
        if (HRStringUtils.isNotEmpty(addNodeIdsStr)) {
            addNodeIds.addAll(JSON.parseArray(addNodeIdsStr, Long.class));
        }
        return addNodeIds;
    }

    private void updateAddNodeIdsPageCache(Set<Long> addNodeIds) {
        this.pageCache.put(ADD_NODE_IDS_CACHE_KEY, JSON.toJSONString(addNodeIds));
    }

}
