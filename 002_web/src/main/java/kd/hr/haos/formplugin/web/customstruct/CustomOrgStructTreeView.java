/*
 * Builds the organization tree for a custom structure project. It shows every valid row when the
 * user has all-org permission, and otherwise only the structures the user may see. initRootNode
 * asks the HR permission service for the user's authorized orgs. With full permission it queries
 * the structure project and builds the tree directly. Otherwise getPermStructSets turns the
 * permitted org ids into structure long numbers, buildPermTreeNode reduces them to the last
 * segment of their common prefix plus every segment below it, and that set filters the query
 * before the tree is built.
 */
package kd.hr.haos.formplugin.web.customstruct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.common.util.tree.TreeAssistUtils;
import kd.hr.haos.formplugin.web.structproject.OrgStructTreeView;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;

/**
 * <p>临时组织机构树</p>
 *
 */
public class CustomOrgStructTreeView extends OrgStructTreeView {
    /**
     * Permission entity number forwarded to the permission service; set once in the constructor.
     */
    private String permEntityNumber;

    public CustomOrgStructTreeView(TreeView treeView, boolean isInitTree, String permEntityNumber) {
        super(treeView, isInitTree);
        this.permEntityNumber = permEntityNumber;
    }

    /**
     * 构造树的虚节点数据
     *
     * @return
     */
    @Override
    protected TreeNode initRootNode() {
        // 获取设计的权限对象
        AuthorizedOrgTeamResult authorizedOrgResult = getPermOrgResult();
        // 如果拥有全部权限就直接按照查询数据进行构造树模型
        if (authorizedOrgResult.isHasAllOrgPerm()) {
            // No extra structure filter is passed here, and buildTreeNode gets null instead of a
            // set of permitted long numbers.
            DynamicObjectCollection col =
                    queryValidColByStructProject(structSelectFields(),
                            getStructProjectId(),
                            null,
                            getOtherQFilter(),
                            getOrderBys());
            return buildTreeNode(col, null);
        }
        // 如果没有全部权限就需要按照权限构造
        return buildPermTreeNode(authorizedOrgResult);
    }

    /**
     * 获取权限对象
     *
     * @return AuthorizedOrgTeamResult
     */
    private AuthorizedOrgTeamResult getPermOrgResult() {
        Long userId = RequestContext.get().getCurrUserId();
        String appId = HRPermUtil.getAppIdFromShowParam(treeView.getView().getFormShowParameter());
        String propKey = "adminorghr";
        // Remote call by service and method name. Arguments go in order: user id, app id,
        // permission entity number, a fixed string and the property key. The untyped result is
        // cast to AuthorizedOrgTeamResult.
        return (AuthorizedOrgTeamResult) HRMServiceHelper.invokeHRMPService(
                "hrcs",
                "IHRCSBizDataPermissionService",
                "getAuthorizedOrgTeamsF7", new Object[]{
                        userId,
                        appId,
                        permEntityNumber,
                        "47150e89000000ac",
                        propKey});
    }

    /**
     * 构造有权限的树
     *
     * @param authorizedOrgResult 权限对象
     * @return TreeNode
     */
    private TreeNode buildPermTreeNode(AuthorizedOrgTeamResult authorizedOrgResult) {
        // 获取所有备案的架构
        Set<String> permStructSet = getPermStructSets(authorizedOrgResult);
        // 获取其中的最小共同架构
        String minStructLongNumber = TreeAssistUtils.getCommonPrefixStructLongNumber(new ArrayList<>(permStructSet));
        // 如果没有最小共同架构，就无需筛选，返回默认树实例。
        if (HRStringUtils.isEmpty(minStructLongNumber)) {
            // An empty common prefix skips the structure filter entirely and returns the parent's
            // default root node.
            return defaultRootNode();
        }
        // 将所有架构中的父节点去除
        Set<String> allStructSet = new HashSet<>(permStructSet.size());
        // Keeps only the last '!' segment of the common prefix, so prefix 'A!B!C' adds 'C'; a
        // prefix without '!' is added whole.
        int index = minStructLongNumber.lastIndexOf("!");
        allStructSet.add(index == -1 ? minStructLongNumber : minStructLongNumber.substring(index + 1));
        permStructSet.forEach(struct -> {
            // Strips the common prefix so that only the segments below it are split and added.
            // With prefix 'A!B', 'A!B!D!E' becomes '!D!E' and yields '', 'D' and 'E'. The prefix
            // itself becomes '' and adds nothing.
            struct = struct.startsWith(minStructLongNumber) ? struct.substring(minStructLongNumber.length()) : struct;
            if (struct.contains("!")) {
                allStructSet.addAll(Arrays.asList(struct.split("!")));
            }
        });
        // Removes the empty segment that the leading '!' produces after the prefix is stripped.
        allStructSet.remove("");
        // 构造有权限架构号的范围filter
        QFilter structLongNumberFilter = new QFilter("adminorg.structnumber", "in", allStructSet);
        // 拼接树上的显示字段，构造非根节点的树模型
        DynamicObjectCollection col =
                queryValidColByStructProject(structSelectFields(),
                        getStructProjectId(),
                        structLongNumberFilter,
                        getOtherQFilter(),
                        getOrderBys());
        // The full permitted long numbers, not the split segments, go to buildTreeNode.
        return buildTreeNode(col, permStructSet);
    }

    /**
     * 返回所有架构的集合
     *
     * @param authorizedOrgResult 权限对象
     * @return Set<String> 架构号set
     */
    private Set<String> getPermStructSets(AuthorizedOrgTeamResult authorizedOrgResult) {
        Map<Long, List<Long>> hasPermOrgTeamMap = authorizedOrgResult.getHasPermOrgTeamMap();
        if (hasPermOrgTeamMap == null || hasPermOrgTeamMap.isEmpty()) {
            return Collections.emptySet();
        }
        // Only the id list stored under key 1010 is used; other keys in the map are ignored.
        List<Long> hasPermOrgIds = hasPermOrgTeamMap.get(1010L);
        if (CollectionUtils.isEmpty(hasPermOrgIds)) {
            return Collections.emptySet();
        }
        // 获取所有将要显示父组织的范围
        QFilter permFilter = new QFilter("adminorg", "in", hasPermOrgIds);
        // Reads only structlongnumber for rows of this structure project whose adminorg is
        // permitted; duplicate long numbers collapse in the returned set.
        DynamicObjectCollection col =
                queryValidColByStructProject(
                        "structlongnumber",
                        getStructProjectId(),
                        permFilter,
                        getOtherQFilter(),
                        null);
        // 最终的架构号集合
        return col.stream().map(dy -> dy.getString("structlongnumber")).collect(Collectors.toSet());
    }
}
