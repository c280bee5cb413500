/*
 * Deletes staff role assignments by discarding them. Every field of haos_cusempposorgrel is loaded
 * for the operation and no validator is registered. After the transaction the records are passed
 * to the repository's discard for that entity.
 */
package kd.hr.haos.opplugin.web.custroleemp;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.hr.haos.business.domain.repository.custroleemp.CustRoleEmpRepository;
import kd.hr.haos.business.util.EntityMetadataUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * hr-haos-opplugin
 * <p>
 * 人员信息角色，删除归档插件
 *
 */
public class CustRoleEmpRelExitOp extends HRDataBaseOp {

    public CustRoleEmpRelExitOp() {
        super();
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        //加载全部字段
        List<String> fieldKeys = evt.getFieldKeys();
        // Adds all haos_cusempposorgrel fields so each record reaches the discard step fully
        // loaded.
        fieldKeys.addAll(EntityMetadataUtils.getEntityFields("haos_cusempposorgrel"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // A null or empty batch ends the method without calling the repository.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        //作废人员信息角色
        CustRoleEmpRepository.getInstance().discardBoData(dataEntities, "haos_cusempposorgrel");
    }

}
