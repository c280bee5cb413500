/*
 * Gives each virtual org that has no org id a freshly generated long id, then saves it as a
 * temporary virtual org through AdOrgRepository.
 */
package kd.hr.haos.opplugin.web.structproject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.id.ID;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * 组织调整中新增或修改虚拟组织（haos_virtualorg）的保存：新增的虚拟组织取得组织id（orgid），
 * 保存为临时版本的虚拟组织，再次修改时更新；组织调整保存时生效，不保存退出时删除
 */
public class VirtualOrgSaveOp extends HRDataBaseOp {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject virtualOrg : e.getDataEntities()) {
            // Zero means no id yet. An existing orgid is kept, so a repeat save targets the same
            // org.
            if (virtualOrg.getLong("orgid") == 0L) {
                virtualOrg.set("orgid", ID.genLongId());
            }
            AdOrgRepository.getInstance().saveTempVirtualOrg(virtualOrg);
        }
    }
}
