/*
 * After staff role assignments are edited, rewrites the stored haos_cusempposorgrel history rows
 * so they line up with each edited record's entry rows. Records with datasource true are matched
 * by employee id and the others by external person id. Current, valid rows for those people are
 * loaded and narrowed to the organisation's structure project when one is found. buildHisData
 * pairs stored rows with entry rows by position and collects rows to edit, add and discard; the
 * repository discards before it saves. Finally the first record's external person details are
 * copied back to haos_outperson.
 */
package kd.hr.haos.opplugin.web.custroleemp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.CommonRepository;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.haos.business.domain.repository.custroleemp.CustRoleEmpRepository;
import kd.hr.haos.opplugin.web.customrole.CustomSaveOp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * hr-haos-opplugin
 * <p>
 * 人员信息角色，编辑保存插件
 *
 */
public class CustRoleEmpEditOp extends HRDataBaseOp {

    private static Log LOGGER = LogFactory.getLog(CustomSaveOp.class);

    public CustRoleEmpEditOp() {
        super();
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {
        evt.addValidator(new CustRoleEmpRelValid());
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
        // Two id sets are needed because the same relation entity is reached through different
        // fields for employees and for external persons.
        Set<Long> employIds = new HashSet<>(dataEntities.length);
        Set<Long> outPerIds = new HashSet<>(dataEntities.length);
        List<DynamicObject> hisNeedEditDys = new ArrayList<>();
        List<DynamicObject> hisNeedDiscardDys = new ArrayList<>();
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_cusempposorgrel");
        // Zero means no organisation has been found yet. The first record whose first entry row
        // has a non-zero enorgteam.id sets it, and later records are not consulted.
        long orgTeamId = 0;
        //获取人员Id
        for (DynamicObject dy : dataEntities) {
            if (Boolean.TRUE.equals(dy.getBoolean("datasource"))) {
                employIds.add(dy.getLong("depemp.employee.id"));
            } else {
                outPerIds.add(dy.getLong("outperson.id"));
            }
            if (orgTeamId == 0) {
                DynamicObjectCollection collection = dy.getDynamicObjectCollection("entryentity");
                if (!CollectionUtils.isEmpty(collection) && collection.get(0).getLong("enorgteam.id") != 0) {
                    orgTeamId = collection.get(0).getLong("enorgteam.id");
                }
            }
        }
        //构造过滤条件
        QFilter empFilter = new QFilter("depemp.employee.id", "in", employIds)
                .and(QFilterHelper.createValidHisCurrentDataFilter());
        QFilter outPerFilter = new QFilter("outperson.id", "in", outPerIds)
                .and(QFilterHelper.createValidHisCurrentDataFilter());
        if (orgTeamId != 0) {
            // Looks up the structure row of that organisation to get its structure project; only
            // the first returned row is used.
            DynamicObject[] orgTeams = CommonRepository.queryDynamicObjects("haos_customotstruct",
                    "structproject.id", new QFilter[]{
                            new QFilter("orgteam", "=", orgTeamId)
                                    .and(QFilterHelper.createValidHisCurrentDataFilter())});
            if (orgTeams != null && orgTeams.length > 0) {
                QFilter structProjectF = CustRoleEmpRepository.getInstance()
                        .getFilterByStructProject(orgTeams[0].getLong("structproject.id"), "orgteam.id");
                // Both queries get the same project filter on orgteam.id. Without an organisation
                // id, neither query is narrowed.
                empFilter.and(structProjectF);
                outPerFilter.and(structProjectF);
            }
        }
        // buildHisData pairs these rows with entry rows by their position in the returned array,
        // so the order coming back here decides which stored row each entry updates.
        DynamicObject[] empDys = CommonRepository.queryDynamicObjects("haos_cusempposorgrel",
                "", "index", new QFilter[]{empFilter});
        DynamicObject[] outPerDys = CommonRepository.queryDynamicObjects("haos_cusempposorgrel",
                "", "index", new QFilter[]{outPerFilter});
        if (empDys != null && empDys.length > 0) {
            buildHisData(dataEntities, hisNeedEditDys, hisNeedDiscardDys, helper, empDys,
                    "depemp.employee.id");
        }
        if (outPerDys != null && outPerDys.length > 0) {
            buildHisData(dataEntities, hisNeedEditDys, hisNeedDiscardDys, helper, outPerDys,
                    "outperson.id");
        }
        // Discards run before saves, and each step is skipped when its list is empty.
        if (!CollectionUtils.isEmpty(hisNeedDiscardDys)) {
            CustRoleEmpRepository.getInstance().discardBoData(
                    hisNeedDiscardDys.toArray(new DynamicObject[0]), "haos_cusempposorgrel");
        }
        if (!CollectionUtils.isEmpty(hisNeedEditDys)) {
            CustRoleEmpRepository.getInstance().saveOrEditHisData(
                    hisNeedEditDys.toArray(new DynamicObject[0]), "haos_cusempposorgrel");
        }
        // Only the first record is checked. When its datasource is false, that one external person
        // record is reloaded, overwritten with number, name, gender, phone and description from
        // the edited data, and saved.
        if (!dataEntities[0].getBoolean("datasource")) {
            QFilter filter = new QFilter("id", "=", dataEntities[0].getLong("outperson.id"));
            DynamicObject outNewPer = CommonRepository.queryDynamicObject("haos_outperson", "", new QFilter[]{filter});
            outNewPer.set("number", dataEntities[0].get("outpernumber"));
            outNewPer.set("name", dataEntities[0].get("name"));
            outNewPer.set("gender", dataEntities[0].get("gender"));
            outNewPer.set("phone", dataEntities[0].get("phone"));
            outNewPer.set("description", dataEntities[0].get("perdesc"));
            CommonRepository.saveDynamicObject("haos_outperson", outNewPer);
        }

    }

    /**
     * Groups stored rows by the person id named by key. For each edited record that has both
     * stored rows and a non-empty entry list, it pairs them by index. Shared positions are edited,
     * surplus stored rows are discarded and surplus entry rows become new rows. Example: three
     * stored rows and two entries edit rows 0 and 1 and discard row 2; one stored row and three
     * entries edit row 0 and add two new rows. A record with no stored rows or no entries adds
     * nothing to either list.
     */
    private void buildHisData(DynamicObject[] dataEntities, List<DynamicObject> hisNeedEditDys,
                              List<DynamicObject> hisNeedDiscardDys, HRBaseServiceHelper helper,
                              DynamicObject[] empDys, String key) {
        Map<Long, List<DynamicObject>> empIdAndEmpDy = Arrays.stream(empDys).collect(Collectors.groupingBy(emp -> emp.getLong(key)));
        for (DynamicObject dy : dataEntities) {
            Long empId = dy.getLong(key);
            if (empIdAndEmpDy.get(empId) != null) {
                DynamicObjectCollection collection = dy.getDynamicObjectCollection("entryentity");
                if (!CollectionUtils.isEmpty(collection)) {
                    List<DynamicObject> empList = empIdAndEmpDy.get(empId);
                    int collSize = collection.size();
                    int empSize = empList.size();
                    if (empSize > collSize) {
                        for (int i = 0; i < collSize; i++) {
                            editHisData(hisNeedEditDys, helper, collection, empList, i, dy);
                        }
                        for (int i = collSize; i < empSize; i++) {
                            DynamicObject empTmpDy = empList.get(i);
                            hisNeedDiscardDys.add(empTmpDy);
                        }
                    } else if (empSize == collSize) {
                        for (int i = 0; i < collSize; i++) {
                            editHisData(hisNeedEditDys, helper, collection, empList, i, dy);
                        }
                    } else if (empSize < collSize) {
                        for (int i = 0; i < empSize; i++) {
                            editHisData(hisNeedEditDys, helper, collection, empList, i, dy);
                        }
                        for (int i = empSize; i < collSize; i++) {
                            // Each new row is filled first from the edited record through
                            // setCustRelDy, then from the unmatched entry row through setCollDy.
                            DynamicObject newDy = helper.generateEmptyDynamicObject();
                            CustRoleEmpRepository.getInstance().setCustRelDy(dy, newDy);
                            DynamicObject collDy = collection.get(i);
                            newDy = CustRoleEmpRepository.getInstance().setCollDy(newDy, collDy);
                            hisNeedEditDys.add(newDy);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds one edited row. A fresh object receives every field of the stored row at position i,
     * because copy is called without an ignore set. It is then updated from the edited record
     * through setCustRelDyName and from entry row i through setCollDy.
     */
    private void editHisData(List<DynamicObject> hisNeedEditDys, HRBaseServiceHelper helper,
                             DynamicObjectCollection collection, List<DynamicObject> empList,
                             int i, DynamicObject sourceDy) {
        DynamicObject empTmpDy = empList.get(i);
        DynamicObject collDy = collection.get(i);
        DynamicObject newDy = helper.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(empTmpDy, newDy);
        newDy = CustRoleEmpRepository.getInstance().setCustRelDyName(sourceDy, newDy);
        newDy = CustRoleEmpRepository.getInstance().setCollDy(newDy, collDy);
        hisNeedEditDys.add(newDy);
    }
}
