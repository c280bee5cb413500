/*
 * Drives the detail form of a virtual organization within one structure project. After binding, it
 * shows the org name, sets toolbar buttons and status labels from the enable and pending-disable
 * flags, and reads the current structure row to fill in the parent org and the full long name.
 * Several methods parse the "structproject" custom parameter with Long.valueOf, so it must be a
 * numeric string. Before a save, the chosen parent's "org" is copied onto the record. A successful
 * save or modify then switches the form between view and edit states. The parent picker leaves out
 * the org's subordinate set and is limited to the current structure project.
 */
package kd.hr.haos.formplugin.web.adminorg;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.adorg.AdminOrgStructRepository;
import kd.hr.haos.business.servicehelper.OrgBatchBillHelper;
import kd.hr.haos.business.servicehelper.VirtualOrgHelper;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.haos.common.util.HaosOrgUnitServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.PermCustomParamUtil;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * Registers itself as the F7 listener of the parent org field in registerListener, so
 * beforeF7Select only fires for that control.
 */
public class VirtualOrgDetailPlugin extends HRDataBaseEdit implements AdminOrgConstants, BeforeF7SelectListener {
    private static final String ORG_NAME = "orgname";
    private static final String BU_ORG = "bu_org";
    private static final String WILL_STOP_LABEL_FLEX = "willstoplabelflex";
    private static final String CANCLE_LABEL_FLEX = "canclelabelflex";
    private static final String ENABLE_LABEL_FLEX = "enablelabelflex";
    private static final String BAR_MODIFY = "bar_modify";
    private static final String BAR_SAVE = "bar_save";
    private static final String TOP_INFO = "topinfo";
    private static final String STRUCT_PARENT_ORG = "struct_parent_org";
    private static final String ROOT_STRUCT_PARENT_ORG = "root_struct_parent_org";
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // When the show parameter carries the right flag, the view is granted all permissions
        // before any data is bound.
        if(getView().getFormShowParameter().isHasRight()){
            PermCustomParamUtil.setHasAllPermParam(getView(), true);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String name = dataEntity.getString("name");
        ((Label) this.getView().getControl(ORG_NAME)).setText(name);
        setButtonVisible(dataEntity);
        setStatusLableVisible(dataEntity);
        ((Label)getView().getControl(ORG_NAME)).setText(name);
        setOrgInfo();
        // The title joins the structure project name and the org name with a dash; for example,
        // project "Group" and org "Sales" give "Group-Sales".
        String prefix = this.getView().getModel().getDataEntity().getString("structproject.name");
        this.getView().setFormTitle(new LocaleString(prefix + "-" + name));
        //强制设置为数据未修改状态
        getModel().setDataChanged(Boolean.FALSE);
        // Save and modify stay visible only when the "edit" parameter is exactly "true". A missing
        // value or any other value, such as "false", hides both and overrides what
        // setButtonVisible chose.
        if(HRStringUtils.isEmpty((String)getView().getFormShowParameter().getCustomParam("edit"))
                || !HRStringUtils.equals((String)getView().getFormShowParameter().getCustomParam("edit"),"true")){
            this.getView().setVisible(Boolean.FALSE, new String[]{BAR_SAVE, BAR_MODIFY});
        }

    }

