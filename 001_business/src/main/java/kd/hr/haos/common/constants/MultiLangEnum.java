/*
 * Maps the three supported language codes to localised display names loaded from the
 * hrmp-haos-business resources.
 */
package kd.hr.haos.common.constants;

import kd.bos.dataentity.resource.ResManager;

/**
 * 多语言：语言编码及其名称
 */
public enum MultiLangEnum {

    CHINES_SIMP("zh_CN"),

    CHINES_TRAD("zh_TW"),

    ENGLISH("en_US");

    private final String code;

    MultiLangEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 语言名称，如 zh_CN 为“简体中文”
     */
    public String getName() {
        switch (this) {
            case CHINES_SIMP:
                return ResManager.loadKDString("简体中文", "MultiLangEnum_0", "hrmp-haos-business");
            case CHINES_TRAD:
                return ResManager.loadKDString("繁体中文", "MultiLangEnum_1", "hrmp-haos-business");
            // The default branch serves ENGLISH and any constant added later without its own case.
            default:
                return ResManager.loadKDString("英文", "MultiLangEnum_2", "hrmp-haos-business");
        }
    }

    /**
     * 语言编码对应的名称；未知编码原样返回
     */
    public static String getName(String code) {
        for (MultiLangEnum lang : values()) {
            if (lang.code.equals(code)) {
                return lang.getName();
            }
        }
        // An unknown code, for example "ja_JP", comes back unchanged; a null code matches nothing
        // and returns null.
        return code;
    }
}
