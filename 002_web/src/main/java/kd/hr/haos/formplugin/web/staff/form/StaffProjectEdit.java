/*
 * Configures the staffing control rule form (haos_staffproject): its caption, which elastic fields
 * are shown and required, which toolbar buttons appear for each status, and which unity switches
 * can still be turned on once the rule is in use. The elastic fields depend on controlstrategy,
 * which is checked both when data is bound and whenever the value changes. The toolbar layout is
 * set in beforeBindData from the show parameter's status. After the modify operation, a reference
 * check on the saved record decides whether the unity settings get locked.
 */
package kd.hr.haos.formplugin.web.staff.form;

import java.util.EventObject;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

import org.apache.commons.lang3.StringUtils;

public class StaffProjectEdit extends HRDataBaseEdit implements OrgStaffConstants {

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        BaseShowParameter showParameter = (BaseShowParameter)args.getSource();
        // Only add-new and view statuses get a custom caption, and other statuses keep the default
        // one.
        if (OperationStatus.ADDNEW.equals(showParameter.getStatus())) {
            showParameter.setCaption(ResManager.loadKDString("新增控编规则", "StaffProjectEdit_1", "hrmp-haos-formplugin", new Object[0]));
        } else if (OperationStatus.VIEW.equals(showParameter.getStatus())) {
            HRBaseServiceHelper staffHelper = new HRBaseServiceHelper("haos_staffproject");
            // The record is read by primary key so its name can follow the caption prefix, and the
            // same key is passed on as the staffProjectId custom param.
            QFilter idFilter = new QFilter("id", QCP.equals, Long.parseLong(showParameter.getPkId().toString()));
            DynamicObject staffProject = staffHelper.queryOne("id,name,number", new QFilter[]{idFilter});
            showParameter.setCaption(ResManager.loadKDString("控编规则-", "StaffProjectEdit_2", "hrmp-haos-formplugin", new Object[0]).concat(staffProject.getString("name")));
            showParameter.setCustomParam("staffProjectId", showParameter.getPkId().toString());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        if (StringUtils.equals(propName, "controlstrategy")) {
            // Only strategy value "3" uses the elastic fields. With it, all three are shown and
            // elasticcount and elasticcontrol become required, while staffpercent is shown but
            // stays optional.
            if ("3".equals(getModel().getValue("controlstrategy"))) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"elasticcount", "elasticcontrol", "staffpercent"});
                setFiledMustInput(true);
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"elasticcount", "elasticcontrol", "staffpercent"});
                // Leaving strategy "3" resets the hidden values, the count to 0 and the control to
                // empty, so elastic settings from before the switch are not kept.
                this.getModel().setValue("elasticcount", 0);
                this.getModel().setValue("elasticcontrol", null);
                setFiledMustInput(false);
            }
        }
    }

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        // Applies the same visibility and required rules as propertyChanged to the loaded value
        // but resets nothing, so stored elastic settings survive opening the form.
        String controlStrategy = (String) getModel().getValue("controlstrategy");
        if (HRStringUtils.equals(controlStrategy, "3")) {
             this.getView().setVisible(Boolean.TRUE, new String[]{"elasticcount", "elasticcontrol", "staffpercent"});
            setFiledMustInput(true);
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"elasticcount", "elasticcontrol", "staffpercent"});
            setFiledMustInput(false);
        }
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (status.equals(OperationStatus.VIEW)) {
            getView().setVisible(Boolean.TRUE, new String[]{"bar_modify"});
            getView().setVisible(Boolean.FALSE, new String[]{"bar_save", "bar_changesave", "addorg", "deleteentry"});
           // In view status the modify button stays visible only when the form was opened from a
           // bos_list parent.
           if (!"bos_list".equals(getView().getFormShowParameter().getParentFormId())) {
                getView().setVisible(Boolean.FALSE, new String[]{"bar_modify"});
            }

        } else if (status.equals(OperationStatus.ADDNEW)) {
            getView().setVisible(Boolean.TRUE, new String[]{"bar_save", "addorg", "deleteentry"});
            getView().setVisible(Boolean.FALSE, new String[]{"bar_modify", "bar_changesave"});
        } else if (status.equals(OperationStatus.EDIT)) {
            getView().setVisible(Boolean.TRUE, new String[]{"bar_changesave", "addorg", "deleteentry"});
            getView().setVisible(Boolean.FALSE, new String[]{"bar_modify", "bar_save"});
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("modify".equals(operateKey)) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_staffproject");
            BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
            // Draft records also count as references in this check.
            checker.setDraftValidReference(true);
            DynamicObject staffProjectDyn = serviceHelper.generateEmptyDynamicObject();
            Map<Object, BaseDataCheckRefrenceResult> checkResult = checker.checkRef((BasedataEntityType)staffProjectDyn.getDataEntityType(), new Long[]{getModel().getDataEntity(true).getLong("id")});
            for (Map.Entry<Object, BaseDataCheckRefrenceResult> objectBaseDataCheckRefrenceResultEntry : checkResult.entrySet()) {
                // When the rule is referenced, a unity switch that is off is disabled so it cannot
                // be turned on, while a switch that is already on stays editable.
                if (objectBaseDataCheckRefrenceResultEntry.getValue().isRefence()) {
                    boolean unityControlMode = getView().getModel().getDataEntity().getBoolean("unitycontrolmode");
                    if (!unityControlMode) {
                        getView().setEnable(Boolean.FALSE, "unitycontrolmode");
                    }
                    boolean unityStaffDimension = getView().getModel().getDataEntity().getBoolean("unitystaffdimension");
                    if (!unityStaffDimension) {
                        getView().setEnable(Boolean.FALSE, "unitystaffdimension");
                    }
                    getView().updateView();
                }
            }
        }
    }

    /**
     * 设置弹性字段必录
     */
    private void setFiledMustInput(boolean isMust) {
        // Both fields always get the same required state, so they are mandatory together or
        // optional together.
        DecimalEdit elasticCountControl = getControl("elasticcount");
        ComboEdit elasticControl = getControl("elasticcontrol");
        elasticCountControl.setMustInput(isMust);
        elasticControl.setMustInput(isMust);
    }

}
