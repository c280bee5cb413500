/*
 * Drives a list of custom role–employee relation records tied to one structure project, reading
 * the project id and custom parameters (struct_project_ids, struct_project_classify_id,
 * numberprefix) from the list's own show parameters. Those values restrict the list query and the
 * org-team picker in the filter panel, and build the id of the record form as haos_cusempposorgrel
 * plus "_" plus the prefix. The two new-record buttons open that form modally in add mode. The
 * his_modifyopen operation is limited to one selected row before it runs and opens the record for
 * editing after it succeeds. Hyperlinks open a read-only tab, and closing the list also closes a
 * structure-project tab parent.
 */
package kd.hr.haos.formplugin.web.custroleemprel;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.CommonRepository;
import kd.hr.haos.business.domain.repository.customstruct.CustomStructHelper;
import kd.hr.haos.business.domain.repository.custroleemp.CustRoleEmpRepository;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class CustRoleEmpRelListPlugin extends HRDataBaseList implements ItemClickListener {

    /**
     * Fields loaded for the record opened by his_modifyopen: name gives the caption and title, and
     * datasource is passed on to the form.
     */
    private final static String selProp = "name,datasource";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers both toolbar keys so that itemClick receives clicks on the two new-record
        // buttons.
        this.addItemClickListeners(new String[]{"tblnewperson", "tblnewoutper"});
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operation = (FormOperate) args.getSource();
        String operateKey = operation.getOperateKey();
        if ("his_modifyopen".equals(operateKey)) {
            ListSelectedRowCollection selectedRows = args.getListSelectedData();
            // Only a count above one cancels here, so an empty selection passes and is checked
            // again in afterDoOperation, which needs exactly one row.
            if (selectedRows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("仅能选择一条数据进行变更。", "CustomRoleListPlugin_0", "hrmp-haos-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }

    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String name = args.getFieldName();
        if (HRStringUtils.equals(name, "orgteam.name")) {
            Map<String, Object> customParms = new HashMap(2);
            FormShowParameter isp = this.getView().getFormShowParameter();
            // The org-team picker receives the project ids and the classification id, while the
            // role picker below receives only the project ids.
            customParms.put("struct_project_ids", isp.getCustomParam("struct_project_ids"));
            customParms.put("struct_project_classify_id", isp.getCustomParam("struct_project_classify_id"));
            args.setCustomParams(customParms);
            List<QFilter> customQFilters = args.getCustomQFilters();
            long structProId = CustomStructHelper.getStructProjectId(isp);
            // Filters on the picker entity's own id, so only teams belonging to the current
            // structure project are offered.
            QFilter filter = CustRoleEmpRepository.getInstance().getFilterByStructProject(structProId, "id");
            customQFilters.add(filter);
        } else if (HRStringUtils.equals(name, "customorole.name")) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Map<String, Object> customParms = new HashMap(2);
            customParms.put("struct_project_ids", formShowParameter.getCustomParam("struct_project_ids"));
            args.setCustomParams(customParms);
            // Shows the role picker through the generic list F7 form bos_listf7.
            args.setFormId("bos_listf7");
        }

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> filters = e.getQFilters();
        // The structure project filter is always added, even when the list carries no other
        // filters; the sort order below is then applied.
        if (filters != null) {
            long proId = CustomStructHelper.getStructProjectId(this.getView().getFormShowParameter());
            // Uses the same project filter as the team picker but on the path orgteam.id, because
            // list rows point to a team rather than being teams.
            QFilter filter = CustRoleEmpRepository.getInstance().getFilterByStructProject(proId, "orgteam.id");
            filters.add(filter);
        }
        // Groups rows by their team's sort code, then orders them by index within each team.
        e.setOrderBy("orgteam.sortcode,index");
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        Object primaryKeyValue = billList.getFocusRowPkId();
        IFormView formView = this.getView();
        // Only a list view supplies a bill form id; otherwise the event is left uncancelled and
        // default handling runs.
        if (formView instanceof IListView) {
            IListView listView = (IListView) this.getView();
            String billFormId = listView.getBillFormId();
            // With no focused row the event stays uncancelled as well.
            if (null != primaryKeyValue) {
                // Passes an empty field list; name and datasource are read from the result below.
                DynamicObject dynamicObject = CommonRepository.queryDynamicObjectByPk(billFormId, "", primaryKeyValue);
                BaseShowParameter baseShowParameter = new BaseShowParameter();
                baseShowParameter.setFormId(billFormId);
                baseShowParameter.setCaption(dynamicObject.getString("name"));
                baseShowParameter.setStatus(OperationStatus.VIEW);
                baseShowParameter.setPkId(primaryKeyValue);
                baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                baseShowParameter.setCustomParam("titlename", dynamicObject.getString("name"));
                baseShowParameter.setCustomParam("datasource", dynamicObject.getBoolean("datasource"));

                // The page id joins the parent page id, form id and key, e.g. parent "P1", form
                // "f" and key 5 give "P1f_5", one id per parent, form and record.
                if (this.getView().getParentView() != null) {
                    baseShowParameter.setPageId(this.getView().getParentView().getPageId() + billFormId + "_" + primaryKeyValue);
                }
                this.getView().showForm(baseShowParameter);
                // Cancelling stops the list's default hyperlink action after this tab has been
                // opened.
                args.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("tblnewperson".equals(key) || "tblnewoutper".equals(key)) {
            BaseShowParameter baseShowParameter = new BaseShowParameter();
            baseShowParameter.setStatus(OperationStatus.ADDNEW);
            baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The list's prefix picks the form variant, e.g. prefix "abc" opens
            // haos_cusempposorgrel_abc.
            String pref = (String) this.getView().getFormShowParameter().getCustomParam("numberprefix");
            baseShowParameter.setFormId("haos_cusempposorgrel" + "_" + pref);
            // tblnewperson sends datasource true and tblnewoutper sends false; the same flag is
            // forwarded when an existing record is opened.
            if ("tblnewperson".equals(key)) {
                baseShowParameter.setCustomParam("datasource", Boolean.TRUE);
            } else {
                baseShowParameter.setCustomParam("datasource", Boolean.FALSE);
            }

            baseShowParameter.setCustomParam("operateKey", "addperson");
            this.getView().showForm(baseShowParameter);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String oplFlag = args.getOperateKey();
        // A missing operation result counts as success, so follow-up actions also run when the
        // operation reports nothing.
        boolean opflag = args.getOperationResult() == null || args.getOperationResult().isSuccess();
        if (opflag) {
            if ("his_modifyopen".equals(oplFlag)) {
                ListSelectedRowCollection selectedRowCollection = this.getSelectedRows();
                // The row count is checked again because beforeDoOperation only rejected counts
                // above one.
                if (selectedRowCollection.size() == 1) {
                    ListSelectedRow Row = selectedRowCollection.get(0);
                    Object primaryKeyValue = Row.getPrimaryKeyValue();
                    // Reads from the base entity haos_cusempposorgrel, not the prefixed variant,
                    // and loads only the selProp fields.
                    DynamicObject dynamicObject = CommonRepository.queryDynamicObjectByPk("haos_cusempposorgrel", selProp, primaryKeyValue);
                    BaseShowParameter baseShowParameter = new BaseShowParameter();
                    String pref = (String) this.getView().getFormShowParameter().getCustomParam("numberprefix");
                    baseShowParameter.setFormId("haos_cusempposorgrel" + "_" + pref);
                    baseShowParameter.setCaption(dynamicObject.getString("name"));
                    baseShowParameter.setStatus(OperationStatus.EDIT);
                    baseShowParameter.setPkId(primaryKeyValue);
                    baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    baseShowParameter.setCustomParam("titlename", dynamicObject.getString("name"));
                    baseShowParameter.setCustomParam("operateKey", "his_modifyopen");
                    baseShowParameter.setCustomParam("datasource", dynamicObject.getBoolean("datasource"));
                    // Unlike the hyperlink path, the page id has no parent part, e.g. key 7 gives
                    // haos_cusempposorgrel_7.
                    baseShowParameter.setPageId("haos_cusempposorgrel" + "_" + primaryKeyValue);
                    this.getView().showForm(baseShowParameter);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("仅能选择一条数据进行变更。", "CustomRoleListPlugin_0", "hrmp-haos-formplugin", new Object[0]));
                }
            }

            // After a successful tblperexit the list is refreshed so it shows the changed rows.
            if ("tblperexit".equals(oplFlag)) {
                this.getView().invokeOperation("refresh");
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        IFormView parentView = this.getView().getParentView();
        // Only a parent whose entity is haos_structprojecttab is closed; sendFormAction then sends
        // the parent's queued close to the client.
        if (parentView != null && "haos_structprojecttab".equals(parentView.getEntityId())) {
            parentView.invokeOperation("close");
            this.getView().sendFormAction(parentView);
        }
    }

}
