/*
 * Links a structure type to its page metadata. It reads the type's number prefix, and renames the
 * three pages derived from a prefix, creating any whose metadata row is missing. It is a
 * static-only utility.
 */
package kd.hr.haos.business.meta;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.customstruct.NumberPrefixRepository;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 架构类型（组织分类）的元数据：每个架构类型按编码前缀有各自的页面，
 * 如前缀 ab 的 haos_cusadminorgteam_ab、haos_customorole_ab、haos_cusempposorgrel_ab
 */
public class StructClassHelper {

    /**
     * 页面元数据（bos_formmeta）：number 为页面标识，name 为页面名称
     */
    private static final String FORM_META_ENTITY = "bos_formmeta";

    /**
     * Each entry plus the lowercased prefix forms a page id. Example: prefix "ab" gives
     * haos_customorole_ab.
     */
    private static final String[] FORM_PREFIXES = {"haos_cusadminorgteam_", "haos_customorole_", "haos_cusempposorgrel_"};

    /**
     * Private constructor: the class holds only static methods.
     */
    private StructClassHelper() {
    }

    /**
     * 架构类型的编码前缀（小写，即页面标识中的写法）；没有编码前缀时为空串
     */
    public static String getPrefixNumberByStructTypeId(Long structTypeId) {
        // Locale.ROOT keeps the lowercasing the same whatever the server locale is.
        return NumberPrefixRepository.getRepository().getNumberPrefixById(structTypeId).toLowerCase(Locale.ROOT);
    }

    /**
     * 把编码前缀对应的各页面改名为架构类型的新名称；页面元数据不存在时新建
     */
    public static void changeMetaName(String numberPrefix, String name) {
        // A new helper is created on each call.
        HRBaseServiceHelper formMetaHelper = new HRBaseServiceHelper(FORM_META_ENTITY);
        // Lowercased the same way as in getPrefixNumberByStructTypeId, so ids match the page
        // identifiers.
        String prefix = numberPrefix.toLowerCase(Locale.ROOT);
        for (String formPrefix : FORM_PREFIXES) {
            String formId = formPrefix + prefix;
            // Only number and name are read, and those are the only fields this loop sets before
            // saving.
            DynamicObject formMeta = formMetaHelper.queryOne("number,name", new QFilter("number", QCP.equals, formId));
            // A missing page gets a new row carrying its number, so each call saves exactly three
            // rows.
            if (formMeta == null) {
                formMeta = formMetaHelper.generateEmptyDynamicObject();
                formMeta.set("number", formId);
            }
            formMeta.set("name", name);
            formMetaHelper.saveOne(formMeta);
        }
    }
}
