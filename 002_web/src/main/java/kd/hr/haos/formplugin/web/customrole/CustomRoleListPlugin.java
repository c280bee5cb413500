/*
 * List plugin for custom roles, scoped to one structure project. The row filter and the org-team
 * F7 filter are both built by CustRoleEmpRepository from the structure project id found in the
 * show parameters. The addhasrole button first checks add permission on
 * haos_customorole_<numberprefix> in beforeItemClick. Then itemClick opens a modal haos_addhasrole
 * list, narrowed to the project's classification. For his_modifyopen, beforeDoOperation rejects
 * more than one row, and afterDoOperation opens the single chosen record for edit in a new tab.
 * Hyperlinks open records read-only. Closing the list also closes a parent structure-project tab.
 */
package kd.hr.haos.formplugin.web.customrole;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.haos.business.domain.repository.CommonRepository;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.haos.business.domain.repository.customstruct.CustomStructHelper;
import kd.hr.haos.business.domain.repository.custroleemp.CustRoleEmpRepository;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 自定义岗位角色
 */
public class CustomRoleListPlugin extends HRDataBaseList implements ItemClickListener{
    private static Log LOGGER = LogFactory.getLog(CustomRoleListPlugin.class);

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // In lookup mode the number column loses its hyperlink, so clicking it cannot open the
        // record while the list is used for picking.
        if (getView().getFormShowParameter() instanceof ListShowParameter && ((ListShowParameter)getView().getFormShowParameter()).isLookUp()) {
            //查找类型的列表单据标识号不显示超链接
            List<IListColumn> listColumns = args.getListColumns();
            for (IListColumn listColumn : listColumns) {
                if ("number".equals(listColumn.getListFieldKey())) {
                    listColumn.setHyperlink(false);
                }
            }
        }
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String key = source.getOperateKey();
        // Only his_modifyopen is checked here; other operations pass through untouched.
        if ("his_modifyopen".equals(key)) {
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            // Selecting more than one row cancels the operation. Zero rows is not blocked here and
            // is instead caught in afterDoOperation, where any count other than one shows the same
            // tip.
            if (listSelectedData.size() > 1) {
                // 仅能选择一条数据进行变更。
                getView().showTipNotification(ResManager.loadKDString("仅能选择一条数据进行变更。",
                        "CustomRoleListPlugin_0", "hrmp-haos-formplugin",
                        new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String name = args.getFieldName();
        // Only the orgteam.name filter field is narrowed. Its F7 receives the structure project
        // ids and classification from this list's params, plus a filter on the org team id for the
        // current structure project.
        if (HRStringUtils.equals(name, "orgteam.name")) {
            Map<String, Object> customParams = new HashMap<>(2);
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            customParams.put("struct_project_ids", formShowParameter.getCustomParam("struct_project_ids"));
            customParams.put("struct_project_classify_id", formShowParameter.getCustomParam("struct_project_classify_id"));
            args.setCustomParams(customParams);
            List<QFilter> customQFilters = args.getCustomQFilters();
            //控制组织角色只显示结构项目下的组织角色
            QFilter filter = CustRoleEmpRepository.getInstance().getFilterByStructProject(CustomStructHelper.getStructProjectId(formShowParameter), "id");
            customQFilters.add(filter);
        }
    }
    /*
    * 设置filter
    * */
    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> filters = e.getQFilters();
        // The structure-project filter is added only when the platform already supplied filters;
        // an empty list is left as is.
        if (!CollectionUtils.isEmpty(filters)) {
            //列表F7隐藏显示禁用数据选项
            if ("bos_listf7".equals(this.getView().getFormShowParameter().getFormId())) {
                this.getView().setVisible(false, new String[]{"isshowdisabled"});
            }
            long structProjectId = CustomStructHelper.getStructProjectId(getView().getFormShowParameter());
            // The filter here targets orgteam.id because list rows are roles, whereas the F7
            // filter above targets id on the org team itself.
            QFilter filter = CustRoleEmpRepository.getInstance().getFilterByStructProject(structProjectId, "orgteam.id");
            filters.add(filter);
        }
        //增加根据index的排序
        e.setOrderBy("orgteam.sortcode,index,number");
    }
    /**
     * Runs before itemClick, so cancelling here keeps the modal picker from opening when the user
     * lacks add permission.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("addhasrole".equals(itemKey)) {
            String pref = (String) getView().getFormShowParameter().getCustomParam("numberprefix");
            String meta = "haos_customorole_" + pref;
            // 检查是否有新增权限
            if (!PermissionServiceHelper.checkPermission(
                    RequestContext.get().getCurrUserId(),
                    "homs", meta, "47156aff000000ac")
            ) {
                // The form metadata is read only to get the localized form name that fills the %s
                // in the error text.
                String id = MetadataDao.getIdByNumber(meta, MetaCategory.Form);
                FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(id, MetaCategory.Form);
                String name = formMetadata.getName().getLocaleValue();
                // 无“%s“的“新增“权限，请联系管理员。
                String message = String.format(ResManager.loadKDString("无“%s“的“新增“权限，请联系管理员。",
                        "CustomRoleListPlugin_4", "hrmp-haos-formplugin",
                        new Object[0]), name);
                getView().showErrorNotification(message);
                evt.setCancel(true);
                return;
            }
        }
    }
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("addhasrole".equals(key)) {
            // Opens haos_addhasrole as a modal 1000×580 bos_list with no title and with permission
            // control on. Rows are sorted with index descending, then number ascending.
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId("haos_addhasrole");
            listShowParameter.setFormId("bos_list");
            listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            StyleCss cssValue = new StyleCss();
            cssValue.setWidth("1000px");
            cssValue.setHeight("580px");
            listShowParameter.getOpenStyle().setInlineStyleCss(cssValue);
            listShowParameter.setShowTitle(false);
            listShowParameter.setHasRight(true);
            ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
            listFilterParameter.setOrderBy("index desc, number asc");

            Long structprojectId = CustomStructHelper.getStructProjectId(getView().getFormShowParameter());
            // The classification filter applies only for a positive project id; for zero or null
            // the picker shows all template roles.
            if (structprojectId != null && structprojectId > 0) {
                // 根据结构项目ID查询结构项目类型，按类型过滤
                QFilter filter = new QFilter("structproject.id", "=", structprojectId)
                        .and(QFilterHelper.createValidHisCurrentDataFilter());
                // Reads otclassify from haos_customotstruct rows of this project that pass the
                // current-version filter. Only the first row found sets the structtype filter, and
                // no row leaves the picker unfiltered.
                DynamicObject[] dys = CommonRepository.queryDynamicObjects("haos_customotstruct",
                        "otclassify.id", new QFilter[]{filter});
                if (dys != null && dys.length > 0) {
                    DynamicObject dy = dys[0];
                    listFilterParameter.setFilter(new QFilter("structtype.id", "=",
                            dy.getLong("otclassify.id")));
                }
            }
            this.getView().showForm(listShowParameter);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        // A missing operation result counts as success, so the edit page still opens.
        boolean success = args.getOperationResult() == null ? true : args.getOperationResult().isSuccess();
        if (success && "his_modifyopen".equals(key)) {
            ListSelectedRowCollection rows = this.getSelectedRows();
            if (rows.size() == 1) {
                Object primaryKeyValue = rows.get(0).getPrimaryKeyValue();
                // Only the name is queried, to use as the tab title of the edit page.
                DynamicObject dynamicObject = CommonRepository.queryDynamicObjectByPk("haos_customorole", "name", primaryKeyValue);
                BaseShowParameter baseShowParameter = new BaseShowParameter();
                String prefix = (String) getView().getFormShowParameter().getCustomParam("numberprefix");
                // The edit form id is built from numberprefix the same way as for the permission
                // check. The page id haos_customorole_<pk> gives each record a fixed page id.
                baseShowParameter.setFormId("haos_customorole_" + prefix);
                baseShowParameter.setStatus(OperationStatus.EDIT);
                baseShowParameter.setPkId(primaryKeyValue);
                baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                baseShowParameter.setCustomParam("titlename", dynamicObject.getString("name"));
                baseShowParameter.setCustomParam("operateKey", "his_modifyopen");
                baseShowParameter.setPageId("haos_customorole_" + primaryKeyValue);
                this.getView().showForm(baseShowParameter);
            } else {
                // 仅能选择一条数据进行变更。
                this.getView().showTipNotification(ResManager.loadKDString("仅能选择一条数据进行变更。",
                        "CustomRoleListPlugin_0", "hrmp-haos-formplugin",
                        new Object[0]));
            }
        }
        // After tblremove the list is refreshed, whether or not the removal succeeded.
        if ("tblremove".equals(key)) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 新开页面
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Inside haos_otherorgtreelistf7 the platform's default hyperlink handling is kept.
        if ("haos_otherorgtreelistf7".equals(getView().getFormShowParameter().getFormId())) {
            return;
        }
        // The default hyperlink action is cancelled and replaced by opening the focused row
        // read-only in a new main tab.
        args.setCancel(Boolean.TRUE);
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        Object primaryKeyValue = list.getFocusRowPkId();
        IFormView formView = this.getView();
        if (formView instanceof IListView) {
            IListView view = (IListView)this.getView();
            String billFormId = view.getBillFormId();
            if (primaryKeyValue != null ){
                // The full record is loaded only to use its name as caption and title.
                DynamicObject dynamicObject = CommonRepository.queryDynamicObjectByPk(billFormId,"", primaryKeyValue);
                BaseShowParameter baseShowParameter = new BaseShowParameter();
                baseShowParameter.setFormId(billFormId);
                baseShowParameter.setCaption(dynamicObject.getString("name"));
                baseShowParameter.setStatus(OperationStatus.VIEW);
                baseShowParameter.setPkId(primaryKeyValue);
                baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                baseShowParameter.setCustomParam("titlename", dynamicObject.getString("name"));
                // With a parent, the page id is the parent page id followed by billFormId_pk.
                // Without one, no page id is set.
                if (this.getView().getParentView() != null) {
                    baseShowParameter.setPageId(this.getView().getParentView().getPageId() + billFormId + "_" + primaryKeyValue);
                }
                this.getView().showForm(baseShowParameter);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        IFormView parentView = this.getView().getParentView();
        // When the list sits inside a haos_structprojecttab parent, closing it also closes that
        // parent. sendFormAction is needed so the parent's close reaches the client.
        if (parentView != null && "haos_structprojecttab".equals(parentView.getEntityId())) {
            parentView.invokeOperation("close");
            this.getView().sendFormAction(parentView);
        }
    }
}
