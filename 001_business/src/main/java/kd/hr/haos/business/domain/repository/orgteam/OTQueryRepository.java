/*
 * Looks up org teams in haos_adminorgteam by primary key and returns flat rows of the selected
 * columns.
 */
package kd.hr.haos.business.domain.repository.orgteam;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 组织团队（haos_adminorgteam：行政组织 otclassify 1010 与项目团队 otclassify 1020 的统一树）查询仓储，
 * 单例，通过 getInstance 获取
 */
public class OTQueryRepository {

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgteam");

    private static class OTQueryInstance {
        private static final OTQueryRepository INSTANCE = new OTQueryRepository();
    }

    public static OTQueryRepository getInstance() {
        return OTQueryInstance.INSTANCE;
    }

    /**
     * 按主键查询组织团队的平铺数据
     */
    public DynamicObject[] queryOriginalArrById(String selectFields, Collection<Long> ids) {
        // Returns flat rows for the given ids. An id with no matching row produces no element.
        return helper.queryOriginalArray(selectFields, new QFilter[] {new QFilter("id", QCP.in, ids)});
    }
}
