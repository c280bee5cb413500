/*
 * Default other-structure tree extension that supplies no extra node data.
 */
package kd.hr.haos.business.service.ext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.sdk.hr.hrmp.haos.extpoint.IOtherStructTreeExtend;

/**
 * 其它组织结构树扩展点的默认实现：没有扩展信息，节点不变
 */
public class DefOtherStructTreeExtend implements IOtherStructTreeExtend {

    @Override
    public Map<Long, Map<String, String>> beforePoint(List<Long> orgIdList) {
        // A fresh empty map on each call instead of null, so callers can look up any org id and
        // simply find nothing.
        return new HashMap<>(0);
    }

    @Override
    public void afterPoint(TreeNode node, Map<String, String> extendResult) {
    }
}
