/*
 * Edits a single rule condition in a dialog. beforeBindData reads a JSON object under "dy" from
 * the custom params, sets the rule control's biz app and scene, and loads the stored rule and its
 * name. beforeDoOperation cancels every operation while the condition is empty or fails
 * validation. afterDoOperation on "donothing_confirm" returns the name, the rule, the current user
 * id, the current time and the caller's rowIndex to the parent view.
 */
package kd.hr.haos.formplugin.web.staff.form;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.hr.ruleengine.controls.RuleCondition;
import kd.bos.ext.hr.ruleengine.controls.RuleControl;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;
import kd.bos.ext.hr.ruleengine.utils.RuleValidateUtil;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class RuleConfigEdit extends HRDataBaseEdit implements OrgStaffConstants {

    private static final String RULECONDITIONAP = "ruleconditionap";

    /**
     * RuleCondition is passed to initControl as a RuleControl.
     */
    private RuleCondition getRuleCondition() {
        return this.getControl(RULECONDITIONAP);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        JSONObject dyn = (JSONObject)params.get("dy");
        // A missing "dy" becomes an empty object, so the rule stays unset and the name is set to
        // null.
        if (dyn == null) {
            dyn = new JSONObject();
        }
        RuleCondition ruleCondition = getRuleCondition();

        /* 初始化控件 */
        initControl(ruleCondition, dyn.getString("rule"));

        /* 初始化规则名称 */
        this.getModel().setValue("name", dyn.get("rulename"));
    }

    /**
     * 初始化控件
     *
     * @param ruleControl
     * @param value
     */
    private void initControl(RuleControl ruleControl, String value) {
        ruleControl.setBizApp("217WYC/L9U7E");
        // Scene comes from RULE_SCENE in OrgStaffConstants, turned into a string.
        ruleControl.setScene(String.valueOf(RULE_SCENE));

        // An empty stored rule leaves the control blank instead of setting an empty value.
        if (StringUtils.isNotEmpty(value)) {
            ruleControl.setValue(value);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        // 避免关闭页面时再赘余的校验一次
        evt.setCheckDataChange(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String conditionJson = this.getRuleCondition().getValue();
        if (HRStringUtils.isEmpty(conditionJson)) {
            String msg = ResManager.loadKDString("请添加规则条件", "RuleConfigEdit_0", "hrmp-haos-formplugin", new Object[0]);
            this.getView().showTipNotification(msg);
            args.setCancel(true);
        } else {
            /* 验证条件json */
            RuleValidateInfo conditionInfo = RuleValidateUtil.validCondition(conditionJson);
            if (!conditionInfo.isSuccess()) {
                // Each validation message is shown as its own tip notification.
                for (String msg : conditionInfo.getMsgList()) {
                    this.getView().showTipNotification(msg);
                }
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if ("donothing_confirm".equals(afterDoOperationEventArgs.getOperateKey())) {
            Map<String, Object> returnMap = Maps.newHashMap();
            Map<String, Object> returnDataMap = Maps.newHashMap();
            returnDataMap.put("rulename", this.getModel().getValue("name"));
            returnDataMap.put("rule", this.getRuleCondition().getValue());
            // Modifier and modify date are taken at confirm time, from the request's current user
            // and the current clock.
            returnDataMap.put("modifierfield", RequestContext.get().getCurrUserId());
            returnDataMap.put("modifydatefield", new Date());
            returnMap.put("rtnData", returnDataMap);
            // rowIndex is passed back unchanged from the caller's custom params, next to the rule
            // data under "rtnData".
            returnMap.put("rowIndex", this.getView().getFormShowParameter().getCustomParams().get("rowIndex"));
            this.getView().returnDataToParent(returnMap);
        }
    }
}
