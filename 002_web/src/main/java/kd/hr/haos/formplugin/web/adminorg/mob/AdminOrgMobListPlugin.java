/*
 * Fills the belong-company column of the mobile organization list. Before a page is packaged, it
 * batch-loads company names for that page's IDs at the query date. packageData then formats each
 * cell of that column from the loaded map.
 */
package kd.hr.haos.formplugin.web.adminorg.mob;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.hr.haos.business.servicehelper.OrgBatchBillHelper;
import kd.hr.haos.common.util.OrgDateTimeUtil;
import kd.hr.hbp.formplugin.web.HRDataBaseMobList;

/**
 * hr-haos-formplugin
 * 移动端组织列表页 增加所属公司字段
 *
 */
public class AdminOrgMobListPlugin extends HRDataBaseMobList {

    private static final String KEY_LONG_NAME = "nodbstrfield";
    /**
     * beforePackageData fills this for each page; packageData needs it set first, or the lookup
     * fails on null.
     */
    private Map<Long,String> idVsLongName;

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    public void beforePackageData(BeforePackageDataEvent e) {
        // Get the list of data
        Set<Long> idSet = e.getPageData().stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());

        // 基于查询日期取所属公司名称
        idVsLongName = OrgBatchBillHelper.getBelongCompanyByAdId(idSet, getCustomDate());

    }

    public void packageData(PackageDataEvent e) {
        String fieldName = ((ColumnDesc) e.getSource()).getKey();

        // 设置 ID 所属公司值
        if (KEY_LONG_NAME.equals(fieldName)) {
            // A row whose ID has no entry shows an empty string.
            e.setFormatValue(idVsLongName.getOrDefault(e.getRowData().getLong("id"),""));
        }

    }

    private Date getCustomDate() {
        String dateString = (String) this.getView().getFormShowParameter().getCustomParam(AdminOrgEmptyMobListPlugin.KEY_QUERY_DATE);
        // Reads the same query_date custom parameter as the empty-list picker.
        return OrgDateTimeUtil.str2DateIfNullToday(dateString, true);
    }
}
