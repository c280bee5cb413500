/*
 * Queries project team records through one shared helper. Results come back either as full objects
 * (query) or as flat rows (queryOriginalArray). Rows can be selected by primary keys, by number
 * limited to the current version, or by a filter the caller builds. An unsaved empty record can
 * also be created.
 */
package kd.hr.haos.business.domain.repository.prjorg;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 项目团队（haos_projteambaseinfo）仓储，单例，通过 getInstance 获取
 */
public class PRJOrgRepository {
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_projteambaseinfo");

    /**
     * Holder idiom: INSTANCE is created when getInstance is first called, and the JVM's class
     * initialization makes this thread-safe.
     */
    private static class PRJOrgInstance {
        private static final PRJOrgRepository INSTANCE = new PRJOrgRepository();
    }

    public static PRJOrgRepository getInstance() {
        return PRJOrgInstance.INSTANCE;
    }

    /**
     * 按主键查询项目团队（完整对象，可按路径读取引用的基础资料）
     */
    public DynamicObject[] queryByPks(String selectFields, Collection<Long> pks) {
        // The "in" filter matches ids one by one, so an id with no row adds nothing and the array
        // can be shorter than pks.
        return helper.query(selectFields, new QFilter[] {new QFilter("id", QCP.in, pks)});
    }

    /**
     * 按主键查询项目团队的平铺数据
     */
    public DynamicObject[] queryOriginalByPks(String selectFields, Collection<Long> pks) {
        return helper.queryOriginalArray(selectFields, new QFilter[] {new QFilter("id", QCP.in, pks)});
    }

    /**
     * 按编码查询当前版本项目团队的平铺数据
     */
    public DynamicObject[] queryOriginalByNumberAndCurrentVersion(String selectFields, Collection<String> numbers) {
        QFilter filter = new QFilter("number", QCP.in, numbers);
        // Both conditions must hold, so a number with several versions yields only the row flagged
        // as current.
        filter.and("iscurrentversion", QCP.equals, "1");
        return helper.queryOriginalArray(selectFields, new QFilter[] {filter});
    }

    /**
     * 按条件查询项目团队的平铺数据
     */
    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return helper.queryOriginalArray(selectFields, filters);
    }

    /**
     * 生成空的项目团队对象
     */
    public DynamicObject genEmptyDy() {
        // The object exists only in memory until a caller saves it; creating it writes nothing.
        return helper.generateEmptyDynamicObject();
    }
}
