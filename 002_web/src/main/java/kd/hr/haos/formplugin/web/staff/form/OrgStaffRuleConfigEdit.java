/*
 * Drives the edit form that links a business org's staffing setup to admin orgs through the entry
 * "entryentity". After binding, it locks fields on saved records, shows the refstaff columns only
 * when some row has a linked staffing registration, picks the save button by page status, and
 * gives new records an id. F7 pickers are narrowed by the header org and by the admin orgs already
 * in the grid. Deleting rows that have a linked registration is cancelled and sent to a confirm
 * dialog whose callback deletes only the deletable rows. Before save, "orgpermentryentity" is
 * rebuilt from every admin org in the main entry.
 */
package kd.hr.haos.formplugin.web.staff.form;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.hr.haos.business.domain.repository.staff.StaffRuleConfigRepository;
import kd.hr.haos.business.service.staff.service.StaffCommonService;
import kd.hr.haos.business.util.BaseDataHelper;
import kd.hr.haos.business.util.ConcurrentIdCreator;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.haos.common.constants.staff.OrgStaffRuleConfigConstants;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @description 编制-组织授权关系
 */
public class OrgStaffRuleConfigEdit extends HRDataBaseEdit implements OrgStaffConstants, OrgStaffRuleConfigConstants,
    BeforeF7SelectListener {

    /**
     * Shared by showConfirm in beforeDoOperation and the check in confirmCallBack, so both must
     * use this same value.
     */
    private String CALLBACK_ID_DELETE_ENTRY = "deleteentry";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Both basedata fields send their F7 selection to beforeF7Select on this plugin, which
        // branches on the property name.
        BasedataEdit staffProjectEdit = getView().getControl("staffproject");
        staffProjectEdit.addBeforeF7SelectListener(this);

        BasedataEdit staffRuleOrgEdit = getView().getControl("staffruleorg");
        staffRuleOrgEdit.addBeforeF7SelectListener(this);
    }

    /**
     * setFieldEnable runs before setId, so its existence check uses the id as loaded, not an id
     * that setId generates afterwards.
     */
    @Override
    public void afterBindData(EventObject e) {
        // 设置字段有效性
        setFieldEnable();

        // 设置字段可见性
        setFieldVisible();

        // 根据页面状态设置按钮可见性
        setButtonVisibleForPerm();

        // 新建页面初始化设置id
        setId();
    }

    private void setFieldVisible() {
        setRefStaffVisible();
    }

    // 设置关联编制登记、是否启用字段可见性（存在关联编制登记的分录时才显示这两个字段）
    private void setRefStaffVisible() {
        // 获取组织授权关系分录
        DynamicObjectCollection ruleConfigEntryEntity =
            this.getView().getModel().getEntryEntity("entryentity");
        // 是否需要显示编制登记引用单据编号字段
        Boolean needShowRefStaff = Boolean.TRUE;

        // An empty entry hides both columns; they only appear once some row is linked.
        if (CollectionUtil.isEmpty(ruleConfigEntryEntity)) {
            needShowRefStaff = Boolean.FALSE;
        } else {
            // Shown when at least one row is linked; for example, three rows with one linked
            // registration show both columns for the whole grid.
            needShowRefStaff = ruleConfigEntryEntity.stream()
                .anyMatch(entry -> Objects.nonNull(entry.getDynamicObject("refstaff")));
        }
        this.getView().setVisible(needShowRefStaff, "refstaff");
        this.getView().setVisible(needShowRefStaff, "refstaffenable");
    }

    // 新建页面初始化设置主键id
    private void setId() {
        IDataModel model = this.getView().getModel();
        long id = model.getDataEntity().getLong("id");
        // An id of 0 means the entity has no key yet, so a new record gets one here, before any
        // save.
        if (id == 0) {
            ConcurrentIdCreator idCreator = new ConcurrentIdCreator();
            model.setValue("id", idCreator.getId());
        }
    }

    // 根据页面状态设置按钮可见性
    private void setButtonVisibleForPerm() {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // ADDNEW shows the plain save button; every other status shows the change-save button
        // instead.
        if (OperationStatus.ADDNEW.equals(status)) {
            this.getView().setVisible(Boolean.TRUE, "btnsave");
            this.getView().setVisible(Boolean.FALSE, "btnchangesave");
        } else {
            this.getView().setVisible(Boolean.FALSE, "btnsave");
            this.getView().setVisible(Boolean.TRUE, "btnchangesave");
        }
    }

    // 设置字段有效性
    private void setFieldEnable() {
        // 获取主键id
        long ruleConfigId = this.getView().getModel().getDataEntity().getLong("id");
        // bos数据是否存在（已保存的数据，不为新建）
        boolean ruleConfigIsExist =
            StaffRuleConfigRepository.getInstance().isExist(new QFilter("id", "=", ruleConfigId));

        // Only records already persisted are locked; a new record keeps the header and all entry
        // rows editable.
        if (ruleConfigIsExist) {
            // 设置业务组织、年份和人员编制周期不可修改
            this.getView().setEnable(Boolean.FALSE, new String[] {"org", "year", "staffcycle"});

            // 组织授权关系分录是否可编辑
            setEntryEnable();
        }
    }

    // 组织授权关系分录是否可编辑
    private void setEntryEnable() {
        // 获取组织授权关系分录
        DynamicObjectCollection ruleConfigEntryCol = this.getModel().getEntryEntity("entryentity");
        // 如果entryCol大小大于0，则取分录里所有字段
        if (ruleConfigEntryCol.size() > 0) {
            // The property names are read from the first row's type and applied to every row,
            // since rows of one entry share that type.
            DataEntityPropertyCollection entryProperties =
                ruleConfigEntryCol.get(0).getDynamicObjectType().getProperties();
            // 获取entry中所有属性
            List<String> entryPropertyNameList =
                entryProperties.stream().map(entryProperty -> entryProperty.getName()).collect(Collectors.toList());
            // 设置分录可编辑性
            for (int i = 0; i < ruleConfigEntryCol.size(); i++) {
                DynamicObject ruleConfigEntry = ruleConfigEntryCol.get(i);
                // Row i is editable only while it has no linked registration; a linked row has all
                // its fields locked, staffruleorg included.
                this.getView().setEnable(Objects.isNull(ruleConfigEntry.getDynamicObject("refstaff")), i,
                    entryPropertyNameList.toArray(new String[0]));
            }
            ruleConfigEntryCol.stream()
                .map(ruleConfigEntry -> ruleConfigEntry.getDynamicObjectType().getProperties());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // A new org clears every entry row, because the staffruleorg choices in beforeF7Select are
        // filtered by this org.
        String name = e.getProperty().getName();
        if (HRStringUtils.equals(name, "org")) {
            // 清空组织授权关系分录
            this.getView().getModel().deleteEntryData("entryentity");
            // 设置关联编制信息字段可见性
            setRefStaffVisible();
        }
    }

    /**
     * F7控件重写方法，添加业务组织平台基础数据过滤
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propertyName = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter listForm = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        // Staff projects are limited to the base-data access for the current org on
        // "haos_staffproject".
        if ("staffproject".equals(propertyName)) {
            // 取当前业务组织
            QFilter filter =
                StaffCommonService.getBaseDataAuthByOrg((DynamicObject)getModel().getValue("org"), "haos_staffproject");
            listForm.getListFilterParameter().setFilter(filter);
        } else if ("staffruleorg".equals(propertyName)) {
            // Admin orgs must belong to the current org, pass the admin-org base-data filter and
            // not already appear in the grid; the three filters are joined with and.
            long orgId = getModel().getDataEntity().getLong("org.id");
            QFilter orgIdFilter = new QFilter("org", "=", orgId);
            orgIdFilter.and(BaseDataHelper.getAdminOrgBaseDataFilter("staffruleorg", Collections.singletonList(orgId)));
            orgIdFilter.and(getPageExistAdminOrgFilter());
            listForm.getListFilterParameter().setFilter(orgIdFilter);
        }
    }

    // 根据当前组织授权关系信息去重
    // 即过滤掉当前组织授权关系分录中已存在的行政组织
    private QFilter getPageExistAdminOrgFilter() {
        List<Long> existAdminOrgIdList = Lists.newArrayListWithExpectedSize(16);
        // 当前组织授权关系分录
        DynamicObjectCollection ruleConfigEntryCol =
            this.getView().getModel().getEntryEntity("entryentity");
        // Rows whose linked registration's enable value reads "0" are skipped, so their admin orgs
        // stay selectable again.
        ruleConfigEntryCol.stream().forEach(ruleConfigEntry -> {
            if (!HRStringUtils.equals(ruleConfigEntry.getString("refstaff.enable"), "0")) {
                // 获取行政组织
                DynamicObjectCollection staffRuleOrgCol =
                    ruleConfigEntry.getDynamicObjectCollection("staffruleorg");
                for (DynamicObject staffRuleOrg : staffRuleOrgCol) {
                    // Each staffruleorg element holds the chosen admin org under fbasedataid.
                    existAdminOrgIdList.add(staffRuleOrg.getLong("fbasedataid.id"));
                }
            }
        });
        // 过滤列表为空时返回恒等式
        if (CollectionUtil.isEmpty(existAdminOrgIdList)) {
            // With nothing to exclude, the always-true condition leaves the and() in
            // beforeF7Select unchanged.
            return new QFilter("1", "=", 1);
        } else {
            return new QFilter("id", "not in", existAdminOrgIdList);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();

        // Adding a row needs the header org first, since the staffruleorg picker filters on it.
        if (HRStringUtils.equals("newentry", operateKey)) {
            // 未填写组织体系管理组织时，不允许新增分录
            DynamicObject org = this.getView().getModel().getDataEntity().getDynamicObject("org");
            if (Objects.isNull(org)) {
                this.getView().showErrorNotification(ResManager
                    .loadKDString("请先填写组织体系管理组织", "OrgStaffRuleConfigEdit_04", "hrmp-haos-formplugin", new Object[0]));
                args.setCancel(true);
            }
        } else if (HRStringUtils.equals("deleteentry", operateKey)) {
            // 要删除的分录行对象
            int[] selectRowArray = ((EntryGrid)this.getView().getControl("entryentity")).getSelectRows();
            // With no selected row, an error is shown and the remaining delete checks are skipped.
            if (selectRowArray.length == 0) {
                this.getView().showErrorNotification(ResManager
                    .loadKDString("请选择需要删除的数据", "OrgStaffRuleConfigEdit_02", "hrmp-haos-formplugin", new Object[0]));
                return;
            }
            // 删除提示信息
            Boolean needToShowTip = Boolean.FALSE;
            // 获取分录数据
            DynamicObjectCollection ruleConfigEntryEntity =
                this.getView().getModel().getEntryEntity("entryentity");
            // One linked row among the selection is enough to need confirmation; for example,
            // selecting rows 0 and 2 where only row 2 is linked asks about both.
            for (int selectRow : selectRowArray) {
                DynamicObject ruleConfigEntry = ruleConfigEntryEntity.get(selectRow);
                if (Objects.nonNull(ruleConfigEntry.getDynamicObject("refstaff"))) {
                    needToShowTip = Boolean.TRUE;
                }
            }
            // If no selected row is linked, the default delete runs without a prompt.
            if (needToShowTip) {
                this.getView().showConfirm(ResManager
                    .loadKDString("删除选中的记录后将同步删除待启用的关联编制信息，确认要删除记录吗？", "OrgStaffRuleConfigEdit_01",
                        "hrmp-haos-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACK_ID_DELETE_ENTRY, this));
                // 取消默认删除行操作
                args.setCancel(true);
            }
        } else if (HRStringUtils.equals("save", operateKey) || HRStringUtils.equals("saveforchange", operateKey)) {
            // Both save and saveforchange refuse a record with no entry rows.
            if (CollectionUtils.isEmpty(getModel().getEntryEntity("entryentity"))) {
                this.getView().showTipNotification(ResManager
                    .loadKDString("请至少添加一行分录数据。", "OrgStaffRuleConfigEdit_05", "hrmp-haos-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
            // The perm entry is rebuilt on the data entity just before the operation, so it is
            // saved with the record.
            setPermEntry(dataEntity);
        }

    }

    /**
     * Flattens every admin org of every row into one list, keeping duplicates, and writes one perm
     * row per id; for example, rows holding {A,B} and {C} give perm rows A, B and C.
     */
    private void setPermEntry(DynamicObject dataEntity) {
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // The old perm rows are cleared through the model and also on the passed entity's
        // collection, so the new rows are not added to stale ones.
        model.deleteEntryData("orgpermentryentity");
        DynamicObjectCollection ruleConfigEntryEntity =
            dataEntity.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection ruleOrgPermEntryEntity =
            dataEntity.getDynamicObjectCollection("orgpermentryentity");
        ruleOrgPermEntryEntity.clear();
        if (CollectionUtils.isEmpty(ruleConfigEntryEntity)) {
            // 没有组织授权关系信息，则组织数据权限控制分录为空
            return;
        }
        List<Long> staffRuleOrgIdList = Lists.newArrayListWithExpectedSize(ruleConfigEntryEntity.size());
        for (DynamicObject ruleConfigEntry : ruleConfigEntryEntity) {
            DynamicObjectCollection staffRuleOrgDynCol = ruleConfigEntry.getDynamicObjectCollection("staffruleorg");
            staffRuleOrgIdList.addAll(staffRuleOrgDynCol.stream()
                .map(dyn -> dyn.getLong("fbasedataid.id"))
                .collect(Collectors.toList()));
        }
        TableValueSetter vs = new TableValueSetter();
        vs.addField("staffruleorgperm");
        for (Long staffRuleOrgId : staffRuleOrgIdList) {
            vs.addRow(staffRuleOrgId);
        }
        // The batch row creation is wrapped in the model's init mode, and that mode is closed
        // before the view is refreshed.
        model.beginInit();
        model.batchCreateNewEntryRow("orgpermentryentity", vs);
        model.endInit();
        getView().updateView("orgpermentryentity");
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only a Yes result for the delete callback acts; any other answer leaves the rows in
        // place.
        if (HRStringUtils.equals(callBackId, CALLBACK_ID_DELETE_ENTRY)
            && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // 获取选中的分录行
            int[] selectRowArray = ((EntryGrid)this.getView().getControl("entryentity")).getSelectRows();
            // 获取分录数据
            DynamicObjectCollection ruleConfigEntryCol =
                this.getView().getModel().getEntryEntity("entryentity");
            // 最终需要选中删除的分录行对象
            List<Integer> needToSelectRowList = Lists.newArrayListWithExpectedSize(16);
            // Unlinked rows are always deleted, while linked rows are deleted only when their
            // enable value is "10". Any other value shows the not-pending error naming that row's
            // admin orgs.
            for (int selectRow : selectRowArray) {
                DynamicObject ruleConfigEntry = ruleConfigEntryCol.get(selectRow);
                if (Objects.nonNull(ruleConfigEntry.getDynamicObject("refstaff"))) {
                    if (HRStringUtils.equals("10", ruleConfigEntry.getString("refstaff.enable"))) {
                        needToSelectRowList.add(selectRow);
                    } else {
                        this.getView().showErrorNotification(String.format(
                            ResManager
                                .loadKDString("%s关联编制信息不为待启用，不可删除", "OrgStaffRuleConfigEdit_03",
                                    "hrmp-haos-formplugin", new Object[0]),
                            getEntryRowOrgNameStr(ruleConfigEntry)));
                    }
                } else {
                    needToSelectRowList.add(selectRow);
                }
            }
            // All kept rows are deleted in one call using their original indices, then column
            // visibility and row locking are recomputed.
            this.getView().getModel().deleteEntryRows("entryentity",
                needToSelectRowList.stream().mapToInt(i -> i).toArray());
            // 设置关联编制信息字段可见性
            setRefStaffVisible();
            // 设置分录可编辑性
            setFieldEnable();
        }
    }

    // 获取行政组织名称拼接字符串
    private String getEntryRowOrgNameStr(DynamicObject ruleConfigEntry) {
        // Names are joined with "、" and the trailing separator is removed; for example, names X
        // and Y give "X、Y".
        StringBuilder orgNameSb = new StringBuilder();
        ruleConfigEntry.getDynamicObjectCollection("staffruleorg").stream()
            .forEach(org -> orgNameSb.append(org.getString("fbasedataid.name"))
                .append("、"));
        return orgNameSb.deleteCharAt(orgNameSb.length() - 1).toString();
    }

}
