/*
 * Save operation that loads the enable field and registers OtherStructProjectPermValidator to
 * check the saved data.
 */
package kd.hr.haos.opplugin.web.structproject;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.haos.opplugin.web.structproject.validator.OtherStructProjectPermValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

public class StructOrgPermSaveOp extends HRDataBaseOp {
    /**
     * Loads enable so that it can be read during validation.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("enable");
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new OtherStructProjectPermValidator());
    }
}
