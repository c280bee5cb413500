/*
 * Base-data operation that keeps the parent's validators and adds CtrlStrategyValidator, so a
 * control strategy cannot change through an import save.
 */
package kd.hr.haos.opplugin.web.projectgroup.basedata;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * @Description 基础资料操作，添加管控策略校验
 */
public class BaseDataBuOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new CtrlStrategyValidator());
    }

}
