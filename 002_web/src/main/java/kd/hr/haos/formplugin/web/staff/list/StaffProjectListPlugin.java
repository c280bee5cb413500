/*
 * Customises the staff project list. The elastic count column shows a percent sign when elastic
 * control is "2". A hyperlink click on a row opens that project read-only in a new main tab,
 * unless the list is shown as an F7 selector ("bos_listf7"), where the default click behaviour
 * stays. If the clicked project no longer exists, an error tip is shown instead.
 */
package kd.hr.haos.formplugin.web.staff.list;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.IntegerColumnDesc;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 项目列表界面插件
 */
public class StaffProjectListPlugin extends HRDataBaseList implements OrgStaffConstants {

    @Override
    public void packageData(PackageDataEvent event) {
        // Only integer columns are checked, so other column types keep their default text.
        if (event.getSource() instanceof IntegerColumnDesc) {
            String key = ((IntegerColumnDesc)event.getSource()).getKey();
            if ("elasticcount".equals(key)) {
                Integer count = event.getRowData().getInt("elasticcount");
                if ("2".equals(event.getRowData().getString("elasticcontrol"))) {
                    // For example, a count of 15 with control "2" shows "15%"; any other control
                    // value keeps the plain number.
                    event.setFormatValue(count + "%");
                }
            }
        }
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // In the F7 selector the method returns before cancelling, so the default click behaviour
        // is left as is.
        if("bos_listf7".equals(getView().getFormShowParameter().getFormId()))
        {
            return;
        }
        // Cancels the default link action; this form opens the view itself.
        args.setCancel(true);
        BillList list = (BillList)args.getHyperLinkClickEvent().getSource();
        Object primaryKeyValue = list.getFocusRowPkId();
        HRBaseServiceHelper staffHelper = new HRBaseServiceHelper("haos_staffproject");
        QFilter idFilter = new QFilter("id", "=", primaryKeyValue);
        // Queries the project by the focused row's id so a deleted record can be caught before the
        // form opens.
        DynamicObject staffProject = staffHelper.queryOne("id,name,number", new QFilter[] { idFilter });
        if (staffProject != null) {
            IListView listview = (IListView)this.getView();
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // Opens the list view's focused row, the same row whose id was queried above.
            showParameter.setPkId(listview.getFocusRowPkId());
            showParameter.setBillStatus(BillOperationStatus.VIEW);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setFormId("haos_staffproject");
            // The page id joins the project id with this list's page id, for example
            // "123_<pageId>", so each project opened from this list gets its own page id.
            showParameter.setPageId(String.valueOf(primaryKeyValue) + '_' + this.getView().getPageId());
            this.getView().showForm(showParameter);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("请检查，数据已被删除。", "StaffProjectListPlugin_0", "hrmp-haos-formplugin", new Object[0]));
        }

    }
}
