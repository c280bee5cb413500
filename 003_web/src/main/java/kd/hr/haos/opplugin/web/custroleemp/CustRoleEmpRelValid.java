/*
 * Rejects role relation saves in two cases: an entry row repeats an org team and role for the same
 * person, or a row ends before it starts. Only the btnsave and his_rolemodify operations are
 * checked. A batch whose first entity is not from a data source is checked by outpernumber against
 * outperson relations. Any other batch is checked by employee against depemp relations. Each path
 * also looks for a matching current, valid haos_cusempposorgrel row, except under his_rolemodify.
 * Every error is attached to the entity it was found on.
 */
package kd.hr.haos.opplugin.web.custroleemp;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.CommonRepository;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.haos.opplugin.web.custroleemp.util.CustRoleEmpHelper;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

public class CustRoleEmpRelValid extends HRDataBaseValidator {
    private static Log LOGGER = LogFactory.getLog(CustRoleEmpRelValid.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        if(Objects.isNull(dataEntities) || dataEntities.length == 0){
            return;
        }
        String operateKey = this.getOperateKey();
        // Any other operation key passes with no checks.
        switch (operateKey) {
            case "btnsave":
            case "his_rolemodify":
                //分录不能出现组织 角色重复
                checkSameData(dataEntities, operateKey);
                //日期比较
                checkDateValue(dataEntities);
                break;
            default:
                break;
        }
    }

    /**
     * Adds one error per entry row whose enstartdate is after its ensysenddate. Equal dates pass,
     * and rows missing either date are skipped.
     */
    private void checkDateValue(ExtendedDataEntity[] dataEntities){
        for(ExtendedDataEntity dataEntity: dataEntities){
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            DynamicObjectCollection dys = dynamicObject.getDynamicObjectCollection("entryentity");
            if (dys != null) {
                for(DynamicObject dy: dys){
                    Date startDate = dy.getDate("enstartdate");
                    Date endDate = dy.getDate("ensysenddate");
                    if(startDate != null && endDate != null && startDate.after(endDate)){
                        String errorMsg = ResManager.loadKDString("任职结束日期不能小于任职开始日期。",
                            "CustRoleEmpRelValid_0", "hrmp-haos-opplugin", new Object[0]);
                        this.addErrorMessage(dataEntity, errorMsg);
                    }
                }
            }

        }
    }

