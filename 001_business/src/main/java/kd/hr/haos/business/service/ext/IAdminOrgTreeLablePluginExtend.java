package kd.hr.haos.business.service.ext;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;

/**
 * 行政组织树bo回调映射显示接口
 */
public interface IAdminOrgTreeLablePluginExtend {

    /**
     * 初始化树节点后封装节点信息处理挂载点
     */
    Map<Long, Map<String, String>> beforeEncapsulationTreeMap(List<Long> orgBoIds, Date queryDate, Map<Long, Map<String, String>> extTreeNodeMap);

    /**
     * 通过在对应生效状态上添加labels的方式，融入行政组织节点拓展信息
     *
     * @param node          树节点
     * @param isEffectOrg   是否为已生效行政组织
     * @param dyn           行政组织,注意是版本号和原始都都有可能
     */
    void afterResetOrgNameByEnableInfo(TreeNode node, boolean isEffectOrg, Object dyn, Map<String, String> extTreeNodeMap);

}
