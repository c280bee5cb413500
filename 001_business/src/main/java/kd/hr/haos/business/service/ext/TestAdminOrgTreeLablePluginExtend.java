/*
 * Fills the same two fixed ext01/ext02 entries for every organization id into the caller's map.
 * Later it shows a node's ext01 value as one grey label on that tree node.
 */
package kd.hr.haos.business.service.ext;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.tree.TreeNodeLabel;

public class TestAdminOrgTreeLablePluginExtend implements IAdminOrgTreeLablePluginExtend {

    @Override
    public Map<Long, Map<String, String>> beforeEncapsulationTreeMap(List<Long> orgBoIds, Date queryDate, Map<Long, Map<String, String>> extTreeNodeMap) {
        // Writes into and returns the map passed in, so an id already present has its entry
        // replaced.
        for(int i=0 ;i<orgBoIds.size();i++){
            Map<String,String> map = new HashMap<>();
            map.put("ext01","ext01");
            map.put("ext02","ext02");
            extTreeNodeMap.put(orgBoIds.get(i),map);
        }
        return extTreeNodeMap;
    }

    @Override
    public void afterResetOrgNameByEnableInfo(TreeNode node, boolean isEffectOrg, Object dyn, Map<String, String> extTreeNodeMap) {
        // With no extension entry for the node, no label is set.
        if(extTreeNodeMap!=null){
            List<TreeNodeLabel> labelParaList = new ArrayList<>();
            // The ext01 value is the label text, drawn in colour #999999.
            TreeNodeLabel treeNodeLabel = new TreeNodeLabel(ResManager.loadKDString(extTreeNodeMap.get("ext01"), "AdminOrgTreeListTemplate_1", "hrmp-hbp-formplugin",  new Object[0]), "#999999");
            labelParaList.add(treeNodeLabel);
            // The node ends up with this single-label list.
            node.setLabelPara(labelParaList);
        } else {
            node.getText();
        }
    }
}
