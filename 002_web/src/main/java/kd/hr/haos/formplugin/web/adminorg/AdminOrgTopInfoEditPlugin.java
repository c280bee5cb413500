/*
 * Fills the header strip of an administrative organization page and handles its buttons. After
 * data binding, it loads the organization version in effect on the search date and shows the name,
 * status badge, company, time since founding, subordinate counts, type labels and a charge person.
 * Charge persons come from an HR service. They are sorted by number, cached as JSON for the
 * leaders popup, then merged per person before one is shown with a hover tooltip and an optionally
 * masked name. Clicks open that popup, open an organization picker limited to the user's permitted
 * organizations, or redraw the leader with the name unmasked. The page-cache key "privacy" is
 * shared state: each bind resets it to "false" and the reveal button sets it to "true".
 */
package kd.hr.haos.formplugin.web.adminorg;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.hr.haos.business.service.adminorg.util.AdminOrgCountSubHelper;
import kd.hr.haos.business.servicehelper.AdminOrgQueryServiceHelper;
import kd.hr.haos.business.util.HAOSPermUtils;
import kd.hr.haos.business.util.TabOperateUtils;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.haos.common.util.OrgDateTimeUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 行政组织顶部信息页面插件
 */
public class AdminOrgTopInfoEditPlugin extends HRDataBaseEdit {

    /**
     * Resource project name passed to every localized string lookup in this class.
     */
    private static final String CURRENT_PROJECT = "hrmp-haos-formplugin";
    /**
     * Used as the entity queried by helper, as the entity for the permission check in the picker,
     * and as the form id that hides the switch button.
     */
    private static final String HAOS_ORG_DETAIL = "haos_adminorgdetail";
    /**
     * 行政组织查询服务类
     */
    private static final HRBaseServiceHelper helper = new HRBaseServiceHelper(HAOS_ORG_DETAIL);
    /**
     * 组织负责人
     */
    private static final String MANAGER_NAME = "managername";
    private static final String PAGE_AP = "jianap";
    /**
     * 更多领导处理
     */
    private static final String MORE_AP = "moreap";
    /**
     * 组织切换处理
     */
    private static final String CHANGE = "change";
    /**
     * 待停用flex
     */
    private static final String WILL_STOP_LABEL_FLEX = "willstoplabelflex";
    /**
     * 已注销flex
     */
    private static final String CANCLE_LABEL_FLEX = "canclelabelflex";
    /**
     * 已启用flex
     */
    private static final String ENABLE_LABEL_FLEX = "enablelabelflex";
    /**
     * 部门属性
     */
    private static final String DEPAERT_TYPE = "depaerttype";
    /**
     * 组织分类
     */
    private static final String DEPT_VECTOR_AP = "deptvectorap";
    /**
     * Boolean field of the organization version; a null value is read as false in showOrgInfo.
     */
    private static final String TOBE_DISABLE_FLAG = "tobedisableflag";
    /**
     * 组织切换弹窗关闭回调标识
     */
    private static final String ORGDETAIL_CLOSEPARENT = "orgdetail_closeparent";

    private static final String SYSTEM_TYPE = "hrmp-haos-formplugin";
    private static final Log logger = LogFactory.getLog(AdminOrgTopInfoEditPlugin.class);
    /**
     * Key of the person id in each charge-person map; mergePersonList groups rows by it.
     */
    private static final String PERSON = "person";
    private static final String POS_TYPE = "postype";
    private static final String POSITION = "position";

    //是否在明细关联信息界面打开
    public static final String IS_RELATE_PAGE = "is_relate_page";
    // 负责人
    public static final String HRPI_PERSON = "hrpi_person";
    // 查看脱敏数据
    public static final String VIEW_DESENSITIZE = "view_desensitize";

