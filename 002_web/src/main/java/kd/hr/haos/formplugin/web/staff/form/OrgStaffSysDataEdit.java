/*
 * Sets up the staffing system-parameter form. When it is opened inside "homs_parameterconsole", it
 * loads "homs_staffinner" into the "flexstaffrule" container; any other parent hides
 * "flexstaffruleset". The release and occupation activity fields are required whenever their
 * matching effect flag is off. afterBindData sets this requirement from the stored flags, and
 * propertyChanged updates it as each flag is toggled.
 */
package kd.hr.haos.formplugin.web.staff.form;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.field.FieldEdit;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class OrgStaffSysDataEdit extends HRDataBaseEdit {

    private static final String STAFF_EFFECT_OCCUPATION = "effectoccupation";
    private static final String STAFF_OCCUPATION_ACTIVITY = "occupationactivity";
    private static final String STAFF_EFFECT_RELEASE = "effectrelease";
    private static final String STAFF_RELEASE_ACTIVITY = "releaseactivity";

    @Override
    public void afterBindData(EventObject eventObject) {
        // A form with no parent view returns here, so it gets neither the panel handling nor the
        // must-input settings.
        if (getView().getParentView() == null) {
            return;
        }
        String parentEntityId = getView().getParentView().getEntityId();
        if (!HRStringUtils.equals(parentEntityId, "homs_parameterconsole")) {
            getView().setVisible(false, new String[] {"flexstaffruleset"});
        } else {
            BaseShowParameter formShowParameter = new BaseShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            formShowParameter.getOpenStyle().setTargetKey("flexstaffrule");
            formShowParameter.setFormId("homs_staffinner");
            getView().showForm(formShowParameter);
        }

        // This only switches the requirement on; when the flag is on, the control keeps its
        // default must-input setting.
        boolean staffEffectRelease = (boolean) getView().getModel().getDataEntity().getBoolean(STAFF_EFFECT_RELEASE);
        if (!staffEffectRelease) {
            FieldEdit releaseActivityFieldEdit = (FieldEdit)this.getControl(STAFF_RELEASE_ACTIVITY);
            releaseActivityFieldEdit.setMustInput(true);
        }

        boolean staffEffectOccupation = (boolean) getView().getModel().getDataEntity().getBoolean(STAFF_EFFECT_OCCUPATION);
        if (!staffEffectOccupation) {
            FieldEdit occupationActivityFieldEdit = (FieldEdit)this.getControl(STAFF_OCCUPATION_ACTIVITY);
            occupationActivityFieldEdit.setMustInput(true);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change is read, and the cast below assumes it is a Boolean; the activity
        // field is required only while its flow is disabled.
        Object newValue = changeSet[0].getNewValue();

        // 释放或占用流程改为不启用时，对应的行动选项设为必填字段。
        if (HRStringUtils.equals(STAFF_EFFECT_RELEASE, name)) {
            FieldEdit releaseActivityFieldEdit = (FieldEdit)this.getControl(STAFF_RELEASE_ACTIVITY);
            // Requirement is the inverse of the new flag, so turning the flow back on clears it
            // again.
            releaseActivityFieldEdit.setMustInput(!(boolean)newValue);
        } else if (HRStringUtils.equals(STAFF_EFFECT_OCCUPATION, name)) {
            FieldEdit occupationActivityFieldEdit = (FieldEdit)this.getControl(STAFF_OCCUPATION_ACTIVITY);
            occupationActivityFieldEdit.setMustInput(!(boolean)newValue);
        }
    }

}
