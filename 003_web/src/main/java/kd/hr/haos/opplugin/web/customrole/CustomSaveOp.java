/*
 * Saves custom roles and links each one to a haos_addhasrole record with the same number. Before
 * the transaction it looks up current, valid haos_addhasrole records that match the batch's
 * numbers and team type. It creates versioned copies of the roles that have no match and writes
 * the found or new id into each role's sourcetpl field. Inside the transaction it sets an unset or
 * zero index to 1. CustomRoleValid checks organisation state and permission for the save key.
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
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisOperateType;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * hr-haos-opplugin
 * <p>
 * 自定义角色-保存操作插件
 *
 */
public class CustomSaveOp extends HRDataBaseOp {

    private static Log LOGGER = LogFactory.getLog(CustomSaveOp.class);


    /**
     * A shared helper bound to the haos_addhasrole entity, used both for the lookup and for
     * creating empty records.
     */
    private static final HRBaseServiceHelper ADDHASROLE_HELPER =
            new HRBaseServiceHelper("haos_addhasrole");

    public CustomSaveOp() {
        super();
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {
        evt.addValidator(new CustomRoleValid());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        for (DynamicObject dy : dataEntities) {
            // A null index and a zero index both become 1; any other value is left unchanged.
            if (dy.get("index") == null || dy.getInt("index") == 0) {
                dy.set("index", 1);
            }
        }
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        DynamicObject[] dys = args.getDataEntities();
        if (dys == null || dys.length == 0) {
            LOGGER.warn("beforeExecuteOperationTransaction dys is empty");
            return;
        }
        List<DynamicObject> hisDys = new ArrayList<>(dys.length);
        List<String> numbers = Arrays.stream(dys)
                .map(val -> val.getString("number"))
                .collect(Collectors.toList());
        // The team type comes from the first role only, so matching and new records use that
        // single team type for every role in the batch.
        long teamTypeId = dys[0].getLong("orgteam.teamtype.id");
        QFilter qFilter = QFilterHelper.createValidHisCurrentDataFilter()
                .and("structtype.id", "=", teamTypeId)
                .and("number", "in", numbers);
        // key : number, value: id
        Map<String, Long> relateMap = new HashMap<>(dys.length);
        // If several stored records share a number, the later one in the result overwrites the
        // earlier one in relateMap.
        DynamicObject[] dysDb = ADDHASROLE_HELPER.query("number", new QFilter[]{qFilter});
        if (dysDb != null && dysDb.length > 0) {
            for (DynamicObject dy : dysDb) {
                relateMap.put(dy.getString("number"), dy.getLong("id"));
            }
        }
        for (DynamicObject dynamicObject : dys) {
            if (!relateMap.containsKey(dynamicObject.getString("number"))) {
                DynamicObject newDy = ADDHASROLE_HELPER.generateEmptyDynamicObject();
                // Skipping id, boid and iscurrentversion keeps the role's own identity and version
                // flag out of the new haos_addhasrole record.
                Set<String> ignoreKeys = new HashSet<>();
                ignoreKeys.add("id");
                ignoreKeys.add("boid");
                ignoreKeys.add("iscurrentversion");
                HRDynamicObjectUtils.copy(dynamicObject, newDy, ignoreKeys);
                // The new record takes the first role's team type and the current date as its bsed
                // value.
                newDy.set("structtype_id", teamTypeId);
                newDy.set("bsed", new Date());
                hisDys.add(newDy);
            }
        }
        if (hisDys.size() > 0) {
            DynamicObject[] dyArray = hisDys.toArray(new DynamicObject[0]);
            HisVersionParamBo hisVersionParamBo = new HisVersionParamBo();
            hisVersionParamBo.setOperateType(EnumHisOperateType.SAVE_VERSION.getType());
            hisVersionParamBo.setEntityNumber("haos_addhasrole");
            // The new records are saved as versioned data in one atomic call. Afterwards each new
            // object's id is read back into relateMap under its number.
            hisVersionParamBo.setAtomicTrans(true);
            hisVersionParamBo.setHisDyns(dyArray);
            HisModelController.getInstance().hisVersionChange(hisVersionParamBo);
            for (DynamicObject dy : hisDys) {
                relateMap.put(dy.getString("number"), dy.getLong("id"));
            }
        }
        for (DynamicObject dynamicObject : dys) {
            // Each role gets the id stored under its number: either the existing match or the
            // record just created for that number.
            dynamicObject.set("sourcetpl", relateMap.get(dynamicObject.getString("number")));
        }
    }

}
