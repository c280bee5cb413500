/*
 * Default tree-label extension whose two hooks leave both the map and the nodes untouched.
 */
package kd.hr.haos.business.service.ext;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;

/**
 * 行政组织树节点标签扩展的默认实现：不加扩展信息，节点保持原样
 */
public class DefAdminOrgTreeLablePluginExtend implements IAdminOrgTreeLablePluginExtend {

    @Override
    public Map<Long, Map<String, String>> beforeEncapsulationTreeMap(List<Long> orgBoIds, Date queryDate,
            Map<Long, Map<String, String>> extTreeNodeMap) {
        // Returns the same map it receives, so entries the caller already added pass through
        // unchanged; a null argument comes back as null.
        return extTreeNodeMap;
    }

    @Override
    public void afterResetOrgNameByEnableInfo(TreeNode node, boolean isEffectOrg, Object dyn,
            Map<String, String> extTreeNodeMap) {
        // 默认不做处理
    }
}
