/*
 * Lists the custom structure projects of one structure type and opens a maintenance tab after a
 * maintain operation. preOpenForm cancels opening when the structTypeId show parameter is missing.
 * setFilter limits the list to the enabled projects in that type's entry rows. afterDoOperation
 * opens haos_structprojecttab for the first successful project of a maintain-org, maintain-role or
 * maintain-person operation. It passes the operation type, number prefix, project id,
 * classification and caption as parameters.
 */
package kd.hr.haos.formplugin.web.customstruct;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.customstruct.CustomStructProjectRepository;
import kd.hr.haos.business.meta.StructClassHelper;
import kd.hr.haos.common.constants.structproject.StructProjectConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class CustomStructProjectListPlugin extends HRDataBaseList implements ClickListener, StructProjectConstants {

    /**
     * These three operation keys open the maintenance tab once the operation succeeds.
     */
    private static final String MAINTAINORG = "maintainorg";
    private static final String MAINTAINROLE = "maintainrole";
    private static final String MAINTAINPERSON = "maintainperson";
    /**
     * Reads structure type records, whose entry rows name the projects shown in this list.
     */
    protected static final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_otherstructtype");
    private static final HRBaseServiceHelper STRUCTPROJECT_SERVICEHELPER = new HRBaseServiceHelper("haos_customstructproject");

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 没有structTypeId表单参数时默认取消打开其他组织列表界面
        Object structTypeId = e.getFormShowParameter().getCustomParam("structTypeId");
        // Without structTypeId, getSpecifiedStructProjects and the number prefix lookup would have
        // no type to read, so opening is cancelled.
        if (structTypeId == null) {
            e.setCancel(true);
        }
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        // The id filter is added even when the project list is empty.
        event.getQFilters().add(new QFilter("id", "in", getSpecifiedStructProjects()));
    }

    /**
     * 根据页面传参的structTypeId查询对应的OtherStructType对象，拿出它entryentity中已启用的structproject_id的集合
     *
     * @return 筛选字段 List<Long>
     */
    private List<Long> getSpecifiedStructProjects() {
        // The cast requires structTypeId to be passed as a String; preOpenForm already cancels the
        // form when it is missing.
        long structTypeId = Long.parseLong((String) getView().getFormShowParameter().getCustomParam("structTypeId"));
        DynamicObject structTypeDy = serviceHelper.queryOne(structTypeId);
        if (structTypeDy != null) {
            DynamicObjectCollection dynamicObjectCollection = structTypeDy.getDynamicObjectCollection("entryentity");
            if (!CollectionUtils.isEmpty(dynamicObjectCollection)) {
                // Keeps entry rows whose project enable flag is '1' and maps them to
                // structproject_id. A missing type or an empty entry gives an empty list.
                return dynamicObjectCollection.stream().filter(
                        dynamicObject -> "1".equals(dynamicObject.getString("structproject.enable"))).map(
                        dynamicObject -> dynamicObject.getLong("structproject_id")).collect(Collectors.toList());
            }
        }
        return new ArrayList<>();
    }

    /**
     * 其他按钮操作后事件
     *
     * @param eventArgs 操作参数信息
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String opKey = eventArgs.getOperateKey();
        // Needs a non-null, successful result and one of the three maintain keys.
        if (eventArgs.getOperationResult() != null && eventArgs.getOperationResult().isSuccess()) {
            if (MAINTAINORG.equals(opKey) || MAINTAINROLE.equals(opKey) || MAINTAINPERSON.equals(opKey)) {
                showStructProjectMaintainPage(eventArgs, opKey);
            }
        }
    }

    /**
     * 打开新的架构项目维护界面
     *
     * @param eventArgs 操作后事件参数
     * @param opType     操作类型
     */
    private void showStructProjectMaintainPage(AfterDoOperationEventArgs eventArgs, String opType) {
        OperationResult operationResult = eventArgs.getOperationResult();
        // Only the first successful primary key is used; with none, no page opens.
        if (CollectionUtils.isEmpty(operationResult.getSuccessPkIds())) {
            return;
        }
        Long primaryKeyValue = (Long) operationResult.getSuccessPkIds().get(0);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId("haos_structprojecttab");
        IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
        // The page id joins the parent page id, the form id and the project key, so each project
        // gets its own page id under that parent. Without a parent view no page id is set.
        if (parentView != null) {
            formShowParameter.setPageId(
                parentView.getPageId() + "haos_structprojecttab_" + primaryKeyValue);
        }
        formShowParameter.setCustomParam("type", opType);
        formShowParameter.setCustomParam("numberprefix",
            StructClassHelper.getPrefixNumberByStructTypeId(Long.parseLong((String) getView().getFormShowParameter()
                .getCustomParam("structTypeId"))));
        formShowParameter.setCustomParam("struct_project_ids",
            JSONArray.toJSONString(new Long[]{primaryKeyValue}));
        formShowParameter.setCustomParam("structProjectId", String.valueOf(primaryKeyValue));

        DynamicObject customStructProject =
            CustomStructProjectRepository.getRepository().queryOne("otclassify", operationResult.getSuccessPkIds().get(0));
        // Classification id and caption are set only when the project record is found.
        if (!HRObjectUtils.isEmpty(customStructProject)) {
            DynamicObject otClassify = customStructProject.getDynamicObject("otclassify");
            formShowParameter.setCustomParam("struct_project_classify_id", otClassify.getLong("id"));
            formShowParameter.setCaption(customStructProject.getString("name"));
        }
        getView().showForm(formShowParameter);
    }


}
