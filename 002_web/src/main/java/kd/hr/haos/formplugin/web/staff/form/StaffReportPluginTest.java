/*
 * Restricts the duty work role picker to roles that belong to the administrative organizations
 * chosen in the multi-select adminorg field. The same filter is also passed to the picker form as
 * a serialized custom parameter.
 */
package kd.hr.haos.formplugin.web.staff.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.ext.hr.metadata.edit.MulHisModelBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class StaffReportPluginTest extends HRDataBaseEdit implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        MulHisModelBasedataEdit position = this.getView().getControl("dutyworkrole.name");
        // The control may be missing from the layout, so the listener is attached only when it is
        // found.
        if (position != null) {
            position.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        if (!HRStringUtils.equals(fieldKey, "dutyworkrole.name")) {
            return;
        }
        MulBasedataDynamicObjectCollection adminorgs = (MulBasedataDynamicObjectCollection)getModel().getValue("adminorg.name");
        // With no organizations chosen, no filter is added and the picker lists every role.
        // Otherwise each chosen org adds its fbasedataid_id, so orgs 11 and 12 give adminorg.id in
        // (11, 12).
        if (adminorgs != null && !adminorgs.isEmpty()) {
            List<Long> adminorgIds = new ArrayList<>();
            adminorgs.forEach(dyn -> adminorgIds.add(dyn.getLong("fbasedataid_id")));
            QFilter qFilter = new QFilter("adminorg.id", QCP.in, adminorgIds);
            evt.addCustomQFilter(qFilter);
            evt.getFormShowParameter().getCustomParams().put("bizQFilterKey", qFilter.toSerializedString());
        }
    }

}
