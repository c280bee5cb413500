/*
 * Drives the staffing case form: it narrows the personnel picker, keeps the person field in step
 * with the chosen personnel, and fills number and administrative organization from that personnel
 * before operations. beforeF7Select only fires for the two controls registered in
 * registerListener, and only the personnel field gets filters there. afterBindData locks personnel
 * once the record is stored and switches to view status when enable is "0". beforeDoOperation
 * reads the personnel value set through the picker and calls a remote HR service to find the
 * organization.
 */
package kd.hr.haos.formplugin.web.staff.form;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.staff.StaffCaseRepository;
import kd.hr.haos.common.constants.staff.StaffCaseConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @desc: 编制案例
 */
public class StaffCaseEdit extends HRDataBaseEdit implements BeforeF7SelectListener, StaffCaseConstants {

    /**
     * Both the personnel and person pickers route to beforeF7Select on this plugin, but only
     * personnel gets filters there, so the person picker opens unrestricted.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit personnelBaseData = this.getView().getControl("personnel");
        personnelBaseData.addBeforeF7SelectListener(this);
        BasedataEdit personnelBaseData1 = this.getView().getControl("person");
        personnelBaseData1.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        long id = dataEntity.getLong("id");
        // Personnel is frozen only when the id is nonzero and the repository confirms a stored
        // record with that id, so cases that have not been saved stay editable.
        if (id != 0l && StaffCaseRepository.getInstance().isExistsById(id)) {
            this.getView().setEnable(Boolean.FALSE, "personnel");
        }
        if (HRStringUtils.equals("0", dataEntity.getString("enable"))) {
            ((IBillView) this.getView()).setBillStatus(BillOperationStatus.VIEW);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 获取当前操作字段
        String name = beforeF7SelectEvent.getProperty().getName();
        // All three filters are added to the same picker and must all match, so a personnel row
        // appears only if its business status, position category and position state class all fit.
        if (HRStringUtils.equals("personnel", name)) {
            //限制业务状态
            beforeF7SelectEvent.addCustomQFilter(new QFilter("businessstatus", QCP.equals, "1"));
            //限制岗位类别，岗位类别id固化为1010
            beforeF7SelectEvent.addCustomQFilter(new QFilter("postype.postcategory.id", QCP.equals, 1010L));
            //限制岗位状态
            beforeF7SelectEvent.addCustomQFilter(new QFilter("hrpi_empposorgrel.posstatus.poststatecls.id", QCP.equals, 1020L));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (HRStringUtils.equals(name, "personnel")) {
            ChangeData[] changeSet = e.getChangeSet();
            // Only the first change is read, and clearing personnel gives a null new value, which
            // leaves person as it was.
            Object newValue = changeSet[0].getNewValue();
            if (newValue != null) {
                long personId = ((DynamicObject) newValue).getLong("person.id");
                HRBaseServiceHelper personHelper = new HRBaseServiceHelper("hrpi_person");
                // An empty hrpi_person object with only its id set is built locally and is enough
                // to point the person field at that record.
                DynamicObject personDyn = personHelper.generateEmptyDynamicObject();
                personDyn.set("id", personId);
                this.getModel().getDataEntity().set("person", personDyn);
            }
        }
    }

    /**
     * No operation key is checked, so number and adminorg are overwritten whenever any operation
     * starts with personnel filled.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        //获取界面数据包
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject personnelDyn;
        //判断人员是否为空，若不为空则根据员工岗任信息设置编号和行政组织
        if ((personnelDyn = dataEntity.getDynamicObject("personnel")) != null) {
            if (Objects.nonNull(personnelDyn.getDynamicObject("person"))) {
                //设置编号
                String personName = personnelDyn.getString("person.number");
                this.getModel().setValue("number", personName);
                //设置行政组织
                Long depEmpId = personnelDyn.getLong("id");
                List<DynamicObject> depEmpOrgRelDynList = getEmpOrgRelDyn(Collections.singletonList(depEmpId));
                // The remote call gets a one-item id list, only the first returned relation is
                // read, and its company id becomes adminorg.
                this.getModel().setValue("adminorg", depEmpOrgRelDynList.get(0).getLong("company.id"));
            }
        }
    }

    /**
     * 方法描述：根据任职岗id获取员工岗任信息
     *
     * @param depEmpIdList 任职岗id列表
     * @return 员工岗任信息
     */
    public List<DynamicObject> getEmpOrgRelDyn(List<Long> depEmpIdList) {
        List<DynamicObject> rtnList = (List<DynamicObject>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIDepempService", "listEmpOrgrelDys", new Object[]{depEmpIdList});
        return rtnList;
    }
}
