/*
 * Runs the list of organisation teams for one structure project. setFilter limits rows to the
 * project's subtree and current versions, and turns displayed numbers in equality filters back
 * into stored numbers. beforePackageData counts roles and employees for each page of rows into two
 * maps, and packageData reads those maps to fill the rolenum and personnum columns. Hyperlinks
 * open a team in view mode or open role and person views keyed by the row id. Operations open a
 * single-row change editor, refresh the tree after enable or disable, and open the
 * add-from-admin-org page, passing struct_project_ids on to child forms and pickers.
 */
package kd.hr.haos.formplugin.web.customstruct;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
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
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.OrgTreeUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.customstruct.CustomOrgTeamEmpRepository;
import kd.hr.haos.business.domain.repository.customstruct.CustomOrgTeamRoleRepository;
import kd.hr.haos.business.domain.repository.customstruct.CustomOrgTeamStructRepository;
import kd.hr.haos.business.domain.repository.customstruct.CustomStructHelper;
import kd.hr.haos.business.domain.repository.customstruct.CustomStructProjectRepository;
import kd.hr.haos.business.domain.repository.customstruct.NumberPrefixRepository;
import kd.hr.haos.business.domain.repository.custroleemp.CustRoleEmpRepository;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 管理组织列表插件.
 *
 */
public class CustAdminOrgTeamListPlugin extends HRDataBaseList implements ItemClickListener {

    private static final Log LOGGER = LogFactory.getLog(CustAdminOrgTeamListPlugin.class);

