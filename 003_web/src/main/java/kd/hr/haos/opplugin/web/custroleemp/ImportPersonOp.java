/*
 * Runs after an import transaction and completes the imported role relations. Each entity that is
 * not from a data source is linked to an outperson, default index and sysenddate values are filled
 * in, and every entity is saved through the relation history service. Outpersons are found by
 * outpernumber in one query, reused within the batch, built new when missing, or updated from the
 * imported fields. Renamed outpersons get new relation history rows carrying the new name. Each
 * imported entity is saved as one relation, and its entry rows are not read.
 */
package kd.hr.haos.opplugin.web.custroleemp;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.CommonRepository;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.haos.business.domain.repository.custroleemp.CustRoleEmpRepository;
import kd.hr.haos.opplugin.web.custroleemp.util.CustRoleEmpHelper;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/***
 * @Description: 组织关联角色（多项工作）- 引入操作插件
 */
public class ImportPersonOp extends HRDataBaseOp {

    private static final HRBaseServiceHelper  OUTPER_HELPER = new HRBaseServiceHelper("haos_outperson");
    private static final HRBaseServiceHelper CUSEMPPOSORGREL_HELPER = new HRBaseServiceHelper("haos_cusempposorgrel");

    @Override
    public void onAddValidators(final AddValidatorsEventArgs evt) {
        evt.addValidator(new ImportPersonValid());
    }

    /**
     * 保存后事件
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if(dataEntities == null || dataEntities.length == 0){
            return;
        }
        // Numbers are gathered first so that the outpersons of the whole batch come from a single
        // findOutPersonMap call.
        Set<String> numbers = new HashSet<>(dataEntities.length);
        for(DynamicObject dy : dataEntities){
            if(!dy.getBoolean("datasource")){
                numbers.add(dy.getString("outpernumber"));
            }
        }
        Map<String, DynamicObject> outPersonMap = numbers.size() > 0 ? CustRoleEmpHelper.findOutPersonMap(numbers) : null;
        List<DynamicObject> outPerList = new ArrayList<>(dataEntities.length);
        List<DynamicObject> outPerUpdateList = new ArrayList<>(dataEntities.length);
        List<DynamicObject> synUpdateNameList = new ArrayList<>(dataEntities.length);
        Map<String, DynamicObject> newOutPerMap = new HashMap<>(dataEntities.length);
        // ids[i] belongs to entity i and is used only when that entity needs a new outperson.
        long[] ids = ORM.create().genLongIds("haos_outperson", dataEntities.length);
        for(int i = 0; i < dataEntities.length; i++){
            DynamicObject dy = dataEntities[i];
            dy.set("businessstatus", "1");

            if(!dy.getBoolean("datasource")){
                String number = dy.getString("outpernumber");
                DynamicObject outPerDy = outPersonMap != null ? outPersonMap.get(number) : null;
                // A stored outperson wins. Otherwise one built earlier in this batch for the same
                // number is reused, so two imported rows with one new number share one outperson.
                if(outPerDy == null && newOutPerMap.containsKey(number)){
                    outPerDy = newOutPerMap.get(number);
                }else if(outPerDy == null){
                    // A new outperson takes the reserved id as both id and masterid, starts with
                    // enable 1 and status C, and records the current user as creator.
                    outPerDy = OUTPER_HELPER.generateEmptyDynamicObject();
                    outPerDy.set("id", ids[i]);
                    outPerDy.set("masterid", ids[i]);
                    outPerDy.set("number", dy.get("outpernumber"));
                    outPerDy.set("name", dy.get("name"));
                    outPerDy.set("gender", dy.get("gender"));
                    outPerDy.set("phone", dy.get("phone"));
                    outPerDy.set("enable", "1");
                    outPerDy.set("status", "C");
                    outPerDy.set("description", dy.get("perdesc"));
                    outPerDy.set("creator", RequestContext.get().getCurrUserId());
                    outPerList.add(outPerDy);
                    newOutPerMap.put(number, outPerDy);
                }else{
                    // An existing outperson is renamed only when the name is non-empty and
                    // different, and only then is it queued for the name sync. Gender, phone and
                    // description are overwritten every time.
                    String name = dy.getString("name");
                    if(HRStringUtils.isNotEmpty(name) && !name.equals(outPerDy.getString("name"))){
                        outPerDy.set("name", dy.get("name"));
                        synUpdateNameList.add(outPerDy);
                    }
                    outPerDy.set("gender", dy.get("gender"));
                    outPerDy.set("phone", dy.get("phone"));
                    outPerDy.set("description", dy.get("perdesc"));
                    outPerUpdateList.add(outPerDy);
                }
                // Data-source entities keep whatever person they were imported with; nothing is
                // set on them here.
                dy.set("outperson", outPerDy);
            }
            // An index of zero or below becomes 1.
            if(dy.getInt("index") <= 0){
                dy.set("index", 1);
            }
            // A missing sysenddate is filled from getDate2999.
            if(dy.getDate("sysenddate") == null){
                dy.set("sysenddate", HisEffDateCommonService.getInstance().getDate2999(null));
            }
        }
        // Outpersons are inserted and updated before any relation history is saved.
        if(!CollectionUtils.isEmpty(outPerList)){
            CommonRepository.saveDynamicObjects("haos_outperson", outPerList.toArray(new DynamicObject[0]));
        }
        if(!CollectionUtils.isEmpty(outPerUpdateList)){
            CommonRepository.updateDynamicObjects("haos_outperson", outPerUpdateList.toArray(new DynamicObject[0]));
            if(!CollectionUtils.isEmpty(synUpdateNameList)){
                // Maps id to name for the renamed outpersons. A repeated id keeps its first value,
                // which is the same instance's name.
                Map<Long, String> outPerMap = synUpdateNameList.stream().collect(Collectors.toMap(val -> val.getLong("id"), val -> val.getString("name"), (oldValue, newValue) -> oldValue));
                QFilter outPerFilter = new QFilter("outperson.id", QCP.in, outPerMap.keySet()).and(QFilterHelper.createValidHisCurrentDataFilter());
                DynamicObject[] cusempposorgrelDys = CommonRepository.queryDynamicObjects("haos_cusempposorgrel", "", "index", new QFilter[] {outPerFilter});
                if(cusempposorgrelDys != null && cusempposorgrelDys.length > 0){
                    List<DynamicObject> hisNeedEditDys = new ArrayList<>(cusempposorgrelDys.length);
                    for(DynamicObject cusempposorgrelDy : cusempposorgrelDys){
                        // Each matching current row is copied into a fresh object with the new
                        // name and a bsed of now. All the copies then go through saveOrEditHisData
                        // together.
                        DynamicObject newDy = CUSEMPPOSORGREL_HELPER.generateEmptyDynamicObject();
                        HRDynamicObjectUtils.copy(cusempposorgrelDy, newDy);
                        newDy.set("name", outPerMap.get(cusempposorgrelDy.getLong("outperson.id")));
                        newDy.set("bsed", new Date());
                        hisNeedEditDys.add(newDy);
                    }
                    CustRoleEmpRepository.getInstance().saveOrEditHisData(hisNeedEditDys.toArray(new DynamicObject[0]), "haos_cusempposorgrel");
                }
            }
        }

        // Every imported entity is saved here, whether or not it was linked to an outperson.
        CustRoleEmpRepository.getInstance().saveOrEditHisData(dataEntities, "haos_cusempposorgrel");
    }

}
