// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form;

import kd.bos.entity.Tips;

/** A control that can show tips. */
public interface TipsSupport {

    void addTips(Tips tips);
}
