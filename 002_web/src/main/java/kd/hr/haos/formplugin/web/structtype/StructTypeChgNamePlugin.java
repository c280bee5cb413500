/*
 * Runs the modal dialog that renames one structure type, whose primary key arrives as the "pkid"
 * custom parameter from the list page. Before binding, it reads the stored name into the
 * "bchgname" field. Before an operation, it checks the rename permission and rejects a new name
 * that another record already uses. After a successful "btnsave", it writes the new "achgname"
 * value to the structure type and to records with the same key in three related entities. It then
 * renames metadata and the menu, and refreshes the parent view. Clicking the "closetip" control
 * hides the tip panel.
 */
package kd.hr.haos.formplugin.web.structtype;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Vector;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.StructProjectPermUitl;
import kd.hr.haos.business.domain.repository.CommonRepository;
import kd.hr.haos.business.meta.StructClassHelper;
import kd.hr.haos.business.util.EntityMetadataUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class StructTypeChgNamePlugin extends HRDynamicFormBasePlugin{

    private static final String CLOSETIP = "closetip";
    /**
     * Shared by every instance and reused in afterDoOperation to read and update the number-prefix
     * record that has the structure type's key.
     */
    private static final HRBaseServiceHelper NUMBERPREFIX_HELPER = new HRBaseServiceHelper("hbss_numberprefix");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Vector closeTip = getControl(CLOSETIP);
        closeTip.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (CLOSETIP.equals(key)) {
            // Only the "tipflex" panel is hidden; no data changes.
            this.getView().setVisible(Boolean.FALSE, new String[]{"tipflex"});
        }
    }

    /**
     * 填充原名称
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Object pkid = showParameter.getCustomParam("pkid");
        //获取架构类型
        DynamicObject structTypeDy = CommonRepository.queryDynamicObjectByPk("haos_otherstructtype", "", pkid);
        ILocaleString name = structTypeDy.getLocaleString("name");
        // The old name is copied with all its locale values, so every language is shown next to
        // the new-name field.
        this.getModel().setValue("bchgname", name);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // This check runs before any operation on the dialog, not only save, so a user without the
        // rename permission can run none of them.
        if(!StructProjectPermUitl.checkSturctTypeCngName()){
            this.getView().showErrorNotification(ResManager.loadKDString("无“架构类型”的“变更名称”权限，请联系管理员。", "StructTypeListPlugin_5", "hrmp-haos-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Object pkid = showParameter.getCustomParam("pkid");
        ILocaleString localName = this.getModel().getDataEntity().getLocaleString("achgname");

        // Only the new name's value in the current locale is compared, and the record being
        // renamed is excluded. For example, renaming record 5 to a name already held by record 8
        // finds record 8 and cancels, but keeping record 5's own name passes.
        QFilter filter = new QFilter("id", QCP.not_equals, pkid).and("name",QCP.equals,localName.getLocaleValue());
        DynamicObject dy = CommonRepository.queryDynamicObject("haos_otherstructtype", "", new QFilter[]{filter});
        if(dy != null){
            // The message shows the number of the record that holds the same name.
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("变更名称与编码为%s的名称相同", "StructTypeListPlugin_2", "hrmp-haos-formplugin", new Object[0]), dy.getString("number")));
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        if(operationResult != null && operationResult.isSuccess()) {
            String operateKey = args.getOperateKey();
            if("btnsave".equals(operateKey)){


                FormShowParameter showParameter = this.getView().getFormShowParameter();
                Object pkid = showParameter.getCustomParam("pkid");
                DynamicObject structTypeDy = CommonRepository.queryDynamicObjectByPk("haos_otherstructtype", "", pkid);
                Object name = this.getModel().getValue("achgname");
                // The whole locale-string value is stored, so every language of the new name
                // replaces the old one.
                structTypeDy.set("name",name);
                CommonRepository.updateDynamicObject("haos_otherstructtype",structTypeDy);
                // Parsing through toString accepts a key passed either as a number or as text.
                Long pk = Long.valueOf(pkid.toString());
                // The related type and classification records are looked up by the same primary
                // key as the structure type; a missing record is skipped.
                updateRelateName("hbss_teamtype", name, pk);
                updateRelateName("haos_otclassify", name, pk);
                DynamicObject numberPrefixDy = NUMBERPREFIX_HELPER.queryOne("name,numberprefix",pk);
                if (numberPrefixDy != null){
                    numberPrefixDy.set("name",name);
                    NUMBERPREFIX_HELPER.updateOne(numberPrefixDy);
                    // The prefix is read after the name update, and it links the type to its
                    // generated metadata.
                    String numberPrefix = numberPrefixDy.getString("numberprefix");
                    ILocaleString chgNameLocal = this.getModel().getDataEntity().getLocaleString("achgname");
                    // Metadata is renamed only when the new name has a value in the current locale
                    // and the prefix is non-empty; otherwise only the stored records change.
                    if(chgNameLocal != null && StringUtils.isNotEmpty(chgNameLocal.getLocaleValue()) && StringUtils.isNotEmpty(numberPrefix)){
                        StructClassHelper.changeMetaName(numberPrefix, chgNameLocal.getLocaleValue());
                    }
                }

                EntityMetadataUtils.chgMenuName(this.getView());
                //刷新界面上的名称
                if(this.getView().getParentView() != null){
                    this.getView().getParentView().invokeOperation("refresh");
                    // The refresh is only queued on the parent, so it must be sent to the client
                    // for the list to show the new name.
                    this.getView().sendFormAction(this.getView().getParentView());
                }
            }
        }
    }

    /**
     * Sets the name on the record of the given entity with the given key and saves it; when no
     * record exists, nothing is written.
     */
    private static void updateRelateName(String entity,Object name, Long pkId){
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject dynamicObject = helper.queryOne("number,name", pkId);
        if(dynamicObject != null){
            dynamicObject.set("name",name);
            helper.updateOne(dynamicObject);
        }
    }

}
