/*
 * Edit form for adding or changing one virtual organization, opened from a parent view that holds
 * an "entryentity" row collection and an "other_tree" tree control. On bind it fills parent, org,
 * number, name and description from the form's custom params, taking a matching parent row before
 * the stored admin org record. Before btnsave it copies org from the chosen parent and, for new or
 * virtual orgs, checks each language's name for separators and checks the number against parent
 * rows, stored orgs and adjustment documents still in progress. After a successful save it hands
 * the entity back to the parent view. Closing with unsaved changes asks for confirmation, and a
 * page cache flag lets the second close through.
 */
package kd.hr.haos.formplugin.web.structproject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.inte.api.EnabledLang;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;
import kd.hr.haos.business.service.projectgroup.service.LocaleStringComparator;
import kd.hr.haos.business.servicehelper.AdminOrgCodeRuleServiceHelper;
import kd.hr.haos.business.servicehelper.VirtualOrgHelper;
import kd.hr.haos.business.util.NameSeparatorTipsUtil;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.haos.business.util.PatternUtil;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 虚拟组织新增及修改界面
 */
public class VirtualOrgPlugin extends HRDataBaseEdit implements BeforeF7SelectListener {
    /**
     * Both the page cache key and the confirm callback id; the value "1" marks that the user chose
     * to quit, so beforeClosed lets the next close pass.
     */
    private static final String CLOSE_CONFIRM = "close_confirm";

    /**
     * Built on first use by getLocaleStringComparator; only its enabled-language list is used, in
     * checkName.
     */
    private LocaleStringComparator localeStringComparator;

    /**
     * Field that receives a copy of number each time number changes, see propertyChanged.
     */
    private static final String MODIFY_NUMBER = "modifynumber";

    @Override
    public void registerListener(EventObject event) {
        // Both F7 fields, parentorg and org, are routed to beforeF7Select on this plugin.
        BasedataEdit parentEdit = (BasedataEdit) this.getView().getControl("parentorg");
        parentEdit.addBeforeF7SelectListener(this);
        BasedataEdit orgEdit  = (BasedataEdit) this.getView().getControl("org");
        orgEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Rows in the parent view's entryentity are read here so values edited on the parent page
        // take precedence over the stored adminorg record below.
        DynamicObject parentDy = this.getView().getParentView().getModel().getDataEntity(true);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String orgIdStr = (String) formShowParameter.getCustomParam("orgid");
        String parentIdStr = (String) formShowParameter.getCustomParam("parentorg");
        // The values set before endInit are the form's starting values; setDataChanged(false)
        // afterwards makes the form start unchanged, so beforeClosed does not prompt when the user
        // edited nothing.
        this.getModel().beginInit();
        // An empty parentorg param means no parent: the field is disabled and made optional.
        if ("".equals(parentIdStr)) {
            this.getView().setEnable(Boolean.FALSE, "parentorg");
            BasedataEdit parentEdit = (BasedataEdit) this.getControl("parentorg");
            parentEdit.setMustInput(false);
        } else {
            Long parentId = Long.valueOf(parentIdStr);
            this.getModel().setValue("parentorg", parentId);
            DynamicObject parentOrgDy = (DynamicObject) this.getModel().getDataEntity().get("parentorg");
            // Only for a new record (no orgid) does org default to the parent's org; when editing,
            // org comes from the matched row below.
            if (HRStringUtils.isEmpty(orgIdStr)) {
                this.getModel().setValue("org", parentOrgDy.get("org"));
            }
            this.setParentLongName(parentId);
        }
        if (!HRStringUtils.isEmpty(orgIdStr)) {
            long orgId = Long.parseLong(orgIdStr);
            this.getModel().setValue("orgid", orgId);

            this.getModel().setValue("adminorg", orgId);
            DynamicObject orgDy = (DynamicObject) this.getModel().getDataEntity().get("adminorg");
            DynamicObjectCollection col = parentDy.getDynamicObjectCollection("entryentity");
            // Example: with orgid 1001 and a parent row whose orgid is 1001, number, name,
            // description and org are copied from that row; with no such row they come from the
            // adminorg record loaded for 1001.
            DynamicObject modifyDy = col.stream().filter(dy -> dy.getLong("orgid") == orgId).findFirst().orElse(orgDy);
            this.getModel().setValue("number", modifyDy.get("number"));
            this.getModel().setValue("name", modifyDy.get("name"));
            this.getModel().setValue("description", modifyDy.get("description"));
            this.getModel().setValue("org", modifyDy.get("org"));
        }
        // Runs after adminorg is set so setNumber can tell a new or temporary org from an existing
        // one.
        this.setNumber();
        this.getModel().endInit();
        this.getModel().setDataChanged(false);
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if(!HRStringUtils.equals(operateKey, "btnsave")){
            return;
        }

        DynamicObject currentDy = this.getModel().getDataEntity();
        DynamicObject parentDy = currentDy.getDynamicObject("parentorg");
        // When a parent is chosen, org is overwritten with the parent's org on save, whatever was
        // picked in the org field.
        if(parentDy != null){
            currentDy.set("org",parentDy.get("org"));
        }

        DynamicObject orgDy = currentDy.getDynamicObject("adminorg");
        // 验证规则：只有虚拟组织才需要验证
        if (orgDy == null || orgDy.getBoolean("isvirtualorg")) {

            // Checks run only when adminorg is null (a new org) or the linked org has isvirtualorg
            // set; existing non-virtual orgs skip both checks.
            List<String> errorMsgList = new ArrayList<>(10);

            // 校验名称
            checkName(errorMsgList, currentDy);

            // 校验编码
            checkNumber(errorMsgList, currentDy);

            // Every collected message is shown as its own tip, and the save is cancelled if there
            // is at least one.
            if (!CollectionUtils.isEmpty(errorMsgList)) {
                errorMsgList.forEach(item -> this.getView().showTipNotification(item));
                args.setCancel(true);
            }
        }
    }

