/*
 * Holds the data object and operate key being validated and runs three validators against this
 * context. valid builds a new validator list on each call in a fixed order: name check, unique
 * use-org check, then elastic-count check. It concatenates the lists they return, so results
 * appear grouped by validator.
 */
package kd.hr.haos.business.service.staff.valid.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.service.projectgroup.bean.CalibratorBean;
import kd.hr.haos.business.service.staff.valid.calibrator.OrgStaffNameValidator;
import kd.hr.haos.business.service.staff.valid.calibrator.OrgUniqueValidator;
import kd.hr.haos.business.service.staff.valid.calibrator.StaffElasticCountValidator;

/**
 * 人力编制保存校验上下文：持有待校验的编制数据，依次执行名称、使用组织唯一性、编制数校验，
 * 汇总所有校验器的结果（一个校验器的失败不会阻止后面的校验器）。
 */
public class OrgStaffValidContext {

    /**
     * The object under validation is stored as given and shared with every validator through this
     * context.
     */
    private final DynamicObject targetObject;

    private final String operateKey;

    public OrgStaffValidContext(DynamicObject targetObject, String operateKey) {
        this.targetObject = targetObject;
        this.operateKey = operateKey;
    }

    public DynamicObject getTargetObject() {
        return targetObject;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /**
     * @return 所有校验器返回的结果，按校验器顺序；空列表表示全部通过
     */
    public List<CalibratorBean> valid() {
        // To add a check, add a validator to this list. Its position sets where its results appear
        // in the combined list.
        List<OrgStaffValidService> validators = Arrays.asList(new OrgStaffNameValidator(), new OrgUniqueValidator(),
            new StaffElasticCountValidator());
        List<CalibratorBean> result = new ArrayList<>();
        for (OrgStaffValidService validator : validators) {
            result.addAll(validator.valid(this));
        }
        return result;
    }
}
