/*
 * Drives the staffing list: it changes how cells are shown, reacts to list operations, and handles
 * the forms and tasks those operations open. packageData changes only the displayed text of two
 * columns. One is the elastic count, shown as a percentage. The other is the status of enabled
 * rows, set by year. afterDoOperation branches on the operation key. Delete shows its result,
 * modify opens the edit form, openreport goes through showRemainListView, and enable starts a
 * batch sync for the orgs of the enabled rows. Each follow-up form or task is given a callback id,
 * and closedCallBack uses that id to refresh the list or to call taskCallBack.
 */
package kd.hr.haos.formplugin.web.staff.list;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.entity.list.column.IntegerColumnDesc;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.hr.haos.business.domain.repository.staff.StaffRepository;
import kd.hr.haos.business.domain.service.impl.staff.SyncPersonStaffServiceImpl;
import kd.hr.haos.business.domain.service.staff.ISyncPersonStaffService;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.haos.formplugin.web.staff.service.StaffFormService;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * The two callback ids declared below are the only actions closedCallBack acts on. One leads to a
 * list refresh and the other to taskCallBack. The sync service is created once for each plugin
 * instance.
 */
public class OrgStaffListPlugin extends HRDataBaseList implements OrgStaffConstants {
    /**
     * 删除二次确认回调
     */
    private static final String DELETE_CONFIRM_CALL_BACK = "deleteConfirmCallBack";
    /**
     * 同步人员配置服务
     */
    private ISyncPersonStaffService syncPersonStaffService = new SyncPersonStaffServiceImpl();
    /**
     * 同步人员配置任务调度完成回调标识
     */
    private static final String TASKCLOSEBACK_ENABLE = "taskcloseback_enable";


