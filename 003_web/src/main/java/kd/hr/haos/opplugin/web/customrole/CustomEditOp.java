/*
 * Runs after edits to custom roles are saved and writes them as new history versions. The stored
 * org team of each role is read first, then each edited role is copied into a new version dated
 * now. When a role's org team differs from the stored one, each relation of that role active right
 * now is copied with the new org team, the old relations are discarded, and the copies are queued
 * as their own versions. All queued versions go to HisModelController in a single
 * batchHisVersionChange call at the end.
 */
package kd.hr.haos.opplugin.web.customrole;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.haos.business.domain.repository.custroleemp.CustRoleEmpRepository;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamListBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisOperateType;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * 自定义角色编辑保存后操作
 */
public class CustomEditOp extends HRDataBaseOp {

    private static final Log LOGGER = LogFactory.getLog(CustomSaveOp.class);
    private final static HRBaseServiceHelper CUSTOMOROLE_HELPER = new HRBaseServiceHelper("haos_customorole");
    private final static HRBaseServiceHelper CUSEMPPOSORGREL_HELPER = new HRBaseServiceHelper("haos_cusempposorgrel");

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // CustomRoleValid checks the entities before the save transaction runs.
        args.addValidator(new CustomRoleValid());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        List<HisVersionParamBo> hisVersionParamListBo = new ArrayList<>();
        List<DynamicObject> reloHisDys = new ArrayList<>(dataEntities.length);
        // 获取原关联组织，判断是否变化
        Map<Long, Long> roleOrgRelateMap = new HashMap<>(dataEntities.length);
        List<Long> roleIds = Arrays.stream(dataEntities).map(val -> val.getLong("id")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", roleIds).and(QFilterHelper.createValidHisCurrentDataFilter());
        DynamicObject[] roleDysDB = CUSTOMOROLE_HELPER.query("orgteam", new QFilter[]{qFilter});
        if (roleDysDB != null) {
            for (DynamicObject role : roleDysDB) {
                roleOrgRelateMap.put(role.getLong("id"), role.getLong("orgteam.id"));
            }
        }
        for (DynamicObject dynamicObject : dataEntities) {
            //自定义角色变更
            DynamicObject newDy = CUSTOMOROLE_HELPER.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(dynamicObject, newDy);
            newDy.set("bsed", new Date());
            reloHisDys.add(newDy);
            // 角色关联组织有变化
            Long oldOrgTeamId = roleOrgRelateMap.get(dynamicObject.getLong("id"));
            // The Long is unboxed, so this compares the two ids by value.
            if (oldOrgTeamId != null && oldOrgTeamId != dynamicObject.getLong("orgteam.id")) {
                Date now = new Date();
                // Only relations active at this moment are moved, meaning startdate is on or
                // before now and sysenddate is on or after now.
                QFilter personQfilter = new QFilter("customorole", "=", dynamicObject.getLong("id"))
                        .and("startdate", "<=", now)
                        .and("sysenddate", ">=", now)
                        .and(QFilterHelper.createValidHisCurrentDataFilter());
                DynamicObject[] cusempposorgrelDys = CUSEMPPOSORGREL_HELPER.loadDynamicObjectArray(new QFilter[]{personQfilter});
                if (cusempposorgrelDys != null && cusempposorgrelDys.length > 0) {
                    List<DynamicObject> empposorgrelHisDys = new ArrayList<>(cusempposorgrelDys.length);
                    // 复制人员角色关系
                    for (DynamicObject empposorgrelDy : cusempposorgrelDys) {
                        DynamicObject newEempposorgrel = CUSEMPPOSORGREL_HELPER.generateEmptyDynamicObject();
                        // id, boid and iscurrentversion are left uncopied, so the copy does not
                        // carry the old row's identity fields.
                        Set<String> ignoreKeys = new HashSet<>(4);
                        ignoreKeys.add("id");
                        ignoreKeys.add("boid");
                        ignoreKeys.add("iscurrentversion");
                        HRDynamicObjectUtils.copy(empposorgrelDy, newEempposorgrel, ignoreKeys);
                        newEempposorgrel.set("bsed", new Date());
                        // The copied relation points at the role's new org team, and the
                        // relation's other fields are kept.
                        newEempposorgrel.set("orgteam_id", dynamicObject.getLong("orgteam.id"));
                        empposorgrelHisDys.add(newEempposorgrel);
                    }
                    // 原历史版本失效
                    CustRoleEmpRepository.getInstance().discardBoData(cusempposorgrelDys, "haos_cusempposorgrel");
                    HisVersionParamBo hisVersionParamBo = new HisVersionParamBo();
                    hisVersionParamBo.setOperateType(EnumHisOperateType.SAVE_VERSION.getType());
                    hisVersionParamBo.setEntityNumber("haos_cusempposorgrel");
                    hisVersionParamBo.setAtomicTrans(true);
                    hisVersionParamBo.setHisDyns(empposorgrelHisDys.toArray(new DynamicObject[0]));
                    hisVersionParamListBo.add(hisVersionParamBo);
                }
            }
        }
        // The role versions are appended after any relation versions, and then everything is sent
        // together.
        HisVersionParamBo hisVersionParamBo = new HisVersionParamBo();
        hisVersionParamBo.setOperateType(EnumHisOperateType.SAVE_VERSION.getType());
        hisVersionParamBo.setEntityNumber("haos_customorole");
        hisVersionParamBo.setAtomicTrans(true);
        hisVersionParamBo.setHisDyns(reloHisDys.toArray(new DynamicObject[0]));
        hisVersionParamListBo.add(hisVersionParamBo);
        HisVersionParamListBo listBo = new HisVersionParamListBo();
        listBo.setListHisVersionParamBo(hisVersionParamListBo);
        HisModelController.getInstance().batchHisVersionChange(listBo);
    }

}
