/*
 * Runs the edit form of a "haos_staff" record. The record has a header (organization, staffing
 * project, cycle, control strategy and dimensions), a use-organization grid "bentryentity", and
 * three dimension sub-grids per use-org row: centryentity, dentryentity and eentryentity. Platform
 * events arrive through the listeners registered here. Most field logic goes to StaffFormService
 * and StaffInitEntryDataService, while this class handles button and tab visibility, merging of
 * imported rows, dimension switching and dialog callbacks. State shared between events lives in
 * the page cache: an import flag, a dimension-changed flag, serialized sub-grid rows per use org
 * and dimension, and a JSON map of job and labor-relation-type ids added in this session.
 */
package kd.hr.haos.formplugin.web.staff.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageCallBackType;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.haos.business.domain.repository.staff.StaffRepository;
import kd.hr.haos.business.service.staff.bean.DimensionEntryParamBO;
import kd.hr.haos.business.service.staff.bean.StaffProjectBo;
import kd.hr.haos.business.service.staff.bean.UseOrgEntryParamBO;
import kd.hr.haos.business.service.staff.helper.StaffEntryHelperEnum;
import kd.hr.haos.business.service.staff.helper.StaffEntryTempHelperEnum;
import kd.hr.haos.business.service.staff.service.StaffCommonService;
import kd.hr.haos.business.service.staff.service.StaffEntryHelper;
import kd.hr.haos.business.util.BaseDataHelper;
import kd.hr.haos.business.util.TimeLogger;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.haos.formplugin.web.staff.helper.OrgStaffFormOperationHelper;
import kd.hr.haos.formplugin.web.staff.service.StaffFormService;
import kd.hr.haos.formplugin.web.staff.service.StaffInitEntryDataService;
import kd.hr.haos.formplugin.web.staff.service.StaffSummaryCalcService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 编制信息编辑插件
 */
