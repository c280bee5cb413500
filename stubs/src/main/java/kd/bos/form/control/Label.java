// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.Tips;
import kd.bos.form.TipsSupport;

/** A label of a form: it shows its text and the tips added to it. */
public class Label extends Control implements TipsSupport {
    private String text;
    private final List<Tips> tips = new ArrayList<>();

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public void addTips(Tips tips) {
        this.tips.add(tips);
    }

    /** The tips added, in order. */
    public List<Tips> getTips() {
        return tips;
    }
}
