// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.entity.Tips;
import kd.bos.metadata.form.ControlAp;

/** An image: imageKey is the image it shows. */
public class ImageAp extends ControlAp {
    private String imageKey;
    private Tips ctlTips;

    public void setImageKey(String imageKey) {
        this.imageKey = imageKey;
    }

    public void setCtlTips(Tips ctlTips) {
        this.ctlTips = ctlTips;
    }

    /** As ControlAp, with "imageKey" and "ctlTips" (Tips.toMap) when set. */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        if (imageKey != null) {
            control.put("imageKey", imageKey);
        }
        if (ctlTips != null) {
            control.put("ctlTips", ctlTips.toMap());
        }
        return control;
    }
}
