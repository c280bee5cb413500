/*
 * Reports whether an organisation name contains a forbidden separator, returning true for a bad
 * name.
 */
package kd.hr.haos.business.util;

/**
 * 组织名称校验：名称含有分隔符时返回 true（即名称不合法）。
 */
public class PatternUtil {

    private static final String FIXED_SEPARATORS = "!_\\";

    /**
     * 名称是否含有 NameSeparatorTipsUtil 给出的任一分隔符；空名称返回 false
     */
    public boolean validName4Config(String name) {
        if (name == null) {
            return false;
        }
        // Reads the separators from NameSeparatorTipsUtil, so a change to that list changes this
        // check.
        return new NameSeparatorTipsUtil().getSeparators().stream().anyMatch(name::contains);
    }

    /**
     * 名称是否含有 "!"、"_"、"\" 中的任一字符；空名称返回 false
     */
    public static boolean valideName(String name) {
        if (name == null) {
            return false;
        }
        // Uses its own constant, so it agrees with validName4Config only while FIXED_SEPARATORS
        // matches the NameSeparatorTipsUtil list.
        return name.chars().anyMatch(ch -> FIXED_SEPARATORS.indexOf(ch) >= 0);
    }
}
