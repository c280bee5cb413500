/*
 * Saves the details of one organization inside a structure project and records a parent change
 * when needed. A validator runs first. Inside the transaction, the first data entity is compared
 * with the organization's current-version structure row in that project. If the parent or the
 * establishment date differs, a PARENT change entry is queued. An OtherStructEntity is then filled
 * with the project id, enable state, effect date and a copied haos_virtualorg object, and
 * OtherStructService saves it.
 */
package kd.hr.haos.opplugin.web.structproject;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.adorg.AdminOrgStructRepository;
import kd.hr.haos.business.service.otherstruct.OtherStructService;
import kd.hr.haos.business.service.otherstruct.model.OtherStructEntity;
import kd.hr.haos.business.service.otherstruct.model.OtherStructVO;
import kd.hr.haos.common.constants.changetransaction.ChangeTransactionConstants;
import kd.hr.haos.opplugin.web.structproject.validator.VirtualOrgDetailSaveValidator;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

public class VirtualOrgDetailSaveOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // VirtualOrgDetailSaveValidator is registered here, so it runs before
        // beginOperationTransaction.
        e.addValidator(new VirtualOrgDetailSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Only the first data entity is handled, so each save covers one organization.
        DynamicObject currentDy = e.getDataEntities()[0];
        DynamicObject structProjectDy = currentDy.getDynamicObject("structproject");
        List<OtherStructVO> list = new ArrayList<>();
        QFilter structProjectQf = new QFilter("structproject", "=", structProjectDy.getLong("id"));
        QFilter adminorgQf = new QFilter("adminorg", "=", currentDy.getLong("id"));
        QFilter currentVersionQf = new QFilter("iscurrentversion", "=", "1");
        // The filters select the current-version row that links this organization to this project.
        // Reading index 0 relies on the query returning at least one row.
        DynamicObject[] dynamicObjects = AdminOrgStructRepository.getInstance()
                .queryOriginal("id,parentorg.id,adminorg.establishmentdate",
                        new QFilter[]{structProjectQf, adminorgQf, currentVersionQf});
        Long parentOrgId = dynamicObjects[0].getLong("parentorg.id");
        // v is 0 only when the stored establishment date equals the date on the form. Any other
        // value counts as a change.
        int v = dynamicObjects[0].getDate("adminorg.establishmentdate").compareTo(currentDy.getDate("establishmentdate"));
        // A stored parent of 0 marks a top-level position, so the form's parent is forced to 0.
        // For example, stored 0 and form 123 becomes 0 and 0, which is no parent change.
        if(parentOrgId.equals(0L)){
            currentDy.set("struct_parent_org.id",0L);
        }
        // A change entry is added if either the parent or the establishment date differs. It
        // always carries the form's current parent id.
        if (!parentOrgId.equals(currentDy.getLong("struct_parent_org.id")) || v!=0) {
            list.add(new OtherStructVO(currentDy.getLong("id"),ChangeTransactionConstants.PARENT, currentDy.getLong("struct_parent_org.id")));
        }
        OtherStructEntity otherStructEntity = new OtherStructEntity(list);
        otherStructEntity.setStructProjectId(structProjectDy.getLong("id"));
        otherStructEntity.setEnable(structProjectDy.getString("enable"));
        // The value "10" picks the other branch. That branch sets deleteAll instead of deleteFlag
        // and takes the project's effdt as the effect date. Any other value uses today's date.
        if (!HRStringUtils.equals(structProjectDy.getString("enable"), "10")) {
            otherStructEntity.setDeleteFlag(Boolean.FALSE);
            otherStructEntity.setEffectDate(HRDateTimeUtils.getNowDate());
        } else {
            otherStructEntity.setDeleteAll(Boolean.FALSE);
            otherStructEntity.setEffectDate(structProjectDy.getDate("effdt"));
        }
        OtherStructService otherStructService = new OtherStructService(otherStructEntity);
        DynamicObjectType dynamicObjectType = EntityMetadataCache.getDataEntityType("haos_virtualorg");
        // The haos_virtualorg object copies orgid, number, name, description and org from the form
        // entity. It is set as the entity's only dyList element before saveOtherStruct runs.
        DynamicObject orgDy = new DynamicObject(dynamicObjectType);
        orgDy.set("orgid",currentDy.getLong("id"));
        orgDy.set("number",currentDy.get("number"));
        orgDy.set("name",currentDy.get("name"));
        orgDy.set("description",currentDy.get("description"));
        orgDy.set("org",currentDy.get("org"));
        otherStructEntity.setDyList(Lists.newArrayList(orgDy));
        otherStructService.saveOtherStruct();
    }
}
