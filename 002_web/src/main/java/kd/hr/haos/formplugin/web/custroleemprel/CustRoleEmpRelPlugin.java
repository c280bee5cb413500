/*
 * Drives a modal form that adds or edits one person's custom-role memberships, either an internal
 * employee (custom param "datasource" true) or an outside person (false or absent). preOpenForm
 * and afterBindData set the caption and title from "datasource" and "operateKey". beforeBindData
 * sets which fields show and which are required. In view or edit mode it fills the "entryentity"
 * grid from current haos_cusempposorgrel records; in add-new mode it seeds one row with the org
 * team selected in a parent list's tree. propertyChanged fills personal details from HR services
 * or the haos_outperson table and clears any start or end date that would put the start after the
 * end. beforeF7Select limits the org-team and role lookups to the parent view's structure project,
 * and the operation hooks stamp data before save, check the name before a role change and report
 * success.
 */
package kd.hr.haos.formplugin.web.custroleemprel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.hr.metadata.edit.PersonEdit;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.i18n.api.model.TelephoneParseResult;
import kd.bos.i18n.mservice.I18nServiceHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.CommonRepository;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.haos.business.domain.repository.customstruct.CustomStructHelper;
import kd.hr.haos.business.domain.repository.customstruct.CustomStructProjectRepository;
import kd.hr.haos.business.domain.repository.custroleemp.CustRoleEmpRepository;
import kd.hr.haos.business.util.CustomRoleEmpUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * Acts as the row-click listener of the grid and as the F7 listener of both grid lookups, so that
 * one instance handles the form events and the lookup filtering.
 */
public class CustRoleEmpRelPlugin extends HRDynamicFormBasePlugin implements RowClickEventListener, BeforeF7SelectListener {

    /**
     * Used only by fillInerPerInfo, to log the getEmpentrel result and both service failures.
     */
    private static Log LOGGER = LogFactory.getLog(CustRoleEmpRelPlugin.class);

    /**
     * Sort order for the relation query, so that grid rows come out with the highest index first.
     */
    private static final String INDEX_DESC = "index desc";