    /***
     * 校验分录的数据除去日期外是否重复
     * @param dataEntities
     * @param opKey
     */
    private void checkSameData(ExtendedDataEntity[] dataEntities, String opKey){
        // The path is chosen from the first entity alone, so a batch that mixes both kinds is
        // checked wholly by the kind that comes first.
        if(!dataEntities[0].getDataEntity().getBoolean("datasource")) {
            checkOutPersonSameData(dataEntities, opKey);
            return;
        }
        // ids spans the whole batch. A repeated employee, org team and role is reported even
        // when it sits in a different entity. employIds holds only the current entity's employee.
        Set<String> ids = new HashSet<>(dataEntities.length);
        Set<Long> employIds = new HashSet<>(dataEntities.length);

        for(ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObjectCollection collection = data.getDynamicObjectCollection("entryentity");
            // An empty entry list ends validation for this entity only.
            if(CollectionUtils.isEmpty(collection)){
                //分录为空，跳过
                continue;
            }
            employIds.clear();
            // addId below keeps a null or zero employee out of employIds, which turns off the
            // stored-data check for this entity.
            Long employId = data.getLong("depemp.employee.id");
            for(DynamicObject dy : collection){
                Long orgTeamId = dy.getLong("enorgteam.id");
                Long roleId = dy.getLong("encustomorole.id");
                // Example: employee 10, org team 20 and role 30 give the key 10-20-30. A second
                // row with those three ids, here or in a later entity, is reported.
                String id = employId + "-" + orgTeamId + "-" + roleId;
                if (ids.contains(id)) {
                    String errorMsg = ResManager.loadKDString("分录存在相同的组织和角色数据，请修改。",
                        "CustomRoleNameValid_2", "hrmp-haos-opplugin", new Object[0]);
                    this.addErrorMessage(dataEntity, errorMsg);
                    // Stops scanning this entity's rows after the first repeat; the stored-data
                    // query below still runs for it.
                    break;
                }
                ids.add(id);
                addId(employIds, employId);
            }
            // Rows already stored are not checked for his_rolemodify. Each row is matched on its
            // own, together with the employee of this entity.
            if (!CollectionUtils.isEmpty(employIds) && !"his_rolemodify".equals(opKey) && data.getBoolean("datasource")) {
                // Stored relations are queried one entry row at a time. The first hit adds an
                // error and ends the scan for this entity.
                for (DynamicObject dy : collection) {
                    QFilter filter = new QFilter("customorole.id", QCP.equals, dy.getLong("encustomorole.id"))
                        .and("orgteam.id", QCP.equals, dy.getLong("enorgteam.id"))
                        .and("depemp.employee.id", QCP.in, employIds).and(QFilterHelper.createValidHisCurrentDataFilter());
                    DynamicObject empRoleDy = CommonRepository.queryDynamicObject("haos_cusempposorgrel", "customorole,depemp", new QFilter[]{filter});
                    if (empRoleDy != null) {
                        String roleName = empRoleDy.getString("customorole.name");
                        String as = ResManager.loadKDString("担任",
                            "CustomRoleNameValid_6", "hrmp-haos-opplugin", new Object[0]);
                        // The %s of the loaded template receives the stored person's name, the 担任
                        // text and the stored role name, joined together.
                        String errorMsg = String.format(
                            ResManager.loadKDString("%s已存在，请修改。",
                                "CustomRoleNameValid_3", "hrmp-haos-opplugin", new Object[0]),
                            empRoleDy.get("depemp.person.name") + as + roleName);
                        this.addErrorMessage(dataEntity, errorMsg);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Keeps null and zero out of the set, so they never reach the IN filters built from these
     * sets.
     */
    private void addId(Set<Long> idSet, Long id){
        if(id != null && id != 0L){
            idSet.add(id);
        }
    }

    /**
     * 非数据源时判断
     * @param dataEntities
     * @param opKey
     */
    private void checkOutPersonSameData(ExtendedDataEntity[] dataEntities, String opKey){
        // uniqStrs spans the whole batch. The other three sets are cleared for each entity and
        // describe only that entity's rows.
        Set<String> uniqStrs = new HashSet<>(dataEntities.length);
        Set<Long> orgTeamIds = new HashSet<>(dataEntities.length);
        Set<Long> roleIds = new HashSet<>(dataEntities.length);
        Set<String> numbers = new HashSet<>(dataEntities.length);
        for(ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObjectCollection collection = data.getDynamicObjectCollection("entryentity");
            if(CollectionUtils.isEmpty(collection)){
                //分录为空，跳过
                continue;
            }
            numbers.clear();
            orgTeamIds.clear();
            roleIds.clear();
            String number = data.getString("outpernumber");
            for(DynamicObject dy : collection){
                Long orgTeamId = dy.getLong("enorgteam.id");
                Long roleId = dy.getLong("encustomorole.id");

                // Example: number N1 with org team 20 and role 30 gives N1-20-30. Set.add returns
                // false for a key already seen, which marks the repeat.
                String id = number + "-" + orgTeamId + "-" + roleId;
                if (!uniqStrs.add(id)) {
                    String errorMsg = ResManager.loadKDString("分录存在相同的组织和角色数据，请修改。",
                        "CustomRoleNameValid_2", "hrmp-haos-opplugin", new Object[0]);
                    this.addErrorMessage(dataEntity, errorMsg);
                    // After a repeat, orgTeamIds and roleIds hold only the rows before it, and the
                    // stored-data check below uses just those.
                    break;
                }
                addId(orgTeamIds, orgTeamId);
                addId(roleIds, roleId);
            }
            // numbers holds only this entity's outperson.
            numbers.add(number);

            if(!"his_rolemodify".equals(opKey)){
                // Looks up the stored outperson for this entity's number only.
                DynamicObject[] outPersonDys = CustRoleEmpHelper.findOutPerson(numbers);
                if(outPersonDys == null || outPersonDys.length == 0){
                    // When none of the numbers has an outperson record yet, no stored relation can
                    // exist. Validation moves on to the next entity.
                    continue;
                }
                Set<Long> ids = Arrays.stream(outPersonDys).map(val -> val.getLong("id")).collect(Collectors.toSet());
                // Roles and org teams are matched as two separate IN sets against any of the found
                // outpersons, and only current, valid rows count.
                QFilter filter = new QFilter("customorole.id", QCP.in, roleIds).and("orgteam.id", QCP.in, orgTeamIds)
                    .and("outperson.id", QCP.in, ids).and(QFilterHelper
                        .createValidHisCurrentDataFilter());
                // queryDynamicObject returns a single row here. So at most one stored-match error
                // is added per entity, and it names the outperson and the stored role.
                DynamicObject empRoleDy = CommonRepository.queryDynamicObject("haos_cusempposorgrel", "customorole,outperson", new QFilter[]{filter});
                if (empRoleDy != null) {
                    String roleName = empRoleDy.getString("customorole.name");
                    String as = ResManager.loadKDString("担任",
                        "CustomRoleNameValid_6", "hrmp-haos-opplugin", new Object[0]);
                    String errorMsg = String.format(
                        ResManager.loadKDString("%s已存在，请修改。",
                            "CustomRoleNameValid_3", "hrmp-haos-opplugin", new Object[0]),
                        empRoleDy.get("outperson.name") + as + roleName);
                    this.addErrorMessage(dataEntity, errorMsg);
                }
            }
        }
    }
}
