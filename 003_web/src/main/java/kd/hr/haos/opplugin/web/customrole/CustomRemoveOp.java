/*
 * Removes custom role records. It loads every field of the haos_customorole entity and runs
 * CustomRoleValid, which for the tblremove operation rejects any role that a current staff
 * relation row still points at. After the transaction it passes the records to the repository to
 * be discarded.
 */
package kd.hr.haos.opplugin.web.customrole;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.haos.business.domain.repository.custroleemp.CustRoleEmpRepository;
import kd.hr.haos.business.util.EntityMetadataUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * hr-haos-opplugin
 * <p>
 * 自定义角色-删除操作插件
 *
 */
public class CustomRemoveOp extends HRDataBaseOp {

    private static Log LOGGER = LogFactory.getLog(CustomRemoveOp.class);


    public CustomRemoveOp() {
        super();
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        //加载全部字段
        List<String> fieldKeys = evt.getFieldKeys();
        // Adds all haos_customorole fields to the loaded set, so the validator can read id, name
        // and orgteam.name from each record.
        fieldKeys.addAll(EntityMetadataUtils.getEntityFields("haos_customorole"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {
        evt.addValidator(new CustomRoleValid());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // A null or empty array ends the method before the repository is called.
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        //作废自定义角色数据
        CustRoleEmpRepository.getInstance().discardBoData(dataEntities, "haos_customorole");
    }
}
