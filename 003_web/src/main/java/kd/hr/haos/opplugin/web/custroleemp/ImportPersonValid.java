/*
 * Validates imported rows that assign people to custom roles in org teams, and adds an error
 * message to each row that fails. Every row's dates are checked first. The datasource flag of the
 * first row then picks one branch for the whole batch. Employed persons are checked for a
 * role-to-org match and for business status, then compared with existing haos_cusempposorgrel
 * records. Outside persons are found by number, or by id on the import_updperson operation, and
 * checked the same way. Both branches get the role-to-org map from findRoleOrgMap and find
 * duplicates by a joined person, org team and role key.
 */
package kd.hr.haos.opplugin.web.custroleemp;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.CommonRepository;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.haos.opplugin.web.custroleemp.util.CustRoleEmpHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

public class ImportPersonValid extends HRDataBaseValidator {

    private static Log LOGGER = LogFactory.getLog(CustRoleEmpRelValid.class);

    /**
     * Columns read from existing relation records in the employed-person branch; the duplicate key
     * is built from depemp.employee.id, orgteam.id and customorole.id.
     */
    private static final String SELPROP = "depemp.id,depemp.employee.id,orgteam.id,customorole.id,name";

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // Runs before the branch, so date errors are reported for both kinds of person.
        checkDateValue(dataEntities);
        // Only the first row's flag is read, so the batch is treated as all employed persons
        // (true) or all outside persons (false).
        boolean dataSouDE = dataEntities[0].getDataEntity().getBoolean("datasource");
        if (dataSouDE) {
            // 任职人员
            // 查询角色上对应的组织
            Map<Long, Long> roleOrgMap = findRoleOrgMap(dataEntities);
            Set<Long> employIds = new HashSet<>(dataEntities.length);
            Set<Long> orgTeamIds = new HashSet<>(dataEntities.length);
            Set<Long> roleIds = new HashSet<>(dataEntities.length);
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject dy = dataEntity.getDataEntity();

                Long orgTeamId = dy.getLong("orgteam.id");
                Long roleId = dy.getLong("customorole.id");
                // A row fails when its role has no mapped org team or is mapped to a different
                // one, e.g. role 300 mapped to org team 200 on a row with org team 201.
                Long orgT = roleOrgMap.get(roleId);
                if (orgT == null || !orgT.equals(orgTeamId)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("角色不在该组织下。", "ImportPersonValid_2", "hrmp-haos-opplugin",
                            new Object[0]));
                }

