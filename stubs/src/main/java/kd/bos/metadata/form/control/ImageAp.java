// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.form.ControlAp;

/** An image: imageKey is the image it shows. */
public class ImageAp extends ControlAp {
    private String imageKey;

    public void setImageKey(String imageKey) {
        this.imageKey = imageKey;
    }

    /** As ControlAp, with "imageKey" when set. */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        if (imageKey != null) {
            control.put("imageKey", imageKey);
        }
        return control;
    }
}