public class OrgStaffMainEdit extends HRDataBaseEdit
        implements BeforeF7SelectListener, AfterF7SelectListener, RowClickEventListener, TabSelectListener, OrgStaffConstants {


    private static final Log logger = LogFactory.getLog(OrgStaffMainEdit.class);
    private TimeLogger timeLogger = TimeLogger.create();
    /**
     * 编制周期变更确认框回调Id
     */
    private final static String STAFF_CYCLE_CHANGE_CALL_BACK = "staffCycleChangeCallBack";
    /**
     * 维度信息变更的标志位
     */
    private final static String DIMENSION_CHANGE_CACHE_KEY = "dimensionChange";
    /**
     * Service bound to the "haos_staff" entity; used only to create blank dimension sub-entry rows
     * with the right dynamic type when imported rows have no counterpart on the page.
     */
    private HRBaseServiceHelper orgStaffHelper = new HRBaseServiceHelper("haos_staff");

    /**
     * Maps a dimension id to the sub-grid entry it fills. It is filled in the constructor with
     * 1010→centryentity, 1020→dentryentity and 1050→eentryentity, and read when a use org's
     * dimensions are added or removed so that the matching child collection can be cached or
     * restored.
     */
    Map<Long, String> dimensionIdVsEntryNameMap = Maps.newHashMapWithExpectedSize(3);
    /**
     * Maps the same three dimension ids to the one-letter field prefix of their sub-grid. For
     * example, 1020 gives "d", so a field "job" is addressed as "djob". It must stay in step with
     * dimensionIdVsEntryNameMap, since both are looked up with the same id.
     */
    Map<Long, String> dimensionIdVsPrefixNameMap = Maps.newHashMapWithExpectedSize(3);

    /**
     * Both maps are per plugin instance and filled here before any event runs. Every dimension id
     * used by the two maps must appear in both, or the entry or prefix lookup returns null.
     */
    public OrgStaffMainEdit() {
        dimensionIdVsEntryNameMap.put(1010L, "centryentity");
        dimensionIdVsEntryNameMap.put(1020L, "dentryentity");
        dimensionIdVsEntryNameMap.put(1050L, "eentryentity");
        dimensionIdVsPrefixNameMap.put(1010L, "c");
        dimensionIdVsPrefixNameMap.put(1020L, "d");
        dimensionIdVsPrefixNameMap.put(1050L, "e");
    }

    /**
     * Attaches this plugin as listener: before-F7 filtering on "orgteam", "staffproject" and
     * "buseorg"; after-F7 on "staffproject"; row clicks on the use-org grid; and tab switches on
     * "tabap". Without these registrations, the matching handlers below are never called.
     */
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        BasedataEdit orgTeam = this.getView().getControl("orgteam");
        orgTeam.addBeforeF7SelectListener(this);
        EntryGrid entryGrid = this.getView().getControl("bentryentity");
        entryGrid.addRowClickListener(this);

        BasedataEdit staffProject = this.getView().getControl("staffproject");
        staffProject.addAfterF7SelectListener(this);
        staffProject.addBeforeF7SelectListener(this);

        BasedataEdit useOrg = this.getView().getControl("buseorg");
        useOrg.addBeforeF7SelectListener(this);
        Tab tab = this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
    }

    /**
     * In view status only, shows the export buttons and panels. Of the three per-dimension export
     * buttons, only the one for the currently selected tab becomes visible; tabSelected keeps that
     * choice in step when the user switches tabs later.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //设置导出按钮是否可见
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        IFormView view = this.getView();
        if (OperationStatus.VIEW.equals(status)) {
            Tab tab = view.getControl("tabap");
            String currentTab = tab.getCurrentTab();
            view.setVisible(Boolean.TRUE, "exportuseorgdetail", "flexpanelap5", "flexpanelap2");
            view.setVisible("tabpage_job".equals(currentTab), "exportjob");
            view.setVisible("tabpage_laborreltype".equals(currentTab), "exportlaborreltype");
            view.setVisible("tabpage_position".equals(currentTab), "exportposition");
            view.updateView("exportjob");
            view.updateView("exportlaborreltype");
            view.updateView("exportposition");
            view.updateView("exportuseorgdetail");
            view.updateView("flexpanelap2");
        }

    }

    /**
     * Post-binding setup, in this order: merge any imported rows, set toolbar and header
     * visibility, load or rebuild entry data, pick a default org team, freeze grid columns, take
     * the edit lock, set export buttons, and finally reset the dirty flag.
     */
    @Override
    public void afterBindData(EventObject event) {
        // Must run before loadEntryData below, because it writes imported values into the page
        // rows and then deletes the import entries. The boolean decides whether sub-totals are
        // rebuilt on the import path.
        boolean haveImportData = setEntryValueForImport();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        IFormView view = this.getView();

        setButtonVisible(view);
        setBaseInfoInteraction();

        DynamicObject org = (DynamicObject) model.getValue("org");
        String clickImportCacheStr = getPageCache().get("clickImport");
        StaffFormService staffFormService = StaffFormService.create(this.getView(), this.getModel());
        // The normal path loads entry data only when the page is not returning from an import
        // (cache key "clickImport" not "true") and a main organization is set. If the flag is set
        // or org is null, the import path runs instead: the flag is cleared and sub-totals are
        // rebuilt only if rows were imported.
        if (!HRStringUtils.equals(clickImportCacheStr, "true") && org != null) {
            StaffInitEntryDataService.create(view, model).loadEntryData();
            StaffFormService.create(view, model).setVisibleByUseOrg();
        } else {
            getPageCache().remove("clickImport");
            if (haveImportData) {
                StaffInitEntryDataService.create(view, model).buildStaffNumWithSub(staffFormService);
            }

            // 新增状态下按当前焦点行设置分录的可编辑状态
            if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
                EntryGrid useOrgEntry = this.getView().getControl("bentryentity");

                int focusRowIndex = useOrgEntry.getEntryState().getFocusRow();

                // 启用无权限编辑状态
                staffFormService.setUseOrgEntryAndMultiEntryEnableForPerm(focusRowIndex);
            }
        }
        // Runs on both paths, so the org team field is defaulted whether data came from
        // loadEntryData or from an import merge.
        staffFormService.setDefaultOrgTeam();
        StaffFormService.frozeColumn("haos_staff", "bentryentity", "buseorgnumber", "buseorgname");
        //增加界面互斥锁
        StringBuilder errMsg = new StringBuilder();
        Long staffId = this.getModel().getDataEntity().getLong("id");
        // Asks for a "modify" mutex on this record id. When it is refused, the save, modify,
        // enable and disable buttons are hidden and the reason collected in errMsg is shown as a
        // tip, so a second user cannot edit the same record at the same time.
        if (!MutexHelper.require(view, "haos_staff", staffId, "modify", true, errMsg)) {
            this.getView().setVisible(Boolean.FALSE, "bar_save", "bar_modify", "bar_enable", "bar_disable");
            this.getView().showTipNotification(errMsg.toString());
        }

        //设置导出按钮是否可见
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.VIEW.equals(status)) {
            Tab tab = view.getControl("tabap");
            String currentTab = tab.getCurrentTab();
            view.setVisible(Boolean.TRUE, "exportuseorgdetail", "flexpanelap5", "flexpanelap2", "flexpanelap7");
            view.setVisible("tabpage_job".equals(currentTab), "exportjob");
            view.setVisible("tabpage_laborreltype".equals(currentTab), "exportlaborreltype");
            view.setVisible("tabpage_position".equals(currentTab), "exportposition");
            view.updateView("exportjob");
            view.updateView("exportlaborreltype");
            view.updateView("exportposition");
            view.updateView("exportuseorgdetail");
            view.updateView("flexpanelap2");
        }
        // Reset last because loading, import merges and defaults above all write through setValue,
        // which would otherwise mark the form dirty and prompt on close even though the user
        // changed nothing.
        model.setDataChanged(false);

    }


    /**
     * 功能描述: 控制维护导入数据的入口
     *
     * @return 是否存在导入数据
     */
    private boolean setEntryValueForImport() {
        // 判断是否为导入数据
        List<String> prefixList = StaffEntryHelperEnum.getPrefixListExcludeDutyOrg();
        //是否导入数据，没有数据是否就不需要后续的处理了
        boolean noData = true;
        // Probes each import entry. For a prefix such as "b", the entry name is built by
        // addPrefixAndPostfix. The loop stops at the first non-empty one, since a single imported
        // row is enough to take the merge path.
        for (String prefix : prefixList) {
            String importEntryName = StaffCommonService.addPrefixAndPostfix(prefix, "entryentity");
            // getEntryEntity may throw when the form does not define an import entry for a prefix.
            // Such prefixes are skipped silently, so a form without an import entry for some
            // prefix still binds.
            try {
                DynamicObjectCollection importEntryDynCol =
                        this.getView().getModel().getEntryEntity(importEntryName);
                if (CollectionUtils.isEmpty(importEntryDynCol)) {
                    continue;
                }
                noData = false;
                break;
            } catch (Exception e) {
                // 取不到导入分录时跳过
            }
        }

        // With no imported rows at all, nothing is merged or deleted, and afterBindData skips the
        // sub-total rebuild.
        if (noData) {
            return false;
        }

        // 导入的数据，按使用组织或者主键存储数据
        Map<String, DynamicObject> useOrgNumberVsDynMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, Map<String, DynamicObject>> orgNumkeyNumVsDynMap = Maps.newHashMapWithExpectedSize(16);

        // 根据导入的实体信息和页面已有的实体信息，使用嵌套的maps封装数据，便于管理
        buildImportEntryMap(prefixList, useOrgNumberVsDynMap, orgNumkeyNumVsDynMap);
        // Built before any import rows are added to the page, so the list holds only the dimension
        // rows that already existed. newMultiEntryDynForImport uses it to avoid creating
        // duplicates of those rows.
        Map<Long, List<String>> orgBoIdVsPreKeyFieldStrMap = buildMultiEntryPageMap();
        // 根据导入的实体信息和页面已有的实体信息，使用字段做对比操作单据列表页实体数据
        // 对比赋值，显示导入的数据
        // 新建导入的实体数据中存在而页面上没有的数据行
        setEntryValueForImport(useOrgNumberVsDynMap, orgNumkeyNumVsDynMap, orgBoIdVsPreKeyFieldStrMap);
        // 删除导入的实体数据
        StaffEntryHelper.deleteEntryDataByPrefix((AbstractFormDataModel) this.getModel(), prefixList);

        // Reached only after the merge and after the import entries are deleted, so the temporary
        // import rows are not kept in the model once their values are copied.
        return true;
    }

    /**
     * 功能描述: 获取按使用组织boid存放的页面多维度行标识
     *
     * @return java.util.Map<java.lang.Long, java.util.List<java.lang.String>>
     */
    private Map<Long, List<String>> buildMultiEntryPageMap() {
        // The result maps each use-org boid to strings of prefix plus key-field id, read from the
        // existing sub-grid rows. For example, job id 88 under prefix "d" becomes "d88" in that
        // org's list.
        Map<Long, List<String>> orgBoIdVsPreKeyFieldStrMap = Maps.newHashMapWithExpectedSize(16);
        // 获取使用组织分录，注意不是使用组织明细
        DynamicObjectCollection useOrgEntryDynCol = this.getView().getModel().getEntryEntity("bentryentity");
        List<String> multiPrefixList = StaffEntryTempHelperEnum.getMultiPrefixList();
        for (DynamicObject useOrgEntryDyn : useOrgEntryDynCol) {
            long useOrgBoId = useOrgEntryDyn.getLong("buseorg.boid");
            for (String multiPrefix : multiPrefixList) {
                // 多维度实体行
                String keyFieldIdNameStr = multiPrefix + StaffEntryHelperEnum.getKeyFieldByPrefix(multiPrefix) + ".id";
                // Entry names here are the prefix plus "entryentity", without the import postfix,
                // so these are the live page sub-grids and not the import entries.
                String multiEntryName = multiPrefix + "entryentity";
                DynamicObjectCollection multiEntryDynCol = useOrgEntryDyn
                        .getDynamicObjectCollection(multiEntryName);
                // The first empty sub-grid for a use org registers an empty list, so orgs with no
                // dimension rows still get a non-null list for the contains check in
                // newMultiEntryDynForImport. An org whose key is already present is left as it is.
                if (CollectionUtils.isEmpty(multiEntryDynCol)
                        && Objects.isNull(orgBoIdVsPreKeyFieldStrMap.get(useOrgBoId))) {
                    orgBoIdVsPreKeyFieldStrMap.put(useOrgBoId, Lists.newArrayListWithExpectedSize(16));
                    continue;
                }
                for (DynamicObject multiEntryDyn : multiEntryDynCol) {
                    long keyFieldId = multiEntryDyn.getLong(keyFieldIdNameStr);
                    // The key uses the database id, while the import maps use the number. Matches
                    // against this list must therefore compare against the id read from the
                    // imported "_import" reference field.
                    String value = multiPrefix + String.valueOf(keyFieldId);
                    List<String> prefixKeyFieldList = orgBoIdVsPreKeyFieldStrMap.get(useOrgBoId);
                    if (prefixKeyFieldList == null) {
                        prefixKeyFieldList = Lists.newArrayListWithExpectedSize(16);
                    }
                    prefixKeyFieldList.add(value);
                    orgBoIdVsPreKeyFieldStrMap.put(useOrgBoId, prefixKeyFieldList);
                }
            }
        }
        return orgBoIdVsPreKeyFieldStrMap;
    }

    /**
     * 功能描述: 按使用组织编码整理导入分录的数据
     *
     * @param prefixList
     * @param useOrgNumberVsDynMap
     * @param orgNumkeyNumVsDynMap
     * @return void
     */
    private void buildImportEntryMap(List<String> prefixList, Map<String, DynamicObject> useOrgNumberVsDynMap,
                                     Map<String, Map<String, DynamicObject>> orgNumkeyNumVsDynMap) {
        // Splits import rows into two maps. Use-org rows (prefix "b") are keyed by use-org number.
        // Dimension rows are keyed first by use-org number, then by prefix plus dimension number,
        // so the pair (org, dimension) identifies a row.
        for (String prefix : prefixList) {
            // 导入实体名称
            String importEntryName = StaffCommonService.addPrefixAndPostfix(prefix, "entryentity");
            DynamicObjectCollection importEntryDynCol =
                    this.getView().getModel().getEntryEntity(importEntryName);
            // A later import row with the same use-org number replaces the earlier one in the map,
            // so only the last duplicate is applied.
            if (HRStringUtils.equals(prefix, "b")) {
                // 使用组织分录
                for (DynamicObject importEntryDyn : importEntryDynCol) {
                    useOrgNumberVsDynMap.put(
                            importEntryDyn.getString(StaffCommonService.addPrefixAndPostfix(prefix, "useorg") + ".number"),
                            importEntryDyn);
                }
                continue;
            }
            //导入多维度分录，多维度分录通过使用组织和维度编码确定唯一性
            for (DynamicObject importEntryDyn : importEntryDynCol) {
                String orgNumStr = importEntryDyn
                        .getString(StaffCommonService.addPrefixAndPostfix(prefix, "useorg") + ".number");
                String keyField = StaffEntryHelperEnum.getKeyFieldByPrefix(prefix);
                String keyFieldNumStr = importEntryDyn.getString(StaffCommonService.addPrefixAndPostfix(prefix, keyField) + ".number");
                // Example: prefix "e" with labor type number "LT01" gives key "eLT01". Duplicate
                // keys under one org keep the last row read.
                String prefixKeyFieldNumStr = prefix + keyFieldNumStr;
                // getOrDefault returns a fresh map for a new org number, and the put below stores
                // it. Without that put, the first row of each org would be lost.
                Map<String, DynamicObject> prefixKeyNumVsDynMap = orgNumkeyNumVsDynMap.getOrDefault(orgNumStr, Maps.newHashMapWithExpectedSize(16));
                prefixKeyNumVsDynMap.put(prefixKeyFieldNumStr, importEntryDyn);
                orgNumkeyNumVsDynMap.put(orgNumStr, prefixKeyNumVsDynMap);
            }
        }
    }

    /**
     * 功能描述: 将导入数据写入页面的使用组织分录及多维度分录
     *
     * @param useOrgNumberVsDynMap
     * @param orgNumkeyNumVsDynMap
     * @param orgBoIdVsPreKeyFieldStrMap
     * @return void
     */
    private void setEntryValueForImport(Map<String, DynamicObject> useOrgNumberVsDynMap,
                                        Map<String, Map<String, DynamicObject>> orgNumkeyNumVsDynMap,
                                        Map<Long, List<String>> orgBoIdVsPreKeyFieldStrMap) {
        String useOrgEntryName = "bentryentity";
        DynamicObjectCollection useOrgDynCol =
                this.getView().getModel().getEntryEntity(useOrgEntryName);
        // Walks the page's use-org rows by index, because setValue on child rows needs the parent
        // index. Imported use orgs that have no row on the page are not added here.
        for (int parentIndex = 0; parentIndex < useOrgDynCol.size(); parentIndex++) {
            DynamicObject useOrgDyn = useOrgDynCol.get(parentIndex);
            String useOrgNum = useOrgDyn.getString("buseorg.number");

            // May be null if the page map has no entry for this boid. newMultiEntryDynForImport
            // relies on the list being present whenever the org has imported dimension rows.
            Long useOrgBoId = useOrgDyn.getLong("buseorg.boid");
            List<String> prefixKeyFieldStrList = orgBoIdVsPreKeyFieldStrMap.get(useOrgBoId);

            // 使用使用组织编码，更新使用组织字段，不包含明细
            updateUseOrgEntryForImport(useOrgNumberVsDynMap, useOrgNum, parentIndex);

            // Use orgs without imported dimension rows stop after the use-org fields are updated.
            Map<String, DynamicObject> prefixKeyNumVsDynMap = orgNumkeyNumVsDynMap.get(useOrgNum);
            if (Objects.isNull(prefixKeyNumVsDynMap)) {
                continue;
            }

            // 新建导入数据中存在而页面上没有的多维度行
            newMultiEntryDynForImport(useOrgDyn, prefixKeyFieldStrList, prefixKeyNumVsDynMap);

            // Runs after the new rows are added, so the rows just created are matched again by
            // number and receive their field values through setValue, which goes through the
            // model.
            updateMultiEntryDynForImport(useOrgDyn, prefixKeyNumVsDynMap, parentIndex);
        }
    }

    /**
     * 功能描述: 为使用组织分录赋值
     *
     * @param useOrgNumberVsDynMap
     * @param useOrgNum
     * @param parentIndex
     * @return void
     */
    private void updateUseOrgEntryForImport(Map<String, DynamicObject> useOrgNumberVsDynMap, String useOrgNum, int parentIndex) {
        // Copies only meaningful imported values. Null, an Integer 0 and an empty collection are
        // skipped, so a blank cell in the import does not overwrite a page value. For example, an
        // imported 0 leaves an existing 5 in place.
        DynamicObject useOrgImporDyn = useOrgNumberVsDynMap.get(useOrgNum);
        if (Objects.nonNull(useOrgImporDyn)) {
            List<String> useOrgEntryFields = StaffEntryHelperEnum.getEntryFieldsByPrefix("b");
            for (String useOrgEntryField : useOrgEntryFields) {
                String entryField = StaffCommonService.addPrefix("b", useOrgEntryField);
                String importEntryField;
                // For this one field the import column is "b" plus the name plus "_impo", not the
                // name that addPrefixAndPostfix produces for the other fields.
                if (HRStringUtils.equals("yearstaffnumwithsub", useOrgEntryField)) {
                    importEntryField = "b" + useOrgEntryField + "_impo";
                } else {
                    importEntryField = StaffCommonService.addPrefixAndPostfix("b", useOrgEntryField);
                }
                Object importFieldValue = useOrgImporDyn.get(importEntryField);
                boolean intNotWrite = importFieldValue instanceof Integer && ((Integer) importFieldValue).intValue() == 0;
                boolean colNotWrite = importFieldValue instanceof Collection && CollectionUtils.isEmpty((Collection<?>) importFieldValue);
                if (Objects.nonNull(importFieldValue) && !intNotWrite && !colNotWrite) {
                    this.getView().getModel().setValue(entryField, importFieldValue, parentIndex);
                }
            }
        }
    }

    /**
     * 功能描述: 更新官方维度信息
     *
     * @param useOrgDyn
     * @param prefixKeyNumVsDynMap
     * @param parentIndex
     * @return void
     */
    private void updateMultiEntryDynForImport(DynamicObject useOrgDyn, Map<String, DynamicObject> prefixKeyNumVsDynMap, int parentIndex) {
        // Matches existing page sub-rows to imported ones by prefix plus key-field number, and
        // writes every non-null imported field with setValue(field, value, subIndex, parentIndex).
        // Unlike the use-org update, zero values are written here.
        List<String> multiPrefixList = StaffEntryTempHelperEnum.getMultiPrefixList();
        for (String multiPrefix : multiPrefixList) {
            DynamicObjectCollection multiEntryDynCol = useOrgDyn.getDynamicObjectCollection(StaffCommonService.addPrefix(multiPrefix, "entryentity"));
            for (int subIndex = 0; subIndex < multiEntryDynCol.size(); subIndex++) {
                DynamicObject multiDyn = multiEntryDynCol.get(subIndex);
                String keyField = StaffEntryHelperEnum.getKeyFieldByPrefix(multiPrefix);
                String keyFieldNum = multiDyn.getString(StaffCommonService.addPrefix(multiPrefix, keyField) + ".number");
                // Example: a page row under prefix "d" whose job number is "J01" looks up "dJ01"
                // in the imported map. Page rows with no imported counterpart are left unchanged.
                String prefixKeyNumStr = multiPrefix + keyFieldNum;
                DynamicObject multiImportDyn = prefixKeyNumVsDynMap.get(prefixKeyNumStr);
                if (Objects.isNull(multiImportDyn)) {
                    continue;
                }
                // 获取实体内的字段列表
                List<String> multiEntryFields = StaffEntryHelperEnum.getEntryFieldsByPrefix(multiPrefix);
                for (String multiEntryField : multiEntryFields) {
                    String importEntryField = StaffCommonService.addPrefixAndPostfix(multiPrefix, multiEntryField);
                    Object importFieldValue = multiImportDyn.get(importEntryField);
                    if (Objects.nonNull(importFieldValue)) {
                        this.getView().getModel().setValue(StaffCommonService.addPrefix(multiPrefix, multiEntryField), importFieldValue, subIndex, parentIndex);
                    }
                }
            }
        }
        // All three sub-grids are refreshed after every use-org row, because setValue on child
        // rows of a non-focused parent may not be reflected in the grid until it is redrawn.
        this.getView().updateView("centryentity");
        this.getView().updateView("dentryentity");
        this.getView().updateView("eentryentity");
    }

    /**
     * 功能描述: 获取多维度信息，并新建到实体
     *
     * @param useOrgDyn
     * @param prefixKeyFieldStrList
     * @param prefixKeyNumVsDynMap
     * @return void
     */
    private void newMultiEntryDynForImport(DynamicObject useOrgDyn, List<String> prefixKeyFieldStrList, Map<String, DynamicObject> prefixKeyNumVsDynMap) {
        // Appends a blank sub-row for each imported dimension that the page does not already have,
        // filling it from the import columns and the imported key reference. It then records the
        // new key ids in the page cache for this use org.
        Set<Map.Entry<String, DynamicObject>> prefixKeyNumVsDynEntries = prefixKeyNumVsDynMap.entrySet();
        Set<Long> keyFieldIds = Sets.newHashSetWithExpectedSize(16);
        for (Map.Entry<String, DynamicObject> prefixKeyNumVsDynEntry : prefixKeyNumVsDynEntries) {
            // The prefix is the first character of the map key built in buildImportEntryMap, which
            // relies on every dimension prefix being a single letter.
            String prefix = prefixKeyNumVsDynEntry.getKey().substring(0, 1);
            String entryName = prefix + "entryentity";
            DynamicObjectCollection multiEntryDynCol = useOrgDyn.getDynamicObjectCollection(entryName);
            String keyFieldName = prefix + StaffEntryHelperEnum.getKeyFieldByPrefix(prefix);
            String keyFieldImportName = keyFieldName + "_import";
            DynamicObject multiImportDyn = prefixKeyNumVsDynEntry.getValue();
            long keyFieldId = multiImportDyn.getLong(keyFieldImportName + ".id");
            // Skips dimensions already on the page by comparing prefix plus id, for example "c42",
            // against the list from buildMultiEntryPageMap. Such rows are only updated later, by
            // updateMultiEntryDynForImport.
            if (prefixKeyFieldStrList.contains(prefix + keyFieldId)) {
                continue;
            }
            // The row is created from the staff entity's metadata so its type matches the
            // sub-grid. It is added straight to the collection, not through the model, so no
            // change events fire for it.
            DynamicObject multiEmptyEntryDyn = orgStaffHelper.generateEmptyEntryDynamicObject(StaffCommonService.addPrefix(prefix, "entryentity"));
            List<String> multiEntryFields = StaffEntryHelperEnum.getEntryFieldsByPrefix(prefix);
            for (String multiEntryField : multiEntryFields) {
                String importEntryField = StaffCommonService.addPrefixAndPostfix(prefix, multiEntryField);
                Object importFieldValue = multiImportDyn.get(importEntryField);
                if (Objects.nonNull(importFieldValue)) {
                    multiEmptyEntryDyn.set(StaffCommonService.addPrefix(prefix, multiEntryField), importFieldValue);
                }
            }
            // 设置维度的值
            multiEmptyEntryDyn.set(keyFieldName, multiImportDyn.get(keyFieldImportName));

            multiEntryDynCol.add(multiEmptyEntryDyn);
            keyFieldIds.add(keyFieldId);
        }
        // Stores the added ids under the use org's boid, so deleteJobAndLaborTypeConfirm later
        // treats these rows as deletable even on an enabled record.
        putDimensionIdToCache(useOrgDyn.getLong("buseorg.boid"), keyFieldIds);
        this.getView().updateView("centryentity");
        this.getView().updateView("dentryentity");
        this.getView().updateView("eentryentity");
    }




    /**
     * Header field visibility and enablement from the current data: half-year and quarter staffing
     * columns are always hidden; dimension and strategy are disabled without a project; the
     * elastic fields depend on the strategy; and the copy buttons depend on the cycle.
     */
    private void setBaseInfoInteraction() {
        //半年度编制字段设置不可见
        List<String> halfYearStaffList = StaffCommonService.getHalfYearStaff(null, "num");
        halfYearStaffList.forEach(propertyName -> this.getView().setVisible(false, propertyName));

        //季度编制字段设置不可见
        List<String> quarterStaffList = StaffCommonService.getQuarterStaff(null, "num");
        quarterStaffList.forEach(propertyName -> this.getView().setVisible(false, propertyName));

        DynamicObject dataEntity = this.getModel().getDataEntity();
        //如果当前项目为空，则编制维度和编制控制策略不可用
        DynamicObject staffProjectDyn = dataEntity.getDynamicObject("staffproject");
        if (Objects.isNull(staffProjectDyn)) {
            this.getView().setEnable(Boolean.FALSE, "staffdimension");
            this.getView().setEnable(Boolean.FALSE, "staffcontrolstrategy");
        }
        //控制策略为弹性控制时，弹性控制、弹性人数、外溢比例可见
        String staffControlStrategy = dataEntity.getString("staffcontrolstrategy");
        // Only strategy "3" shows the elastic control, count and percentage fields, and it makes
        // control and count mandatory. Any other value, including null, hides all three fields.
        if (HRStringUtils.equals(staffControlStrategy, "3")) {
            this.getView().setVisible(Boolean.TRUE, "staffelasticcontrol", "staffelasticcount", "staffpercent");
            ComboEdit elasticControlEdit = this.getControl("staffelasticcontrol");
            elasticControlEdit.setMustInput(true);
            DecimalEdit elasticCountEdit = this.getControl("staffelasticcount");
            elasticCountEdit.setMustInput(true);
        } else {
            this.getView().setVisible(Boolean.FALSE, "staffelasticcontrol", "staffelasticcount", "staffpercent");
        }

        //编制周期为空或为1020_S时，隐藏 复制本组织 、复制多维度信息
        DynamicObject staffCycleDyn = dataEntity.getDynamicObject("staffcycle");
        // The copy buttons are hidden when no cycle is chosen or when its number equals "1020_S".
        // With any other cycle they keep their default visibility.
        if ((Objects.isNull(staffCycleDyn) || staffCycleDyn.getString("number").equals("1020_S"))) {
            this.getView().setVisible(Boolean.FALSE, "copyuseorgdetail", "copymuldimendetail");
        }
    }
    /**
     * 功能描述: 非新增且非业务规则打开的单据，以查看状态打开
     *
     * @param e
     * @return void
     */
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Any record opened in a status other than add-new is forced to view status, unless the
        // caller passed custom parameter "opentype" = "1". In that case setButtonVisible later
        // switches the form to edit.
        String openType = (String) e.getFormShowParameter().getCustomParams().get("opentype");

        if (!e.getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
            if (!HRStringUtils.equals(openType, "1")) {
                e.getFormShowParameter().setStatus(OperationStatus.VIEW);
            }
        }
    }

    /**
     * 功能描述: 根据单据状态设置工具栏按钮可见性
     *
     * @param view
     * @return void
     */
    private void setButtonVisible(IFormView view) {
        // Chooses toolbar buttons from the record's "enable" value and whether it already exists
        // in the database. The result is cached into the form show parameter so reloads keep it.
        DynamicObject dataEntity = view.getModel().getDataEntity();
        String enable = dataEntity.getString("enable");
        Long id = dataEntity.getLong("id");
        // Queries the repository on every bind, so a record that is new on the page but already
        // saved counts as existing.
        boolean isExistFromDB = StaffRepository.getInstance().isExistDynById(id);
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        String openType = (String) customParams.get("opentype");
        // openType有值时，为了避免后续处理受影响，使用后即置为空
        if (HRStringUtils.equals(openType, "1")) {
            // 业务规则打开的单据
            view.getFormShowParameter().getCustomParams().put("opentype", null);
            // Clearing "opentype" and caching the parameter stops a later rebind from taking this
            // branch again. The form then opens in edit status with only Save visible.
            view.cacheFormShowParameter();
            view.getFormShowParameter().setStatus(OperationStatus.EDIT);
            view.setVisible(Boolean.TRUE, "bar_save");
            view.setVisible(Boolean.FALSE, "bar_modify", "bar_enable", "bar_disable");
            this.getView().setVisible(Boolean.FALSE, "flexpanelap9");
            return;
        }
        // For saved records not already in edit: "10" shows modify and enable, "1" shows modify
        // and disable, and any other value falls to modify and enable. New or edited records get
        // only Save, and the disable-info panel is hidden.
        if (isExistFromDB && !this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
            if ("10".equals(enable)) {
                // 预生效
                view.setVisible(Boolean.TRUE, "bar_modify", "bar_enable");
                view.setVisible(Boolean.FALSE, "bar_save", "bar_disable");
            } else if ("1".equals(enable)) {
                view.setVisible(Boolean.TRUE, "bar_modify", "bar_disable");
                view.setVisible(Boolean.FALSE, "bar_save", "bar_enable");
            } else {
                view.setVisible(Boolean.TRUE, "bar_modify", "bar_enable");
                view.setVisible(Boolean.FALSE, "bar_save", "bar_disable");
            }
        } else {
            view.setVisible(Boolean.TRUE, "bar_save");
            view.setVisible(Boolean.FALSE, "bar_modify", "bar_enable", "bar_disable");
            this.getView().setVisible(Boolean.FALSE, "flexpanelap9");
        }
        // 非列表打开时隐藏变更、启用、禁用按钮
        if (view.getParentView() != null && !"bos_list".equals(view.getParentView().getFormShowParameter().getFormId())) {
            // When the form is opened from a parent that is not a "bos_list" list, modify, enable
            // and disable are hidden, whatever the branch above chose.
            this.getView().setVisible(Boolean.FALSE, "bar_modify", "bar_enable", "bar_disable");
        }
        view.cacheFormShowParameter();
    }

    /**
     * Only "bar_modify" is handled, and only when the current user holds the specific permission
     * checked here on "haos_staff". Without it, the click does nothing in this plugin.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        long userId = RequestContext.get().getCurrUserId();
        // On modify, the form switches to edit, shows only Save, hides the disable panel and
        // changes the title to the localized prefix followed by the record's name.
        if ("bar_modify".equals(itemKey) && PermissionServiceHelper.hasSpecificPerm(userId, "11", "homs", "haos_staff", "4730fc9f000029ae")) {
            this.getView().setStatus(OperationStatus.EDIT);
            this.getView().setVisible(Boolean.TRUE, "bar_save");
            this.getView().setVisible(Boolean.FALSE, "bar_modify", "bar_enable", "bar_disable");
            this.getView().getPageCache().remove("showDisable");
            this.getView().setVisible(Boolean.FALSE, "flexpanelap9");
            //变更时，标题变为变更编制信息-XXX
            this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("变更编制信息-", "OrgStaffMainEdit_2", "hrmp-haos-formplugin", new Object[0]).concat(this.getModel().getDataEntity().getString("name"))));
            this.getModel().getDataEntity().getString("enable");
            this.getView().updateView();
            // Reset after the status switch and view refresh so that entering edit mode is not
            // itself treated as an unsaved change.
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * 页面加载
     *
     */
    public void afterLoadData(EventObject e) {
        // Once data is loaded, replays the cycle-change logic for the stored cycle so that
        // cycle-dependent columns match the record. Without a cycle nothing happens.
        DynamicObject staffCycle = (DynamicObject) this.getModel().getValue("staffcycle");
        if (staffCycle != null) {
            StaffFormService staffFormService = StaffFormService.create(this.getView(), this.getModel());
            staffFormService.staffCycleChange(staffCycle.getLong("id"));
        }
    }


    /**
     * 操作前事件
     *
     * @param args 内置参数 args.key 操作标识 args.getOperationKey() 操作名称
     *             参数 参数信息
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Delegates all operation checks to OrgStaffFormOperationHelper. The close callback names
        // this plugin, so pop-ups the helper opens return to closedCallBack here.
        OrgStaffFormOperationHelper operationHelper = new OrgStaffFormOperationHelper(this.getView(), this.getModel(), this.getPageCache());
        CloseCallBack closeCallBack = new CloseCallBack();
        closeCallBack.setClassName(this.getPluginName());
        operationHelper.beforeDoOperation(args, closeCallBack);
    }

    /**
     * 操作执行后事件
     *
     * @param afterDoOperationEventArgs 内置参数 参数内置如下信息： 操作标识 result 操作结果 操作名称
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // The confirm listener is set to plugin type with this plugin's name, so dialogs raised
        // after an operation come back to confirmCallBack below.
        OrgStaffFormOperationHelper operationHelper = new OrgStaffFormOperationHelper(this, this.getView(), this.getModel(), this.getPageCache());
        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener();
        confirmCallBackListener.setTypeName(this.getPluginName());
        confirmCallBackListener.setMessageCallBackType(MessageCallBackType.Plugin);
        operationHelper.afterDoOperation(afterDoOperationEventArgs, confirmCallBackListener);
    }


    /**
     * Narrows F7 lookups. The org team list is limited to the use orgs already in the grid, and
     * the staffing project list to projects allowed for the main organization. Other fields keep
     * their default filter.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propertyName = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter listForm = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter listFilterParameter = listForm.getListFilterParameter();

        //主组织下的使用组织过滤
        if ("orgteam".equals(propertyName)) {
            // Collects use-org ids from every grid row. An empty grid gives an empty "in" set, so
            // the lookup can show no rows.
            DynamicObjectCollection useOrgDetails = this.getModel().getEntryEntity("bentryentity");
            Set<Long> useOrgIds = useOrgDetails.stream().map(dyn -> dyn.getLong("buseorg.id")).collect(Collectors.toSet());
            QFilter idFilter = new QFilter("id", "in", useOrgIds);
            // The "iscurrentversion" condition compares against "0" exactly as written. It is
            // combined with the id filter and the admin-org base-data filter for the main
            // organization.
            QFilter isCurrentVersionFilter = new QFilter("iscurrentversion", "=", "0");
            idFilter.and(isCurrentVersionFilter);

            // Requires "org" to be set, because its id is read directly to build the base-data
            // filter.
            QFilter baseDataFilter =
                    BaseDataHelper.getAdminOrgBaseDataFilter("haos_staff",
                            Collections.singletonList(((DynamicObject) this.getModel().getValue("org")).getLong("id")));
            idFilter.and(baseDataFilter);

            // Passes the current time as "searchdate" so the lookup list is evaluated as of now.
            listForm.setCustomParam("searchdate", new Date());
            listFilterParameter.setFilter(idFilter);
        } else if ("staffproject".equals(propertyName)) {
            // 编制项目按主组织的基础资料权限过滤
            QFilter filter = StaffCommonService.getBaseDataAuthByOrg((DynamicObject) this.getModel().getValue("org"), "haos_staffproject");
            listFilterParameter.setFilter(filter);
        }
    }

    /**
     * After a staffing project is picked, refreshes project-dependent data on the rows and updates
     * the dimension tabs for the first use-org row. In add-new status it also reapplies
     * permission-based editability before the final project-change handling.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        Object source = afterF7SelectEvent.getSource();
        if (source instanceof BasedataEdit) {
            BasedataEdit basedataEdit = (BasedataEdit) source;
            String key = basedataEdit.getKey();
            if ("staffproject".equals(key)) {
                DynamicObject staffProject = (DynamicObject) this.getModel().getValue("staffproject");
                if (staffProject == null) {
                    return;
                }

                StaffFormService staffFormService = StaffFormService.create(this.getView(), this.getModel());
                // Runs before setTabPageVisible so that the tabs are decided from rows already
                // updated for the new project.
                staffFormService.refreshEntryStaffProject(staffProject);

                DynamicObjectCollection useOrgInfos = this.getModel().getEntryEntity("bentryentity");
                // Tabs follow the first grid row, or stay unchanged if the grid is empty, because
                // setTabPageVisible returns early on null.
                setTabPageVisible(CollectionUtils.isEmpty(useOrgInfos) ? null : (DynamicObject) useOrgInfos.get(0));

                // 新增状态下按当前焦点行设置分录的可编辑状态
                if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
                    EntryGrid useOrgEntry = this.getView().getControl("bentryentity");

                    int focusRowIndex = useOrgEntry.getEntryState().getFocusRow();

                    // 启用无权限编辑状态
                    staffFormService.setUseOrgEntryAndMultiEntryEnableForPerm(focusRowIndex);
                }

                staffFormService.staffProjectChanged(staffProject);

            }
        }
    }

    /**
     * 字段值改变
     *
     * @param event 内置参数   。 参数内置如下信息：
     *              字段标识 。  字段的新值  。  字段的老值  操作行下标
     */
    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        // Dispatches on the changed field name, then always calls staffFormService.propertyChanged
        // with the same change set. Each break below leaves only the switch, so the generic
        // handler also runs for the cycle change that is waiting on a confirm dialog.
        Map<String, Long> customValueMap = Maps.newHashMapWithExpectedSize(16);
        String name;
        ChangeData[] changeSet;
        Date yearNewVal;
        String controlStrategyNewVal;
        DynamicObjectCollection useOrgInfos;
        int rowIndex;
        DynamicObject org;
        DynamicObject orgTeam;

        name = event.getProperty().getName();
        changeSet = event.getChangeSet();
        // Only the first change is read. For header fields its row index is not used, and for
        // "bstaffdimension" it selects the affected use-org row.
        rowIndex = changeSet[0].getRowIndex();
        useOrgInfos = this.getModel().getEntryEntity("bentryentity");
        StaffFormService staffFormService = StaffFormService.create(this.getView(), this.getModel());
        switch (name) {
            case "staffcontrolstrategy":
                controlStrategyNewVal = (String) changeSet[0].getNewValue();
                staffFormService.controlStrategyChange(controlStrategyNewVal);
                break;
            case "staffelasticcount":
                // A negative elastic count shows an error and is cleared. Zero and positive values
                // are kept.
                int value = (Integer) this.getModel().getValue("staffelasticcount");
                if (value < 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("弹性额度只能填写正整数，请修改", "StaffProjectPlugin_0",
                            "hrmp-haos-formplugin", new Object[0]));
                    this.getModel().setValue("staffelasticcount", null);
                }
                break;
            case "staffdimension":
                // Copies the new header dimensions into each use-org row that has none yet. Rows
                // that already have dimensions keep them. The cache flag is set only when at least
                // one row was filled.
                if (!CollectionUtils.isEmpty(useOrgInfos)) {
                    DynamicObjectCollection staffDimensionDynCol =
                            (DynamicObjectCollection) changeSet[0].getNewValue();
                    for (DynamicObject useOrgInfo : useOrgInfos) {
                        DynamicObjectCollection bStaffDimensionDynCol =
                                useOrgInfo.getDynamicObjectCollection("bstaffdimension");
                        if (CollectionUtils.isEmpty(bStaffDimensionDynCol)) {
                            useOrgInfo.set("bstaffdimension", staffDimensionDynCol);
                            this.getView().getPageCache().put(DIMENSION_CHANGE_CACHE_KEY, String.valueOf(true));
                        }
                    }
                    // Re-clicking the focused row makes entryRowClick see the dimension-changed
                    // flag and rebuild the tabs for that row, even when the org team has not
                    // changed.
                    EntryGrid useOrgEntry = this.getView().getControl("bentryentity");
                    int focusRow = useOrgEntry.getEntryState().getFocusRow();
                    useOrgEntry.entryRowClick(focusRow);
                    this.getView().updateView("bentryentity");
                }
                break;
            case "bstaffdimension":
                if (!CollectionUtils.isEmpty(useOrgInfos)) {
                    setTabPageVisibleForPropertyChange(changeSet, (DynamicObject) useOrgInfos.get(changeSet[0].getRowIndex()));
                }
                break;

            case "year":
                yearNewVal = (Date) changeSet[0].getNewValue();
                staffFormService.yearStaffChange(yearNewVal);
                break;
            case "staffcycle":
                DynamicObject staffCycleNewValue = (DynamicObject) changeSet[0].getNewValue();
                DynamicObject staffCycleOldValue = (DynamicObject) changeSet[0].getOldValue();
                //重新选择编制周期后，将清空已填写的编制数据，请确认是否操作？
                if (staffCycleOldValue != null) {
                    // A cleared cycle leaves "newValue" out of the map, so the confirm callback
                    // then reads null and restores the cycle through setValue with null.
                    if (staffCycleNewValue != null) {
                        customValueMap.put("newValue", staffCycleNewValue.getLong("id"));
                    }
                    long oldStaffCycleId = staffCycleOldValue.getLong("id");
                    customValueMap.put("oldValue", oldStaffCycleId);
                    // 分录中原编制周期已有数据时需确认
                    if (StaffEntryHelper.entryStaffCycleHasValue(oldStaffCycleId, useOrgInfos)) {

                        // Example: switching from a cycle whose values are already filled shows
                        // OK/Cancel and carries {"oldValue":id,"newValue":id} as JSON. The actual
                        // change then happens in confirmCallBack.
                        this.getView().showConfirm("",
                                ResManager.loadKDString("重新选择编制周期后，将清空已填写的编制数据，请确认是否操作？", "OrgStaffMainEdit_4",
                                        "hrmp-haos-formplugin", new Object[0]),
                                MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                                new ConfirmCallBackListener(STAFF_CYCLE_CHANGE_CALL_BACK, this), null,
                                JSON.toJSONString(customValueMap));
                        // Ends the switch without calling staffCycleChange. The new cycle stays in
                        // the model until the user answers the dialog.
                        break;
                    }
                }
                // Reached when there was no previous cycle or the old cycle had no entered values,
                // so the change applies at once without a prompt.
                staffFormService.staffCycleChange(staffCycleNewValue == null ? null : staffCycleNewValue.getLong("id"));
                break;
            case "bcontrolstrategy":
                staffFormService.useOrgControlStrategyChange(changeSet);
                break;
            case "orgteam":
                orgTeam = (DynamicObject) changeSet[0].getNewValue();

                // 组织团队变更处理
                staffFormService.orgTeamChange(orgTeam);
                break;
            case "org":
                org = (DynamicObject) changeSet[0].getNewValue();
                DynamicObject orgOldValue = (DynamicObject) changeSet[0].getOldValue();

                // 主组织变更处理
                staffFormService.mainOrgChange(orgOldValue, org, new ConfirmCallBackListener(
                        "orgChangeCallBack", this));

                break;
            default:
                break;

        }

        // Shared field handling that runs for every property, after the specific handling above.
        staffFormService.propertyChanged(name, changeSet);
    }


    /**
     * 加载数据时显示禁用信息区域
     *
     */
    @Override
    public void loadData(LoadDataEventArgs e) {
        // Both load and create embed the disable-info form, so new and existing records show the
        // same panel.
        showDisableButton(this.getView());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        showDisableButton(this.getView());
    }

    /**
     * Opens "haos_staffshowdisable" inside the "flexpanelap9" container, unless the page cache
     * already holds a "showdisable" value.
     */
    private void showDisableButton(IFormView formView) {
        if (Objects.isNull(formView.getPageCache().get("showdisable"))) {
            FormShowParameter formShowParameter = new FormShowParameter();
            // 设置弹出表单风格
            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            // 设置弹出表单放入布局标识
            formShowParameter.getOpenStyle().setTargetKey("flexpanelap9");
            // 设置弹出表单标识
            formShowParameter.setFormId("haos_staffshowdisable");
            formView.showForm(formShowParameter);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Row clicks on grids other than the use-org grid, or with a negative row index, skip
        // straight to setEntryFieldEnable.
        int rowIndex = evt.getRow();

        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        String entryKey = entryGrid.getEntryKey();
        StaffFormService staffFormService = StaffFormService.create(this.getView(), this.getModel());
        if (rowIndex >= 0 && "bentryentity".equals(entryKey)) {
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            if (OperationStatus.ADDNEW.equals(status)) {
                // 新增状态下，判断是否有当前使用组织的权限，有才可编辑，没有置为灰色
                staffFormService.setMultiEntryEnableForPerm(rowIndex);
            }

            DynamicObject currentUseOrg = this.getModel().getEntryRowEntity("bentryentity", rowIndex);
            long useOrgId = currentUseOrg.getLong("buseorg.id");
            DynamicObject orgTeam = (DynamicObject) this.getModel().getValue("orgteam");
            String dimensionChangeCache = this.getView().getPageCache().get(DIMENSION_CHANGE_CACHE_KEY);
            // Tabs are rebuilt only when the org team differs from the clicked row's use org, is
            // empty, or the dimension-changed flag is set. Repeated clicks on the same row
            // therefore keep the current tab.
            if (orgTeam == null || orgTeam.getLong("id") != useOrgId || !HRStringUtils.isEmpty(dimensionChangeCache)) {
                this.getView().getPageCache().remove(DIMENSION_CHANGE_CACHE_KEY);
                // Clearing the flag first stops it from forcing another rebuild on the next click.
                // Setting "orgteam" also goes through propertyChanged, which calls orgTeamChange.
                this.getModel().setValue("orgteam", useOrgId);

                // 标签页的根据编制维度设置，获取当前使用组织选择的维度
                DynamicObjectCollection dimensionInfos = currentUseOrg.getDynamicObjectCollection("bstaffdimension");
                // Visibility follows the row's own dimension ids: 1010 shows the position tab,
                // 1020 the job tab and 1050 the labor-relation tab. No dimensions hides the tab
                // container and shows the "flexnodata2" placeholder.
                Set<Long> dimensionIds = dimensionInfos.stream().map(dyn -> dyn.getLong("fbasedataid.id")).collect(
                        Collectors.toSet());
                this.getView().setVisible(!CollectionUtils.isEmpty(dimensionIds), "tabap", "importmuldimendetail");
                this.getView().setVisible(CollectionUtils.isEmpty(dimensionIds), "flexnodata2");
                this.getView().setVisible(dimensionIds.contains(1010L), "tabpage_position");
                this.getView().setVisible(dimensionIds.contains(1020L), "tabpage_job");
                this.getView()
                        .setVisible(dimensionIds.contains(1050L), "tabpage_laborreltype");

                // 按维度前缀设置控制策略字段的可见性
                staffFormService.setControlStrategyFieldVisible("c");
                staffFormService.setControlStrategyFieldVisible("d");
                staffFormService.setControlStrategyFieldVisible("e");

                // 设置默认页签
                StaffEntryHelper.setActiveTab(this.getControl("tabap"), dimensionIds);
            }
        }
        // Runs for every row click, including ones that do not rebuild tabs, so field editability
        // always follows the current focus.
        staffFormService.setEntryFieldEnable();
    }

    /**
     * Does nothing for a null row or a row without a chosen use org (id 0). Otherwise it sets tab
     * visibility from the row's dimensions and clears sub-grids of dimensions that are not
     * selected.
     */
    private void setTabPageVisible(DynamicObject currentUseOrg) {
        if (currentUseOrg == null || currentUseOrg.getLong("buseorg.id") == 0L) {
            return;
        }
        // 标签页的根据编制维度设置，获取当前使用组织选择的维度
        DynamicObjectCollection staffDimensions = currentUseOrg.getDynamicObjectCollection("bstaffdimension");
        // Shows the tab container when dimensions exist and the placeholder when none do. It
        // returns before any entry is cleared, so with no dimensions the sub-grid data is left as
        // it is.
        this.getView().setVisible(!CollectionUtils.isEmpty(staffDimensions), "tabap");
        this.getView().setVisible(CollectionUtils.isEmpty(staffDimensions), "flexnodata2");
        if (CollectionUtils.isEmpty(staffDimensions)) {
            return;
        }

        Set<Long> dimensionIds =
                staffDimensions.stream().map(dyn -> dyn.getLong("fbasedataid.id")).collect(Collectors.toSet());
        // The parameter object is built with all sub-entry descriptors, and updateDimensionEntry
        // uses them to decide which tab pages to show and which child collections to clear.
        UseOrgEntryParamBO useOrgEntryParamBO = new UseOrgEntryParamBO();
        useOrgEntryParamBO.setStaffProjectBo(new StaffProjectBo(staffDimensions));
        useOrgEntryParamBO.setDyn(currentUseOrg);
        useOrgEntryParamBO.buildSubEntryInfoAll();

        updateDimensionEntry(useOrgEntryParamBO);

        // 设置默认页签
        StaffEntryHelper.setActiveTab(this.getControl("tabap"), dimensionIds);
    }

    /**
     * Applies a change in one row's dimensions. Removed dimensions have their sub-rows saved to
     * the page cache and deleted. Added dimensions are restored from that cache or freshly
     * initialized. Tab visibility is then recomputed.
     */
    private void setTabPageVisibleForPropertyChange(ChangeData[] changeSet, DynamicObject currentUseOrg) {

        if (currentUseOrg == null || currentUseOrg.getLong("buseorg.id") == 0L) {
            return;
        }

        IFormView view = this.getView();
        // 标签页的根据编制维度设置，获取当前使用组织选择的维度
        Long useOrgBoId = currentUseOrg.getLong("buseorg.boid");

        Object newValue = changeSet[0].getNewValue();
        Object oldValue = changeSet[0].getOldValue();

        // Both values are read as multi-basedata collections of the dimension reference. Example:
        // old [1010, 1020] and new [1020, 1050] give delete [1010] and add [1050].
        List<Long> oldDimensionIdList =
                ((MulBasedataDynamicObjectCollection) oldValue).stream().map(entry -> entry.getLong("fbasedataid.id"))
                        .collect(Collectors.toList());
        List<Long> newDimensionIdList =
                ((MulBasedataDynamicObjectCollection) newValue).stream().map(entry -> entry.getLong("fbasedataid"
                        + ".id")).collect(Collectors.toList());
        List<Long> deleteDimensionIdList = new ArrayList<>(oldDimensionIdList);
        List<Long> addDimensionIdList = new ArrayList<>(newDimensionIdList);
        deleteDimensionIdList.removeAll(newDimensionIdList);
        addDimensionIdList.removeAll(oldDimensionIdList);
        for (Long dimensionId : deleteDimensionIdList) {
            // The key concatenates the row's boid and the dimension id as text. For example, boid
            // 7001 with dimension 1010 gives "70011010".
            String cacheKey = "" + useOrgBoId + dimensionId;
            String entryName = dimensionIdVsEntryNameMap.get(dimensionId);
            // The rows are serialized before deleteEntryData, so turning a dimension off and on
            // again in the same page session restores what the user typed.
            view.getPageCache().put(cacheKey, SerializationUtils.toJsonString(currentUseOrg.getDynamicObjectCollection(entryName)));
            this.getModel().deleteEntryData(entryName);
        }

        for (Long dimensionId : addDimensionIdList) {
            String cacheKey = "" + useOrgBoId + dimensionId;
            String cacheValue = view.getPageCache().get(cacheKey);
            // Without a cached snapshot, position data is initialized for this row only and just
            // "centryentity" is refreshed. For dimensions other than 1010, this path adds no rows
            // here.
            if (Objects.isNull(cacheValue)) {
                DynamicObjectCollection newUseOrgEntryCol = new DynamicObjectCollection();
                newUseOrgEntryCol.add(currentUseOrg);
                StaffInitEntryDataService.create(this.getView(), this.getModel()).syncPositionEntryData(newUseOrgEntryCol);
                view.updateView("centryentity");
                continue;
            }
            // The cached JSON comes back as a list of maps whose key field is a nested map. Each
            // sub-row is rebuilt field by field with its original id.
            List<LinkedHashMap> fieldValueMapList = SerializationUtils.fromJsonString(cacheValue, List.class);
            String entryName = dimensionIdVsEntryNameMap.get(dimensionId);
            DynamicObjectCollection dynamicObjectCollection = currentUseOrg.getDynamicObjectCollection(entryName);
            DynamicObjectType dynamicObjectType = dynamicObjectCollection.getDynamicObjectType();
            for (LinkedHashMap fieldValueMap : fieldValueMapList) {
                String prefix = dimensionIdVsPrefixNameMap.get(dimensionId);
                DynamicObject entryDyn = new DynamicObject(dynamicObjectType);
                List<String> entryFieldsByPrefix = StaffEntryHelperEnum.getEntryFieldsByPrefix(prefix);
                for (String field : entryFieldsByPrefix) {
                    String fieldName = prefix + field;
                    entryDyn.set(fieldName, fieldValueMap.get(fieldName));
                }
                entryDyn.set("id", fieldValueMap.get("id"));
                String keyFieldEntityName = StaffEntryHelperEnum.getKeyFieldEntityNameByPrefix(prefix);
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(keyFieldEntityName);
                // A blank instance of the key field's own entity is filled with only id, name and
                // number from the nested map. That is enough for the grid to show and save the
                // reference.
                DynamicObject keyFieldDyn = serviceHelper.generateEmptyDynamicObject();
                String keyField = StaffEntryHelperEnum.getKeyFieldByPrefix(prefix);
                // 从嵌套的Map中取维度基础资料的字段值
                keyFieldDyn.set("id", ((Map<String, Object>) fieldValueMap.get(prefix + keyField)).get("id"));
                keyFieldDyn.set("name", ((Map<String, Object>) fieldValueMap.get(prefix + keyField)).get("name"));
                keyFieldDyn.set("number", ((Map<String, Object>) fieldValueMap.get(prefix + keyField)).get("number"));
                entryDyn.set(prefix + keyField, keyFieldDyn);
                dynamicObjectCollection.add(entryDyn);
            }
            view.updateView(entryName);
        }
        // Called last, so tab visibility and clearing of unselected entries are based on the row
        // after restoration.
        setTabPageVisible(currentUseOrg);
    }

    /**
     * For each sub-entry descriptor, shows its tab when its dimension is selected. Otherwise it
     * empties that child collection on the row, pushes the use-org grid into the entry cache,
     * hides the tab and refreshes the grid.
     */
    private void updateDimensionEntry(UseOrgEntryParamBO useOrgEntryParamBO) {
        Set<Long> dimensionIds = useOrgEntryParamBO.getStaffProjectBo().getStaffDimensionIds();
        DynamicObject currentUseOrg = useOrgEntryParamBO.getDyn();
        List<DimensionEntryParamBO> subEntryInfos = useOrgEntryParamBO.getSubEntryInfos();
        for (DimensionEntryParamBO subEntryInfo : subEntryInfos) {
            String entryName = subEntryInfo.getEntryName();
            if (dimensionIds.contains(subEntryInfo.getDimensionId())) {
                this.getView().setVisible(true, subEntryInfo.getTabPageName());
                continue;
            }
            // The collection is cleared directly on the row object, not through the model.
            // updateEntryCache must follow so the model's cached entry data matches.
            currentUseOrg.getDynamicObjectCollection(entryName).clear();
            this.getModel().updateEntryCache(this.getModel().getEntryEntity("bentryentity"));
            this.getView().setVisible(false, subEntryInfo.getTabPageName());
            this.getView().updateView(entryName);
        }
    }

    /**
     * Handles the dialogs started by this form or its helpers: summary calculation, cycle change,
     * main-org change, and job or labor-type deletion. Any other callback id is ignored.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        IFormView view = this.getView();
        StaffFormService staffFormService = StaffFormService.create(view, model);

        // 汇总计算弹框回调
        if ("sumCalcCallBack".equals(callBackId)) {
            DynamicObject staffCycle = (DynamicObject) model.getValue("staffcycle");

            // Summaries are calculated only for selected use-org rows and only when a cycle is
            // set. buildSummary returns row index → property → value, and each value is written
            // back with setValue.
            if (MessageBoxResult.Yes.equals(result) && staffCycle != null) {
                DynamicObjectCollection useOrgInfos = model.getEntryEntity("bentryentity");
                EntryGrid entryGrid = view.getControl("bentryentity");
                int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
                StaffSummaryCalcService service =
                        new StaffSummaryCalcService(staffCycle.getLong("id"), useOrgInfos);
                Map<Integer, Map<String, Long>> summaryInfoMap = service.buildSummary(selectedRows);
                summaryInfoMap.forEach(
                        (index, fieldInfoMap) -> fieldInfoMap.forEach(
                                (property, value) -> model.setValue(property, value, index)));
            }
        } else if (STAFF_CYCLE_CHANGE_CALL_BACK.equals(callBackId)) {
            // 编制周期变更确认回调
            String customValueStr = messageBoxClosedEvent.getCustomVaule();
            // The custom value is the JSON map built in propertyChanged, with "oldValue" always
            // present and "newValue" present only when a cycle was chosen.
            Map<String, Long> customValueMap = JSON.parseObject(customValueStr, new TypeReference<Map<String, Long>>() {
            });
            Long newValue = customValueMap.get("newValue");
            Long oldValue = customValueMap.get("oldValue");
            // beginInit and endInit stop the setValue calls below from firing propertyChanged
            // again, which would otherwise show the cycle confirmation once more.
            model.beginInit();
            // On Yes, the cycle change runs and the new id is written. On any other answer, the
            // old id is put back, undoing the change the user already made in the field.
            if (MessageBoxResult.Yes.equals(result)) {
                staffFormService.staffCycleChange(newValue);
                model.setValue("staffcycle", newValue);
            } else {
                model.setValue("staffcycle", oldValue);
            }
            model.endInit();
            view.updateView("staffcycle");
        } else if ("orgChangeCallBack".equals(callBackId)) {
            // 主组织变更确认回调，确认则按新组织重新填充数据，否则还原原组织
            String customValueStr = messageBoxClosedEvent.getCustomVaule();
            Map<String, Long> customValueMap = JSON.parseObject(customValueStr, new TypeReference<Map<String, Long>>() {
            });
            Long newValue = customValueMap.get("newValue");
            Long oldValue = customValueMap.get("oldValue");
            model.beginInit();
            // On Yes, data is refilled from the new main organization and row editability is
            // recomputed for permissions. Otherwise the previous organization id is restored
            // inside the same init block.
            if (MessageBoxResult.Yes.equals(result)) {
                staffFormService.fillDataFromMainOrg(newValue);
                staffFormService.setEntryLineEnableForPerm();
            } else {
                model.setValue("org", oldValue);
            }
            model.endInit();
            view.updateView("org");
        } else if ("deleteJobConfirmActionId".equals(callBackId)
                || "deleteLaborConfirmActionId".equals(callBackId)) {
            // 删除职位或劳动关系类型的确认
            if (MessageBoxResult.Yes.equals(result)) {
                deleteJobAndLaborTypeConfirm(callBackId, model, view, staffFormService);
            }
        }
    }

    /**
     * 功能描述: 删除职位和劳动关系类型的确认操作
     *
     * @param callBackId
     * @param model
     * @param view
     * @param staffFormService
     * @return void
     */
    private void deleteJobAndLaborTypeConfirm(String callBackId, AbstractFormDataModel model, IFormView view,
                                              StaffFormService staffFormService) {
        // Deletes selected job or labor-type sub-rows of the current org team. On an enabled
        // record, only rows added in this session, or all rows when enable is "10", may go. Then
        // it reports counts and updates the cache.
        IPageCache pageCache = this.getPageCache();
        String entityName =
                "deleteJobConfirmActionId".equals(callBackId) ? "dentryentity" : "eentryentity";

        // The cache holds use-org boid → ids of dimensions added during this page session, written
        // by putDimensionIdToCache. If it is missing, every row counts as not added in this
        // session.
        String jobLaborTypeIdStr = pageCache.get("jobLaborTypeIdPageCacheKey");
        HashMap<Long, Set<Long>> jobLaborTypeIdMap =
                JSON.parseObject(jobLaborTypeIdStr, new TypeReference<HashMap<Long, Set<Long>>>() {
                });
        // 使用组织
        Object useOrg = model.getValue("orgteam");
        // The selection is tied to the org team, so with no org team nothing is deleted and no
        // result page is shown.
        if (useOrg == null) {
            return;
        }
        long useOrgBoId = ((DynamicObject) useOrg).getLong("boid");
        DynamicObjectCollection jobInfos = model.getEntryEntity(entityName);
        EntryGrid entryGrid = view.getControl(entityName);
        int[] selectedRows = entryGrid.getEntryState().getSelectedRows();

        // 获取选中的可删除行
        List<Integer> toDeleteRow = Lists.newArrayListWithExpectedSize(selectedRows.length);
        Set<Long> keyFieldIds = Sets.newHashSetWithExpectedSize(16);
        if (jobLaborTypeIdMap != null) {
            keyFieldIds = jobLaborTypeIdMap.getOrDefault(useOrgBoId, new HashSet<>());
        }
        StringBuilder dimensionName = new StringBuilder();
        String nameProperty = "deleteJobConfirmActionId".equals(callBackId) ? "djob.name" : "elaborreltype.name";
        String idProperty = "deleteJobConfirmActionId".equals(callBackId) ? "djob.id" : "elaborreltype.id";
        String staffEnable = this.getView().getModel().getDataEntity().getString("enable");
        Set<Long> toDeleteIds = Sets.newHashSetWithExpectedSize(16);
        for (int selectedRow : selectedRows) {
            DynamicObject jobInfo = (DynamicObject) jobInfos.get(selectedRow);
            // Example: on a record whose enable is not "10", with three rows selected and only one
            // id in the cached set, one row is deleted and the other two names are listed as
            // failures.
            if (!HRStringUtils.equals(staffEnable, "10") && !keyFieldIds.contains(jobInfo.getLong(idProperty))) {
                dimensionName.append(jobInfo.getString(nameProperty)).append(";");
            } else {
                toDeleteRow.add(selectedRow);
                toDeleteIds.add(jobInfo.getLong(idProperty));
            }
        }
        // 弹框提示，共（）条单据，删除成功（）条，失败（）条
        int size = toDeleteRow.size();
        // 删除实体行
        if (size != 0) {
            // Rows are deleted by their selected indices in one call, and the parent use-org row's
            // staffing totals are then rebuilt from the remaining sub-rows.
            model.deleteEntryRows(entityName, toDeleteRow.stream().mapToInt(Integer::intValue).toArray());
            // 更新年度各维度数
            DynamicObject currentDyn = (DynamicObject) jobInfos.getParent();
            staffFormService.rebuildStaffNumWithSubWhenDimEntryChange(currentDyn);
        }

        // The title reports total selected, deleted and failed. For the example above: 3, 1 and 2.
        String title = String.format(
                ResManager.loadKDString("共%1$s条单据，删除成功%2$s条，失败%3$s条", "OrgStaffMainEdit_17",
                        "hrmp-haos-formplugin", new Object[0]),
                selectedRows.length, size, selectedRows.length - size);
        String message = "";

        // The trailing separator is dropped before the blocked names go into the localized
        // message. When every row is deleted, the message stays empty.
        if (dimensionName.length() > 0) {
            dimensionName.deleteCharAt(dimensionName.length() - 1);
            message = String.format(ResManager.loadKDString("%1$s编制信息已启用，不可删除", "OrgStaffMainEdit_18",
                    "hrmp-haos-formplugin", new Object[0]), dimensionName.toString());
        }
        StaffFormService.create(view).showOperationResultPage(title, message, null);

        // 删除后同步缓存数据信息，如果缓存的职位和劳动关系类型都为空，那么需要将key清除
        keyFieldIds.removeAll(toDeleteIds);
        // The deleted ids leave the session set, and an org whose set becomes empty loses its key,
        // so the cache lists only added rows that are still present.
        if (jobLaborTypeIdMap == null) {
            jobLaborTypeIdMap = Maps.newHashMapWithExpectedSize(16);
        }
        if (CollectionUtils.isEmpty(keyFieldIds)) {
            jobLaborTypeIdMap.remove(useOrgBoId);
        } else {
            jobLaborTypeIdMap.put(useOrgBoId, keyFieldIds);
        }
        pageCache.put("jobLaborTypeIdPageCacheKey", JSON.toJSONString(jobLaborTypeIdMap));
    }

    /**
     * Handles list pop-ups that return selected jobs or labor-relation types, creating one new
     * sub-row per chosen key and recording them as added in this session, and also the background
     * task window.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnDataObject = closedCallBackEvent.getReturnData();
        IDataModel model = this.getModel();
        // 批量新增职位和劳动关系类型设置
        if (returnDataObject != null && ("newJobCloseActionId".equals(actionId)
                || "newLaborCloseActionId".equals(actionId))) {
            // Nothing is created when the pop-up returns no rows or an empty key list.
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) returnDataObject;
            Object[] primaryKeyValues = returnData.getPrimaryKeyValues();
            if (primaryKeyValues != null && primaryKeyValues.length > 0) {
                List<DimensionEntryParamBO> dimensionEntryParamBOS =
                        Lists.newArrayListWithExpectedSize(primaryKeyValues.length);
                // One project snapshot, taken from the current header strategy, elastic settings
                // and dimensions, is shared by every new row in this batch.
                StaffProjectBo staffProjectBo =
                        new StaffProjectBo(model.getValue("staffcontrolstrategy"),
                                model.getValue("staffelasticcontrol"), model.getValue("staffelasticcount"),
                                (DynamicObjectCollection) model.getValue("staffdimension"));
                Set<Long> keyFieldIds = Sets.newHashSetWithExpectedSize(primaryKeyValues.length);
                for (Object primaryKeyValue : primaryKeyValues) {
                    String entityName =
                            "newJobCloseActionId".equals(actionId) ? "dentryentity" : "eentryentity";
                    String keyFieldName = "newJobCloseActionId".equals(actionId) ? "djob" : "elaborreltype";
                    DimensionEntryParamBO dimensionEntryParamBO =
                            new DimensionEntryParamBO(entityName, keyFieldName, (Long) primaryKeyValue);
                    // Each descriptor asks the batch helper to keep the grid's existing rows while
                    // adding the new key.
                    dimensionEntryParamBO.setKeepOriginalData(true);
                    dimensionEntryParamBO.setStaffProjectBo(staffProjectBo);
                    dimensionEntryParamBOS.add(dimensionEntryParamBO);
                    keyFieldIds.add((Long) primaryKeyValue);
                }
                StaffEntryHelper.batchCreateNewEntryRow((AbstractFormDataModel) model,
                        this.getView(), dimensionEntryParamBOS);

                // 缓存当前使用组织新增的维度id
                Object useOrg = model.getValue("orgteam");
                // The new ids are cached under the org team's boid only when an org team is set.
                // Without one, these rows later count as not added in this session on an enabled
                // record.
                if (useOrg != null) {
                    long useOrgBoId = ((DynamicObject) useOrg).getLong("boid");
                    putDimensionIdToCache(useOrgBoId, keyFieldIds);
                }
                StaffFormService.create(this.getView()).setEntryFieldEnable();
            }
        } else if ("taskcloseback".equals(actionId)) {
            taskCallBack(closedCallBackEvent.getReturnData());
        }
    }

    /**
     * Shows a completion message only when the returned map has a non-blank "taskinfo", the task
     * has ended, and its data JSON has "success" true. All other cases return quietly.
     */
    private void taskCallBack(Object returnData) {
        if (!(returnData instanceof Map)) {
            return;
        }
        // 任务返回信息
        @SuppressWarnings("unchecked")
        Map<String, Object> result = (Map<String, Object>) returnData;
        String taskInfoStr = (String) result.get("taskinfo");
        if (HRStringUtils.isBlank(taskInfoStr)) {
            return;
        }
        // The task info arrives as JSON text and is deserialized before its end flag is checked.
        TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
        if (!taskInfo.isTaskEnd()) {
            return;
        }
        String data = taskInfo.getData();
        Map<?, ?> dataMap = JSONObject.parseObject(data, Map.class);
        if (dataMap == null) {
            return;
        }
        Boolean success = (Boolean) dataMap.get("success");
        if (success != null && success) {
            String msg = ResManager.loadKDString("[批量同步]-员工占编信息任务完成", "OrgParameterconsoleEdit_2",
                    "hrmp-haos-formplugin", new Object[0]);
            this.getView().showMessage(msg);
        }
    }

    /**
     * Adds ids to the session set kept for one use org in the page cache. Empty input is a no-op.
     * The caller's set is changed in place, because the old ids are merged into it.
     */
    private void putDimensionIdToCache(long useOrgId, Set<Long> keyFieldIds) {
        if (CollectionUtils.isEmpty(keyFieldIds)) {
            return;
        }
        IPageCache pageCache = getPageCache();
        String jobLaborTypeIdStr = pageCache.get("jobLaborTypeIdPageCacheKey");
        HashMap<Long, Set<Long>> jobLaborTypeIdMap =
                JSON.parseObject(jobLaborTypeIdStr, new TypeReference<HashMap<Long, Set<Long>>>() {
                });
        // A zero org id adds nothing, but the map read from the cache is still written back
        // unchanged.
        if (useOrgId != 0L) {
            Set<Long> keyFieldIdOld = Sets.newHashSetWithExpectedSize(16);
            if (jobLaborTypeIdMap != null) {
                keyFieldIdOld = jobLaborTypeIdMap.getOrDefault(useOrgId, new HashSet<>());
            } else {
                jobLaborTypeIdMap = Maps.newHashMapWithExpectedSize(16);
            }
            // Example: cached {5} and new {7} store {5, 7} under the org. The map is rewritten as
            // JSON for the next reader.
            keyFieldIds.addAll(keyFieldIdOld);
            jobLaborTypeIdMap.put(useOrgId, keyFieldIds);
        }
        pageCache.put("jobLaborTypeIdPageCacheKey", JSON.toJSONString(jobLaborTypeIdMap));
    }

    /**
     * Shows add, delete and export buttons only for the job and labor-relation tabs, and export
     * only for the position tab, so each action targets the sub-grid on screen.
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        this.getView().setVisible("tabpage_job".equals(tabKey), "addjob", "deletejob", "exportjob");
        this.getView().setVisible("tabpage_laborreltype".equals(tabKey), "addlaborreltype",
                "deletelaborreltype", "exportlaborreltype");
        this.getView().setVisible("tabpage_position".equals(tabKey), "exportposition");
    }
}
