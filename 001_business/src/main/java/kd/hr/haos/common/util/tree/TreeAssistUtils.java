/*
 * Static helper that finds the deepest structure long number shared by several nodes by comparing
 * their ! segments one position at a time.
 */
package kd.hr.haos.common.util.tree;

import java.util.List;

/**
 * 树辅助工具：结构长编码由根到本节点的结构编码以“!”连接，如 A!B!C
 */
public class TreeAssistUtils {

    private static final String SEPARATOR = "!";

    private TreeAssistUtils() {
    }

    /**
     * 长编码的最长公共前缀（按整段比较），即位于所有节点之上（或为其本身）的最深节点的长编码。
     * 如 A!B!C!D 与 A!B!E 得 A!B，A!B 与 A!B!C 得 A!B，A!B 与 A!BC 得 A；无公共段或集合为空时为空串
     */
    public static String getCommonPrefixStructLongNumber(List<String> structLongNumbers) {
        if (structLongNumbers == null || structLongNumbers.isEmpty()) {
            return "";
        }
        String[] prefix = null;
        int length = 0;
        for (String longNumber : structLongNumbers) {
            // A null or empty entry ends the search at once with an empty string.
            if (longNumber == null || longNumber.isEmpty()) {
                return "";
            }
            // split takes a regex, but ! has no special meaning in one, so the split is literal.
            // Trailing empty segments are dropped, so A!B! counts as A!B.
            String[] segments = longNumber.split(SEPARATOR);
            if (prefix == null) {
                prefix = segments;
                length = segments.length;
                continue;
            }
            int same = 0;
            // The prefix only ever gets shorter. Example: prefix A,B,C,D against A,B,E matches two
            // segments, so length becomes 2.
            while (same < length && same < segments.length && prefix[same].equals(segments[same])) {
                same++;
            }
            length = same;
            if (length == 0) {
                return "";
            }
        }
        // Rejoins the first length segments of the first entry; a list of one entry returns that
        // entry rebuilt.
        return String.join(SEPARATOR, java.util.Arrays.copyOf(prefix, length));
    }
}
