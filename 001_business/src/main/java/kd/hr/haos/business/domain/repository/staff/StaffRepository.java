/*
 * Reads staffing plan records. It supports single lookups by id, batches by id list, and two
 * existence checks, one with and one without a condition on enable. It also lists enabled plans,
 * optionally leaving out given ids. All calls go through one shared helper on haos_staff.
 */
package kd.hr.haos.business.domain.repository.staff;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人力编制（haos_staff）仓储
 */
public class StaffRepository {
    private HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_staff");

    /**
     * Holder class: the instance is created on the first getInstance call, lazily and
     * thread-safely through class initialization.
     */
    private static class StaffInstance {
        private static StaffRepository staffRepository = new StaffRepository();
    }

    public static StaffRepository getInstance() {
        return StaffInstance.staffRepository;
    }

    /**
     * 按id查询指定字段，不存在时返回 null
     */
    public DynamicObject queryStaffById(String selectFields, long id) {
        // queryOriginalOne returns a flat row, so a reference field such as org comes back as its
        // id rather than an object.
        return helper.queryOriginalOne(selectFields, new QFilter("id", QCP.equals, id));
    }

    public DynamicObject[] queryStaffByIdList(List<Long> idList) {
        // These are full objects limited to the listed fields, so org can be read by path. Ids
        // that are not found are simply missing.
        return helper.query("id, name, org, year, enable", new QFilter[] {new QFilter("id", QCP.in, idList)});
    }

    public DynamicObject loadDynamicObject(long id) {
        // Loads the whole record with every field, unlike the query methods that select columns.
        return helper.loadDynamicObject(id);
    }

    public boolean isExistDynById(Long id) {
        // Only the id is checked, so a row with any enable value counts; compare
        // isExistEnableOrDisableDynById.
        return helper.isExists(new QFilter("id", QCP.equals, id));
    }

    /**
     * 是否存在已启用或已禁用（enable 为 1 或 0）的该id数据
     */
    public boolean isExistEnableOrDisableDynById(long id) {
        QFilter filter = new QFilter("id", QCP.equals, id);
        // A row whose enable holds any value other than "0" or "1" is treated as absent.
        filter.and("enable", QCP.in, new String[] {"0", "1"});
        return helper.isExists(filter);
    }

    /**
     * 已启用且id不在列表中的编制
     */
    public DynamicObject[] queryEnableAndNotInIdDyns(List<Long> idList) {
        QFilter filter = new QFilter("enable", QCP.equals, "1");
        // Example: enabled plans 1, 2 and 3 with idList [2] give plans 1 and 3.
        filter.and("id", QCP.not_in, idList);
        return helper.query("id, name, year", new QFilter[] {filter});
    }

    public DynamicObject[] queryEnableDyns() {
        return helper.query("id, name, year", new QFilter[] {new QFilter("enable", QCP.equals, "1")});
    }
}
