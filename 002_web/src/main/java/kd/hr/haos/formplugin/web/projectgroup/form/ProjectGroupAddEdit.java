/*
 * A form plugin for adding a project group, either directly under an administrative organization
 * or under a parent project group, as chosen by the "newType" custom parameter. On bind it fills
 * the parent organization, the parent and root project groups, project details copied from the
 * root, a display index, and a number taken from a code rule. The code rule model is kept as JSON
 * in the page cache under a fixed key. beforeDoOperation records the number in use,
 * afterDoOperation marks a successful save, and pageRelease passes the model and that save state
 * to the helper for recycling. F7 lookups on the parent project group and administrative
 * organization get permission filters.
 */
package kd.hr.haos.formplugin.web.projectgroup.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.prjorg.PRJOrgRepository;
import kd.hr.haos.business.util.coderule.ProjectGroupCodeRuleHelper;
import kd.hr.haos.common.constants.projectgroup.ProjectGroupMDConstants;
import kd.hr.haos.common.model.coderule.HAOSCodeRuleModel;
import kd.hr.haos.formplugin.web.projectgroup.util.PrjOrgPermHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 项目集新增下级动态表单插件(新增项目集)
 */
public class ProjectGroupAddEdit extends HRDataBaseEdit implements ProjectGroupMDConstants, BeforeF7SelectListener {
    /**
     * Property keys whose basedata controls get this plugin as their before-F7 listener in
     * registerListener; filled once by the static block below.
     */
    private static final List<String> REGISTER_BEFORE_F7_LISTENER = new ArrayList<>(1);
    /**
     * Per-instance memo of the code rule model; when null, getCodeRuleModel rebuilds it from the
     * page cache JSON.
     */
    private HAOSCodeRuleModel codeRuleModel;
    /**
     * Page cache key for the serialized code rule model, written on first creation, after numbers
     * are taken and before each operation.
     */
    private static final String CODE_RULE_MODEL = "prjorgadd_code_rule_model";
    /**
     * Page cache key written only after a successful donothing_save; isSaveSuccess checks only
     * that a value is present.
     */
    private static final String SAVE_OP_SUCCESS = "prjorgadd_save_success";
    static {
        REGISTER_BEFORE_F7_LISTENER.add("parentprojectteam");
        REGISTER_BEFORE_F7_LISTENER.add("belongadminorg");
        REGISTER_BEFORE_F7_LISTENER.add("cooporgteam");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Only the "addNew" operate type presets change type 1010; afterBindData sets it again
        // after its own data changes.
        String operateType = (String) getView().getFormShowParameter().getCustomParam("operate_type");
        if ("addNew".equals(operateType)) {
            this.getModel().setValue("changetype", 1010L);
        }
    }
    /** 设置本次新增项目集的根节点项目集 */
    private void setRootProjectTeam() {
        // 非根项目集时，根节点项目集取上级项目集的根节点
        if (!isRootProjectTeam()) {
            // The root id is read through the parent reference path; the lookup is skipped when it
            // comes back as 0.
            long parentProjectTeamId = this.getModel().getDataEntity().getLong("parentprojectteam.rootprojectteam.id");
            if (0L != parentProjectTeamId) {
                // One primary key is queried and element 0 is read with no length check, so the
                // root record must exist.
                DynamicObject[] parentProjectTeam = PRJOrgRepository.getInstance().queryByPks(
                    "id,name,number,projectname,projectnumber,description",
                    Collections.singleton(parentProjectTeamId));
                this.getModel().setValue("rootprojectteam", parentProjectTeam[0]);
            }
        }
    }
    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String currentNodeId = (String) formShowParameter.getCustomParam("currentNodeId");
        // parentorg starts as the clicked tree node; beforeDoOperation replaces it with the
        // administrative organization for top-level adds.
        this.getModel().setValue("parentorg", currentNodeId);
        // Order matters: setParentProp fills parentprojectteam, setRootProjectTeam reads it to set
        // rootprojectteam, and setProjectInfo copies fields from that root.
        setParentProp(formShowParameter, currentNodeId);
        setRootProjectTeam();
        setProjectInfo();
        String operateType = (String) getView().getFormShowParameter().getCustomParam("operate_type");
        if ("addNew".equals(operateType)) {
            // For a fresh add, the first entry row is removed, and the data-changed flag is reset
            // so the removal is not counted as an edit.
            this.getModel().deleteEntryRows("entryentity", new int[]{0});
            this.getModel().setDataChanged(false);
            // startdate starts equal to establishmentdate; propertyChanged keeps it following
            // later changes.
            Date establishmentDate = this.getModel().getDataEntity().getDate("establishmentdate");
            this.getModel().setValue("startdate", establishmentDate);
            this.getModel().setValue("changetype", 1010L);
        }
        // 设置index
        this.setIndex(this.getModel().getDataEntity().getDynamicObject("parentorg"));
        // Reset again so that the values filled in by code are not treated as user changes.
        this.getModel().setDataChanged(false);
        // Runs after the other fields are filled, because getCodeRuleModel attaches the current
        // data entity to the model the code rule uses.
        this.setNumberFromCodeRule();
        // The project fields were set by setProjectInfo and are refreshed explicitly on the view.
        this.getView().updateView("projectname");
        this.getView().updateView("projectnumber");
    }
    /** 根节点下级项目集 项目信息不能编辑，取根节点项目集的项目信息 */
    private void setProjectInfo() {
        // Any newType other than donothing_new_parent, including null, locks the project fields
        // and copies them from the root project group.
        if (!isRootProjectTeam()) {
            this.getView().setEnable(false,
                "projectname",
                "projectnumber",
                "description");
            DynamicObject projectTeamDy = this.getModel().getDataEntity();
            this.getModel().setValue("projectname", projectTeamDy.get("rootprojectteam.projectname"));
            this.getModel().setValue("projectnumber", projectTeamDy.get("rootprojectteam.projectnumber"));
            this.getModel().setValue("description", projectTeamDy.get("rootprojectteam.description"));
        }
    }

    /**
     * 设置index
     *
     * @param parentDy 上级节点
     */
    private void setIndex(DynamicObject parentDy) {
        // The index becomes one past the highest current sibling index below IDX_MAX, starting at
        // 1 and capped at IDX_MAX. For example, sibling indexes 1, 3, 2 move max 1→2→4, and 2 is
        // skipped, so the result is 4.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_projteambaseinfo");
        int max = 1;
        // With no parent, or a parent whose id is 0, the index stays 1.
        if (parentDy != null && parentDy.getLong("id") != 0) {
            // Siblings are current versions that share the same parentorg.
            QFilter qFilter = new QFilter("parentorg", "=", parentDy.getLong("id")).and("iscurrentversion", "=", "1");
            DynamicObjectCollection dynamicObjects = serviceHelper.queryOriginalCollection("id,parentorg.id,index", qFilter.toArray());
            if (!CollectionUtils.isEmpty(dynamicObjects)) {
                for (DynamicObject dy : dynamicObjects) {
                    int idx = dy.getInt("index");
                    // Sibling indexes at or above IDX_MAX are ignored, so they never push the
                    // result past the cap.
                    if (idx >= max && idx < IDX_MAX) {
                        max = idx + 1;
                    }
                }
            }
            if (max > IDX_MAX) {
                max = IDX_MAX;
            }
        }
        this.getModel().setValue("index", max);
    }

    /**
     * 设置动态控件的动态属性
     *
     * @param formShowParameter 动态表单参数
     * @param currentNodeId 当前树节点ID
     */
    private void setParentProp(FormShowParameter formShowParameter, String currentNodeId) {
        // newType chooses which lookup is shown and required. donothing_new_parent prefills the
        // administrative organization with the current node, donothing_new_son prefills the parent
        // project group, and any other value changes neither.
        String newType = (String) formShowParameter.getCustomParam("newType");
        BasedataEdit parentProjectTeam = (BasedataEdit) this.getView().getControl("parentprojectteam");// 上级项目集
        BasedataEdit belongCompanyEdit = (BasedataEdit) this.getView().getControl("belongadminorg");// 所属行政组织
        if (HRStringUtils.equals(newType, "donothing_new_parent")) {// 不勾选上级项目集
            this.getModel().setValue("belongadminorg", currentNodeId);
            belongCompanyEdit.setMustInput(true);
            this.getView().setVisible(false, "parentprojectteam");
            this.getView().setVisible(true, "belongadminorg");
        } else if (HRStringUtils.equals(newType, "donothing_new_son")) {// 勾选上级项目集，在下级新增
            parentProjectTeam.setMustInput(true);
            this.getModel().setValue("parentprojectteam", currentNodeId);
            this.getView().setVisible(true, "parentprojectteam");
            this.getView().setVisible(false, "belongadminorg");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        String newType = (String) this.getView().getFormShowParameter().getCustomParam("newType");
        // This map goes back to the parent view for every operation before the operation runs,
        // whatever its outcome.
        Map<String, String> map = new HashMap<>();
        map.put("operateKey", operateKey);
        map.put("newType", newType);
        if (HRStringUtils.equals(newType, "donothing_new_parent")) {// 不勾选上级项目集
            // For a top-level add, parentorg mirrors the chosen administrative organization. For a
            // child add, the administrative organization is inherited from the parent project
            // group, or left unchanged when no parent is set.
            this.getModel().setValue("parentorg", this.getModel().getValue("belongadminorg"));
        } else if (HRStringUtils.equals(newType, "donothing_new_son")) {// 勾选上级项目集新增下级
            DynamicObject parentProjectTeam = this.getModel().getDataEntity().getDynamicObject("parentprojectteam");
            if (parentProjectTeam != null) {
                this.getModel().setValue("belongadminorg", parentProjectTeam.getDynamicObject("belongadminorg"));
            }
        }
        // Records the number currently in the field, including manual edits, in the cached code
        // rule model before the operation runs.
        this.updateCodeRuleModel();
        this.getView().returnDataToParent(map);
    }

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only a successful donothing_save sets the flag that recycleNumber later reads on page
        // release.
        if (HRStringUtils.equals("donothing_save", operateKey)
            && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            this.getView().getPageCache().put(SAVE_OP_SUCCESS, "true");
        }
	}

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        String property = event.getProperty().getName();
        // Taken from the first change set entry; only the establishmentdate branch uses it.
        Object newValue = event.getChangeSet()[0].getNewValue();
        if (HRStringUtils.equals("startdate", property)) {
            IDataModel model = this.getModel();
            model.setValue("firstbsed", model.getValue("startdate"));
        } else if ("establishmentdate".equals(property)) {
            this.getModel().setValue("startdate", newValue);
        } else if ("index".equals(property)) {
            // Clearing the index refills it from the siblings, but only while a parentorg is set.
            if (event.getChangeSet()[0].getNewValue() == null && this.getModel().getDataEntity().get("parentorg") != null) {
                this.setIndex(this.getModel().getDataEntity().getDynamicObject("parentorg"));
            }
        } else if ("parentprojectteam".equals(property)) {
                // A new parent changes the root, so the root is set first and the project fields
                // are then copied from it.
                setRootProjectTeam();
                setProjectInfo();
            }
        }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Each listed control is attached only if it is a BasedataEdit; any other control is
        // skipped.
        REGISTER_BEFORE_F7_LISTENER.forEach(propertyName -> {
            Control control = this.getView().getControl(propertyName);
            if (control instanceof BasedataEdit) {
                ((BasedataEdit) control).addBeforeF7SelectListener(this);
            }
        });
    }
    
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String propertyName = event.getProperty().getName();
        // The cast requires the F7 to open a list form.
        ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
        if ("parentprojectteam".equals(propertyName)) {
            listShowParameter.setCustomParam("parentprojectteam", "parentprojectteam");
            // The permission filter is added to the custom filters already on the event, not put
            // in their place.
            QFilter permFilter = PrjOrgPermHelper.getPrjOrgPermFilterWithBU();
            event.getCustomQFilters().add(permFilter);
        } else if ("belongadminorg".equals(propertyName)) { // 所属行政组织过滤
            QFilter permFilter = PrjOrgPermHelper.getAdOrgPermFilterWithBU();
            event.getCustomQFilters().add(permFilter);
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        // Releasing the page hands the cached code rule model to the helper to recycle its number.
        this.recycleNumber();
    }

    /**
     * 设置编号初始值
     */
    private void setNumberFromCodeRule() {
        HAOSCodeRuleModel codeRuleModel = this.getCodeRuleModel();
        // 如果存在可用的编码规则，则使用可用编码规则填充编码
        if (ProjectGroupCodeRuleHelper.isExist(codeRuleModel)) {
            // A batch of one is requested, so the field gets element 0.
            String[] batchNumber = this.getAndCacheNumber(codeRuleModel);
            // 设置编码字段值
            this.getModel().setValue("number", batchNumber[0]);
        }
    }

    private String[] getAndCacheNumber(HAOSCodeRuleModel codeRuleModel) {
        // 正式生成编号
        String[] batchNumber = ProjectGroupCodeRuleHelper.getBatchNumber(codeRuleModel, 1);
        codeRuleModel.setNumbers(batchNumber);
        // 编码规则已预占了号码，则更新到缓存中
        this.getView().getPageCache()
            .put(CODE_RULE_MODEL, SerializationUtils.toJsonString(codeRuleModel));
        return batchNumber;
    }

    /**
     * 更新缓存中的编码规则对象
     */
    private void updateCodeRuleModel() {
        HAOSCodeRuleModel model = this.getCodeRuleModel();
        // 记录当前使用的编码
        String[] currentNumbers = new String[] {
            this.getModel().getDataEntity().getString("number")};
        model.setCurrentNumbers(currentNumbers);
        this.getView().getPageCache().put(CODE_RULE_MODEL,
            SerializationUtils.toJsonString(model));
    }

    /**
     * 回收编码
     */
    private void recycleNumber() {
        // The second argument is true when no successful save was recorded for this page.
        ProjectGroupCodeRuleHelper.recycleNumber(this.getCodeRuleModel(), !this.isSaveSuccess());
    }

    /**
     * 获取缓存中的编码规则模型
     */
    private HAOSCodeRuleModel getCodeRuleModel() {
        // Lookup order: instance memo, then page cache JSON, then a new default model that is
        // cached at once.
        if (codeRuleModel != null) {
            return codeRuleModel;
        }
        String modelJsonStr = this.getView().getPageCache().get(CODE_RULE_MODEL);
        if (StringUtils.isNotEmpty(modelJsonStr)) {
            codeRuleModel = (HAOSCodeRuleModel) SerializationUtils.fromJsonString(modelJsonStr,
                HAOSCodeRuleModel.class);
        } else {
            codeRuleModel = new HAOSCodeRuleModel();
            // A new model targets entity haos_projectgroupadd with org id "0" and no numbers.
            codeRuleModel.setEntityNumber("haos_projectgroupadd");// 新增实体
            codeRuleModel.setOrgId("0");
            codeRuleModel.setNumbers(null);
            this.getView().getPageCache().put(CODE_RULE_MODEL,
                SerializationUtils.toJsonString(codeRuleModel));
        }
        // The data entity is reattached on every call and is null until the data model is
        // initialized.
        codeRuleModel.setDy(
            this.getModel().isInitialized() ? this.getModel().getDataEntity() : null);
        return codeRuleModel;
    }

    /**
     * 判断是否保存成功
     */
    private boolean isSaveSuccess() {
        // Any cached value counts as success; the stored string itself is never compared.
        return this.getView().getPageCache().get(SAVE_OP_SUCCESS) != null;
    }
    private boolean isRootProjectTeam() {
        // Only donothing_new_parent counts as a root add; null or any other newType is treated as
        // a child add.
        String newType = (String) this.getView().getFormShowParameter().getCustomParam("newType");
        return HRStringUtils.equals(newType, "donothing_new_parent");
    }
}
