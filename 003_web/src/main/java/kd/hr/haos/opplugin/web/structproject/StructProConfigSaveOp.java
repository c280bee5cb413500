/*
 * Save operation whose only job is to register StructProConfigValidator to check the
 * configuration.
 */
package kd.hr.haos.opplugin.web.structproject;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.haos.opplugin.web.structproject.validator.StructProConfigValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

public class StructProConfigSaveOp extends HRDataBaseOp {
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new StructProConfigValidator());
    }
}
