/*
 * Rejects import saves that change an existing record's control strategy. The check runs only on
 * the "save" operation with an import type other than "new". It loads the stored ctrlstrategy for
 * every id in the batch with one query. It then flags each entity whose incoming value differs
 * from the stored one.
 */
package kd.hr.haos.opplugin.web.projectgroup.basedata;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 管控策略校验器
 */
public class CtrlStrategyValidator extends AbstractValidator {
    @Override
    public void validate() {
        if (!HRStringUtils.equals("save", this.getOperateKey())) {
            return;
        }
        // 仅在非新增的导入保存时校验管控策略不可修改
        String importType = (String) this.getOption().getVariables().get("importtype");
        // A missing or empty importtype, or "new", skips the check, so ordinary saves and
        // new-record imports always pass.
        if (HRStringUtils.isEmpty(importType) || "new".equals(importType)) {
            return;
        }
        Set<Long> idSet = Arrays.stream(this.getDataEntities()).map(item -> item.getDataEntity().getLong("id")).collect(Collectors.toSet());
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(getEntityKey());
        QFilter filter = new QFilter("id", "in", idSet);
        DynamicObjectCollection dYCol = hrBaseServiceHelper.queryOriginalCollection("id,ctrlstrategy", new QFilter[]{filter});
        // Keyed by id, so ids with no stored row get no entry and map.get returns null for them.
        Map<Long, String> map = dYCol.stream().collect(Collectors.toMap((dy) -> {
            return dy.getLong("id");
        }, (dy) -> {
            return dy.getString("ctrlstrategy");
        }));
        String errorMsg = ResManager.loadKDString("控制策略不可修改", "CtrlStrategyValidator_1", "hrmp-haos-opplugin", new Object[0]);

        for (ExtendedDataEntity entity : this.getDataEntities()) {
            DynamicObject dy = entity.getDataEntity();
            String dbCtrlStrategy = map.get(dy.getLong("id"));
            // An empty stored strategy counts as unset. For example, stored "A" with incoming "B"
            // is an error, while stored empty with incoming "B" passes.
            if (HRStringUtils.isNotEmpty(dbCtrlStrategy) && !dbCtrlStrategy.equals(dy.getString("ctrlstrategy"))) {
                this.addErrorMessage(entity, errorMsg);
            }
        }
    }

}
