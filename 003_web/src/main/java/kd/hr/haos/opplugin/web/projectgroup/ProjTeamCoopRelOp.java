/*
 * Attaches the project-group save validator and, inside the operation's transaction, passes the
 * submitted project team records first to ProjectGroupBaseService.changeCoopRel and then to
 * ProjChangeEventService.handleChangeEvent.
 */
package kd.hr.haos.opplugin.web.projectgroup;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.haos.business.service.projectgroup.service.ProjChangeEventService;
import kd.hr.haos.business.service.projectgroup.service.ProjectGroupBaseService;
import kd.hr.haos.common.constants.projectgroup.ProjectGroupMDConstants;
import kd.hr.haos.opplugin.web.projectgroup.validate.ProjectGroupSaveValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

public class ProjTeamCoopRelOp extends HRDataBaseOp implements ProjectGroupMDConstants {

    @Override
    public void onAddValidators(AddValidatorsEventArgs event) {
        event.addValidator(new ProjectGroupSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();

        ProjectGroupBaseService projectGroupBaseService = new ProjectGroupBaseService();

        // The relation change runs first. Both calls receive the same array, so any values
        // changeCoopRel sets on these entities are what handleChangeEvent sees.
        projectGroupBaseService.changeCoopRel(dataEntities, null);

        ProjChangeEventService.handleChangeEvent(dataEntities);
    }
}
