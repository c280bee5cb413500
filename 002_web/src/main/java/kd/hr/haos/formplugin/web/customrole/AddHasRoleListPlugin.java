/*
 * A modal list whose selected rows are copied into new custom role records. Every operation
 * triggered here is cancelled, and the plugin does the work itself. It checks that there are
 * selected rows, that the parent is a list view, and that the user holds the add permission on
 * form haos_customorole_<numberprefix>. Each selected haos_addhasrole record is then copied, tied
 * to the parent tree's current node, and saved as one batch with tblsave. On success the page
 * closes and shows a message; otherwise the result goes to the parent, which is refreshed.
 */
package kd.hr.haos.formplugin.web.customrole;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.IListColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.haos.business.domain.repository.CommonRepository;
import kd.hr.haos.business.util.CustomRoleEmpUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 增加角色列表插件
 */
public class AddHasRoleListPlugin extends HRDataBaseList {
    private static Log LOGGER = LogFactory.getLog(AddHasRoleListPlugin.class);
    /**
     * Bound to haos_customorole and used only to create the empty target objects that selected
     * rows are copied into.
     */
    private static final HRBaseServiceHelper CUSTOMOROLE_HELPER
            = new HRBaseServiceHelper("haos_customorole");

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // 从列表中移除列字段
        List<IListColumn> listColumns = args.getListColumns();
        // Drops the "index" column before the list is built, so the picker never shows it.
        listColumns.removeIf(val -> {
            String key = val.getListFieldKey();
            return "index".equals(key);
        });
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        ListSelectedRowCollection rows = getSelectedRows();
        // An empty selection cancels the operation with a tip, so nothing below runs on zero rows.
        if (rows == null || rows.size() == 0) {
            // 请选择要执行的数据。
            String msg = ResManager.loadKDString("请选择要执行的数据。",
                    "AddHasRoleListPlugin_0", "hrmp-haos-formplugin",
                    new Object[0]);
            CustomRoleEmpUtils.showMsg(msg, getView(), false);
            args.setCancel(true);
            return;
        }
        // Cancelling at this point stops the platform's own handling of every operation, because
        // the copy-and-save below replaces it. If the parent is missing or is not a ListView, the
        // method then returns silently and nothing is saved.
        args.setCancel(true);
        // 检查打开组织角色页面是否有新增权限
        if (getView().getParentView() == null
                || !(getView().getParentView() instanceof ListView)) {
            return;
        }
        // The prefix comes from the parent list's custom params: with numberprefix "abc" the
        // permission is checked on form haos_customorole_abc, and a missing prefix yields
        // "haos_customorole_null" by string concatenation.
        String pref = (String) getView().getParentView().getFormShowParameter()
                .getCustomParam("numberprefix");
        String meta = "haos_customorole_" + pref;
        if (!PermissionServiceHelper.checkPermission(
                RequestContext.get().getCurrUserId(),
                "homs", meta, "47156aff000000ac")
        ) {
            getView().showErrorNotification(ResManager.loadKDString("无该“新增”权限，请联系管理员。",
                    "AddHasRoleListPlugin_2", "hrmp-haos-formplugin",
                    new Object[0]));
            args.setCancel(true);
            return;
        }

        // 获取当前节点ID
        Object currentNodeId = ((ListView) getView().getParentView())
                .getTreeListView().getTreeModel().getCurrentNodeId();

        // The current tree node of the parent list becomes the orgteam of every new record, so all
        // copies in one run land under the same node.
        QFilter idsFilter = null;
        if (rows != null) {
            idsFilter = new QFilter("id", "in", rows.getPrimaryKeyValues());
        }
        // filter id in ('...')
        DynamicObject[] sourceDys = CommonRepository.queryDynamicObjects(
                "haos_addhasrole", "",
                new QFilter[]{idsFilter}
        );

        // 把选中的数据复制到自定义角色里面
        List<DynamicObject> hisDys = new ArrayList<>(sourceDys.length);
        // Each selected row yields exactly one new record; selecting 3 rows saves 3 custom roles.
        for (DynamicObject dy : sourceDys) {
            DynamicObject newDy = CUSTOMOROLE_HELPER.generateEmptyDynamicObject();
            // The id, boid and iscurrentversion fields are skipped so the copy keeps the fresh
            // identity of the empty object instead of the source's.
            Set<String> ignoreKeys = new HashSet<>();
            ignoreKeys.add("id");
            ignoreKeys.add("boid");
            ignoreKeys.add("iscurrentversion");
            HRDynamicObjectUtils.copy(dy, newDy, ignoreKeys);
            newDy.set("orgteam", currentNodeId);
            // Today's date goes into bsed, and sourcetpl keeps the primary key of the template row
            // the record was copied from.
            newDy.set("bsed", new Date());
            newDy.set("sourcetpl", dy.getPkValue());
            hisDys.add(newDy);
        }
        // All copies are saved in a single tblsave call on haos_customorole, so they succeed or
        // report errors together.
        OperationResult operationResult = OperationServiceHelper.executeOperate("tblsave",
                "haos_customorole", hisDys.toArray(new DynamicObject[0]), OperateOption.create());
        LOGGER.info("call_tblsave_result:{}", operationResult);

        // A null result is treated like a failure and handed to the parent view.
        if (operationResult != null && operationResult.isSuccess()) {
            // 保存成功
            String msg = ResManager.loadKDString("保存成功",
                    "AddHasRoleListPlugin_1", "hrmp-haos-formplugin",
                    new Object[0]);
            // The picker closes before the success message is shown through the helper.
            getView().close();
            CustomRoleEmpUtils.showMsg(msg, getView(), true);
        }
        else {
            // Because this modal is closing, the parent shows the errors and refreshes itself, and
            // sendFormAction pushes those parent actions to the client.
            getView().getParentView().showOperationResult(operationResult);
            getView().getParentView().invokeOperation("refresh");
            getView().close();
            getView().sendFormAction(getView().getParentView());
        }
    }
}
