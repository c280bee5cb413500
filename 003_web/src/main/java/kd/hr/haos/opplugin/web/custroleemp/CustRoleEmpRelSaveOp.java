/*
 * Runs after the save transaction and writes the people and relation rows behind a batch of role
 * relations. Each entity that is not from a data source is linked to an outperson by its
 * outpernumber. That outperson is reused within the batch, built new, or updated from the form
 * fields. Each data-source entity instead takes the person of its depemp. Each entry row is then
 * turned into a relation of its own. New and changed outpersons are written before the relation
 * history is saved. When a stored outperson's name changes, its current relation rows are also
 * saved again with the new name.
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.CommonRepository;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.haos.business.domain.repository.custroleemp.CustRoleEmpRepository;
import kd.hr.haos.opplugin.web.custroleemp.util.CustRoleEmpHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/***
 * @Description: 组织关联角色（多项工作）-保存操作插件
 */
public class CustRoleEmpRelSaveOp extends HRDataBaseOp {

    private static Log LOGGER = LogFactory.getLog(CustRoleEmpRelSaveOp.class);

    /**
     * Used only by the name sync step; entry copies are built by the local helper, which targets
     * the same entity.
     */
    private static final HRBaseServiceHelper CUSEMPPOSORGREL_HELPER = new HRBaseServiceHelper("haos_cusempposorgrel");
    @Override
    public void onAddValidators(final AddValidatorsEventArgs evt) {
        evt.addValidator(new CustRoleEmpRelValid());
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
        HRBaseServiceHelper outperHelper = new HRBaseServiceHelper("haos_outperson");
        List<DynamicObject> outPerList = new ArrayList<>(dataEntities.length);
        List<DynamicObject> outPerUpdateList = new ArrayList<>(dataEntities.length);
        List<DynamicObject> synUpdateNameList = new ArrayList<>(dataEntities.length);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_cusempposorgrel");
        List<DynamicObject> hisDys = new ArrayList<>(dataEntities.length);

        // One id is reserved per entity, and ids[i] is used only when entity i needs a new
        // outperson.
        long[] ids = ORM.create().genLongIds("haos_outperson", dataEntities.length);
        Set<String> numbers = new HashSet<>(dataEntities.length);
        Map<String, DynamicObject> newOutPersonMap = new HashMap<>(dataEntities.length);
        // The numbers are gathered first so that one findOutPersonMap call serves the whole batch.
        for(DynamicObject dy : dataEntities){
            //非数据源引入
            if(!dy.getBoolean("datasource")) {
                numbers.add(dy.getString("outpernumber"));
            }
        }
        // Stays null when every entity comes from a data source; the lookups below check for null
        // before using it.
        Map<String, DynamicObject> outPersonMap = numbers.size() > 0 ? CustRoleEmpHelper.findOutPersonMap(numbers) : null;
        for(int i = 0; i < dataEntities.length; i++){
            DynamicObject dy = dataEntities[i];
            // Every entity gets businessstatus 1, whichever branch follows.
            dy.set("businessstatus", "1");

            if(!dy.getBoolean("datasource")) {
                String number = dy.getString("outpernumber");
                DynamicObject outPerDy = outPersonMap != null ? outPersonMap.get(number) : null;
                DynamicObject newOutPerDy = newOutPersonMap.get(number);
                // A person built earlier in this batch for the same outpernumber is reused. When no
                // outperson exists with this outpernumber, one is built. Its masterid is the same as
                // its new id, and it starts with enable "1" and status "C".
                if(newOutPerDy != null){
                    outPerDy = newOutPerDy;
                }else if(outPerDy == null){
                    outPerDy = outperHelper.generateEmptyDynamicObject();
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
                    newOutPersonMap.put(number, outPerDy);
                }else{
                    // Only a non-empty name that differs from the stored one counts as a rename,
                    // and only such outpersons are queued for the name sync below.
                    String name = dy.getString("name");
                    if(HRStringUtils.isNotEmpty(name) && !name.equals(outPerDy.getString("name"))){
                        outPerDy.set("name", dy.get("name"));
                        synUpdateNameList.add(outPerDy);
                    }
                    // Gender, phone and description are overwritten from the form every time, even
                    // when the form value is empty.
                    outPerDy.set("gender", dy.get("gender"));
                    outPerDy.set("phone", dy.get("phone"));
                    outPerDy.set("description", dy.get("perdesc"));
                    outPerUpdateList.add(outPerDy);
                }
                dy.set("outperson", outPerDy);
            }else{
                // Data-source entities get no outperson here.
                dy.set("person", dy.get("depemp.person"));
            }
            // Each entry row becomes its own relation. Rows 1 to n-1 go into fresh copies of the
            // entity, and row 0 is written into the entity itself. With three rows, two copies
            // plus the original reach hisDys.
            DynamicObjectCollection collection = dy.getDynamicObjectCollection("entryentity");
            // An entity with no entry rows is not added to hisDys, so the history save at the end
            // skips it.
            if(!CollectionUtils.isEmpty(collection)){
                int    size = collection.size();
                if(size != 1){
                    for(int j = 1; j < size; j++){
                        DynamicObject entity = collection.get(j);
                        DynamicObject newDy = helper.generateEmptyDynamicObject();
                        Set<String> ignoreKeys = new HashSet<>(4);
                        ignoreKeys.add("id");
                        // Only id is left out of the copy; every other header field is carried
                        // over before the entry row is applied.
                        HRDynamicObjectUtils.copy(dy, newDy, ignoreKeys);
                        newDy = CustRoleEmpRepository.getInstance().setCollDy(newDy, entity);
                        hisDys.add(newDy);
                    }
                }
                dy = CustRoleEmpRepository.getInstance().setCollDy(dy, collection.get(0));
                hisDys.add(dy);
            }
        }
        // New outpersons are inserted and existing ones updated before any relation history is
        // written.
        if(!CollectionUtils.isEmpty(outPerList)){
            CommonRepository.saveDynamicObjects("haos_outperson", outPerList.toArray(new DynamicObject[0]));
        }
        if(!CollectionUtils.isEmpty(outPerUpdateList)){
            CommonRepository.updateDynamicObjects("haos_outperson", outPerUpdateList.toArray(new DynamicObject[0]));
            if(!CollectionUtils.isEmpty(synUpdateNameList)){
                // Maps outperson id to its new name. If one outperson was queued twice, the first
                // entry is kept; both entries are the same instance, so they carry the same name.
                Map<Long, String> outPerMap = synUpdateNameList.stream().collect(Collectors.toMap(val -> val.getLong("id"), val -> val.getString("name"), (oldValue, newValue) -> oldValue));
                // Only current, valid history rows that belong to the renamed outpersons are
                // picked up.
                QFilter outPerFilter = new QFilter("outperson.id", QCP.in, outPerMap.keySet()).and(QFilterHelper.createValidHisCurrentDataFilter());
                DynamicObject[] cusempposorgrelDys = CommonRepository.queryDynamicObjects("haos_cusempposorgrel", "", "index", new QFilter[] {outPerFilter});
                if(cusempposorgrelDys != null && cusempposorgrelDys.length > 0){
                    List<DynamicObject> hisNeedEditDys = new ArrayList<>(cusempposorgrelDys.length);
                    for(DynamicObject cusempposorgrelDy : cusempposorgrelDys){
                        // Each stored row is copied into a fresh object that carries the new name
                        // and a bsed of the current time, and the copies are then saved through
                        // saveOrEditHisData.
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
        // The split relation rows are saved last, after the outperson writes and the name sync.
        if(!CollectionUtils.isEmpty(hisDys)){
            CustRoleEmpRepository.getInstance().saveOrEditHisData(hisDys.toArray(new DynamicObject[0]), "haos_cusempposorgrel");
        }
    }
}