    /**
     * 设置上级组织及组织结构名称
     */
    private void setOrgInfo(){
        String structProject = (String) this.getView().getFormShowParameter().getCustomParam("structproject");
        // A missing or non-numeric "structproject" parameter makes Long.valueOf throw
        // NumberFormatException, which aborts the rest of the binding.
        Long structId = Long.valueOf(structProject);
        //结构项目ID
        this.getModel().setValue("structproject", structId);
        //查询虚拟组组织行政组织结构（组织内容版本）
        QFilter qFilter = new QFilter("adminorg", QCP.equals, this.getModel().getDataEntity().getLong("boid"));
        QFilter structprojectQf = new QFilter("structproject", QCP.equals, structId);
        QFilter currentQf = new QFilter("iscurrentversion", QCP.equals, "1");
        // The three filters are combined, so only current-version structure rows of this org's
        // boid within this project match. Only the first row found is used.
        DynamicObject[] dynamicObjects = AdminOrgStructRepository.getInstance().queryArray(
                "id,parentorg.id", new QFilter[]{qFilter, structprojectQf, currentQf});
        if(Objects.nonNull(dynamicObjects) && dynamicObjects.length > 0){
            DynamicObject orgStructDy = dynamicObjects[0];
            Long parentOrgId = orgStructDy.getLong("parentorg.id");
            //判断虚拟组组织上级行政组织是否是根节点
            if(parentOrgId.equals(0L)){
                this.getView().setVisible(Boolean.FALSE, new String[]{STRUCT_PARENT_ORG});
                this.getView().setVisible(Boolean.TRUE, new String[]{ROOT_STRUCT_PARENT_ORG});
                this.getModel().setValue(STRUCT_PARENT_ORG, this.getModel().getDataEntity().getLong("boid"));
                this.getModel().setValue("struct_name", this.getModel().getDataEntity().getString("name"));
            }else{
                this.getModel().setValue(STRUCT_PARENT_ORG, parentOrgId);
                // The parent id is read back from the field that setValue has just filled, and its
                // long name is resolved as of the current time within this project.
                String parentOrgLongName = OrgBatchBillHelper.getOrgLongName(this.getModel().getDataEntity().getLong("struct_parent_org.id"), new Date(), String.valueOf(structId));
                this.getModel().setValue("parent_struct_name", parentOrgLongName);
                // If the parent has no long name, struct_name is the plain org name. Otherwise,
                // for example, "Group" plus the separator plus "Sales".
                String orgLongName = StringUtils.isEmpty(parentOrgLongName) ? this.getModel().getDataEntity().getString("name") : parentOrgLongName + HaosOrgUnitServiceHelper.getFullNameSep() + this.getModel().getDataEntity().getString("name");
                this.getModel().setValue("struct_name", orgLongName);
                this.getView().setVisible(Boolean.TRUE, new String[]{STRUCT_PARENT_ORG});
                this.getView().setVisible(Boolean.FALSE, new String[]{ROOT_STRUCT_PARENT_ORG});
            }

        }
        // This runs whether or not a structure row was found: view mode shows the full name and
        // hides the parent long name, and the modify branch reverses it.
        this.getView().setVisible(Boolean.FALSE, new String[]{"parent_struct_name"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"struct_name"});

    }
    private void setButtonVisible(DynamicObject dynamicObject)
    {
        // A "soucce" value of "1" hides modify and returns early, so save visibility is left to
        // the later check in afterBindData.
        String soucce = (String)this.getView().getFormShowParameter().getCustomParam("soucce");
        if ("1".equals(soucce))
        {
            this.getView().setVisible(Boolean.FALSE, new String[] { BAR_MODIFY });
            return;
        }
        String enable = dynamicObject.getString("enable");
        // Modify is offered only for an enabled record ("1"), and save is always hidden in view
        // mode.
        if (HRStringUtils.equals(enable, "1"))
        {
            this.getView().setVisible(Boolean.TRUE, new String[] { BAR_MODIFY});
        }
        else
        {
            this.getView().setVisible(Boolean.FALSE, new String[] { BAR_MODIFY });
        }
        this.getView().setVisible(Boolean.FALSE, new String[] { BAR_SAVE });
    }