    /**
     * 校验当前组织名称多多语言是否存在特殊分隔符
     *
     * @param errorMsgList 校验结果集合
     * @param currentDy    组织主页面数据
     */
    private void checkName(List<String> errorMsgList, DynamicObject currentDy) {
        // Each enabled language's value of name is tested; empty values are skipped and each
        // offending language adds one message naming the language, the value and all separators.
        ILocaleString localeString = (ILocaleString) currentDy.getLocaleString("name");
        List<EnabledLang> enabledLangList = this.getLocaleStringComparator().getEnabledLangList();
        PatternUtil patternUtil = new PatternUtil();
        NameSeparatorTipsUtil nameSeparatorTipsUtil = new NameSeparatorTipsUtil();
        for (EnabledLang enabledLang : enabledLangList) {
            String name = (String) localeString.get(enabledLang.getNumber());
            // 组织名称存在特殊分隔符
            if (HRStringUtils.isNotEmpty(name) && patternUtil.validName4Config(name)) {
                String message = ResManager.loadKDString("组织[{0}]名称[{1}]名称不允许有特殊的分隔符({2})字符，请修改。", "VirtualOrgPlugin_1", "hrmp-haos-formplugin", enabledLang.getName(), name, nameSeparatorTipsUtil.getAllSeparator());
                errorMsgList.add(message);
            }
        }
    }

