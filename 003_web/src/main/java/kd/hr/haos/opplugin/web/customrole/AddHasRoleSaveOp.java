/*
 * Save operation for the page that assigns a new role to users. It registers AddHasRoleValid to
 * run before the save. After the transaction, it converts the saved entities into target records,
 * stores them as history data in haos_customorole and writes one operation log entry.
 */
package kd.hr.haos.opplugin.web.customrole;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.haos.business.domain.repository.custroleemp.CustRoleEmpRepository;
import kd.hr.haos.business.util.OperateLogUtil;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * 新增哪些用户拥有新角色保存后操作
 */
public class AddHasRoleSaveOp extends HRDataBaseOp {

    private static Log LOGGER = LogFactory.getLog(AddHasRoleSaveOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs arg) {
        // The validator sees the same entities and uses the same conversion, so the checked
        // records match the records saved below.
        arg.addValidator(new AddHasRoleValid());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        DynamicObject[] entities = args.getDataEntities();
        // An empty or null batch saves nothing and writes no log.
        if (entities != null && entities.length != 0) {
            // 数据转为新纪录项
            List<DynamicObject> hisAddData = CustRoleEmpRepository.getInstance().getCustRoleTargetData(entities);

            // 把数据保存到自定义角色表
            CustRoleEmpRepository.getInstance().saveOrEditHisData(hisAddData.toArray(new DynamicObject[0]), "haos_customorole");

            // 日志表插入数据
            String opName = ResManager.loadKDString("保存", "AddHasRoleSaveOp_0", "hrmp-haos-opplugin", new Object[0]);
            String opDescption = ResManager.loadKDString("保存成功", "AddHasRoleSaveOp_1", "hrmp-haos-opplugin", new Object[0]);
            // The log entry is written once per operation, not once per entity, and only after the
            // history save call returns.
            OperateLogUtil.addOperateLog("haos_addhasrole", opName, opDescption);
        }
    }

}
