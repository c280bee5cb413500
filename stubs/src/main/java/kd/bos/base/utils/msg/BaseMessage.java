// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.base.utils.msg;

import java.util.HashMap;
import java.util.Map;

/** The platform's common messages, by code; an unknown code gives the code itself. */
public final class BaseMessage {
    private static final Map<String, String> MESSAGES = new HashMap<>();

    static {
        // the tree search's end messages: all matches were shown, or there was none
        MESSAGES.put("M00029", "已搜索到最后一个匹配项");
        MESSAGES.put("M00030", "没有找到匹配项");
    }

    private BaseMessage() {
    }

    public static String getMessage(String code) {
        return MESSAGES.getOrDefault(code, code);
    }
}