    /**
     * Routes the F7 lookups of "enorgteam" and "encustomorole" to beforeF7Select; lookups on other
     * controls never reach it.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid billList = this.getView().getControl("entryentity");
        billList.addRowClickListener(this);

        BasedataEdit enOrgTeam = this.getView().getControl("enorgteam");
        enOrgTeam.addBeforeF7SelectListener(this);

        BasedataEdit enCustomorole = this.getView().getControl("encustomorole");
        enCustomorole.addBeforeF7SelectListener(this);

    }

    /**
     * Forces modal display. When operateKey is "addperson", the caption reads "add internal
     * employee" if datasource is true and "add external person" if it is false.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e){
        super.preOpenForm(e);
        FormShowParameter showParameter = e.getFormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Boolean datasource = (Boolean) showParameter.getCustomParam("datasource");
        String key = (String) showParameter.getCustomParam("operateKey");
        // Boolean.TRUE.equals tolerates a missing param: a null datasource matches neither branch,
        // so the default caption stays.
        if(Boolean.TRUE.equals(datasource) && "addperson".equals(key)){
            showParameter.setCaption(ResManager.loadKDString("添加企业内员工", "CustRoleEmpRelListPlugin_0", "hrmp-haos-formplugin"));
        }
        if(Boolean.FALSE.equals(datasource) && "addperson".equals(key)){
            showParameter.setCaption(ResManager.loadKDString("添加外部人员", "CustRoleEmpRelListPlugin_1", "hrmp-haos-formplugin"));
        }
    }

    /**
     * Runs before the model is bound to controls. It first sets the fields for the person type,
     * then loads or seeds grid rows depending on the form status.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Boolean datasource= (Boolean) showParameter.getCustomParam("datasource");
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Internal employees take phone, gender and description from HR services, so those fields
        // are locked and the employee picker becomes the required field.
        if(Boolean.TRUE.equals(datasource)){
            this.getView().setVisible(false, "name", "outpernumber");
            this.getView().setEnable(false,  "phone", "gender", "perdesc");

            PersonEdit depempEdit = this.getView().getControl("depemp");
            depempEdit.setMustInput(true);
            // 编辑界面
            if(dataEntity.getDynamicObject("depemp") != null){
                DynamicObject depempDy = dataEntity.getDynamicObject("depemp");
                fillInerPerInfo(depempDy.getLong("person.id"), depempDy.getLong("employee.id"));
            }
        }else {
            this.getView().setVisible(false, "depemp");
            DynamicObject outPerson=dataEntity.getDynamicObject("outperson");
            if(outPerson != null){
                this.getModel().setValue("outpernumber", outPerson.get("number"));
                this.getModel().setValue("gender", outPerson.get("gender"));
                this.getModel().setValue("perdesc", outPerson.get("description"));
                this.getModel().setValue("phone", outPerson.get("phone"));
            }
            TextEdit textEdit = this.getView().getControl("name");
            textEdit.setMustInput(true);

            TextEdit numberEdit = this.getView().getControl("outpernumber");
            numberEdit.setMustInput(true);
        }

        // View and edit modes rebuild the grid from the stored relations of this person; the save
        // button is hidden in both.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.VIEW.equals(status) || OperationStatus.EDIT.equals(status)) {
            this.getView().setVisible(false, "btnsave");
            DynamicObject dy = this.getModel().getDataEntity(true);
            this.getView().getModel().beginInit();

            QFilter filter = null;
            if(Boolean.TRUE.equals(datasource)){
                this.getView().setEnable(false, "perdesc", "depemp");

                // Matches every relation of the selected employee, limited by QFilterHelper to
                // valid current history versions.
                filter= new QFilter("depemp.employee.id", "=", dy.getLong("depemp.employee.id")).and(QFilterHelper.createValidHisCurrentDataFilter());
            } else {
                filter = new QFilter("outperson.id", "=", dy.getLong("outperson.id")).and(QFilterHelper.createValidHisCurrentDataFilter());
            }
            // When a parent view exists, only relations whose org team belongs to the parent's
            // structure project are kept.
            if(this.getView().getParentView() != null){
                long structProjectId = CustomStructHelper.getStructProjectId(this.getView().getParentView().getFormShowParameter());
               filter.and(CustRoleEmpRepository.getInstance().getFilterByStructProject(structProjectId, "orgteam.id"));
            }

            DynamicObject[] entryDys = CommonRepository.queryDynamicObjects("haos_cusempposorgrel", "", INDEX_DESC, new QFilter[] { filter });
            this.getView().getModel().endInit();
            // With no matching relations, the grid keeps what the model already bound and no rows
            // are added.
            if(entryDys == null || entryDys.length == 0){
                return;
            }
            // Init mode stops the setValue calls below from firing propertyChanged, so loading
            // rows does not trigger the role, date or lookup handlers.
            this.getModel().beginInit();
            // Creates one row per record; rows[i] is the row made for entryDys[i]. For example,
            // three records give three rows, filled in the same descending-index order.
            int[] rows = this.getModel().batchCreateNewEntryRow("entryentity", entryDys.length);
            for (int i = 0; i < entryDys.length; i++) {
                // 构建分录数据
                DynamicObject entryDy = entryDys[i];
                // 设置行
                this.getModel().setValue("enorgteam", entryDy.getLong("orgteam.id"), rows[i]);
                this.getModel().setValue("encustomorole", entryDy.getLong("customorole.id"), rows[i]);
                this.getModel().setValue("enischarge", entryDy.get("ischarge"), rows[i]);
                this.getModel().setValue("enstartdate", entryDy.getDate("startdate"), rows[i]);
                this.getModel().setValue("ensysenddate", entryDy.getDate("sysenddate"), rows[i]);
                this.getModel().setValue("endescription", entryDy.get("description"), rows[i]);
                this.getModel().setValue("enindex", entryDy.get("index"), rows[i]);
            }
            this.getModel().endInit();
            // Values set in init mode are not pushed to the client, so the grid is refreshed
            // explicitly.
            this.getView().updateView("entryentity");
        }
        if (OperationStatus.ADDNEW.equals(status)) {
            // Only a parent list view has a tree; its current node id becomes the default org team
            // of the single starting row.
            if(this.getView().getParentView() != null && this.getView().getParentView() instanceof ListView){
                Object currentNodeId = ((ListView)this.getView().getParentView()).getTreeListView().getTreeModel().getCurrentNodeId();
                    DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", 0);
                    // Removes the first existing row so the grid is not left with an empty default
                    // row next to the new one.
                    if(entryRowEntity != null){
                        this.getModel().deleteEntryRow("entryentity", 0);
                    }
                    this.getView().getModel().beginInit();
                    int[] row = this.getModel().batchCreateNewEntryRow("entryentity", 1);
                    this.getModel().setValue("enorgteam", currentNodeId, row[0]);
                    this.getView().getModel().endInit();
                    this.getView().updateView("entryentity");
                }
        }
    }

    /**
     * Runs after binding. It sets the title for add-new and view modes, and switches the form to
     * edit mode when opened with operateKey "his_modifyopen".
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        OperationStatus status = showParameter.getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            // The role-change button is hidden in add-new mode, since there is no stored
            // membership yet.
            this.getView().setVisible(false, "btnrolemodify");
            Boolean datasource= (Boolean) showParameter.getCustomParam("datasource");
            if (Boolean.TRUE.equals(datasource)){
                String title = ResManager.loadKDString("添加企业内员工", "CustRoleEmpRelListPlugin_0", "hrmp-haos-formplugin");
                this.getView().setFormTitle(new LocaleString(title));
            }else {
                String title = ResManager.loadKDString("添加外部人员", "CustRoleEmpRelListPlugin_1", "hrmp-haos-formplugin");
                this.getView().setFormTitle(new LocaleString(title));
            }
        }
        String key = (String) showParameter.getCustomParam("operateKey");
        if("his_modifyopen".equals(key)){
            // 修改
            ((IBillView) this.getView()).setBillStatus(BillOperationStatus.EDIT);
            this.getView().setStatus(OperationStatus.EDIT);
        }
        // status was read before the switch above, so a form opened in view mode still gets the
        // "member - name" title even after moving to edit.
        if (OperationStatus.VIEW.equals(status)) {
            String title = ResManager.loadKDString("成员", "CustRoleEmpRelPlugin_2", "hrmp-haos-formplugin");
            String name = this.getModel().getDataEntity().getString("name");
            this.getView().setFormTitle(new LocaleString(title.concat("-").concat(name)));
        }
    }

    /**
     * Handles one change at a time. An empty change set is ignored, and only the first ChangeData
     * is used for its row and values.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        if(e.getChangeSet() == null || e.getChangeSet().length == 0){
            return;
        }
        ChangeData changeData = e.getChangeSet()[0];
        DynamicObject dynamicObject = changeData.getDataEntity();
        switch (fieldKey) {
            // 基本信息-内部人员
            case "depemp":
                Object newValue = e.getChangeSet()[0].getNewValue();
                // Clearing the employee clears only the description; name, phone and gender keep
                // their last values.
                if (HRObjectUtils.isEmpty(newValue)) {
                    this.getModel().setValue("perdesc", "");
                    return;
                }
                if (newValue instanceof DynamicObject) {
                    DynamicObject depempDy = (DynamicObject)newValue;
                    // Copies the person's name, then replaces phone, gender and description
                    // through two HR service calls.
                    this.getModel().setValue("name", depempDy.get("person.name"));
                    fillInerPerInfo(depempDy.getLong("person.id"), depempDy.getLong("employee.id"));
                }
                break;
            // 分录-项目角色
            case "encustomorole":
                ChangeData[] changeDataArr = e.getChangeSet();
                // The role's own org team is written into the same grid row, so the team field
                // always matches the chosen role.
                int rowIndex = changeDataArr[0].getRowIndex();
                Object enRole = e.getChangeSet()[0].getNewValue();
                if (enRole instanceof DynamicObject) {
                    DynamicObject enRoleDy = (DynamicObject)enRole;
                    this.getModel().setValue("enorgteam", enRoleDy.get("orgteam"), rowIndex);
                    break;
                }
                // 开始日期
            case "enstartdate":
                // Rejects a start after the end. For example, with the end on day 10 and a new
                // start on day 12, end.before(start) is true and the start is cleared. Equal dates
                // pass because before is strict.
                if (changeData.getNewValue() != null
                        && dynamicObject != null
                        && dynamicObject.getDate("ensysenddate") != null
                        && dynamicObject.getDate("ensysenddate").before((Date) changeData.getNewValue())) {
                    // Clearing the value in init mode keeps this setValue from re-entering
                    // propertyChanged.
                    this.getModel().beginInit();
                    this.getModel().setValue("enstartdate", null, changeData.getRowIndex());
                    this.getModel().endInit();
                    this.getView().showTipNotification(ResManager.loadKDString("任职开始日期不能大于任职结束日期。", "CustRoleEmpRelListPlugin_2", "hrmp-haos-formplugin"));
                }
                break;
            // 结束日期
            case "ensysenddate":
                // Mirror of the start-date check. For example, a start on day 12 and a new end on
                // day 10 clears the end; the same day is allowed.
                if (changeData.getNewValue() != null
                        && dynamicObject != null
                        && dynamicObject.getDate("enstartdate") != null
                        && dynamicObject.getDate("enstartdate").after((Date) changeData.getNewValue())) {
                    this.getModel().beginInit();
                    this.getModel().setValue("ensysenddate", null, changeData.getRowIndex());
                    this.getModel().endInit();
                    this.getView().showTipNotification(ResManager.loadKDString("任职结束日期不能小于任职开始日期。", "CustRoleEmpRelListPlugin_3", "hrmp-haos-formplugin"));
                }
                break;
            // 编号
            case "outpernumber":
                // Number lookup happens only in add-new mode; an empty number leaves the filled
                // fields untouched.
                if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())){
                    String number = dynamicObject.getString("outpernumber");
                    if(HRStringUtils.isNotEmpty(number)){
                        // Looks only at outside persons with enable "1" and status "C"; if several
                        // share the number, the first returned is used.
                        QFilter outFilter = new QFilter("number", "=", number).and("enable", "=", "1").and("status", "=", "C");

                        DynamicObject[] dys = CommonRepository.queryDynamicObjects("haos_outperson", "name,phone,gender,description", new QFilter[]{outFilter});
                        if(dys != null && dys.length > 0){
                            DynamicObject outPerson = dys[0];
                            this.getModel().setValue("name", outPerson.get("name"));
                            this.getModel().setValue("gender", outPerson.get("gender"));
                            this.getModel().setValue("perdesc", outPerson.get("description"));
                            this.getModel().setValue("phone", outPerson.get("phone"));
                        }else {
                            this.getModel().setValue("name", null);
                            this.getModel().setValue("gender", null);
                            this.getModel().setValue("perdesc", null);
                            this.getModel().setValue("phone", null);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fills phone, gender and description for an internal employee from two separate HR service
     * calls. Each call has its own try block, so a failure in one still lets the other's value be
     * written.
     */
    private void fillInerPerInfo(long personId, long employeeId){
        // Requests employee info by person id. The type "PERID" marks identifyId as a person id,
        // passed as a one-element list of its decimal string.
        Map<String, Object> paramMap = new HashMap<>(4);
        paramMap.put("searchType", Arrays.asList("001", "003"));
        paramMap.put("identifyId", Collections.singletonList(String.valueOf(personId)));
        paramMap.put("identifyIdType", "PERID");

        // All three start as null and stay null when their service or entry is missing, so
        // setValue at the end then blanks that field.
        String phone=null,gener=null,perdesc=null;
        try {
            Map<String, Map<String, Object>> result = (Map<String, Map<String, Object>>)HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonGenericQueryService", "queryEmployeeInfo", new Object[]{paramMap});
            if(result != null){
                // The result map is keyed by the person id as a string, the same value sent in
                // identifyId.
                Map<String, Object> contentMap = result.get(String.valueOf(personId));
                if(contentMap != null){
                    if(contentMap.get("hrpi_pernontsprop") instanceof List){
                        List<Map<String, Object>> pernontspropMaps = (List<Map<String, Object>>)contentMap.get("hrpi_pernontsprop");
                        // Only the first non-sensitive-property entry is read, and gender_id is
                        // stored as a string.
                        if(!CollectionUtils.isEmpty(pernontspropMaps) && pernontspropMaps.get(0).get("gender_id") != null){
                            gener = pernontspropMaps.get(0).get("gender_id").toString();
                        }
                    }
                    if(contentMap.get("hrpi_percontact") instanceof List){
                        List<Map<String, Object>> percontactMaps = (List<Map<String, Object>>)contentMap.get("hrpi_percontact");
                        // Only the first contact entry is read; a missing phone key leaves phone
                        // null.
                        if(!CollectionUtils.isEmpty(percontactMaps) && percontactMaps.get(0).get("phone") != null) {
                            phone = percontactMaps.get(0).get("phone").toString();
                        }
                    }
                }
            }
        }catch (Exception exception) {
            LOGGER.error("queryEmployeeInfo_ex", exception);
        }
        try {
            // 获取description
            Map<String, Object> result = (Map<String, Object>)HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIEmployeeService", "getEmpentrel", new Object[]{employeeId});
            LOGGER.info("getEmpentrel_result:{}",result);
            // The description is taken only when the returned value is a String; any other type
            // leaves perdesc null.
            if(result != null && result.get("description") instanceof String){
                perdesc = result.get("description").toString();
            }
        }catch (Exception exception) {
            LOGGER.error("getEmpentrel_ex", exception);
        }

        // All three fields are always written, even after failures, so stale values from an
        // earlier employee are replaced with null.
        this.getModel().setValue("phone", phone);
        this.getModel().setValue("gender", gener);
        this.getModel().setValue("perdesc", perdesc);
    }


