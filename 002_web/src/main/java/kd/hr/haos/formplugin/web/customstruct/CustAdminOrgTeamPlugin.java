/*
 * Edits one organisation team inside a structure project. The project id is the first element of
 * the JSON array struct_project_ids in the parent view's show parameters; it is written to the
 * model before binding and is used to limit the parent-organisation picker. For new records the
 * parent defaults to the node focused in the opening list's tree and becomes mandatory. For
 * existing records the stored number is shown in display form, and the parent field is locked for
 * the root team. After a successful save or confirmed change the parent view is refreshed.
 */
package kd.hr.haos.formplugin.web.customstruct;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ITreeListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.customstruct.CustomOrgTeamStructRepository;
import kd.hr.haos.business.domain.repository.customstruct.CustomStructHelper;
import kd.hr.haos.business.domain.repository.custroleemp.CustRoleEmpRepository;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 管理组织编辑插件.
 */
public class CustAdminOrgTeamPlugin extends HRDataBaseEdit implements BeforeF7SelectListener {

    private static final Log LOGGER = LogFactory.getLog(CustAdminOrgTeamPlugin.class);

    /**
     * After a successful run of any of these operations, the parent view is refreshed and the form
     * is marked unchanged.
     */
    private static final List<String> SUCCESS_REFRESH_PARENT_OPERATE_KEY = Lists.newArrayList("ot_his_newsave", "donothing_ot_confirm_change");
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit parent = this.getView().getControl("parent");
        // Registering here is what lets beforeF7Select adjust the parent picker.
        parent.addBeforeF7SelectListener(this);
    }
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        BaseShowParameter baseShowParameter = (BaseShowParameter)args.getFormShowParameter();
        OperationStatus status = baseShowParameter.getStatus();
        // Only new records get this caption and the modal style; other statuses keep the opener's
        // settings.
        if (OperationStatus.ADDNEW.equals(status)) {
            baseShowParameter.setCaption(ResManager.loadKDString("新增组织", "CustAdminOrgTeamPlugin_0", "hrmp-haos-formplugin", new Object[0]));
            baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        }
    }
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView formView = this.getView();
        // A parent view carrying struct_project_ids must exist, because getStructProjectId reads
        // the id from there.
        long structProjectId = this.getStructProjectId();
        IDataModel dataModel = getModel();
        dataModel.setValue("structproject", structProjectId);
        FormShowParameter showParameter = formView.getFormShowParameter();
        OperationStatus status = showParameter.getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            IFormView parentView = formView.getParentView();
            // The parent is defaulted and made mandatory only when the form is opened from a list
            // with a tree.
            if (parentView instanceof ListView) {
                // 获取父列表的树
                ITreeListView treeListView = ((ListView) parentView).getTreeListView();
                // 得到选中的树节点
                Object currentNodeId = treeListView.getTreeModel().getCurrentNodeId();
                this.getModel().setValue("parent", currentNodeId);
                // 新增管理组织时，要填写上级管理组织。
                FieldEdit parentField = this.getView().getControl("parent");
                parentField.setMustInput(true);
            }
        } else {
            // The stored number is converted to its display form using the classification;
            // CustAdminOrgTeamListPlugin.setFilter converts filter values in the opposite
            // direction.
            String realNumber = dataModel.getDataEntity().getString("number");
            long otClassifyId = dataModel.getDataEntity().getLong("otclassify.id");
            String showNumber = CustomStructHelper.realNumberToShowNumber(realNumber, otClassifyId);
            this.getModel().setValue("number", showNumber);
            long orgTeamId = dataModel.getDataEntity().getLong("id");
            boolean isRoot = CustomOrgTeamStructRepository.getRepository().isRoot(orgTeamId);
            // 如果选中的是根节点，不能变更上级管理组织
            formView.setEnable(!isRoot, "parent");
            FieldEdit parentField = formView.getControl("parent");
            // A non-root team keeps an editable, mandatory parent field.
            parentField.setMustInput(!isRoot);
        }
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        LOGGER.info("beforeDoOperation operateKey:{}", operateKey);
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // 获取操作执行结果
        OperationResult operationResult = args.getOperationResult();
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        // 根据不同操作,执行不同的提交后逻辑
        if (SUCCESS_REFRESH_PARENT_OPERATE_KEY.contains(operateKey)) {
            // 获取父视图并刷新
            IFormView formView = getView();
            IFormView parentView = formView.getParentView();
            // The refresh is invoked on the parent view and delivered to the client by
            // sendFormAction.
            parentView.invokeOperation("refresh");
            formView.sendFormAction(parentView);
            // Clearing the changed flag after saving keeps the form from reporting the just-saved
            // data as unsaved.
            getModel().setDataChanged(false);
        }
        if (HRStringUtils.equals(operateKey, "donothing_ot_change")) {
            getView().setStatus(OperationStatus.EDIT);
        }
        LOGGER.info("afterDoOperation operateKey:{}", operateKey);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // 单独控制上级管理组织的过滤，限定在当前结构方案内
        if (HRStringUtils.equals(name, "parent")) {
            IFormView parentView = this.getView().getParentView();
            // Without a parent view the picker gets no project parameters or filter, because those
            // values come from the parent.
            if (parentView != null) {
                FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
                formShowParameter.setCustomParam("struct_project_ids", getParentViewCustomParam("struct_project_ids"));
                formShowParameter.setCustomParam("struct_project_classify_id", getParentViewCustomParam("struct_project_classify_id"));
                List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
                QFilter filter = CustRoleEmpRepository.getInstance().getFilterByStructProject(this.getStructProjectId(), "id");
                customQFilters.add(filter);
            }
        }
    }

    /**
     * 获取父视图中指定参数的值
     *
     * @param paramName 参数名称
     * @param <T>       返回类型
     * @return 参数值
     */
    private <T> T getParentViewCustomParam(String paramName) {
        IFormView parentView = this.getView().getParentView();
        // The cast is unchecked: the caller's expected type decides T, so a mismatch fails with
        // ClassCastException at the caller's assignment.
        return (T) parentView.getFormShowParameter().getCustomParam(paramName);
    }

    private long getStructProjectId() {
        String structProjectIdsStr = getParentViewCustomParam("struct_project_ids");
        // The parameter is a JSON array string, for example [101,102], and only the first id, 101,
        // is used; the array must hold at least one id.
        List<Long> structProjectIds = JSONArray.parseArray(structProjectIdsStr, Long.class);
        return structProjectIds.get(0);
    }
}