    /**
     * Role counts keyed by org team id for the page being packaged; beforePackageData replaces the
     * map and packageData reads it, so an id with no entry shows as 0.
     */
    private Map<Long, Integer> orgTeamRoleCountMap = new HashMap<>(16);
    /**
     * Employee counts keyed by org team id, filled and read the same way as orgTeamRoleCountMap.
     */
    private Map<Long, Integer> orgTeamEmpCountMap = new HashMap<>(16);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        IFormView formView = getView();
        String operateKey = source.getOperateKey();
        LOGGER.info("beforeDoOperation operateKey:{}", operateKey);
        // 变更操作只能选择一条数据
        if (HRStringUtils.equals(operateKey, "donothing_ot_change")) {
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            // afterDoOperation opens the editor for the first selected row only, so the change is
            // cancelled with a tip when zero or several rows are selected.
            if (listSelectedData.size() != 1) {
                formView.showTipNotification(ResManager.loadKDString("仅能选择一条数据进行变更。",
                        "CustAdminOrgTeamListPlugin_0", "hrmp-haos-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        LOGGER.info("afterDoOperation operateKey:{}", operateKey);
        // 获取操作执行结果
        OperationResult operationResult = args.getOperationResult();
        // A missing or failed result skips every follow-up form and refresh below.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        // 管理组织列表
        IListView listView = (IListView) getView();
        // 根据不同操作,执行不同的提交后逻辑
        switch (operateKey) {
            // 当操作为变更操作时,在显示变更单据表单之前获取选中行的主键值和单据表单ID
            case "donothing_ot_change":
                // beforeDoOperation cancels this operation unless exactly one row is selected, so
                // index 0 is the only selected row.
                ListSelectedRowCollection rows = getSelectedRows();
                Object primaryKeyValue = rows.get(0).getPrimaryKeyValue();
                String billFormId = listView.getBillFormId();
                // 设置显示变更单据表单的参数
                BaseShowParameter baseShowParameter = new BaseShowParameter();
                // Opens the selected row's bill form in edit status as a modal dialog.
                baseShowParameter.setStatus(OperationStatus.EDIT);
                baseShowParameter.setPkId(primaryKeyValue);
                baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                baseShowParameter.setFormId(billFormId);
                listView.showForm(baseShowParameter);
                break;
            // 停用、启用 刷新一下树和列表
            case "his_disable":
            case "enable":
                // The tree is refocused on its root and refreshed, then the list reloads, so both
                // reflect the changed status.
                ITreeListView orgTeamTreeView = listView.getTreeListView();
                // 设置根节点为焦点节点
                orgTeamTreeView.focusRootNode();
                // 刷新树
                orgTeamTreeView.refresh();
                // 刷新列表
                listView.invokeOperation("refresh");
                break;
            // 打开从行政组织添加页面
            case "donothing_ot_addbyorg":
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("haos_cusotaddbyorg");
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The page id joins the form id and this list's page id, so repeated clicks from
                // the same list use the same page id.
                formShowParameter.setPageId("haos_cusotaddbyorg" + "_" + listView.getPageId());
                FormShowParameter listFormShowParameter = listView.getFormShowParameter();
                // The project ids are passed through from the list's own show parameters
                // unchanged.
                formShowParameter.setCustomParam("struct_project_ids", listFormShowParameter.getCustomParam("struct_project_ids"));
                // 获取树模型
                ITreeModel treeModel = listView.getTreeListView().getTreeModel();
                // 获取树模型的根节点和焦点节点
                TreeNode treeNode = OrgTreeUtils.getNode(treeModel.getRoot(), treeModel.getCurrentNodeId());
                formShowParameter.setCustomParam("adminorg", treeNode.getText());
                formShowParameter.setCustomParam("entitytype.number", listView.getBillFormId());
                formShowParameter.setHasRight(true);
                // The project id feeds both the structproject parameter and the name lookup used
                // in the caption.
                long structProjectId = CustomStructHelper.getStructProjectId(listFormShowParameter);
                formShowParameter.setCustomParam("structproject", structProjectId);
                DynamicObject structProject = CustomStructProjectRepository.getRepository().queryOne("name", structProjectId);
                // The localised template's %s is replaced by the project name; Locale.ROOT keeps
                // the formatting independent of the user locale.
                formShowParameter.setCaption(String.format(Locale.ROOT, ResManager.loadKDString("从行政组织添加-%s", "CustAdminOrgTeamListPlugin_1", "hrmp-haos-formplugin", new Object[0]), structProject.getString("name")));
                listView.showForm(formShowParameter);
                break;
            default:
                break;
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        // 获取事件源-转换为列表控件
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        Long primaryKeyValue = (Long) list.getFocusRowPkId();
        // 判断当点击的是编码字段时
        switch (fieldName) {
            case "number":
                IFormView formView = getView();
                // Only a list view can open the bill form; otherwise the click falls through to
                // default handling.
                if (!(formView instanceof IListView)) {
                    break;
                }
                IListView listView = (IListView) formView;
                String billFormId = listView.getBillFormId();
                ListShowParameter formShowParameter = (ListShowParameter) listView.getFormShowParameter();
                // Without a focused row, or when the list is open as a lookup picker, the click is
                // not cancelled and default handling applies.
                if (primaryKeyValue != null && !formShowParameter.isLookUp()) {
                    BaseShowParameter baseShowParameter = new BaseShowParameter();
                    baseShowParameter.setFormId(billFormId);
                    // 设置表单的状态为浏览状态
                    baseShowParameter.setStatus(OperationStatus.VIEW);
                    baseShowParameter.setPkId(primaryKeyValue);
                    baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    listView.showForm(baseShowParameter);
                    // Cancelling stops the default hyperlink handling once the modal has been
                    // shown.
                    args.setCancel(true);
                }
                break;
            // 如果点击的是角色数,显示角色视图页面
            case "rolenum":
                // The role and person counts open the same kind of modal, differing only in form
                // id; the row's primary key is passed as the org team id.
                showRoleOrPersonViewList(primaryKeyValue, "haos_custroleview");
                args.setCancel(true);
                break;
            // 如果点击的是人员数,显示人员视图页面
            case "personnum":
                showRoleOrPersonViewList(primaryKeyValue, "haos_custempview");
                args.setCancel(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        List<QFilter> filters = event.getQFilters();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        long structProjectId = CustomStructHelper.getStructProjectId(formShowParameter);
        // 存在筛选条件时，转换编码前缀并限定组织分类
        if (!CollectionUtils.isEmpty(filters)) {
            // The classification id selects the number prefix used to map displayed numbers back
            // to stored ones.
            long otClassifyId = CustomStructHelper.getOtClassifyId(formShowParameter);
            String numberPrefix = NumberPrefixRepository.getRepository().getNumberPrefixById(otClassifyId);
            // 当筛选条件存在值时
            Iterator<QFilter> it = filters.iterator();
            while (it.hasNext()) {
                QFilter filter = it.next();
                if (filter == null) {
                    continue;
                }
                switch (filter.getProperty()) {
                    // Conditions on teamtype.id are removed completely.
                    case "teamtype.id":
                        it.remove();
                        break;
                    case "number":
                        String number = filter.getValue().toString();
                        String cp = filter.getCP();
                        // Only = and != conditions are converted; like and other comparisons keep
                        // the value as typed.
                        if (HRStringUtils.equals(cp, "=") || HRStringUtils.equals(cp, "!=")) {
                            filter.__setValue(CustomStructHelper.showNumberToRealNumber(number, numberPrefix));
                        }
                        break;
                    default:
                        break;
                }

            }
            // The classification condition is added only when some filter already existed, so an
            // empty filter list is not narrowed by classification.
            filters.add(new QFilter("otclassify.id", "=", otClassifyId));
        }
        // 获取结构方案的根节点
        CustomOrgTeamStructRepository customOrgTeamStructRepository = CustomOrgTeamStructRepository.getRepository();
        // The project's root struct record supplies the structlongnumber that bounds the subtree.
        DynamicObject rootOrgTeamStruct = customOrgTeamStructRepository.getRootOrgTeamStruct("structlongnumber", structProjectId);
        // 只能查看结构方案根节点之下的组织
        QFilter filter = new QFilter("structlongnumber", "ftlike", rootOrgTeamStruct.getString("structlongnumber"));
        filters.add(filter);
        // Only current versions of the records are listed, sorted by sortcode.
        filters.add(new QFilter("iscurrentversion","=","1"));
        event.setOrderBy("sortcode");
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String name = args.getFieldName();
        // Only the parent name filter's picker gets the project parameters and an id filter for
        // the project, matching what CustAdminOrgTeamPlugin.beforeF7Select applies to the parent
        // field in the edit form.
        if (HRStringUtils.equals(name, "parent.name")) {
            Map<String, Object> customParams = new HashMap<>(2);
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            customParams.put("struct_project_ids", formShowParameter.getCustomParam("struct_project_ids"));
            customParams.put("struct_project_classify_id", formShowParameter.getCustomParam("struct_project_classify_id"));
            args.setCustomParams(customParams);
            List<QFilter> customQFilters = args.getCustomQFilters();
            QFilter filter = CustRoleEmpRepository.getInstance()
                    .getFilterByStructProject(CustomStructHelper.getStructProjectId(formShowParameter), "id");
            customQFilters.add(filter);
        }
    }

    /**
     * 处理点击角色数和人员数的事件
     *
     * @param orgTeamId 组织ID
     * @param formId    表单ID
     */
    private void showRoleOrPersonViewList(Long orgTeamId, String formId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The id is passed as a Long under orgteam; a reader that casts it, as
        // CustomRoleViewPlugin does, depends on that type.
        formShowParameter.setCustomParam("orgteam", orgTeamId);
        getView().showForm(formShowParameter);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        // 获取父视图
        IFormView parentView = getView().getParentView();
        // 若父视图不为空且父视图的实体ID等于"haos_structprojecttab"时,执行关闭操作
        if (parentView != null && "haos_structprojecttab".equals(parentView.getEntityId())) {
            parentView.invokeOperation("close");
            // The close is invoked on another view, so sendFormAction is needed to deliver the
            // parent's action to the client.
            getView().sendFormAction(parentView);
        }
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
        DynamicObjectCollection rows = event.getPageData();
        // An empty page skips both count queries and leaves the maps from the previous page
        // unchanged.
        if (rows.isEmpty()) {
            return;
        }
        // The counts are fetched in two batched queries for the whole page rather than once per
        // row.
        List<Long> orgTeamIds = rows.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
        orgTeamRoleCountMap = CustomOrgTeamRoleRepository.getRepository().countByOrgTeamIds(orgTeamIds);
        orgTeamEmpCountMap = CustomOrgTeamEmpRepository.getRepository().countByOrgTeamIds(orgTeamIds);
    }

    @Override
    public void packageData(PackageDataEvent event) {
        super.packageData(event);
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) event.getSource();
        String fieldKey = columnDesc.getFieldKey();
        DynamicObject rowData = event.getRowData();
        // Only rolenum and personnum are overridden; other columns keep the formatting from
        // super.packageData.
        if (HRStringUtils.equals("rolenum", fieldKey)) {
            Integer roleCount = orgTeamRoleCountMap.get(rowData.getLong("id"));
            // A team with no entry in the count map shows 0 instead of an empty cell.
            event.setFormatValue(roleCount != null ? roleCount : 0);
        } else if (HRStringUtils.equals("personnum", fieldKey)) {
            Integer personCount = orgTeamEmpCountMap.get(rowData.getLong("id"));
            event.setFormatValue(personCount != null ? personCount : 0);
        }
    }

}
