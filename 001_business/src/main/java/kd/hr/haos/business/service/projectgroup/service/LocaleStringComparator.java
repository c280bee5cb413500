/*
 * Compares multilingual texts one language at a time over the system's enabled languages. The
 * languages are fetched from the internationalisation service on first use and cached in the
 * instance.
 */
package kd.hr.haos.business.service.projectgroup.service;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.service.ServiceFactory;

/**
 * 多语言文本比较：按系统启用的语言逐一比较。启用语言在第一次使用时读取，之后由本实例复用。
 */
public class LocaleStringComparator {

    private List<EnabledLang> enabledLangList;

    /**
     * 系统启用的语言
     */
    public List<EnabledLang> getEnabledLangList() {
        // Loaded lazily once; later calls return the cached list, so languages enabled afterwards
        // are not seen by this instance.
        if (enabledLangList == null) {
            enabledLangList = ServiceFactory.getService(IInteService.class).getEnabledLang();
        }
        return enabledLangList;
    }

    /**
     * 两个多语言文本在每个启用语言下是否都相同（空值与空串视为相同）
     */
    public boolean compareAllMatch(ILocaleString first, ILocaleString second) {
        // Stops at the first language whose texts differ; with no enabled languages, any two texts
        // count as equal.
        for (EnabledLang lang : getEnabledLangList()) {
            if (!text(first, lang).equals(text(second, lang))) {
                return false;
            }
        }
        return true;
    }

    private static String text(ILocaleString localeString, EnabledLang lang) {
        // A null text or a missing item reads as empty, so null matches a text that is empty in
        // every language.
        String text = localeString == null ? null : localeString.getItem(lang.getNumber());
        return text == null ? "" : text;
    }
}
