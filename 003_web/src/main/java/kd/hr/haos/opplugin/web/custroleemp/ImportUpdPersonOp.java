/*
 * Runs after the operation transaction of a re-import and writes the imported values onward. Each
 * saved row is copied into a fresh haos_cusempposorgrel object and passed to
 * CustRoleEmpRepository.saveOrEditHisData to update its history. Rows with datasource false also
 * update their haos_outperson record: gender, description, name and phone are overwritten only
 * where the import supplies a value. For persons whose name changed, their relation records are
 * copied with the new name and the current date in bsed, then saved through the same history call.
 * ImportPersonValid is registered as the validator for this operation.
 */
package kd.hr.haos.opplugin.web.custroleemp;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.CommonRepository;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.haos.business.domain.repository.custroleemp.CustRoleEmpRepository;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * 重新导入, 更新导入的非任职人员
 */
public class ImportUpdPersonOp extends HRDataBaseOp {

    private static final HRBaseServiceHelper OUTPERSON_Helper = new HRBaseServiceHelper("haos_outperson");
    private static final HRBaseServiceHelper CUSEMPPOSORGREL_HELPER = new HRBaseServiceHelper("haos_cusempposorgrel");

    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {
        // Rows that fail ImportPersonValid get error messages attached.
        evt.addValidator(new ImportPersonValid());
    }


    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if(dataEntities == null || dataEntities.length == 0){
            return;
        }
        List<DynamicObject> hisNeedEditDys = new ArrayList<>(dataEntities.length);

        List<DynamicObject> outPersonList = new ArrayList<>(dataEntities.length);
        Set<Long> outPersonIds = new HashSet<>(dataEntities.length);

        // Every row gets a history copy; only rows with datasource false go on to the
        // outside-person update.
        for(DynamicObject dy : dataEntities){
            boolean datasource = dy.getBoolean("datasource");
            if(!datasource){
                outPersonIds.add(dy.getLong("outperson.id"));
                outPersonList.add(dy);
            }

            //复制数据用于更新任职记录历史
            DynamicObject newDy = CUSEMPPOSORGREL_HELPER.generateEmptyDynamicObject();
            // The copy into an empty object means the history save works on separate objects
            // rather than the operation's own entities.
            HRDynamicObjectUtils.copy(dy, newDy);
            hisNeedEditDys.add(newDy);
        }

        if(!CollectionUtils.isEmpty(hisNeedEditDys)){
            CustRoleEmpRepository.getInstance().saveOrEditHisData(hisNeedEditDys.toArray(new DynamicObject[0]), "haos_cusempposorgrel");
        }
        //更新人员表
        if(outPersonIds.size()>0){
            List<DynamicObject> synUpdateNameList = new ArrayList<>(dataEntities.length);
            // If several rows reference the same outside person, the last row's values are used.
            Map<Long, DynamicObject> perIdPerMap = outPersonList.stream().collect(Collectors.toMap(dy -> dy.getLong("outperson.id"), dy -> dy, (oldVal, newVal) -> newVal));
            DynamicObject[] outPersons = OUTPERSON_Helper.loadDynamicObjectArray(outPersonIds.toArray());
            // If none of the referenced persons load, the person save and the name sync are both
            // skipped.
            if(outPersons == null || outPersons.length<=0){
                return;
            }
            for(DynamicObject outNewPer : outPersons){
                DynamicObject imDy = perIdPerMap.get(outNewPer.getLong("id"));
                // Gender is copied whenever it is set; the text fields below are copied only when
                // non-empty, so blank import cells keep existing values.
                if(imDy.get("gender")!=null){
                    outNewPer.set("gender",imDy.get("gender"));
                }
                if(HRStringUtils.isNotEmpty(imDy.getString("perdesc"))){
                    outNewPer.set("description",imDy.get("perdesc"));
                }
                String newName = imDy.getString("name");
                // Only an actual change of name queues the person for the relation-record sync.
                if(HRStringUtils.isNotEmpty(newName) && !newName.equals(outNewPer.getString("name"))){
                    outNewPer.set("name",newName);
                    //需要同步更新姓名的数据
                    synUpdateNameList.add(outNewPer);
                }
                if(HRStringUtils.isNotEmpty(imDy.getString("phone"))){
                    outNewPer.set("phone",imDy.get("phone"));
                }
            }

            // Persons are saved before the sync, which reads the new names from these objects.
            CommonRepository.saveDynamicObjects("haos_outperson", outPersons);

            if(!CollectionUtils.isEmpty(synUpdateNameList)){
                // Maps each renamed person id to its new name, for the relation query and the name
                // lookup below.
                Map<Long, String> outPerMap = synUpdateNameList.stream().collect(Collectors.toMap(val -> val.getLong("id"), val -> val.getString("name"), (K1, K2) -> K1));
                QFilter outPerFilter = new QFilter("outperson.id","in",outPerMap.keySet()).and(QFilterHelper.createValidHisCurrentDataFilter());
                DynamicObject[] cusempposorgrelDys = CommonRepository.queryDynamicObjects("haos_cusempposorgrel",""
                        ,"index",new QFilter[]{outPerFilter});
                if(cusempposorgrelDys != null && cusempposorgrelDys.length > 0){
                    List<DynamicObject> cusempposorgrelDyDys = new ArrayList<>(cusempposorgrelDys.length);
                    for(DynamicObject cusempposorgrelDy : cusempposorgrelDys){
                        DynamicObject newDy = CUSEMPPOSORGREL_HELPER.generateEmptyDynamicObject();
                        HRDynamicObjectUtils.copy(cusempposorgrelDy, newDy);
                        // Each copied relation record takes its person's new name and is stamped
                        // with the current date in bsed before the history save.
                        newDy.set("name",  outPerMap.get(cusempposorgrelDy.getLong("outperson.id")));
                        newDy.set("bsed",  new Date());
                        cusempposorgrelDyDys.add(newDy);
                    }
                    CustRoleEmpRepository.getInstance().saveOrEditHisData(cusempposorgrelDyDys.toArray(new DynamicObject[0]), "haos_cusempposorgrel");
                }


            }

        }


    }
}
