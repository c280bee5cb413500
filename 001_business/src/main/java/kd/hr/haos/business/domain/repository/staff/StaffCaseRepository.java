/*
 * Reads and updates haos_staffcase rows through one HRBaseServiceHelper and returns DynamicObject
 * arrays. Callers get the single shared instance from getInstance. Three of the queries keep only
 * rows with enable "1" and status "C", read id, personnel, person, bsed and bsled, and sort by
 * newest bsed first. updateDyns writes changed rows back through the same helper.
 */
package kd.hr.haos.business.domain.repository.staff;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.common.constants.staff.StaffCaseConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class StaffCaseRepository implements StaffCaseConstants {
    private HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_staffcase");

    /**
     * Holder class: the JVM creates the instance only when getInstance first touches this class.
     * Class initialisation makes that creation happen once, even under concurrent calls.
     */
    private static class StaffCaseInstance {
        private static StaffCaseRepository staffCaseRepository = new StaffCaseRepository();
    }

    public static StaffCaseRepository getInstance() {
        return StaffCaseInstance.staffCaseRepository;
    }

    /**
     * 判断id是否存在
     */
    public boolean isExistsById(Long id) {
        // An "in" filter with a single id acts as an equality test.
        QFilter idFilter = new QFilter("id", QCP.in, id);
        return helper.isExists(idFilter);
    }

    public DynamicObject[] queryEnableAndAuditDyns(List<Long> personIdList) {
        QFilter personnelIdListFilter = new QFilter("person", QCP.in, personIdList);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        QFilter statusFilter = new QFilter("status", QCP.equals, "C");
        return helper.query("id, personnel, person, bsed, bsled",
                new QFilter[] { enableFilter, statusFilter, personnelIdListFilter }, "bsed desc");
    }

    public DynamicObject[] queryDynByPersonnelIdList(List<Long> personnelIdList) {
        QFilter personnelIdListFilter = new QFilter("personnel.id", QCP.in, personnelIdList);
        return helper.query("id, personnel, person", new QFilter[] { personnelIdListFilter });
    }

    public DynamicObject[] queryAllEnableAndAuditDyns() {
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        QFilter statusFilter = new QFilter("status", QCP.equals, "C");
        return helper.query("id, personnel, person, bsed, bsled",
                new QFilter[] { enableFilter, statusFilter }, "bsed desc");
    }

    public DynamicObject[] queryAllDyns() {
        // "1 = 1" matches every row, so this loads the full objects of the whole entity, not just
        // the few fields the other queries select.
        QFilter allEqualsFilter = new QFilter("1", QCP.equals, 1);
        return helper.loadDynamicObjectArray(new QFilter[] {allEqualsFilter});
    }

    public DynamicObject[] queryAllEnableAndAuditDynsByDate(Date queryDate) {
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        QFilter statusFilter = new QFilter("status", QCP.equals, "C");
        // Both bounds are inclusive. A row running from day 1 through day 10 matches a query date
        // of day 1 or day 10, but not day 11.
        QFilter dateFilter = new QFilter("bsed", "<=", queryDate);
        dateFilter.and("bsled", ">=", queryDate);
        return helper.query("id, personnel, person, bsed, bsled",
                new QFilter[] { enableFilter, statusFilter, dateFilter }, "bsed desc");
    }

    public void updateDyns(DynamicObject[] staffCaseDyns) {
        helper.update(staffCaseDyns);
    }
}
