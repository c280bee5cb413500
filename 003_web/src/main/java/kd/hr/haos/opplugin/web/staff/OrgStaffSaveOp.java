/*
 * At the end of the operation transaction, hands the whole batch of saved staff entities to the
 * staff application service in a single call.
 */
package kd.hr.haos.opplugin.web.staff;

import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.haos.business.application.impl.staff.StaffInfoApplicationImpl;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * 编制信息（haos_staff）的保存：编制信息保存后，其编制明细（使用组织、多维及行政组织编制明细）随分录重建
 */
public class OrgStaffSaveOp extends HRDataBaseOp {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        new StaffInfoApplicationImpl().saveStaffInfo(args.getDataEntities());
    }
}
