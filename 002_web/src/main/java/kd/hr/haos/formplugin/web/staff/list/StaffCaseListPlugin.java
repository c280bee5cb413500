/*
 * Keeps the integration case records' employment and company fields in step with HR person data.
 * Before the form opens and before every operation, it loads every staff case and asks the hrpi
 * person service for each person's full-time ("1010_S") employment. It then asks the depemp
 * service for the org relation of those employments. Finally it writes the employment id into
 * "personnel" and the company id into "adminorg", and saves all records. The list is sorted newest
 * first by creation time.
 */
package kd.hr.haos.formplugin.web.staff.list;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.hr.haos.business.domain.repository.staff.StaffCaseRepository;
import kd.hr.haos.common.constants.staff.StaffCaseConstants;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 整合案例列表插件
 */
public class StaffCaseListPlugin extends HRDataBaseList implements StaffCaseConstants {

    /**
     * 人员类别：全职
     */
    String FULL_TIME_NUMBER = "1010_S";

    @Override
    public void setFilter(SetFilterEvent e) {
        // Sets only the sort order, newest created first, and adds no filter.
        e.setOrderBy("createtime desc");
    }

    private List<Map<String, Object>> getPersonData(List<Long> personIdList) {
        // Remote call to hrpi's IHRPIPersonService.listEmpposorgrels with the full-time category
        // number and the person ids. Each returned map is read for "person_id" and "depemp_id".
        List<Map<String, Object>> rtnList = (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService(
                "hrpi",
                "IHRPIPersonService",
                "listEmpposorgrels",
                new Object[]{
                        FULL_TIME_NUMBER,
                        personIdList
                }
        );

        return rtnList;
    }

    public List<DynamicObject> getEmpOrgRelDyn(List<Long> depEmpIdList) {
        // Remote call to hrpi's IHRPIDepempService.listEmpOrgrelDys. Each returned object is read
        // for "depemp_id" and "company.id".
        List<DynamicObject> rtnList = (List<DynamicObject>) HRMServiceHelper.invokeHRMPService(
                "hrpi",
                "IHRPIDepempService",
                "listEmpOrgrelDys",
                new Object[]{
                        depEmpIdList
                }
        );

        return rtnList;
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Runs the full sync before the form opens and does not call the base preOpenForm.
        updateDepEmpAndCompany();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Every operation reloads and saves all case records before it runs.
        updateDepEmpAndCompany();
    }

    /**
     * 更新字段‘任职经历’和‘核算主体’的值
     */
    private void updateDepEmpAndCompany() {

        // Loads every case record with no filter, so the cost grows with the total number of
        // cases.
        DynamicObject[] allStaffCaseDyns = StaffCaseRepository.getInstance().queryAllDyns();

        // 根据人员id获取任职经历id
        List<Long> personIdList = Arrays.stream(allStaffCaseDyns)
                .map((dyn) -> dyn.getLong("person.id"))
                .collect(Collectors.toList());

        List<Map<String, Object>> personDataList = getPersonData(personIdList);

        // person_id is parsed from its string form and depemp_id must already be a Long. When a
        // person appears twice, the later entry wins.
        Map<Long/*容器id：人员id*/, Long/*容器id：任职经历id*/> personIdVsDepEmpIdMap = personDataList.stream()
                .collect(Collectors.toMap(
                        (map) -> Long.valueOf(map.get("person_id").toString()),
                        (map) -> (Long)map.get("depemp_id"),
                        (v1, v2) -> v2)
                );

        // 根据任职经历id获取核算主体id
        List<Long> depEmpIdList = Lists.newArrayListWithExpectedSize(allStaffCaseDyns.length);
        // Ids are added in record order. A person with no employment in the map adds null.
        Arrays.stream(allStaffCaseDyns).forEach(
                (StaffCaseDyn) -> {
                    long personId = StaffCaseDyn.getLong("person.id");
                    Long depEmpId = personIdVsDepEmpIdMap.get(personId);
                    depEmpIdList.add(depEmpId);
                }
        );

        List<DynamicObject> depEmpOrgRelDynList = getEmpOrgRelDyn(depEmpIdList);

        // No merge function is given, so a depemp_id that appears twice makes toMap throw
        // IllegalStateException.
        Map<Long/*容器id：任职经历id*/, Long/*容器id：核算主体id*/> depEmpIdVsCompanyIdMap = depEmpOrgRelDynList.stream()
                .collect(Collectors.toMap(
                        (dyn) -> dyn.getLong("depemp_id"),
                        (dyn) -> dyn.getLong("company.id")
                        )
                );

        for (DynamicObject staffCaseDyn : allStaffCaseDyns) {

            long personId = staffCaseDyn.getLong("person.id");

            Long depEmpId = personIdVsDepEmpIdMap.get(personId);
            // Records with no employment id, or an id of 0, are skipped and keep their stored
            // personnel and adminorg.
            if (depEmpId == null || depEmpId == 0l) {
                continue;
            }
            depEmpIdList.add(depEmpId);

            staffCaseDyn.set("personnel", depEmpId);

            Long companyId = depEmpIdVsCompanyIdMap.get(depEmpId);
            // If the employment has no org relation, the lookup gives null and adminorg is set to
            // null.
            staffCaseDyn.set("adminorg", companyId);
        }

        // 更新整合案例单
        StaffCaseRepository.getInstance().updateDyns(allStaffCaseDyns);
    }

}