                // 人员业务状态无效
                if (!"1".equals(dy.getString("depemp.businessstatus"))) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("该人员业务状态已经失效。", "ImportPersonValid_3", "hrmp-haos-opplugin",
                            new Object[0]));
                }

                Long employId = dy.getLong("depemp.id");
                // Null and zero ids are skipped, so empty references never enter the IN filters
                // below.
                addId(employIds,employId);
                addId(orgTeamIds,orgTeamId);
                addId(roleIds,roleId);
            }

            // 验证人员角色重复导入
            if(!CollectionUtils.isEmpty(employIds)){
                QFilter filter = new QFilter("customorole.id", "in", roleIds).and("orgteam.id", "in", orgTeamIds).and(
                        "depemp.id", "in", employIds).and(QFilterHelper.createValidHisCurrentDataFilter());
                DynamicObject[] empRoleDys = CommonRepository.queryDynamicObjects("haos_cusempposorgrel", SELPROP, new QFilter[]{filter});
                // With no existing records, no row can be a duplicate, so validation ends here.
                if(empRoleDys == null || empRoleDys.length == 0){
                    return;
                }

                // The key joins the three ids with no separator, e.g. employee 100, org team 200
                // and role 300 give "100200300"; when two records share a key, the later one is
                // kept.
                Map<String, DynamicObject> empDyMap = Arrays.stream(empRoleDys).collect(
                        Collectors.toMap(dy -> dy.getString("depemp.employee.id") + dy.getString("orgteam.id")+dy.getString("customorole.id"), dy -> dy,(oldVal,newVal) -> newVal));
                checkSameData(dataEntities,empDyMap);
            }


        } else {
            // 非任职人员
            checkOutPerson(dataEntities);
        }
    }


    private void checkDateValue(ExtendedDataEntity[] dataEntities){
        for(ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject dy = dataEntity.getDataEntity();

            Date startDate = dy.getDate("startdate");
            Date endDate = dy.getDate("sysenddate");
            // Checked only when both dates are set; equal dates pass because after is strict.
            if(startDate != null && endDate != null && startDate.after(endDate)){
                String errorMsg = ResManager.loadKDString("任职结束日期不能小于任职开始日期。", "CustRoleEmpRelValid_0",
                        "hrmp-haos-opplugin", new Object[0]);
                this.addErrorMessage(dataEntity, errorMsg);
            }
        }
    }

    private void checkOutPerson(ExtendedDataEntity[] dataEntities){
        Set<String> numbers = new HashSet<>(dataEntities.length);
        Set<Long> orgTeamIds = new HashSet<>(dataEntities.length);
        Set<Long> roleIds = new HashSet<>(dataEntities.length);
        Map<Long, Long> roleOrgMap = findRoleOrgMap(dataEntities);
        Set<Long> outPersonIds = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dy = dataEntity.getDataEntity();
            //重新导入
            if("import_updperson".equals(this.getOperateKey())){
                outPersonIds.add(dy.getLong("outperson.id"));
            }else {
                String number = dy.getString("outpernumber");
                if(HRStringUtils.isEmpty(number)){
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("人员ID不能为空。","ImportPersonValid_0", "hrmp-haos-opplugin",
                            new Object[0]));
                    // A row with no number skips the role-org check and adds nothing to the filter
                    // sets.
                    continue;
                }
                numbers.add(number);
            }
            Long orgTeamId = dy.getLong("orgteam.id");
            Long roleId = dy.getLong("customorole.id");
            Long orgT = roleOrgMap.get(roleId);
            if (orgT == null || !orgT.equals(orgTeamId)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("角色不在该组织下。", "ImportPersonValid_2", "hrmp-haos-opplugin",
                        new Object[0]));
            }else {
                // Only rows that pass the role-org check add ids, so the duplicate query covers
                // only roles placed in the right org team.
                addId(orgTeamIds,orgTeamId);
                addId(roleIds,roleId);
            }


        }

        // 验证人员角色重复导入
        if(!CollectionUtils.isEmpty(numbers)){
            // Matches outside persons by number, with enable "1" and status "C"; if none match,
            // the whole duplicate check is skipped.
            QFilter outFilter = new QFilter("number", "in",numbers).and("enable","=","1").and("status","=","C");
            DynamicObject[] outPersonDys = CommonRepository.queryDynamicObjects("haos_outperson", "name,phone", new QFilter[]{outFilter});
            if(outPersonDys == null || outPersonDys.length == 0){
                return;
            }
            // Replaces the id set with the ids of the persons found, for the relation query below.
            outPersonIds = Arrays.stream(outPersonDys).map(
                    val -> val.getLong("id")).collect(Collectors.toSet());

        }

        QFilter filter = new QFilter("customorole.id", "in", roleIds).and("orgteam.id", "in", orgTeamIds).and(
                "outperson.id", "in", outPersonIds).and(QFilterHelper.createValidHisCurrentDataFilter());
        DynamicObject[] empRoleDys = CommonRepository.queryDynamicObjects("haos_cusempposorgrel","outperson,customorole,orgteam", new QFilter[]{filter});
        if(empRoleDys == null || empRoleDys.length == 0){
            return;
        }
        // Existing records are keyed by outperson number, org team id and role id, matching the
        // key built from each row's outpernumber below; for duplicate keys the later record wins.
        Map<String, DynamicObject> empDyMap = Arrays.stream(empRoleDys).collect(
                Collectors.toMap(dy -> dy.getString("outperson.number") + dy.getString("orgteam.id")+dy.getString("customorole.id"), dy -> dy,(oldVal,newVal) -> newVal));


        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dy = dataEntity.getDataEntity();
            String number = dy.getString("outpernumber");
            String key = dy.getString("outpernumber") + dy.getString("orgteam.id")+dy.getString("customorole.id");
            // A match with a different id is a duplicate; a row that matches its own stored
            // record, as on re-import, passes.
            if(empDyMap.get(key) != null && empDyMap.get(key).getLong("id")!=dy.getLong("id")){
                String roleName = dy.getString("customorole.name");
                String as = ResManager.loadKDString("担任", "CustomRoleNameValid_6",
                        "hrmp-haos-opplugin", new Object[0]);
                // The message joins the person number, a localized connector word and the role
                // name into the "already exists" template.
                String errorMsg = String.format(ResManager.loadKDString("%s已存在，请修改。", "CustomRoleNameValid_3",
                        "hrmp-haos-opplugin", new Object[0]), number+as+roleName);
                this.addErrorMessage(dataEntity, errorMsg);
            }
        }


    }



    /**
     * Flags each row whose key matches an existing record with another id, naming the person by
     * depemp.person.name together with the role.
     */
    private void checkSameData(ExtendedDataEntity[] dataEntities,Map<String, DynamicObject> empDyMap){
        // 验证重复的
        for(ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject dy = dataEntity.getDataEntity();
            String key = dy.getString("depemp.employee.id") + dy.getString("orgteam.id")+dy.getString("customorole.id");
            if(empDyMap.get(key) != null && empDyMap.get(key).getLong("id")!=dy.getLong("id")){
                String roleName = dy.getString("customorole.name");
                String as = ResManager.loadKDString("担任", "CustomRoleNameValid_6",
                        "hrmp-haos-opplugin", new Object[0]);
                String errorMsg = String.format(ResManager.loadKDString("%s已存在，请修改。", "CustomRoleNameValid_3",
                        "hrmp-haos-opplugin", new Object[0]), dy.get("depemp.person.name")+as+roleName);
                this.addErrorMessage(dataEntity, errorMsg);
            }
        }
    }

    /**
     * 查询角色与组织的对应
     */
    private Map<Long, Long> findRoleOrgMap(ExtendedDataEntity[] dataEntities){
        // Every row's role id is added without the null/zero filtering of addId, and the lookup is
        // passed to CustRoleEmpHelper.
        Set<Long> roleIds = new HashSet<>(dataEntities.length);
        for(ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject dy = dataEntity.getDataEntity();
            roleIds.add(dy.getLong("customorole.id"));
        }
        return CustRoleEmpHelper.findRoleOrgMap(roleIds);
    }

    private void addId(Set<Long> idSet, Long id){
        if(id != null && id!=0){
            idSet.add(id);
        }
    }
}
