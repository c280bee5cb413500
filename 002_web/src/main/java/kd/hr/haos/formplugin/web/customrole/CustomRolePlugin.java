package kd.hr.haos.formplugin.web.customrole;

import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.customstruct.CustomStructProjectRepository;
import kd.hr.haos.business.domain.repository.custroleemp.CustRoleEmpRepository;
import kd.hr.haos.business.util.CustomRoleEmpUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 自定义角色 - 动态表单插件
 */
public class CustomRolePlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener {
    /**
     * Queries haos_cusadminorgteam to read the enable flag of the tree node preset as orgteam on a
     * new record.
     */
    private static final HRBaseServiceHelper ORGTEAM_HELPER =
            new HRBaseServiceHelper("haos_cusadminorgteam");
    private static Log LOGGER = LogFactory.getLog(CustomRolePlugin.class);
    /**
     * 注册事件监听
     */
    @Override
    public void registerListener(EventObject e) {
        // Attaching this plugin as F7 listener on the orgteam field is what makes beforeF7Select
        // run for it.
        super.registerListener(e);
        BasedataEdit parent = (BasedataEdit)this.getView().getControl("orgteam");
        parent.addBeforeF7SelectListener(this);
    }

    /**
     * preOpenForm事件.
     *
     * @param e 事件信息
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        FormShowParameter showParameter = e.getFormShowParameter();
        OperationStatus status = showParameter.getStatus();
        // The form is always opened as a modal, in every status; only ADDNEW also gets the "new
        // role" caption.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (OperationStatus.ADDNEW.equals(status)) {
            // 新增角色
            showParameter.setCaption(ResManager.loadKDString("新增角色",
                    "CustomRolePlugin_0", "hrmp-haos-formplugin", new Object[0]));
        }
    }
    /**
     * Narrows the orgteam F7 to the structure project passed by the parent view. It forwards the
     * project ids and the project's classification id as custom params of the F7 form.
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if (HRStringUtils.equals(name, "orgteam")) {
            if (getView().getParentView() != null) {
                String idsStr = (String) getView().getParentView().getFormShowParameter()
                        .getCustomParam("struct_project_ids");
                if (idsStr != null) {
                    // The parameter is a JSON array of longs, for example "[123,456]". Only its
                    // first id, 123, is used for both the filter and the classification lookup.
                    List<Long> ids = SerializationUtils.fromJsonStringToList(idsStr, Long.class);
                    List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
                    if (ids.size() > 0) {
                        QFilter filter = CustRoleEmpRepository.getInstance().getFilterByStructProject(ids.get(0), "id");
                        // If the repository gives no filter, nothing is added and no custom params
                        // are forwarded.
                        if (filter != null) {
                            customQFilters.add(filter);
                            beforeF7SelectEvent.getFormShowParameter().setCustomParam("struct_project_ids", idsStr);

                            // 自定义结构项目类型参数
                            DynamicObject customStructProject = CustomStructProjectRepository
                                    .getRepository()
                                    .queryOne("otclassify", ids.get(0));
                            // The classification id is forwarded only when the structure project
                            // row is found.
                            if (!HRObjectUtils.isEmpty(customStructProject)) {
                                DynamicObject otClassify = customStructProject.getDynamicObject("otclassify");
                                beforeF7SelectEvent.getFormShowParameter().setCustomParam(
                                        "struct_project_classify_id", otClassify.getLong("id")
                                );
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter showParameter = getView().getFormShowParameter();
        OperationStatus status = showParameter.getStatus();
        // Button visibility depends on status: ADDNEW shows save and hides edit, EDIT does the
        // reverse, and other statuses are left unchanged.
        switch (status) {
            case ADDNEW:
                // 设置按钮显示
                getView().setVisible(false, "btnedit");
                getView().setVisible(true, "btnsave");

                // 设置组织角色
                if (getView().getParentView() != null
                        && (getView().getParentView() instanceof ListView)) {
                    // The parent list's current tree node is preset as orgteam on a new record,
                    // but only when the node exists and its enable value equals the string "1";
                    // otherwise the field stays empty.
                    Object currentNodeId = ((ListView) getView().getParentView())
                            .getTreeListView().getTreeModel().getCurrentNodeId();
                    if (currentNodeId != null) {
                        DynamicObject dynamicObject = ORGTEAM_HELPER.queryOne("enable", Long.valueOf(currentNodeId.toString()));
                        if (dynamicObject != null &&"1".equals(dynamicObject.get("enable"))) {
                            getModel().setValue("orgteam", currentNodeId);
                        }
                    }
                }
                break;
            case EDIT:
                // 设置按钮显示
                getView().setVisible(true, "btnedit");
                getView().setVisible(false, "btnsave");
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter showParameter = getView().getFormShowParameter();
        OperationStatus status = showParameter.getStatus();

        // In VIEW status, edit is hidden when the parent page id contains haos_cusempposorgrel or
        // the parent is a lookup list. Either condition alone is enough.
        if (OperationStatus.VIEW.equals(status)) {
            if (getView().getParentView() != null
                    && getView().getParentView().getPageId() != null
                    && getView().getParentView().getPageId().contains("haos_cusempposorgrel")) {
                getView().setVisible(false, "btnedit");
            }
            if (getView().getParentView() != null
                    && getView().getParentView().getFormShowParameter() instanceof ListShowParameter
                    && ((ListShowParameter) getView().getParentView().getFormShowParameter()).isLookUp()) {
                getView().setVisible(false, "btnedit");
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // bsed is stamped with the current date on the model before save runs, so the saved record
        // carries it.
        if ("save".equals(operateKey)) {
            IDataModel model = getModel();
            model.setValue("bsed", new Date());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Only a non-null, successful result is handled; failures fall through with no message
        // from this plugin.
        if (operationResult != null && operationResult.isSuccess()) {
            // 角色变更
            if ("his_rolemodify".equals(operateKey)) {
                // The model is marked unchanged after a successful role change, then a success
                // message is shown.
                getModel().setDataChanged(false);
                // 变更成功
                String msg = ResManager.loadKDString("变更成功",
                        "CustomRoleListPlugin_2", "hrmp-haos-formplugin",
                        new Object[0]);
                CustomRoleEmpUtils.showMsg(msg, getView(), true);
            }
        }
    }
}
