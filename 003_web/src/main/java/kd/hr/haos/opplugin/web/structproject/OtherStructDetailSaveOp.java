/*
 * Saves a structure project's org tree inside the operation transaction, then may enable the
 * project. It reads the project's status and builds the tree entity from the JSON option passed
 * with the operation plus the entry rows, then hands it to OtherStructService. On btnenable it
 * then runs the project's enable operation and turns a failed result into an exception, which
 * aborts the operation.
 */
package kd.hr.haos.opplugin.web.structproject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.haos.business.domain.repository.structproject.StructProjectRepository;
import kd.hr.haos.business.service.otherstruct.OtherStructService;
import kd.hr.haos.business.service.otherstruct.model.OtherStructEntity;
import kd.hr.haos.business.service.otherstruct.model.OtherStructVO;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * 调整架构（haos_otherstructdetail）的保存（btnsave）与保存并启用（btnenable）：按页面传入的右树结构
 * （选项 other_struct_op_params）及页面新增、修改的虚拟组织（entryentity）保存方案的组织架构，自生效日期 bsed 起生效；
 * 待启用方案的右树为其全部组织，按右树重建。保存并启用时组织架构与方案一并启用
 */
public class OtherStructDetailSaveOp extends HRDataBaseOp {

    private static final String BTN_ENABLE = "btnenable";

    private static final String STRUCT_PROJECT = "haos_structproject";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Only the first data entity is read; its project id, date and entry rows drive the whole
        // save.
        DynamicObject dataEntity = e.getDataEntities()[0];
        long structProjectId = dataEntity.getLong("structproject.id");
        DynamicObject structProjectDy = StructProjectRepository.getInstance().queryByPk("id,enable", structProjectId);
        // A project whose enable value is "10" counts as pending; every other value takes the
        // non-pending path below.
        boolean pending = HRStringUtils.equals(structProjectDy.getString("enable"), "10");
        boolean enable = BTN_ENABLE.equals(e.getOperationKey());

        List<OtherStructVO> list = SerializationUtils.fromJsonStringToList(
                operateOption.getVariableValue("other_struct_op_params"), OtherStructVO.class);
        OtherStructEntity otherStructEntity = new OtherStructEntity(list);
        otherStructEntity.setStructProjectId(structProjectId);
        otherStructEntity.setEffectDate(dataEntity.getDate("bsed"));
        // Worked cases: pending with a plain save gives "10"; pending with btnenable gives "1"; a
        // non-pending project gives "1" for either button.
        otherStructEntity.setEnable(pending && !enable ? "10" : "1");
        // A pending project's tree is rebuilt with deleteAll, while a non-pending one sets
        // deleteFlag to false instead.
        if (pending) {
            otherStructEntity.setDeleteAll(Boolean.TRUE);
        } else {
            otherStructEntity.setDeleteFlag(Boolean.FALSE);
        }
        // The entry rows are copied into a new list before they are passed to the service.
        otherStructEntity.setDyList(new ArrayList<>(dataEntity.getDynamicObjectCollection("entryentity")));
        new OtherStructService(otherStructEntity).saveOtherStruct();

        // The project is loaded by id and enabled only after the tree has been saved.
        if (enable) {
            DynamicObject[] structProjects = StructProjectRepository.getInstance()
                    .loadByIds(Collections.singleton(structProjectId));
            OperationResult result = OperationServiceHelper.executeOperate("enable", STRUCT_PROJECT, structProjects,
                    OperateOption.create());
            if (!result.isSuccess()) {
                throw new KDBizException(result.getMessage());
            }
        }
    }
}
