/*
 * Fills cells of the admin-org tree list whose data lives outside the org row, looking it up in
 * maps the caller built for the current page. The column's field key picks which map and field to
 * read. A row's key is its id on the current tree and its boid on the history tree, and every map
 * except parentOrgMap must be keyed the same way. When nothing is found, the cell keeps the value
 * it already had.
 */
package kd.hr.haos.business.template;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;

/**
 * 行政组织树列表的单元格显示：集团、公司、部门、组织结构等附属信息不在行政组织本身，
 * 由列表数据器按页查出放在各 Map 中（当前树以行政组织id为键，历史树以 boid 为键），这里按列取值显示
 */
public class AdminOrgTreeListTemplateHelper {

    private AdminOrgTreeListTemplateHelper() {
    }

    /**
     * 按列的字段显示附属信息；该组织没有对应附属信息时单元格保持原值。
     * <ul>
     * <li>groupvision、groupleader、groupmission：集团信息；</li>
     * <li>companytype.name、industrytype.name：公司信息；departmenttype.name：部门信息；</li>
     * <li>struct_parent_org.name：组织结构中的上级组织名称；parentorg.name：同上，历史树上没有结构信息时
     * 取上级组织在查询日期的名称（parentOrgMap 以上级 boid 为键）；</li>
     * <li>belongcompany.name：历史树上所属公司在查询日期的名称。</li>
     * </ul>
     */
    public static void packageData(PackageDataEvent event, Map<Long, DynamicObject> orgGroupDataMap,
            Map<Long, DynamicObject> orgCompanyDataMap, Map<Long, DynamicObject> departmentDataMap,
            Map<Long, DynamicObject> structDataMap, Map<Long, DynamicObject> belongcompanyMap,
            Map<Long, DynamicObject> parentOrgMap, OrgTreeModel orgTreeModel) {
        // Only column cells with row data are handled; other package events are ignored.
        if (!(event.getSource() instanceof AbstractColumnDesc) || event.getRowData() == null) {
            return;
        }
        String fieldKey = ((AbstractColumnDesc) event.getSource()).getFieldKey();
        DynamicObject row = event.getRowData();
        boolean hisTree = orgTreeModel.isHisTree();
        // On the history tree, rows that are versions of one org share a boid; on the current
        // tree, id is used.
        long orgKey = hisTree ? row.getLong("boid") : row.getLong("id");
        // A null field key becomes "" and falls through to default.
        switch (fieldKey == null ? "" : fieldKey) {
            case "groupvision":
            case "groupleader":
            case "groupmission":
                show(event, orgGroupDataMap.get(orgKey), fieldKey);
                break;
            case "companytype.name":
            case "industrytype.name":
                show(event, orgCompanyDataMap.get(orgKey), fieldKey);
                break;
            case "departmenttype.name":
                show(event, departmentDataMap.get(orgKey), fieldKey);
                break;
            case "struct_parent_org.name":
                // The structure map holds structure rows, so the parent's name is read from their
                // parentorg.name field, not from this column's key.
                show(event, structDataMap.get(orgKey), "parentorg.name");
                break;
            case "parentorg.name":
                // Structure data wins over the row's own parent; containsKey is used, so a key
                // mapped to null also stops the fallback and nothing is shown.
                if (structDataMap.containsKey(orgKey)) {
                    show(event, structDataMap.get(orgKey), "parentorg.name");
                } else if (hisTree) {
                    // parentOrgMap is keyed by the row's parentorg.id, unlike the other maps.
                    show(event, parentOrgMap.get(row.getLong("parentorg.id")), "name");
                }
                break;
            case "belongcompany.name":
                // On the current tree, belongcompany.name keeps the row's own value.
                if (hisTree) {
                    show(event, belongcompanyMap.get(orgKey), "name");
                }
                break;
            default:
                break;
        }
    }

    private static void show(PackageDataEvent event, DynamicObject data, String field) {
        if (data != null) {
            // Only the display value is set; the row data is left as it was.
            event.setFormatValue(data.get(field));
        }
    }
}