    /**
     * Runs before an operation. Save stamps extra data, "modify" switches to edit mode, and
     * "his_rolemodify" is cancelled when required fields are empty.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        FormShowParameter showParameter = this.getView().getFormShowParameter();

        switch (operateKey) {
            case "btnsave":
                IDataModel model = this.getModel();
                // Save records the current time in "bsed" and copies the datasource param into the
                // model, so the saved record keeps whether the person is internal or external.
                model.setValue("bsed", new Date());
                model.setValue("datasource", showParameter.getCustomParam("datasource"));
                break;
            case "modify":
                 // 修改按钮，单据切换到编辑态
                    // 修改
                    ((IBillView) this.getView()).setBillStatus(BillOperationStatus.EDIT);
                    this.getView().setStatus(OperationStatus.EDIT);
                    // The grid is refreshed after the status change so its cells follow edit mode.
                    this.getView().updateView("entryentity");
                break;
            case "his_rolemodify":
                DynamicObject  dataEntity= this.getModel().getDataEntity();
                // Reads the name in the current locale; an empty value adds the "name" label to
                // the missing list.
                String name =dataEntity.getLocaleString("name").getLocaleValue();
                List<String> tipMsgList = new ArrayList<>(8);
                StringBuilder tipMsg = new StringBuilder(ResManager.loadKDString("请按要求填写","CustRoleEmpRelPlugin_3",
                        "hrmp-haos-formplugin"));
                //姓名
                if(HRStringUtils.isEmpty(name)){
                    tipMsgList.add(ResManager.loadKDString("“姓名”","CustRoleEmpRelPlugin_5",
                            "hrmp-haos-formplugin"));
                }
                // Builds the prompt followed by the missing labels joined with '、'. For example,
                // labels A and B give prompt + "A、B"; a single label has no separator. Any missing
                // label cancels the operation.
                if(!CollectionUtils.isEmpty(tipMsgList)){
                    for (int i = 0; i < tipMsgList.size(); i++) {
                        if(i == tipMsgList.size() - 1){
                            tipMsg.append(tipMsgList.get(i));
                        }else{
                            tipMsg.append(tipMsgList.get(i)).append('、');
                        }
                    }
                    this.getView().showTipNotification(tipMsg.toString());
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the "contact phone" label when the phone can't be parsed, when verification returns
     * nothing, or when its "code" is not "true". Returns an empty string when the phone passes.
     */
    private String validPhone(String phone){
        TelephoneParseResult telephoneParseResult = I18nServiceHelper.parseTelephone(phone);
        if (!telephoneParseResult.isSuccess()) {
            return ResManager.loadKDString("“联系电话”","CustRoleEmpRelPlugin_4",
                    "hrmp-haos-formplugin");
        }
        List<String> countryList = telephoneParseResult.getCountryList();
        // Verifies the parsed number against the country list that came from parsing.
        Map<String, String> result =I18nServiceHelper.verifyTelephoneNumberFormat(telephoneParseResult.getTelephone(),countryList.toArray(new String[0]));
        if(HRObjectUtils.isEmpty(result)){
            return ResManager.loadKDString("“联系电话”","CustRoleEmpRelPlugin_4",
                    "hrmp-haos-formplugin");
        }
        if (!HRStringUtils.equals(Boolean.TRUE.toString(), result.get("code"))) {
            return ResManager.loadKDString("“联系电话”","CustRoleEmpRelPlugin_4",
                    "hrmp-haos-formplugin");
        }
        return "";
    }

