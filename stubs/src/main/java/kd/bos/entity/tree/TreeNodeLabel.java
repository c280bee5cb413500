// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.entity.tree;

import java.util.HashMap;
import java.util.Map;

/** A coloured label shown after a tree node's text. */
public class TreeNodeLabel {
    private final String text;
    private final String color;

    public TreeNodeLabel(String text, String color) {
        this.text = text;
        this.color = color;
    }

    public String getText() {
        return text;
    }

    public String getColor() {
        return color;
    }

    /** The label as the node keeps it: keys "text" and "color". */
    public Map<String, String> returnPara() {
        Map<String, String> para = new HashMap<>(2);
        para.put("text", text);
        para.put("color", color);
        return para;
    }
}