    // 设置启用、停用将生效、停用等状态的标签
    private void setStatusLableVisible(DynamicObject dynamicObject)
    {
        String enable = dynamicObject.getString("enable");
        Object tobedisableflag = dynamicObject.get("tobedisableflag");
        // A null pending-disable flag counts as false.
        boolean flag = tobedisableflag == null ? false : ((Boolean)tobedisableflag).booleanValue();
        // Each branch hides two of the three labels. Enabled and not pending shows the enable
        // label, enabled and pending shows the will-stop label, and any other enable value shows
        // the cancel label.
        if (enable.equals("1")) {
            if (!flag) {
                this.getView().setVisible(Boolean.valueOf(false), new String[] { WILL_STOP_LABEL_FLEX, CANCLE_LABEL_FLEX });
            } else {
                this.getView().setVisible(Boolean.valueOf(false), new String[] { ENABLE_LABEL_FLEX, CANCLE_LABEL_FLEX });
            }
        } else {
            this.getView().setVisible(Boolean.valueOf(false), new String[] { ENABLE_LABEL_FLEX, WILL_STOP_LABEL_FLEX });
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // Only save is intercepted; every other operation passes through untouched.
        if(!HRStringUtils.equals(operateKey, "save")){
            return;
        }
        DynamicObject currentDy = this.getModel().getDataEntity();
        // The parent's "org" value is put on the record before the save runs, so it is persisted
        // with it. When no parent is chosen, "org" keeps its current value.
        DynamicObject parentDy = currentDy.getDynamicObject(STRUCT_PARENT_ORG);
        if(parentDy != null){
            currentDy.set("org", parentDy.get("org"));
        }
    }

    @Override
    public void afterDoOperation (AfterDoOperationEventArgs afterDoOperationEventArgs){
        super.afterDoOperation(afterDoOperationEventArgs);
        // 只在操作成功时刷新页面
        if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            String operateKey = afterDoOperationEventArgs.getOperateKey();
            // A save returns the form to view state, shows modify and the top info, and hides
            // save. It then clears the dirty flag, asks any parent list to refresh, and shows a
            // success message.
            if (operateKey.equals("save")) {
                this.getView().setStatus(OperationStatus.VIEW);
                this.getView().setVisible(Boolean.TRUE, new String[]{BAR_MODIFY, TOP_INFO});
                this.getView().setVisible(Boolean.FALSE, new String[]{BAR_SAVE});
                //强制设置为数据未修改状态
                this.getModel().setDataChanged(Boolean.FALSE);
                // When the form has no parent view, only the parent refresh is skipped.
                if(this.getView().getParentView() != null){
                    this.getView().getParentView().invokeOperation("refresh");
                    this.getView().sendFormAction(this.getView().getParentView());
                }
                String message = ResManager.loadKDString("保存成功", "ManageRelStratgyRpPlugin_0", "hrmp-haos-formplugin", new Object[0]);
                this.getView().showSuccessNotification(message);
                this.getView().updateView();
            }else if(operateKey.equals("modify")){
                // Modify puts the form in edit state, swapping modify and top info for save.
                this.getView().setStatus(OperationStatus.EDIT);
                this.getView().setVisible(Boolean.FALSE, new String[]{BAR_MODIFY, TOP_INFO});
                this.getView().setVisible(Boolean.TRUE, new String[]{BAR_SAVE});
                String enable = this.getView().getModel().getDataEntity().getString("structproject.enable");
                // The establishment date is editable only when the structure project's enable
                // value is "10".
                if (HRStringUtils.equals(enable, "10")) {
                    this.getView().setEnable(Boolean.TRUE, new String[]{"establishmentdate"});
                }else{
                    this.getView().setEnable(Boolean.FALSE, new String[]{"establishmentdate"});
                }
                Long rootOrgId = this.getView().getModel().getDataEntity().getLong("structproject.rootorg.id");
                // The parent field is locked when this record is the project's root org, so the
                // root cannot be re-parented.
                if(rootOrgId.equals(this.getModel().getDataEntity().getLong("id"))){
                    this.getView().setEnable(Boolean.FALSE, new String[]{STRUCT_PARENT_ORG});
                }
                //结构项目ID
                String structProject = (String) this.getView().getFormShowParameter().getCustomParam("structproject");
                // The same numeric "structproject" parameter is required here; a bad value throws
                // before the long names are refreshed.
                Long structId = Long.valueOf(structProject);
                if(this.getModel().getDataEntity().getDynamicObject(STRUCT_PARENT_ORG) != null) {
                    Long orgId = this.getModel().getDataEntity().getLong("id");
                    Long parentId = this.getModel().getDataEntity().getLong("struct_parent_org.id");
                    // The long names are recomputed only when the parent differs from the record's
                    // own id. Otherwise the values written in setOrgInfo are kept.
                    if (!orgId.equals(parentId)) {
                        String parentOrgLongName = OrgBatchBillHelper.getOrgLongName(this.getModel().getDataEntity().getLong("struct_parent_org.id"), new Date(), String.valueOf(structId));
                        this.getModel().setValue("parent_struct_name", parentOrgLongName);
                        String orgLongName = StringUtils.isEmpty(parentOrgLongName) ? this.getModel().getDataEntity().getString("name") : parentOrgLongName + HaosOrgUnitServiceHelper.getFullNameSep() + this.getModel().getDataEntity().getString("name");
                        this.getModel().setValue("struct_name", orgLongName);
                    }
                    // Edit mode shows the parent's long name in place of the full name, reversing
                    // the view-mode layout from setOrgInfo.
                    this.getView().setVisible(Boolean.TRUE, new String[]{"parent_struct_name"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"struct_name"});
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        BasedataEdit parent = this.getView().getControl(STRUCT_PARENT_ORG);
        parent.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent){
        String name = beforeF7SelectEvent.getProperty().getName();
        // For the parent field, the picker gets a caption and leaves out the org's subordinate
        // set. It also hides the project selector and is limited to a single project id,
        // serialized as a JSON list such as ["123"].
        if(HRStringUtils.equals(name, STRUCT_PARENT_ORG)){
            beforeF7SelectEvent.getFormShowParameter().setCaption(ResManager.loadKDString("上级组织","VirtualOrgDetailPlugin_0","hrmp-haos-formplugin",new Object[0]));
            String structProject = (String) this.getView().getFormShowParameter().getCustomParam("structproject");
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id",QCP.not_in,getSubOrgSet()));
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("struct_project_visible", String.valueOf(Boolean.FALSE));
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("struct_project_ids", SerializationUtils.toJsonString(Collections.singletonList(structProject)));
        }
    }

    private Set<Long> getSubOrgSet(){
        // Subordinates are resolved from the org's boid within the current structure project, as
        // of today's date.
        Long orgId = getModel().getDataEntity().getLong("boid");
        Date effectDate = HRDateTimeUtils.getNowDate();
        String structProjectIdStr = (String) this.getView().getFormShowParameter().getCustomParam("structproject");
        Long structProjectId = Long.valueOf(structProjectIdStr);
        return VirtualOrgHelper.getSubOrgSet(orgId, structProjectId, effectDate);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        if (fieldKey.equals(STRUCT_PARENT_ORG)) {
            // Only the first change entry is read. Clearing the field gives null and leaves
            // parent_struct_name as it was.
            DynamicObject parentDy = (DynamicObject)e.getChangeSet()[0].getNewValue();
            if(parentDy == null){
                return;
            }
            Long orgId = this.getModel().getDataEntity().getLong("id");
            Long parentId = this.getModel().getDataEntity().getLong("struct_parent_org.id");
            // The displayed parent long name is looked up for the newly picked parent at the
            // current time. It is skipped when the stored parent id equals the record's id.
            if (!orgId.equals(parentId)) {
                String structProjectIdStr = (String) this.getView().getFormShowParameter().getCustomParam("structproject");
                String orgLongName = OrgBatchBillHelper.getOrgLongName(parentDy.getLong("id"), new Date(), String.valueOf(structProjectIdStr));
                this.getModel().setValue("parent_struct_name", orgLongName);
            }
        }
    }
}
