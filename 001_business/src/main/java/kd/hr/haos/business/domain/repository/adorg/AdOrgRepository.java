/*
 * Reads and writes administrative-org rows through one HRBaseServiceHelper bound to
 * haos_adminorgdetail, shared by all callers through a single lazily created instance. The query
 * methods wrap id, number or structure-number filters around helper calls. The virtual-org methods
 * are related: existsVirtualByOrgSet looks for virtual orgs among ids, saveTempVirtualOrg creates
 * or refreshes unpublished virtual orgs from a snapshot, and deleteTempVirtualOrg removes those
 * that never took effect.
 */
package kd.hr.haos.business.domain.repository.adorg;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;

/**
 * 行政组织（haos_adminorgdetail）仓储；调用方通过 getInstance 共用一个实例。
 * query 开头的方法返回完整对象，queryOriginal 开头的方法返回所选列的平铺行。
 */
public class AdOrgRepository {

    private static final String ADMIN_ORG_ENTITY = "haos_adminorgdetail";

    /** 已生效、已失效的数据状态；其余状态（如临时版本）是尚未生效的数据 */
    private static final String[] VALID_DATA_STATUS = {"1", "2"};

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(ADMIN_ORG_ENTITY);

    /**
     * Holder class: INSTANCE is created when getInstance first touches this class, not when
     * AdOrgRepository itself loads.
     */
    private static class AdOrgInstance {
        private static final AdOrgRepository INSTANCE = new AdOrgRepository();
    }

    public static AdOrgRepository getInstance() {
        return AdOrgInstance.INSTANCE;
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return helper.queryOriginalArray(selectFields, filters);
    }

    public DynamicObject[] queryArrayOrderBy(String selectFields, QFilter[] filters, String orderBy) {
        return helper.query(selectFields, filters, orderBy);
    }

    /**
     * 按主键查询完整对象
     */
    public DynamicObject[] queryByPks(String selectFields, Collection<Long> pks) {
        // Ids with no row are simply absent from the result, and no order is set here.
        return helper.query(selectFields, new QFilter[] {new QFilter("id", QCP.in, pks)});
    }

    /**
     * 按主键查询完整对象，不存在时返回 null
     */
    public DynamicObject queryByPk(String selectFields, Object pk) {
        return helper.queryOne(selectFields, pk);
    }

    /**
     * 按主键查询平铺行，不存在时返回 null
     */
    public DynamicObject queryOriginalOneByPk(String selectFields, Long pk) {
        return helper.queryOriginalOne(selectFields, pk);
    }

    public DynamicObjectCollection queryOriginalColByPks(String selectFields, Collection<Long> pks) {
        return helper.queryOriginalCollection(selectFields, new QFilter[] {new QFilter("id", QCP.in, pks)});
    }

    /**
     * 当前版本中结构编码在集合内的行政组织（平铺行），每个结构编码至多一条
     */
    public DynamicObject[] queryOriginalByStructNumber(String selectFields, Collection<String> structNumbers) {
        // The two conditions are passed as separate array elements, which the helper joins with
        // and.
        QFilter structNumberFilter = new QFilter("structnumber", QCP.in, structNumbers);
        QFilter currentFilter = new QFilter("iscurrentversion", QCP.equals, "1");
        return helper.queryOriginalArray(selectFields, new QFilter[] {structNumberFilter, currentFilter});
    }

    /**
     * 当前版本中编码在集合内的行政组织（平铺行），排除 id 或 boid 在 excludeIds 内的组织本身
     */
    public DynamicObjectCollection queryColByNumber(String selectFields, Collection<String> numbers,
            Collection<Long> excludeIds) {
        QFilter numberFilter = new QFilter("number", QCP.in, numbers);
        QFilter currentFilter = new QFilter("iscurrentversion", QCP.equals, "1");
        // Both id and boid are checked, so a version whose id differs from its boid is still
        // excluded when either one is listed.
        QFilter idFilter = new QFilter("id", QCP.not_in, excludeIds);
        QFilter boIdFilter = new QFilter("boid", QCP.not_in, excludeIds);
        return helper.queryOriginalCollection(selectFields,
                new QFilter[] {numberFilter, currentFilter, idFilter, boIdFilter});
    }

    /**
     * 组织中是否有虚拟组织
     */
    public boolean existsVirtualByOrgSet(Collection<Long> orgIds) {
        QFilter idFilter = new QFilter("id", QCP.in, orgIds);
        QFilter virtualFilter = new QFilter("isvirtualorg", QCP.equals, Boolean.TRUE);
        return helper.isExists(new QFilter[] {idFilter, virtualFilter});
    }

    /**
     * 删除组织中尚未生效（数据状态不是已生效、已失效）的虚拟组织
     */
    public void deleteTempVirtualOrg(Collection<Long> orgIds) {
        QFilter idFilter = new QFilter("id", QCP.in, orgIds);
        QFilter virtualFilter = new QFilter("isvirtualorg", QCP.equals, Boolean.TRUE);
        // Only rows whose data status lies outside the effective and expired pair are deleted, so
        // a virtual org that has been published is kept.
        QFilter tempFilter = new QFilter("datastatus", QCP.not_in, Arrays.asList(VALID_DATA_STATUS));
        helper.deleteByFilter(new QFilter[] {idFilter, virtualFilter, tempFilter});
    }

    /**
     * 组织调整中的虚拟组织快照（haos_virtualorg：orgid、number、name、description、org）保存为临时版本的虚拟组织，
     * 已保存的临时版本更新其编码、名称、描述、组织体系管理组织；orgid 为已生效的组织时不修改
     */
    public void saveTempVirtualOrg(DynamicObject virtualOrg) {
        long orgId = virtualOrg.getLong("orgid");
        String tempStatus = EnumHisDataVersionStatus.TEMP.getStatus();
        // loadDynamicObject gives null when no row has this id, and that is the only case that
        // creates a new org.
        DynamicObject orgDy = helper.loadDynamicObject(orgId);
        if (orgDy == null) {
            orgDy = helper.generateEmptyDynamicObject();
            // A new virtual org uses the snapshot's orgid as both id and boid and starts in the
            // temporary status.
            orgDy.set("id", orgId);
            orgDy.set("boid", orgId);
            orgDy.set("isvirtualorg", Boolean.TRUE);
            orgDy.set("datastatus", tempStatus);
        } else if (!tempStatus.equals(orgDy.getString("datastatus"))) {
            return;
        }
        // These four fields are refreshed for both new and existing temporary rows before the
        // single save.
        orgDy.set("number", virtualOrg.get("number"));
        orgDy.set("name", virtualOrg.get("name"));
        orgDy.set("description", virtualOrg.get("description"));
        orgDy.set("org", virtualOrg.get("org"));
        helper.saveOne(orgDy);
    }
}
