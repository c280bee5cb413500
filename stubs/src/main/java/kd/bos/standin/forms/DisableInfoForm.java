// Stand-in of the host HR layer's form plug-in of its disable-info dialog (haos_projectgroupforbidde), written from
// the project's callers.
package kd.bos.standin.forms;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The user enters the effective date (bsed) and picks the change scene, reason and operate; btnok hands them back
 * to the opener (bsed as epoch milliseconds, the others as ids) and closes the dialog. While one is empty, btnok
 * only asks for it.
 */
public class DisableInfoForm extends AbstractFormPlugin {
    private static final String[] CHANGE_FIELDS = {"changescene", "changereason", "changeoperate"};

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject e) {
        DynamicObject data = getModel().getDataEntity();
        Map<String, Object> info = new HashMap<>();
        if (data.getDate("bsed") != null) {
            info.put("bsed", data.getDate("bsed").getTime());
        }
        for (String field : CHANGE_FIELDS) {
            if (data.getDynamicObject(field) != null) {
                info.put(field, data.getDynamicObject(field).getPkValue());
            }
        }
        if (info.size() <= CHANGE_FIELDS.length) {
            getView().showTipNotification("请填写生效日期、变更场景、变更原因和变更操作。");
            return;
        }
        getView().returnDataToParent(info);
        getView().close();
    }
}
