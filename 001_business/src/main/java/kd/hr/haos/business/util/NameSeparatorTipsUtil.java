/*
 * Supplies the fixed list of separator characters that organisation names may not contain, both as
 * a list and as one string for tips.
 */
package kd.hr.haos.business.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 组织名称分隔符提示：组织名称中不允许出现的分隔符。
 * "!" 分隔长编码，"_" 与 "\" 分隔长名称。
 */
public class NameSeparatorTipsUtil {

    /**
     * Unmodifiable, because every caller shares this one list.
     */
    private static final List<String> SEPARATORS = Collections.unmodifiableList(Arrays.asList("!", "_", "\\"));

    /**
     * 名称中不允许出现的分隔符
     */
    public List<String> getSeparators() {
        return SEPARATORS;
    }

    /**
     * 所有分隔符连在一起，用于提示信息，例如 "!_\"
     */
    public String getAllSeparator() {
        // Joins the separators in list order with no delimiter.
        return String.join("", SEPARATORS);
    }
}
