/*
 * Reads org-classify number prefixes from hbss_numberprefix, one at a time or as a map, and passes
 * every value through upper. As a result, a null prefix becomes an empty string and every prefix
 * comes back uppercase.
 */
package kd.hr.haos.business.domain.repository.customstruct;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 编码前缀（hbss_numberprefix）仓储；调用方通过 getRepository 共用一个实例。
 * 编码前缀记录与架构类型、组织分类同主键，字段 numberprefix 为前缀。
 * 前缀以大写返回：自定义组织的实际编码为“大写前缀_显示编码”，如前缀 ab、编码 001 得 AB_001。
 */
public class NumberPrefixRepository {

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_numberprefix");

    private static class Instance {
        private static final NumberPrefixRepository INSTANCE = new NumberPrefixRepository();
    }

    public static NumberPrefixRepository getRepository() {
        return Instance.INSTANCE;
    }

    /**
     * 组织分类的编码前缀（大写），无记录或无前缀时返回空串
     */
    public String getNumberPrefixById(long otClassifyId) {
        // The record shares its primary key with the org classify, so the classify id is used
        // directly as the key.
        DynamicObject numberPrefix = helper.queryOne("numberprefix", otClassifyId);
        return numberPrefix == null ? "" : upper(numberPrefix.getString("numberprefix"));
    }

    /**
     * 组织分类 id 到编码前缀（大写）的映射；没有前缀记录的分类不在映射中
     */
    public Map<Long, String> getNumberPrefixByIds(Collection<Long> otClassifyIds) {
        // Entity objects are queried by id, and each record's own id becomes the map key.
        DynamicObject[] numberPrefixes = helper.query("numberprefix",
                new QFilter[] {new QFilter("id", QCP.in, otClassifyIds)});
        Map<Long, String> prefixMap = new HashMap<>(numberPrefixes.length);
        for (DynamicObject numberPrefix : numberPrefixes) {
            prefixMap.put(numberPrefix.getLong("id"), upper(numberPrefix.getString("numberprefix")));
        }
        return prefixMap;
    }

    /**
     * A null prefix becomes "", so getNumberPrefixById never returns null: a missing record and a
     * missing prefix both give "". Locale.ROOT keeps the uppercasing independent of locale.
     */
    private static String upper(String prefix) {
        return prefix == null ? "" : prefix.toUpperCase(Locale.ROOT);
    }
}