    /**
     * Runs for each cell as the list is packaged and rewrites only the formatted text, never the
     * row value. Other columns, and rows that fail the checks, keep the default text.
     */
    @Override
    public void packageData(PackageDataEvent evt) {
        Object source = evt.getSource();
        if (source instanceof IntegerColumnDesc) {
            //判断是否为编制数量列
            String key = ((IntegerColumnDesc)source).getKey();
            if ("staffelasticcount".equals(key)) {
                Integer count = evt.getRowData().getInt("staffelasticcount");
                if ("2".equals(evt.getRowData().getString("staffelasticcontrol"))) {
                    // Example: a count of 20 with control "2" displays "20%". Any other control
                    // value leaves the plain integer.
                    evt.setFormatValue(count + "%");
                }
            }
        } else if (source instanceof DynamicTextColumnDesc) {
            String key = ((DynamicTextColumnDesc) source).getKey();
            String enable = evt.getRowData().getString("enable");
            // The status text is set only for rows whose enable is "1". Any other enable value
            // leaves the default text.
            if ("staffstatus".equals(key) && "1".equals(enable)) {
                //判断是否为编制状态（仅启用数据）
                Date staffYear = evt.getRowData().getDate("year");
                // A year in the current or a later year shows "in use". An earlier year shows
                // "ended".
                if (isUsing(staffYear)) {
                    //使用中
                    evt.setFormatValue(ResManager.loadKDString("使用中", "OrgStaffListPlugin_1", "hrmp-haos-formplugin", new Object[0]));
                } else {
                    //已结束
                    evt.setFormatValue(ResManager.loadKDString("已结束", "OrgStaffListPlugin_2", "hrmp-haos-formplugin", new Object[0]));
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A failed delete falls through to none of the branches, so nothing extra is shown.
        if ("donothing_delete".equals(operateKey) && operationResult.isSuccess()) {
            FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
            OperateOption option = formOperate.getOption();
            // If the operation did not set all three variables, a generic success notice is shown
            // and the list refreshes.
            if (!option.containsVariable("title") || !option.containsVariable("message") || !option.containsVariable("showConfirm")) {
                getView().showSuccessNotification(ResManager.loadKDString("删除成功", "OrgStaffListPlugin_0", "hrmp-haos-opplugin", new Object[0]));
                getView().invokeOperation("refresh");
            } else {
                String title = (String) option.getVariableValue("title");
                String message = (String) option.getVariableValue("message");
                String showConfirm = (String) option.getVariableValue("showConfirm");
                // When showConfirm is the string "true", only a tip is shown. Otherwise a result
                // page opens, and closing it triggers the refresh through
                // DELETE_CONFIRM_CALL_BACK.
                if (HRStringUtils.equals(showConfirm, String.valueOf(true))) {
                    getView().showTipNotification(message);
                    getView().invokeOperation("refresh");
                } else {
                    CloseCallBack closeCallBack = new CloseCallBack(this, DELETE_CONFIRM_CALL_BACK);
                    StaffFormService.create(getView()).showOperationResultPage(title, message, closeCallBack);
                }
            }
        } else if ("donothing_modify".equals(operateKey)) {
            ListSelectedRowCollection listSelectedData = ((Donothing) afterDoOperationEventArgs.getSource()).getListSelectedData();
            // Selecting several rows is rejected before any form opens.
            if (listSelectedData.size() > 1) {
                getView().showTipNotification(ResManager.loadKDString("只能选择一条数据进行变更", "OrgStaffListPlugin_9", "hrmp-haos-formplugin", new Object[0]));
                return;
            }
            BaseShowParameter parameters = new BaseShowParameter();
            parameters.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameters.setFormId("haos_staff");
            // The caption uses the name of the first selected row, while the primary key comes
            // from the focus row.
            parameters.setCaption(ResManager.loadKDString("变更编制信息-", "OrgStaffListPlugin_7", "hrmp-haos-formplugin", new Object[0]).concat(listSelectedData.get(0).getName()));
            parameters.setPkId(((Donothing) afterDoOperationEventArgs.getSource()).getListFocusRow().getPrimaryKeyValue());
            parameters.setStatus(OperationStatus.EDIT);
            parameters.setCustomParam("opentype", "1");
            getView().showForm(parameters);
        }else if("donothing_openreport".equals(operateKey)){
            showRemainListView(afterDoOperationEventArgs);
        } else if ("enable".equals(operateKey)) {
            // Only keys that were enabled successfully are synced. Each key is converted to Long
            // through its string form.
            List<Object> successPkIds = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds();
            if (!CollectionUtil.isEmpty(successPkIds)) {
                List<Long> staffIdList = successPkIds.stream().map(id -> Long.parseLong(id.toString())).collect(Collectors.toList());
                // 启用数据可同步人员配置信息数据范围
                DynamicObject[] staffDynArr = StaffRepository.getInstance().queryStaffByIdList(staffIdList);
                // 获取控制维度集合
                Set<Long> orgIdSet = Arrays.stream(staffDynArr).map(dyn -> dyn.getLong("org.id")).collect(Collectors.toSet());
                // 获取同步生效日期
                Date minDate = Arrays.stream(staffDynArr).map(dyn -> dyn.getDate("year")).collect(Collectors.minBy(Date::compareTo)).get();
                // 刷新缓存
                orgIdSet.forEach(orgId -> syncPersonStaffService.cacheSyncIngTag(orgId, false));

                String taskName = ResManager.loadKDString("[批量同步]-员工占编信息", "OrgStaffListPlugin_8", "hrmp-haos-formplugin", new Object[0]);
                // 发起同步
                syncPersonStaffService.batchDispatchSyncSpecialRuleStaffTask(new ArrayList<>(orgIdSet), taskName, new CloseCallBack(this, TASKCLOSEBACK_ENABLE), getView(), minDate);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The action id chooses the follow-up. Ids other than the two constants are left to the
        // superclass.
        String actionId = closedCallBackEvent.getActionId();
        if (DELETE_CONFIRM_CALL_BACK.equals(actionId)) {
            getView().invokeOperation("refresh");
        }else if(TASKCLOSEBACK_ENABLE.equals(actionId)){
            taskCallBack(closedCallBackEvent.getReturnData());
        }
    }

    /**
     * 展示剩余列表视图界面
     * @param afterDoOperationEventArgs
     */
    private void showRemainListView(AfterDoOperationEventArgs afterDoOperationEventArgs){
        //获取所选行
        ListSelectedRowCollection listSelectedData = ((Donothing) afterDoOperationEventArgs.getSource()).getListSelectedData();
        // Opens the remaining-staff list only when all the checks pass: exactly one row is
        // selected, the row is enabled, and its year is current or later. Each failed check shows
        // its own tip and stops.
        if (listSelectedData.size() > 1) {//选中多行
            getView().showTipNotification(ResManager.loadKDString("不支持批量查询，请重新选择编制信息", "OrgStaffListPlugin_3", "hrmp-haos-formplugin", new Object[0]));
            return;
        }
        if(listSelectedData.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择需要查询的编制信息", "OrgStaffListPlugin_4", "hrmp-haos-formplugin", new Object[0]));
            return;
        }
        // The focus row's key is cast to Long and unboxed, so it must be a non-null Long.
        long staffId = (Long) (((Donothing) afterDoOperationEventArgs.getSource()).getListFocusRow().getPrimaryKeyValue());
        //通过 id 获取当前编制年份
        DynamicObject staffDy = StaffRepository.getInstance().queryStaffById("year, enable", staffId);

        if(!"1".equals(staffDy.getString("enable"))) {//弹窗提示用户基于启用数据才能进行查询
            String multiLangStr = ResManager.loadKDString("未启用的编制信息不能查询使用情况", "OrgStaffListPlugin_5", "hrmp-haos-formplugin", new Object[0]);
            getView().showTipNotification(multiLangStr);
            return;
        }
        //选中行编制期间为过去年份则无法查询
        if(!isUsing(staffDy.getDate("year"))) {
            // Rows from past years get this tip instead of the list.
            String multiLangStr = ResManager.loadKDString("该功能开发中，敬请期待", "OrgStaffListPlugin_6", "hrmp-haos-formplugin", new Object[0]);
            getView().showTipNotification(multiLangStr);
            return;
        }
        //弹出剩余编制列表界面
        ListShowParameter parameters = new ListShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameters.setBillFormId("haos_remainstafflist");
        // The remaining-staff list receives the selected staff id through the "staff" parameter.
        parameters.setCustomParam("staff",staffId);
        getView().showForm(parameters);
    }

    /**
     * 根据编制年份判断是否可用
     *
     * @param staffYear
     * @return
     */
    private boolean isUsing(Date staffYear) {
        // 当年及未来年份即为使用中
        return HRDateTimeUtils.getYear(staffYear) >= HRDateTimeUtils.getYear(new Date());
    }

    /**
     * 同步任务回调处理结果
     * @param returnData
     */
    private void taskCallBack(Object returnData) {
        // 判断返回数据
        if (!(returnData instanceof Map)) {
            return;
        }
        // 获取返回参数
        Map<String, Object> result = (Map<String, Object>) returnData;
        String taskInfoStr = (String) result.get("taskinfo");
        // 判断任务信息是否为空
        if (HRStringUtils.isBlank(taskInfoStr)) {
            return;
        }
        // 获取TaskInfo对象
        TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
        // 是否执行完毕
        if (!taskInfo.isTaskEnd()) {
            return;
        }
        String data = taskInfo.getData();
        Map<String,Object> dataMap = JSONObject.parseObject(data,Map.class);
        if(dataMap == null){
            return;
        }
        // A success value that is absent or false shows nothing.
        Boolean success = (Boolean) dataMap.get("success");
        if(success != null && success){
            String msg = ResManager.loadKDString("[批量同步]-员工占编信息任务完成", "OrgParameterconsoleEdit_2", "hrmp-haos-formplugin", new Object[0]);
            getView().showMessage(msg);
        }
    }

    /**
     * Replaces the default hyperlink behaviour, which is cancelled, with a read-only view of the
     * clicked record in a new main tab.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent)args.getHyperLinkClickEvent();
        Object primaryKeyValue = hyperLinkClickEvent.getCurrentRow().getPrimaryKeyValue();
        BillList billList = (BillList)hyperLinkClickEvent.getSource();
        String formId = billList.getBillFormId();
        args.setCancel(true);
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setPkId(primaryKeyValue);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setBillStatus(BillOperationStatus.VIEW);
        parameter.setFormId(formId);
        // 按主键区分页面
        parameter.setPageId(this.getView().getPageId() + primaryKeyValue);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }
}