    /**
     * After a successful save or role change, marks the model unchanged and shows a success
     * message through CustomRoleEmpUtils. A null or failed result shows nothing.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if (operationResult != null) {
            if(operationResult.isSuccess() && ("btnsave").equals(operateKey)){
                this.getModel().setDataChanged(false);
                String msg = ResManager.loadKDString("保存成功","CustRoleEmpRelPlugin_0","hrmp-haos-formplugin");
                CustomRoleEmpUtils.showMsg(msg, this.getView(), true);
            }
            if(operationResult.isSuccess() && ("his_rolemodify").equals(operateKey)){
                this.getModel().setDataChanged(false);
                String msg = ResManager.loadKDString("变更成功","CustomRoleListPlugin_2","hrmp-haos-formplugin");
                CustomRoleEmpUtils.showMsg(msg, this.getView(), true);
            }
        }
    }

    /**
     * Narrows the team and role lookups before they open. A null data entity or a null custom
     * filter list skips all filtering.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        String name = beforeF7SelectEvent.getProperty().getName();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
        if(dataEntity == null || customQFilters == null){
            return ;
        }
        switch (name) {
            case "enorgteam":
                // 项目角色编辑框里的所属组织项目角色
                roleEmpBeforeF7Qfilter(beforeF7SelectEvent, "id");

                // Reads the role field without a row index. If a role is chosen, the team lookup
                // offers only that role's org team.
                Object enRoleDy = this.getModel().getValue("encustomorole");
                if (enRoleDy instanceof DynamicObject) {
                    long orgTeamId = ((DynamicObject)enRoleDy).getLong("orgteam.id");
                    // An id of 0 means the role has no org team, so no filter is added.
                    if(orgTeamId != 0L){
                        customQFilters.add(new QFilter("id", "=", orgTeamId));
                    }
                }
                break;
            case "encustomorole":
                // 项目角色编辑框里的所属组织项目角色
                roleEmpBeforeF7Qfilter(beforeF7SelectEvent, "orgteam.id");
                Object orgTeam = this.getModel().getValue("enorgteam");
                if (orgTeam instanceof DynamicObject) {
                    long orgTeamId = ((DynamicObject)orgTeam).getLong("id");
                    customQFilters.add(new QFilter("orgteam.id", "=", orgTeamId));
                }
                ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // Opens roles in the bos_listf7 list form.
                listShowParameter.setFormId("bos_listf7");
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing without a parent view. Otherwise it passes the parent's structure-project ids
     * and the classify id of the first project to the lookup form, then adds a structure-project
     * filter on selKey ("id" for teams, "orgteam.id" for roles).
     */
    private void roleEmpBeforeF7Qfilter(BeforeF7SelectEvent beforeF7SelectEvent, String selKey){
        IFormView parentView = this.getView().getParentView();
        if(parentView != null){
            FormShowParameter formShowParameter = parentView.getFormShowParameter();
            String structProjectIdsStr = (String) formShowParameter.getCustomParam("struct_project_ids");
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("struct_project_ids", structProjectIdsStr);

            // The param holds a JSON list of ids. For example, "[101,102]" gives [101, 102], and
            // only 101 is used to find the classify.
            List<Long> ids = SerializationUtils.fromJsonStringToList(structProjectIdsStr, Long.class);
            DynamicObject customStructProject = CustomStructProjectRepository.getRepository().queryOne("otclassify", ids.get(0));
            // The classify id is passed only when the first project is found; otherwise the lookup
            // gets just the ids string.
            if (!HRObjectUtils.isEmpty(customStructProject)) {
                DynamicObject otClassify = customStructProject.getDynamicObject("otclassify");
                beforeF7SelectEvent.getFormShowParameter().setCustomParam("struct_project_classify_id", otClassify.getLong("id"));
            }

            List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
            // The filter uses the single structure-project id that CustomStructHelper derives from
            // the parent's show parameter, not the parsed id list.
            long structProjectId = CustomStructHelper.getStructProjectId(formShowParameter);

            QFilter filter = CustRoleEmpRepository.getInstance().getFilterByStructProject(structProjectId, selKey);
            customQFilters.add(filter);

        }
    }
}