    /**
     * 验证规则：除非页面上均行政组织/虚拟组织编号不能相同
     * 新增组织会请求组织接口生成编码，组织调整直接录入的编码，因此需要进行根据编码多单据去重
     *
     * @param errorMsgList 校验结果集合
     * @param currentDy    组织主页面数据
     */
    private void checkNumber(List<String> errorMsgList, DynamicObject currentDy) {
        // An empty number skips every check.
        String number = currentDy.getString("number");
        if(HRStringUtils.isEmpty(number)){
            return;
        }
        String message = ResManager.loadKDString("有相同组织编码存在，请修改。", "VirtualOrgPlugin_0", "hrmp-haos-formplugin");
        long orgId = currentDy.getLong("orgid");
        DynamicObjectCollection col =
            this.getView().getParentView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // Rows are compared by orgid so the org's own row is ignored; editing orgid 1001 with
        // number "A01" conflicts only with a row of another orgid numbered "A01". A hit here
        // returns at once with one message.
        boolean numberExits = col.stream().anyMatch(dy -> dy.getLong("orgid") != orgId
            && dy.getString("number").equals(number));

        if (numberExits) {
            errorMsgList.add(message);
            return;
        }
        // The stored-org query and the in-progress check can each add a message, so both may
        // appear together.
        Set<String> numberSet = Collections.singleton(number);
        // 排除本组织编码，处理行政变虚拟/虚拟变行政
        Set<Long> idSet = Collections.singleton(orgId);
        DynamicObjectCollection dyCol =
            AdOrgRepository.getInstance().queryColByNumber("number", numberSet, idSet);
        if (!CollectionUtils.isEmpty(dyCol)) {
            errorMsgList.add(message);
        }
        Set<String> set = VirtualOrgHelper.checkProcessNumber(numberSet);
        if(!CollectionUtils.isEmpty(set)){
            String processMsg = ResManager.loadKDString("组织编码已存在在途组织调整单据[{0}]中，请修改。",
                    "VirtualOrgPlugin_3", "hrmp-haos-formplugin",
                    new Object[]{set.stream().findFirst().orElse(null)});
            errorMsgList.add(processMsg);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if (!afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if(!HRStringUtils.equals(operateKey, "btnsave")){
            return;
        }
        // The form is marked unchanged before the entity goes back to the parent, so a later close
        // does not ask to confirm.
        this.getModel().setDataChanged(false);

        this.getView().returnDataToParent(this.getModel().getDataEntity());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        if("parentorg".equals(fieldKey)){
            // The tree wrapper is built without init; its node ids, gathered from the root with
            // the current orgid passed in, become the only ids allowed in the parentorg list.
            OtherStructTreeView otherTreeView = this.getOtherStructTreeView(false);
            Set<String> nodeIdSet = new HashSet<>(16);
            String currentOrgId = getModel().getDataEntity().getString("orgid");
            otherTreeView.fillNodeSetNoContainsIdAndChild(nodeIdSet, otherTreeView.getRootNode(),currentOrgId);
            QFilter qFilter = new QFilter("id", "in", nodeIdSet.stream().map(Long::valueOf).collect(Collectors.toSet()));
            event.getCustomQFilters().add(qFilter);
            ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
            // Approved-only display is switched off and the list caption is set to the admin org
            // title.
            formShowParameter.setShowApproved(false);
            formShowParameter.setCaption(ResManager.loadKDString("行政组织", "VirtualOrgPlugin_2", "hrmp-haos-formplugin"));
        } else if("org".equals(fieldKey)){
            // Org choices are limited by the HR permission filter for haos_structproject on the id
            // field.
            event.getCustomQFilters().add(OrgPermHelper.getHrPermFilter("haos_structproject", "id"));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        if (fieldKey.equals("parentorg")) {
            // Clearing parentorg returns early, so parentorg_name keeps its previous text.
            DynamicObject parentDy = (DynamicObject)e.getChangeSet()[0].getNewValue();
            if(parentDy == null){
                return;
            }
            this.setParentLongName(parentDy.getLong("id"));
        } else if ("number".equals(fieldKey)) {
            // Keeps modifynumber equal to the current number after each change.
            this.getModel().setValue(MODIFY_NUMBER, this.getModel().getDataEntity().getString("number"));
        }
    }

    private void setParentLongName(Long parentId) {
        // A null or 0 id leaves parentorg_name unchanged.
        if(parentId == null || parentId == 0){
            return;
        }
        // The long name comes from the parent view's other_tree, wrapped with init set to true.
        this.getModel().setValue("parentorg_name", getOtherStructTreeView(true).getCurrentLongName(String.valueOf(parentId)));
    }

    private OtherStructTreeView getOtherStructTreeView(boolean isInitTree) {
        // A new wrapper is built on every call; nothing is cached between calls.
        return new OtherStructTreeView((TreeView) this.getView().getParentView().getControl("other_tree"), isInitTree);
    }

    private LocaleStringComparator getLocaleStringComparator() {
        if (this.localeStringComparator == null) {
            this.localeStringComparator = new LocaleStringComparator();
        }
        return this.localeStringComparator;
    }

    /**
     * 新增界面确认框处理
     *
     * @param e 事件对象
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Second pass of the close flow: the flag set in confirmCallBack is cleared and the close
        // is allowed.
        if ("1".equals(this.getView().getPageCache().get(CLOSE_CONFIRM))) {
            this.getView().getPageCache().put(CLOSE_CONFIRM, null);
            return;
        }
        // First pass: with unsaved changes a confirm box is shown and this close is cancelled;
        // Cancel ("返回编辑") keeps the form open, Yes ("直接退出") goes to confirmCallBack.
        if (this.getModel().getDataChanged()) {
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(CLOSE_CONFIRM, this);
            Map<Integer, String> btnNameMaps = new HashMap<>(16);
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager
                    .loadKDString("返回编辑", "BillView_0", "bos-form-mvc"));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager
                    .loadKDString("直接退出", "BillView_1", "bos-form-mvc"));
            this.getView().showConfirm(ResManager.loadKDString(
                    "检测到您有更改内容，是否不保存直接退出？若不保存，将丢失这些更改。",
                    "HRBaseDataCommonBillEdit_2", "hrmp-hbp-formplugin"),
                this.getModel().getChangeDesc(), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                confirmCallBackListener, btnNameMaps);
            e.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Only Yes on CLOSE_CONFIRM closes the form; other callbacks are left to the superclass.
        if (CLOSE_CONFIRM.equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes) {
            this.getView().getPageCache().put(CLOSE_CONFIRM, "1");
            // close() fires beforeClosed again, which now finds the flag and lets it pass.
            this.getView().close();
        }
    }

    private void setNumber(){
        DynamicObject adminOrgDy = (DynamicObject) this.getModel().getDataEntity().get("adminorg");
        // 新增或临时版本的组织才生成编码
        if (adminOrgDy == null || HRStringUtils.equals(adminOrgDy.getString("datastatus"), EnumHisDataVersionStatus.TEMP.getStatus())) {
            // The code-rule helper is given a haos_adminorghr copy of the form values and the
            // target field "number".
            AdminOrgCodeRuleServiceHelper.create(this.getView(),this.getModel()).setOrgNumber(getHrDy(this.getModel().getDataEntity()), "number");
        }
    }

    private DynamicObject getHrDy(DynamicObject addDy){
        // A fresh haos_adminorghr entity receives a copy of the form entity's values, since the
        // code-rule helper is given this entity type and not the form entity.
        DynamicObject hrDy = new DynamicObject(MetadataServiceHelper.getDataEntityType("haos_adminorghr"));
        HRDynamicObjectUtils.copy(addDy, hrDy);
        return hrDy;
    }
}