    /**
     * Registers click handling for the three buttons that click dispatches on.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 给按钮添加单击监听
        this.addClickListeners(MORE_AP, CHANGE, VIEW_DESENSITIZE);


    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        // The first two keys are lower-cased before comparison, while the reveal button key is
        // compared as is.
        if (MORE_AP.equals(control.getKey().toLowerCase(Locale.ROOT))) {
            // 点击更多领导处理逻辑
            FormShowParameter formShowParameter = showMoreLeaders("haos_leaderlist");
            // This JSON is written by showLeader. It is absent when the organization has no charge
            // person, and then the popup is not opened.
            String morePerson = this.getPageCache().get(MORE_AP);
            if (HRStringUtils.isNotEmpty(morePerson)) {
                formShowParameter.setCustomParam(MORE_AP, morePerson);
                getView().showForm(formShowParameter);
            }
        } else if (CHANGE.equals(control.getKey().toLowerCase(Locale.ROOT))) {
            // 点击切换按钮处理逻辑
            FormShowParameter formShowParameter = showOrgF7();
            getView().showForm(formShowParameter);
        } else if (VIEW_DESENSITIZE.equals(control.getKey())) {
            // 查看脱敏后信息
            this.getView().getPageCache().put("privacy", "true");
            // currentObjectPKId must be a numeric string, otherwise parsing throws.
            long id = Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("currentObjectPKId"));
            // Selects the version whose bsed..bsled range contains the search date, with an
            // effecting or invalided status and iscurrentversion '0'. setTopInfo uses the same
            // query.
            QFilter qFilter = new QFilter("boid", "=", id);
            Date searchDate = getSearchdate();
            qFilter.and(new QFilter("bsed", "<=", searchDate)).and(
                    new QFilter("bsled", ">=", searchDate));
            qFilter.and("datastatus", "in", Arrays.asList(new String[] {EnumHisDataVersionStatus.EFFECTING.getStatus(), EnumHisDataVersionStatus.INVALIDED.getStatus()}));
            qFilter.and("iscurrentversion", "=", Character.valueOf('0'));
            DynamicObject dy = helper.loadDynamicObject(qFilter.toArray());
            // Only the leader area is redrawn; the other header fields keep their values.
            showLeader(dy, searchDate);
        }
    }

    /**
     * 弹出选择框F7打开
     */
    public FormShowParameter showOrgF7() {
        // Builds a modal, single-select lookup list of 960 by 620 pixels over the organization F7
        // bill. The caller shows it.
        ListShowParameter formShowParameter = new ListShowParameter();
        OpenStyle openStyle = formShowParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("620px");
        styleCss.setWidth("960px");
        openStyle.setInlineStyleCss(styleCss);
        formShowParameter.setLookUp(true);
        formShowParameter.setShowTitle(false);
        // 是否多选
        formShowParameter.setMultiSelect(false);
        // 列表界面ID
        formShowParameter.setFormId("haos_orgtreelistf7");
        // 单据标识
        formShowParameter.setBillFormId("haos_adminorgf7");
        formShowParameter.setHasRight(true);
        // A structproject custom parameter overrides the default structure project; the chosen id
        // drives both the permission query and the struct_project_ids parameter.
        String structProjectIdStr = (String) this.getView().getFormShowParameter().getCustomParam("structproject");
        Long structProjectId = AdminOrgConstants.ADMINORG_STRUCT;
        if(!StringUtils.isEmpty(structProjectIdStr)){
            structProjectId = Long.valueOf(structProjectIdStr);
        }
        QFilter structNumberFilter = null;
        String permItemId = "47150e89000000ac";
        String appId = this.getView().getFormShowParameter().getAppId();
        Long userId = RequestContext.get().getCurrUserId();
        // The permission service reports whether the user holds rights on all organizations. It
        // also returns the permitted organizations, each flagged for whether its subordinates are
        // included.
        AuthorizedOrgResultWithSub permOrgResultWithSub =
                (AuthorizedOrgResultWithSub) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService",
                        "getUserAdminOrgsWithSub",
                        new Object[] {userId, appId, HAOS_ORG_DETAIL, permItemId,
                                "boid",
                                HAOSPermUtils.getStructProjectCustomInParam("boid", structProjectId)});
        // With full permission no filter is added. An empty permitted set adds a filter that matches no org.
        if (!permOrgResultWithSub.isHasAllOrgPerm()) {
            if (!CollectionUtils.isEmpty(permOrgResultWithSub.getHasPermOrgsWithSub())) {
                List<Long> orgIds = permOrgResultWithSub.getHasPermOrgsWithSub().stream()
                        .map(OrgSubInfo::getOrgId).collect(Collectors.toList());
                // 过滤条件转换
                List<String> structNumberList = permOrgResultWithSub.getHasPermOrgsWithSub().stream()
                        .filter(OrgSubInfo::isContainsSub).map(OrgSubInfo::getLongStructNumber)
                        .collect(Collectors.toList());
                for (String structNumber : structNumberList) {
                    if (structNumberFilter == null) {
                        // The pattern matches long numbers that contain the struct number followed
                        // by "!", so it catches organizations below this one but not the
                        // organization itself. The boid clause further down adds the organization
                        // itself.
                        structNumberFilter = new QFilter("structlongnumber", "like", "%" + structNumber + "!%");
                        continue;
                    }
                    structNumberFilter.or(new QFilter("structlongnumber", "like", "%" + structNumber + "!%"));
                }
                // The permitted org ids are always ORed in, so orgs without the subordinate flag
                // match only themselves. Example: A with sub and number "X", and B without, gives
                // structlongnumber like %X!% OR boid in [A, B].
                if (structNumberFilter == null) {
                    structNumberFilter = new QFilter("boid", "in", orgIds);
                } else {
                    structNumberFilter.or(new QFilter("boid", "in", orgIds));
                }
                formShowParameter.getListFilterParameter().getQFilters().add(structNumberFilter);
            } else {
                // An empty in-list matches no row, so a user without any permitted organization
                // sees an empty picker.
                formShowParameter.getListFilterParameter().getQFilters()
                        .add(new QFilter("boid", "in", Collections.emptyList()));
            }
        }
        // The single structure project id is passed to the picker as a one-element JSON array.
        formShowParameter.setCustomParam("struct_project_ids",SerializationUtils.toJsonString(Collections.singletonList(structProjectId)));
        // 界面标题
        formShowParameter
                .setCaption(ResManager.loadKDString("行政组织", "AdminOrgTopInfoEditPlugin_5", CURRENT_PROJECT));
        // 关闭回调事件标识
        formShowParameter.setCloseCallBack(new CloseCallBack(this, ORGDETAIL_CLOSEPARENT));
        return formShowParameter;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (ORGDETAIL_CLOSEPARENT.equals(actionId)) {
            // The picker is single-select, so only the first row is used. Nothing happens when it
            // is cancelled or the row has no primary key.
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            Object primaryKeyValue;
            if (returnData == null || returnData.get(0) == null
                    || (primaryKeyValue = returnData.get(0).getPrimaryKeyValue()) == null) {
                return;
            }
            // 如果是从关联信息界面打开, 需要通知tab界面刷新
            if (isCurrentRelatePage() && this.getView().getParentView() != null) {
                // Must run before the parent refresh so the refreshed parent reads the newly
                // chosen organization id.
                setCustomParameter4Refresh(primaryKeyValue);

                String caption = ResManager.loadKDString("关联信息", "AdminOrgPageRightDynamicPlugin_0", CURRENT_PROJECT);
                // The tab caption becomes the related-info title, a hyphen, and the chosen
                // organization's name.
                caption += "-" + returnData.get(0).getName();
                TabOperateUtils.refreshTabName(this.getView(), caption);
                this.getView().getParentView().invokeOperation("refresh");
                // Pushes the parent view's pending refresh and caption changes to the client.
                this.getView().sendFormAction(this.getView().getParentView());
            } else {
                // Outside the related-info page, the detail form is reopened in the current window
                // for the chosen id.
                BillShowParameter formShowParameter = new BillShowParameter();
                OpenStyle openStyle = formShowParameter.getOpenStyle();
                // 原界面打开
                openStyle.setShowType(ShowType.InCurrentForm);
                formShowParameter.setFormId("haos_adminorgdetail");
                formShowParameter.setPkId(primaryKeyValue);
                this.getView().showForm(formShowParameter);
            }
        }
    }

    /**
     * Rewrites the parent's show parameters so its next refresh targets the new organization. The
     * customPKFilter map is updated in place. The currentRelatePage value prefers the parent's
     * page cache and falls back to the parent's own parameter. cacheFormShowParameter then stores
     * the changed parameters.
     */
    private void setCustomParameter4Refresh(Object primaryKeyValue) {
        // 更新父界面存储的自定义参数
        IFormView parentView = this.getView().getParentView();
        FormShowParameter formShowParameter = parentView.getFormShowParameter();
        formShowParameter.setCustomParam("currentObjectPKId", primaryKeyValue.toString());
        // 更新其他控件存储的自定义参数
        @SuppressWarnings("unchecked")
        Map<String, String> customParam = (Map<String, String>) formShowParameter.getCustomParam("customPKFilter");
        if (customParam != null) {
            customParam.put("boid", primaryKeyValue.toString());
        }
        // 是否在相关信息界面打开
        String currentRelatePage = parentView.getPageCache().get("currentRelatePage");
        if (currentRelatePage == null) {
            currentRelatePage = (String) parentView.getFormShowParameter().getCustomParam("currentRelatePage");
        }
        formShowParameter.setCustomParam("currentRelatePage", currentRelatePage);
        parentView.cacheFormShowParameter();
    }

    /**
     * 显示更多领导
     *
     * @param formId 表单标识
     */
    public FormShowParameter showMoreLeaders(String formId) {
        // Returns a modal parameter floating at the right centre; click attaches the cached leader
        // JSON before showing it.
        FormShowParameter formShowParameter = new FormShowParameter();
        OpenStyle openStyle = formShowParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);
        openStyle.setFloatingDirection(FloatingDirection.RightCenter);
        formShowParameter.setFormId(formId);
        return formShowParameter;
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // Resetting the flag on every bind means the name starts masked again after each reload,
        // until the reveal button is clicked.
        getView().getPageCache().put("privacy", "false");
        //设置头部显示人员信息
        setTopInfo();
    }


    /**
     * 设置行政组织详情顶部信息
     */
    private void setTopInfo() {
        // 切换功能是否显示
        if ("false".equals(this.getView().getFormShowParameter().getCustomParam("visableChange"))) {
            // The switch button is hidden when the opener passes visableChange "false", and also
            // below when this form is the detail form itself.
            this.getView().setVisible(false, new String[] {CHANGE});
        }
        // 设置头部附件控件是否禁用
        this.getView().setEnable(false, new String[] {"attachmeflex"});
        // 组织详情页面隐藏切换按钮
        if (HAOS_ORG_DETAIL.equals(this.getView().getFormShowParameter().getFormId())) {
            this.getView().setVisible(false, new String[] {CHANGE});
        }
        // The loaded version feeds showLeader and showOrgInfo, and its type decides the labels
        // below.
        long id = Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("currentObjectPKId"));
        QFilter qFilter = new QFilter("boid", "=", id);
        Date searchDate = getSearchdate();
        qFilter.and(new QFilter("bsed", "<=", searchDate)).and(
            new QFilter("bsled", ">=", searchDate));
        qFilter.and("datastatus", "in", Arrays.asList(new String[] {EnumHisDataVersionStatus.EFFECTING.getStatus(), EnumHisDataVersionStatus.INVALIDED.getStatus()}));
        qFilter.and("iscurrentversion", "=", Character.valueOf('0'));
        DynamicObject dy = helper.loadDynamicObject(qFilter.toArray());
        /**
         * 显示负责人
         */
        showLeader(dy, searchDate);
        //展示Topinfo中的 组织
        showOrgInfo(dy, searchDate);
        // 处理组织属性和部门属性
        Long adminOrgTypeId = (Long) dy.get("adminorgtype.adminorgtypestd.id");
        // 组织类型为空则不设置部门属性
        if (Objects.nonNull(adminOrgTypeId)) {
            //组织属性
            handleOrgType(String.valueOf(adminOrgTypeId));
            //部门属性
            Label lable = (Label) this.getView().getControl(DEPAERT_TYPE);
            // The department-type label shows the organization type name, not the id of its
            // standard type.
            lable.setText(dy.getString("adminorgtype.name"));
        }
        // 避免界面被标记为已修改
        getModel().setDataChanged(false);
    }

    // 是否在相关信息界面打开
    private boolean isCurrentRelatePage() {
        return "true".equals(this.getView().getFormShowParameter().getCustomParam(IS_RELATE_PAGE));
    }

    /**
     * 显示组织信息
     *
     * @param dy 组织信息dy
     */
    private void showOrgInfo(DynamicObject dy, Date searchDate) {
        //获取组织的各类信息
        String name = dy.getString("name");
        // The name is written to the model and the field is refreshed, so it appears without a
        // full view update.
        this.getView().getModel().setValue("orgname", name);
        this.getView().updateView("orgname");
        // Exactly one status flex stays visible. For example, enable "1" with the flag true leaves
        // only the will-stop flex, and any enable value other than "1" leaves only the cancelled
        // flex.
        String enable = dy.getString("enable");
        // 获取部门是否待停用
        Object tobedisableflag = dy.get(TOBE_DISABLE_FLAG);
        boolean flag = tobedisableflag == null ? false : (boolean) tobedisableflag;
        // 组织启用停用状态
        if (enable.equals("1")) {
            // 判断待停用标志
            if (flag) {
                this.getView().setVisible(false, new String[] {ENABLE_LABEL_FLEX, CANCLE_LABEL_FLEX});
            } else {
                this.getView().setVisible(false, new String[] {WILL_STOP_LABEL_FLEX, CANCLE_LABEL_FLEX});
            }
        } else {
            this.getView().setVisible(false, new String[] {ENABLE_LABEL_FLEX, WILL_STOP_LABEL_FLEX});
        }
        //组织属性隐藏
        this.getView().setVisible(false, new String[] {DEPAERT_TYPE, DEPT_VECTOR_AP});
        //所属公司
        String belongCompanyName = getBelongcompanyName(dy.getLong("belongcompany.boid"), searchDate);
        /**
         * 成立于**年** 成立于**月** 成立于**天
         */
        Date establishmentdate = dy.getDate("establishmentdate");
        // The duration map holds the years, months and days keys. setYmd turns them into the text
        // placed in the founded-for tip.
        Map<String, Integer> preciseDuration = OrgDateTimeUtil.calculatePreciseDuration(establishmentdate, searchDate);
        int years = preciseDuration.get("years"), months = preciseDuration.get("months"), day = preciseDuration.get("days");
        String establishmentPeriodTip =
                ResManager.loadKDString("已成立%s", "NewAdminorgDetailEditPlugin_4", CURRENT_PROJECT);
        String ymd = OrgDateTimeUtil.setYmd(years, months, day);
        String structProjectIdStr = (String) this.getView().getFormShowParameter().getCustomParam("structproject");
        Long structProjectId = AdminOrgConstants.ADMINORG_STRUCT;
        if(!StringUtils.isEmpty(structProjectIdStr)){
            structProjectId = Long.valueOf(structProjectIdStr);
        }
        //下级组织
        int oneLevelSubCount = AdminOrgCountSubHelper.createWithOnlyOneLevel(true)
                .countSubWithAuth(dy.getLong("boid"), AdminOrgCountSubHelper.DEFAULT_AUTHOR_FORM_VIEW, searchDate,structProjectId);
        //含下级
        int allSubCount = AdminOrgCountSubHelper.createWithOnlyOneLevel(false)
                .countSubWithAuth(dy.getLong("boid"), AdminOrgCountSubHelper.DEFAULT_AUTHOR_FORM_VIEW, searchDate,structProjectId);
        Label label = (Label) this.getView().getControl("establishmentdate");
        label.setText(String.format(establishmentPeriodTip, ymd));
        //所属组织
        Label orgLabel = (Label) this.getView().getControl("org");
        // The org label may be absent from the layout, so it is checked before use.
        if (orgLabel != null) {
            orgLabel.setText(dy.getString("org.name"));
        }
        //所属公司
        ((Label) this.getView().getControl("labelap02")).setText(belongCompanyName);
        //下级组织
        ((Label) this.getView().getControl("labelap04")).setText(String.valueOf(oneLevelSubCount));
        // 含下级
        ((Label) this.getView().getControl("labelap06")).setText(String.valueOf(allSubCount));

    }

    /**
     * Returns the name of the organization version for the given boid that is in effect on
     * searchDate, or "" when none matches.
     */
    private String getBelongcompanyName(long id, Date searchDate) {
        QFilter qFilter = new QFilter("boid", "=", id);
        qFilter.and(new QFilter("bsed", "<=", searchDate)).and(
            new QFilter("bsled", ">=", searchDate));
        qFilter.and("datastatus", "in", Arrays.asList(new String[] {EnumHisDataVersionStatus.EFFECTING.getStatus(), EnumHisDataVersionStatus.INVALIDED.getStatus()}));
        qFilter.and("iscurrentversion", "=", Character.valueOf('0'));
        DynamicObject dy = helper.loadDynamicObject(qFilter.toArray());
        if (dy != null) {
            return dy.getString("name");
        }
        return "";
    }

    /**
     * 显示组织负责人
     *
     * @param dy 组织信息
     */
    private void showLeader(DynamicObject dy, Date searchDate) {
        // The service takes a batch of organization ids and returns a map keyed by id, so a
        // one-element list is sent and the same id is read back.
        List<Long> ids = Lists.newArrayListWithCapacity(1);
        ids.add(dy.getLong("boid"));
        //隐藏更多领导
        this.getView().setVisible(false, new String[] {MORE_AP});
        Map<Long, List<Map<String, Object>>> personByOrgIdList = (Map<Long, List<Map<String, Object>>>) HRMServiceHelper
                .invokeHRMPService("hrpi", "IHRPIChargeService", "queryChargePersonByOrgId", new Object[] {ids, searchDate});
        // 获取负责人
        List<Map<String, Object>> chargePersonInfoList = personByOrgIdList.get(dy.getLong("boid"));
        logger.info(String.format("==showLeader:%s", chargePersonInfoList));
        /**
         * 无负责人信息时隐藏负责人区域
         */
        if (CollectionUtils.isEmpty(chargePersonInfoList)) {
            // Without charge persons, both manager areas are hidden and no cache entry is written.
            this.getView().setVisible(false, new String[] {"managerap", "managerapempty"});
            return;
        }
        //排序，按人员编号升序排列,保证每次排序一致
        chargePersonInfoList.sort((map1, map2) -> {
            Object number1 = map1.get("number");
            Object number2 = map2.get("number");
            // 对number进行非空检查
            if (number1 == null) {
                if (number2 == null) {
                    return 0;
                }
                return 1;
            }
            if (number2 == null) {
                return -1;
            }
            return ((String) number1).compareTo((String) number2);
        });
        // Cached before merging, so the leaders popup receives one entry per charge row rather
        // than one per person.
        this.getPageCache().put(MORE_AP, JSON.toJSONString(chargePersonInfoList));

        // Merging edits the first row of each person inside chargePersonInfoList itself, so the
        // row picked below already carries the merged position and post type.
        List<Object> merageList = mergePersonList(chargePersonInfoList);
        MainEntityType personEntityType = MetadataServiceHelper.getDataEntityType(HRPI_PERSON);
        DynamicObject personDy = new DynamicObject(personEntityType);
        boolean personnamePrivacy = PrivacyCenterServiceHelper.isDesensitizeField(HRPI_PERSON, "name", Lang.get().toString(), "LIST", null);
        // Any cache value other than "false", including an absent one, counts as revealed.
        boolean privacy = !HRStringUtils.equals("false", this.getView().getPageCache().get("privacy"));
        // Always true here, because an empty list returned earlier.
        if (chargePersonInfoList.size() > 0) {
            //大于1则显示多个领导
            if(merageList.size() > 1){
                this.getView().setVisible(true, new String[] {MORE_AP});
            }
            //显示单个领导
            if (merageList.size() > 0) {
                // The last person by number is shown, through the merged entry, which is that
                // person's first row in the sorted list.
                String lastPersonId = String.valueOf(chargePersonInfoList.get(chargePersonInfoList.size() - 1).get(PERSON));
                Map<String, Object> info = chargePersonInfoList.stream()
                        .filter(map -> lastPersonId.equals(String.valueOf(map.get(PERSON))))
                        .findFirst().orElse(chargePersonInfoList.get(0));
                // The stored head-picture path is turned into a full image URL; a missing path
                // falls back to "".
                String pic = (String) info.getOrDefault("headsculpture", "");
                String imageFullUrl = HRImageUrlUtil.getImageFullUrl(pic);
                Image image = (Image) this.getView().getControl("imageap0");
                image.setUrl(imageFullUrl);
                String nameObj = (String) info.getOrDefault("name", "");
                String postype = (String) info.getOrDefault(POS_TYPE, "");
                Label lable = (Label) this.getView().getControl(MANAGER_NAME + 0);
                boolean nameClickView = AdminOrgQueryServiceHelper.checkClickView(HRPI_PERSON, "name");
                // The name is shown unmasked only when the user may view it by clicking and the
                // field is either not masked or already revealed. In every other case, the privacy
                // service returns the masked value.
                if ((!personnamePrivacy || privacy) && nameClickView) {
                    lable.setText(nameObj);
                } else {
                    Object nameDesensitizeValue = PrivacyCenterServiceHelper.getDesensitizeValue(HRPI_PERSON, "name", Lang.get().toString(), "LIST", personDy, nameObj);
                    lable.setText((String) nameDesensitizeValue);
                }
                // The tooltip uses the same merged row, so it shows every position of the person.
                setLeaderTipsConent(info);
                // The reveal button is hidden when there is nothing to reveal, when the name is
                // already revealed, or when the user has no right to view it.
                if (!personnamePrivacy || privacy || !nameClickView) {
                    this.getView().setVisible(Boolean.FALSE, new String[] {"view_desensitize"});
                }
                this.getView().setVisible(true, new String[] {MANAGER_NAME + 0, "imageap0"});
            }
        }
    }

    /**
     * 合并同一人员的多条负责人数据：任职类型不一致时置空，岗位以顿号拼接
     *
     * @param personList 负责人数据
     */
    private List<Object> mergePersonList(List<Map<String, Object>> personList) {
        // Groups rows by the string form of the person id and keeps the first row of each person
        // as the merged entry. Entries come back in HashMap order, not in number order.
        Map<String, Object> perListMap = new HashMap<>();
        for (Map<String, Object> map : personList) {
            String personId = String.valueOf(map.get(PERSON));
            if(perListMap.containsKey(personId)) {
                Map<String, Object> mergeMap = (Map<String, Object>)perListMap.get(personId);
                // 已经合并的人员信息
                String postype = (String)mergeMap.get(POS_TYPE);
                // 待合并的人员信息
                String postype1 = (String)map.get(POS_TYPE);
                // The post type is kept only while every row of a person agrees. For example, "A"
                // followed by "B" clears it to "".
                if(!HRStringUtils.equals(postype1,postype)) {
                    mergeMap.put(POS_TYPE,"");
                }

                // 已合并的 头衔
                String position = (String)mergeMap.get(POSITION);
                String position1 = (String)map.get(POSITION);
                if(HRStringUtils.isNotEmpty(position)) {
                    // Positions are joined with an enumeration comma. For example, "X" then "Y"
                    // gives "X、Y".
                    position += "、"+position1;
                } else {
                    position = position1;
                }
                mergeMap.put(POSITION,position);
            } else {
                perListMap.put(personId,map);
            }
        }
        // The list size equals the number of distinct persons, which drives the more-leaders
        // button.
        return perListMap.values().stream().collect(Collectors.toList());
    }

    /**
     * 处理组织类别
     *
     * @param orgTypeId 组织类型标准id
     */
    private void handleOrgType(String orgTypeId) {
        // Only these four standard type ids show the department-type and classification labels;
        // any other id leaves them hidden as set by showOrgInfo.
        switch (orgTypeId) {
            //根据组织属性判断是否设置组织分类
            case "1010":
                this.getView().setVisible(Boolean.TRUE, new String[] {DEPAERT_TYPE, DEPT_VECTOR_AP});
                break;
            case "1020":
                this.getView().setVisible(Boolean.TRUE, new String[] {DEPAERT_TYPE, DEPT_VECTOR_AP});
                break;
            case "1030":
                this.getView().setVisible(Boolean.TRUE, new String[] {DEPAERT_TYPE, DEPT_VECTOR_AP});
                break;
            case "1040":
                this.getView().setVisible(Boolean.TRUE, new String[] {DEPAERT_TYPE, DEPT_VECTOR_AP});
                break;
            default:
                break;
        }
    }

    /**
     * 获取查询日期，未传入时取当前时间
     */
    private Date getSearchdate() {
        // Reads the searchdate custom parameter. It falls back to the current time when the
        // parameter is empty or absent, and also when parsing fails, in which case the error is
        // logged.
        String searchdateStr = (String) this.getView().getFormShowParameter().getCustomParam("searchdate");
        Date searchdate = new Date();
        try {
            if (!StringUtils.isEmpty(searchdateStr)) {
                searchdate = HRDateTimeUtils.parseDate(searchdateStr);
            }
        } catch (ParseException e) {
            // 时间转换异常， 使用当前时间
            logger.error(e);
        }
        return searchdate;
    }

    /**
     * 负责人悬浮提示
     *
     * @param info 人员信息
     */
    private void setLeaderTipsConent(Map<String, Object> info) {
        // 悬浮提示
        ImageAp imageAp = new ImageAp();
        imageAp.setKey("imageap0");
        Tips ctlTips = new Tips();
        ctlTips.setType("text");
        StringBuilder titleSb = new StringBuilder();
        // The title is the name, two spaces and the number, and is left unset when both are null.
        if (info.get("name") != null) {
            titleSb.append(info.get("name").toString()).append("  ");
        }
        if (info.get("number") != null) {
            titleSb.append(info.get("number").toString());
        }
        if (titleSb.length() > 0) {
            ctlTips.setTitle(new LocaleString(titleSb.toString()));
        }
        StringBuilder contentSb = new StringBuilder();
        // 任职信息
        contentSb.append(ResManager.loadKDString("部门：", "AdminOrgTopInfoEditPlugin_4", CURRENT_PROJECT));
        if (info.get("adminorg") != null) {
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(HAOS_ORG_DETAIL);
            DynamicObject adminorg = hrBaseServiceHelper.queryOne(info.get("adminorg"));
            if (adminorg != null) {
                contentSb.append(adminorg.getString("name"));
            }
        }
        if (info.get(POSITION) != null) {
            // The position line appears only when present. The post-type line always appears, with
            // an empty value when no post type is set.
            contentSb.append("\r\n").append(ResManager.loadKDString("岗位：", "AdminOrgTopInfoEditPlugin_7", CURRENT_PROJECT))
                    .append(info.get(POSITION));
        }
        contentSb.append("\r\n").append(ResManager.loadKDString("任职类型：", "AdminOrgTopInfoEditPlugin_6", CURRENT_PROJECT));
        if (info.get(POS_TYPE) != null) {
            contentSb.append(info.get(POS_TYPE).toString());
        }

        ctlTips.setContent(new LocaleString(contentSb.toString()));
        ctlTips.setShowIcon(false);
        // The tooltip is shown on hover, without an icon.
        ctlTips.setTriggerType("hover");
        imageAp.setCtlTips(ctlTips);
        this.getView().updateControlMetadata("imageap0", imageAp.createControl());
    }
}
