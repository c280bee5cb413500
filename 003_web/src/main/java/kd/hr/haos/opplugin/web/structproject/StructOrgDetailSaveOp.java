/*
 * Save operation that moves an admin org under a new parent in one structure project: it reads the
 * project id from an operate option, compares the saved parent with the parent of the current
 * structure row, and on a difference sends one PARENT change to OtherStructService, with flags and
 * an effect date chosen by the project's enable value.
 */
package kd.hr.haos.opplugin.web.structproject;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.adorg.AdminOrgStructRepository;
import kd.hr.haos.business.domain.repository.structproject.StructProjectRepository;
import kd.hr.haos.business.service.otherstruct.OtherStructService;
import kd.hr.haos.business.service.otherstruct.model.OtherStructEntity;
import kd.hr.haos.business.service.otherstruct.model.OtherStructVO;
import kd.hr.haos.common.constants.changetransaction.ChangeTransactionConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * 保存组织时，若其在结构方案中的上级发生变化，则生成调整上级的变动
 */
public class StructOrgDetailSaveOp extends HRDataBaseOp {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        // Only the first data entity is processed; any other entity in the same save produces no
        // change here.
        DynamicObject dy = e.getDataEntities()[0];
        Long id = dy.getLong("boid");
        String structProjectIdStr = operateOption.getVariableValue("struct_project_ids");
        // The option value is first read from JSON as a string and then parsed as a long.
        Long structProjectId = Long.valueOf((String) SerializationUtils.fromJsonString(structProjectIdStr, String.class));

        DynamicObject structProjectDy = StructProjectRepository.getInstance().queryByPk("id,enable,effdt", structProjectId);

        QFilter qFilter = new QFilter("structproject", "=", structProjectDy.getLong("id"));
        qFilter.and("adminorg", "=", id);
        qFilter.and("iscurrentversion", "=", Boolean.TRUE);

        DynamicObject[] dynamicObjects = AdminOrgStructRepository.getInstance().queryOriginal("id,parentorg.id,adminorg.establishmentdate", qFilter.toArray());

        // Nothing is done unless exactly one current structure row exists for this org in the
        // project.
        if (dynamicObjects.length != 1) {
            return;
        }

        long oldParentId = dynamicObjects[0].getLong("parentorg.id");

        // The new parent is the boid of the struct_parent_org reference, compared with the parent
        // id on the current structure row.
        long newParentId = dy.getDynamicObject("struct_parent_org").getLong("boid");

        if (oldParentId == newParentId) {
            return;
        }

        List<OtherStructVO> list = Lists.newArrayList(new OtherStructVO(id, ChangeTransactionConstants.PARENT, newParentId));

        OtherStructEntity otherStructEntity = new OtherStructEntity(list);
        otherStructEntity.setStructProjectId(structProjectDy.getLong("id"));
        // An enabled project (enable not "10") sends enable "1", no delete flag and today's date;
        // otherwise enable "10", deleteAll false and the project's effdt.
        if (!HRStringUtils.equals(structProjectDy.getString("enable"), "10")) {
            otherStructEntity.setDeleteFlag(Boolean.FALSE);
            otherStructEntity.setEnable("1");
            otherStructEntity.setEffectDate(HRDateTimeUtils.getNowDate());
        } else {
            otherStructEntity.setDeleteAll(Boolean.FALSE);
            otherStructEntity.setEnable("10");
            otherStructEntity.setEffectDate((structProjectDy.getDate("effdt")));
        }

        OtherStructService otherStructService = new OtherStructService(otherStructEntity);
        otherStructService.saveOtherStruct();

    }
}
