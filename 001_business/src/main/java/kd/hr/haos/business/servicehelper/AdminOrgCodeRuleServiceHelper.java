/*
 * Fills in and locks or unlocks an organization number on a form according to the code rule of the
 * org data's entity, using the org data's org.id as the rule org. An instance is built through
 * create with the form view and its model. setOrgNumber reads and writes that model's field and
 * sets the field's enabled state on the view.
 */
package kd.hr.haos.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 行政组织编码规则：按组织数据所属实体的编码规则为页面生成组织编码
 */
public class AdminOrgCodeRuleServiceHelper {

    private final IFormView view;

    private final IDataModel model;

    private AdminOrgCodeRuleServiceHelper(IFormView view, IDataModel model) {
        this.view = view;
        this.model = model;
    }

    public static AdminOrgCodeRuleServiceHelper create(IFormView view, IDataModel model) {
        return new AdminOrgCodeRuleServiceHelper(view, model);
    }

    /**
     * 编码字段为空且组织数据的实体有编码规则时，按规则生成编码填入页面；
     * 编码字段是否可改随编码规则（没有编码规则时可改）
     *
     * @param orgDy       用于取编码规则的组织数据（其实体与组织体系管理组织 org）
     * @param numberField 页面上的编码字段
     */
    public void setOrgNumber(DynamicObject orgDy, String numberField) {
        String entityNumber = orgDy.getDataEntityType().getName();
        String orgId = String.valueOf(orgDy.getLong("org.id"));
        // Without a code rule, the field is made editable and no number is generated.
        if (!CodeRuleServiceHelper.isExist(entityNumber, orgDy, orgId)) {
            view.setEnable(Boolean.TRUE, numberField);
            return;
        }
        Object number = model.getValue(numberField);
        // A non-empty number already on the form is kept, but the field's editability still
        // follows the rule's modifiable flag.
        if (number == null || HRStringUtils.isEmpty(number.toString())) {
            model.setValue(numberField, CodeRuleServiceHelper.getNumber(entityNumber, orgDy, orgId));
        }
        view.setEnable(CodeRuleServiceHelper.isModifiable(entityNumber, orgDy, orgId), numberField);
    }
}
