/*
 * Shows the one special staffing rule that the parent page holds as a JSON string in
 * staffspecialrule, as a single row of entryentity, and lets the user add, edit or delete it. The
 * rule's org comes from the grandparent view's orgfield through getOrgId, and a stored rule is
 * shown only when its org matches. Adding through donothing_new and clicking rulename both open
 * the modal haos_specialrule form. Its returned data is written into the row, stamped with the
 * org, serialized into the parent field and pushed to the parent view. Deletion waits for a
 * confirmation, then clears both the row and the parent field.
 */
package kd.hr.haos.formplugin.web.staff.form;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;
import java.util.Optional;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class StaffInnerEdit extends HRDataBaseEdit implements HyperLinkClickListener, OrgStaffConstants {

    private static final String ADD_SPECIAL_RULE_CALL_BACK = "specialRuleCallBack";
    private static final String DELETEENTRYROW = "deleteEntryRow";

    @Override
    public void afterBindData(EventObject e) {
        // The parent is fetched without its plugins because only its data is read here, and a
        // missing parent leaves the form as bound.
        IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
        if (parentView == null) {
            return;
        }
        String staffspecialruleStr = parentView.getModel().getDataEntity().getString("staffspecialrule");
        if (HRStringUtils.isEmpty(staffspecialruleStr)) {
            getView().setVisible(false, "deleterule");
            return;
        }
        Map<String, Object> staffspecialrule =  JSONObject.parseObject(staffspecialruleStr, Map.class);
        Long org = getOrgId();
        // Both sides are compared as strings, so a number that JSON parsing returns as an Integer
        // still matches the Long org id. For example, a stored org of 100 and a current org of 100
        // both give "100". A rule with no org key yields "0", which matches only when getOrgId
        // finds no org.
        String ruleOrg = String.valueOf(staffspecialrule.getOrDefault("org", 0L));
        if (!ruleOrg.equals(String.valueOf(org))) {
            getView().setVisible(false, "deleterule");
            return;
        }
        // One row is created for the single stored rule, and while it exists deleterule stays
        // visible and advconbaritemap is hidden.
        getModel().batchCreateNewEntryRow("entryentity", 1);
        DynamicObject dy = getModel().getEntryRowEntity("entryentity", 0);
        assembleEntry(dy, staffspecialrule);
        getView().updateView("entryentity");
        getView().setVisible(false, "advconbaritemap");
    }

    private void assembleEntry(DynamicObject dy, Map<String, Object> staffspecialrule) {
        dy.set("rulename", staffspecialrule.get("rulename"));
        dy.set("rule", staffspecialrule.get("rule"));
        // modifierfield holds a user id, which is resolved to a bos_user object carrying id and
        // name so that the entry gets a user reference, not a raw id.
        dy.set("modifierfield", getBosUser(staffspecialrule.get("modifierfield")));
        dy.set("modifydatefield", staffspecialrule.get("modifydatefield"));
    }

    private DynamicObject getBosUser(Object id) {
        String selectFields = "id, name";
        QFilter idFilter = new QFilter("id", QCP.equals, id);
        QFilter[] filters = new QFilter[]{idFilter};
        return BusinessDataServiceHelper.loadSingleFromCache("bos_user", selectFields, filters);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        // The built-in deleteentry is always cancelled here and replaced by a confirm dialog, and
        // the actual deletion happens in confirmCallBack.
        if (HRStringUtils.equals(operateKey, "deleteentry")) {
            args.setCancel(true);
            String msg = ResManager.loadKDString("删除选中的记录后将无法恢复，确定要删除该记录吗？", "StaffinnerEdit_0", "hrmp-haos-formplugin", new Object[0]);
            ConfirmCallBackListener listener = new ConfirmCallBackListener(DELETEENTRYROW, this);
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, listener);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String key = evt.getCallBackId();
        if (DELETEENTRYROW.equals(key) && "Yes".equals(evt.getResultValue())) {
            // Only row 0 is removed, matching the single row this form builds from the parent's
            // rule. The parent field is then emptied and sent back, and the delete and add
            // controls swap visibility.
            getModel().deleteEntryRow("entryentity", 0);
            getView().getParentView().getModel().setValue("staffspecialrule", "");
            getView().sendFormAction(getView().getParentView());
            getView().setVisible(false, "deleterule");
            getView().setVisible(true, "advconbaritemap");
        }
    }

    @Override
    public void registerListener(EventObject event) {
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
        super.registerListener(event);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (HRStringUtils.equals(operateKey, "donothing_new")) {
            // A null row and an index of -1 tell the close callback to create a new row instead of
            // updating one.
            showSpecialRule(null, -1);
        }
    }
    private void showSpecialRule(DynamicObject dy, int rowIndex) {
        BaseShowParameter form = new BaseShowParameter();
        form.getOpenStyle().setShowType(ShowType.Modal);
        form.setFormId("haos_specialrule");
        CloseCallBack closeCallBack = new CloseCallBack(this, ADD_SPECIAL_RULE_CALL_BACK);
        form.setCloseCallBack(closeCallBack);
        form.setCustomParam("dy", dy);
        form.setCustomParam("rowIndex", rowIndex);
        // The modal takes this form's status and gets the org from getOrgId as createorg. The row
        // object and its index go out as custom params, and the index comes back in the returned
        // map.
        form.setStatus(getView().getFormShowParameter().getStatus());
        form.setHasRight(true);
        Long createOrgId = getOrgId();
        form.setCustomParam("createorg", createOrgId);
        getView().showForm(form);
    }

    private Long getOrgId() {
        IFormView parentView = getView().getParentView();
        if (parentView == null) {
            return 0L;
        }
        // The org field lives two levels up, on the view that hosts the parent, and 0 is returned
        // when either level or the org value is missing.
        IFormView consoleView = getView().getParentView().getParentView();
        if (consoleView == null) {
            return 0L;
        }
        return Optional.ofNullable(consoleView.getModel().getDataEntity().getDynamicObject("orgfield"))
                .map(it -> it.getLong("id")).orElse(0L);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        if (HRStringUtils.equals(fieldName, "rulename")) {
            DynamicObject dy = getModel().getEntryRowEntity("entryentity", evt.getRowIndex());
            showSpecialRule(dy, evt.getRowIndex());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if (ADD_SPECIAL_RULE_CALL_BACK.equals(actionId)) {
            handleSpecialRuleCallbackData((Map<String, Object>)closedCallBackEvent.getReturnData());
        }
    }

    private void handleSpecialRuleCallbackData(Map<String, Object> returnMap) {
        // A null map means the modal closed without returning data, so nothing changes.
        if (returnMap == null) {
            return;
        }
        int index = (int)returnMap.get("rowIndex");
        if (index == -1) {
            getModel().beginInit();
            index = getModel().createNewEntryRow("entryentity");
            getModel().endInit();
        }
        Map<String, Object> returnDataMap = (Map<String, Object>)returnMap.get("rtnData");
        DynamicObject dy = getModel().getEntryRowEntity("entryentity", index);
        assembleEntry(dy, returnDataMap);
        getView().updateView("entryentity");
        // The org is added after the row is filled so it is stored in the JSON, where
        // afterBindData later compares it with the current org.
        returnDataMap.put("org", getOrgId());
        String staffspecialruleStr = JSONObject.toJSONString(returnDataMap);
        IFormView homsConfigView = getView().getParentView();
        homsConfigView.getModel().setValue("staffspecialrule", staffspecialruleStr);
        // sendFormAction sends the parent view's changed value along with this response, so the
        // parent page shows the new JSON.
        getView().sendFormAction(getView().getParentView());
        getView().setVisible(true, "deleterule");
        getView().setVisible(false, "advconbaritemap");
    }
}
