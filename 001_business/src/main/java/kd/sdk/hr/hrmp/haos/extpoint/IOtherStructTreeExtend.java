package kd.sdk.hr.hrmp.haos.extpoint;

import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;

/**
 * 其它组织结构树的扩展点：为树节点加挂扩展信息（如标签）
 */
public interface IOtherStructTreeExtend {

    /**
     * 构建节点前按组织取扩展信息
     *
     * @param orgIdList 将构建为节点的组织id
     * @return 组织id -> 扩展信息；为空时不调用 afterPoint
     */
    Map<Long, Map<String, String>> beforePoint(List<Long> orgIdList);

    /**
     * 节点取值后处理节点
     *
     * @param node         树节点
     * @param extendResult beforePoint 中该组织的扩展信息，可为 null
     */
    void afterPoint(TreeNode node, Map<String, String> extendResult);
}
