/*
 * Finds the using-organization detail rows attached to a set of staffing plans, through one lazily
 * created shared instance.
 */
package kd.hr.haos.business.domain.repository.staff;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 编制信息的使用组织明细（haos_useorgdetail）仓储：按 staff 关联编制信息，
 * datastatus 为 0 时是暂存数据，为 1 时是生效数据；enable 为 1 时启用，为 0 时停用
 */
public class UseOrgDetailRepository {
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_useorgdetail");

    /**
     * Holder class: the JVM initializes INSTANCE on the first getInstance call, without explicit
     * locking.
     */
    private static class UseOrgDetailInstance {
        private static final UseOrgDetailRepository INSTANCE = new UseOrgDetailRepository();
    }

    public static UseOrgDetailRepository getInstance() {
        return UseOrgDetailInstance.INSTANCE;
    }

    /**
     * 这些编制信息的暂存及生效、启用的使用组织明细（完整对象）
     */
    public DynamicObject[] queryUseOrgDynArrByIdList(Collection<Long> staffIds) {
        QFilter filter = new QFilter("staff", QCP.in, staffIds);
        filter.and("enable", QCP.equals, "1");
        // Staged ("0") and effective ("1") rows both pass. datastatus is not among the selected
        // fields, so the results do not show which kind each row is.
        filter.and("datastatus", QCP.in, Arrays.asList("0", "1"));
        // Rows with enable "0" were excluded above. The result holds both the version id (useorg)
        // and the business object id (useorgbo).
        return helper.query("id, staff, useorg, useorgbo", new QFilter[] {filter});
    }
}
