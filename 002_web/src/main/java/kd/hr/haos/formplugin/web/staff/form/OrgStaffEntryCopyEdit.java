/*
 * Drives a copy dialog opened from a staffing form. It fills the target-month choices, then on OK
 * copies monthly staffing values from one source month column into each chosen target month column
 * on rows of the parent form. beforeBindData and propertyChanged limit which target months can be
 * picked. click runs init, which stores the dialog's choices in the page cache, and
 * setEntryValueOrShowConfirm then reads them back. If a target cell in the affected rows already
 * holds a value, a confirmation is shown and confirmCallBack repeats the copy from the same cache
 * entries, so init must run before either path. Column names are built as prefix + "monthstaff" +
 * month, with prefix b for the use-org entry and c, d or e for the three tab entries.
 */
package kd.hr.haos.formplugin.web.staff.form;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.hr.haos.business.servicehelper.SystemParamHelper;
import kd.hr.haos.business.util.TimeConvertUtil;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * HAOS编制表复制的弹出插件
 */
public class OrgStaffEntryCopyEdit extends HRDataBaseEdit implements OrgStaffConstants {

    /**
     * 源周期mul字段
     */
    public static final String SOURCE_CYCLE = "sourcecycle";

    /**
     * 目标周期mul字段
     */
    public static final String TARGET_CYCLE = "targetcycle";

    /**
     * 同时复制字段
     */
    public static final String SAME_TIME_COPY = "sametimecopy";

    /**
     * 确认按钮
     */
    public static final String BTNOK = "btnok";

    /**
     * 月份
     */
    public List<String> months = Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12");
    /**
     * tabKey对应子页面表名前缀的map
     */
    private static final Map<String, String> tabNameVsPrefixMap =
            Maps.newHashMapWithExpectedSize(3);

    static {
        // Tab keys of the parent form map to the one-letter entry prefixes, so "tabpage_job" gives
        // the names "dentryentity" and "dmonthstaff" + month.
        tabNameVsPrefixMap.put("tabpage_position", "c");
        tabNameVsPrefixMap.put("tabpage_job", "d");
        tabNameVsPrefixMap.put("tabpage_laborreltype", "e");
    }

    @Override
    public void beforeBindData(EventObject e) {
        // The cycle, year, enable status and org all come from the parent form's header entity,
        // not from this dialog's model.
        IDataModel dataModel = getView().getParentView().getModel();
        DynamicObject staffData = dataModel.getDataEntity();
        DynamicObject staffCycleDyn = staffData.getDynamicObject("staffcycle");
        long id = staffCycleDyn.getLong("id");
        //得到当前时间
        Date now = new Date();
        //得到当前周期对应的编制表的年度值
        Date year = getView().getParentView().getModel().getDataEntity().getDate("year");
        // 将java.util.Date 转化到 java.time.LocalDate
        LocalDate nowLocalDate = TimeConvertUtil.date2LocalDate(now);
        LocalDate yearLocalDate = TimeConvertUtil.date2LocalDate(year);
        // Only the calendar years are compared, so any date inside the current year counts as the
        // current year.
        int curYearInt = nowLocalDate.getYear();
        int yearInt = yearLocalDate.getYear();

        List<ComboItem> data = new ArrayList<>();
        DynamicObject staffDyn = getView().getParentView().getModel().getDataEntity();
        String staffEnable = staffDyn.getString("enable");
        long orgId = staffDyn.getLong("org.id");
        // This is a per-org system parameter; when it is true, past months stay selectable and the
        // target combo keeps its designed items.
        Boolean enableModify = SystemParamHelper.getStaffPastMonthModifyParameter(orgId);
        //编制表年度为当年、周期为月且不允许修改过去月份时，目标周期只能选当前及以后的月份
        if (curYearInt == yearInt && id == STAFF_CYCLE_MONTH && !HRStringUtils.equals(staffEnable, "10") && !enableModify) {
            //得到当前月份
            int nowOfMonth = nowLocalDate.getMonth().getValue();
            // Each remaining month becomes an item labelled with the localized "%s月" pattern and
            // valued by the month string; with the current month at 4, items "4" to "12" are
            // added.
            for (String month : months) {
                if (Integer.parseInt(month) >= nowOfMonth) {
                    data.add(new ComboItem(new LocaleString(
                            String.format(ResManager.loadKDString("%s月", "OrgStaffEntryCopyEdit_0", "hrmp-haos-formplugin", new Object[0]), month)), month));
                }
            }
            // Items are replaced only in the restricted case; otherwise the target combo keeps its
            // own items until the source cycle changes.
            MulComboEdit targetcycle = getControl(TARGET_CYCLE);
            targetcycle.setComboItems(data);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Target-month items are rebuilt each time the source cycle changes; any other property
        // falls to the default branch and does nothing.
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        switch (name) {
            case SOURCE_CYCLE:
                // The new source value is a month string in the same form as the entries of
                // months, which lets the unrestricted branch compare them with equals.
                String newValue = (String) changeSet[0].getNewValue();
                List<ComboItem> data = new ArrayList<>();
                IDataModel dataModel = getView().getParentView().getModel();
                DynamicObject staffData = dataModel.getDataEntity();
                DynamicObject staffCycleDyn = staffData.getDynamicObject("staffcycle");
                long id = staffCycleDyn.getLong("id");
                //得到当前时间
                Date now = new Date();
                //得到当前周期对应的编制表的年度值
                Date year = getView().getParentView().getModel().getDataEntity().getDate("year");
                // 将java.util.Date 转化到 java.time.LocalDate
                LocalDate nowLocalDate = TimeConvertUtil.date2LocalDate(now);
                LocalDate yearLocalDate = TimeConvertUtil.date2LocalDate(year);
                int curYearInt = nowLocalDate.getYear();
                int yearInt = yearLocalDate.getYear();

                DynamicObject staffDyn = getView().getParentView().getModel().getDataEntity();
                String staffEnable = staffDyn.getString("enable");
                long orgId = staffDyn.getLong("org.id");
                Boolean enableModify = SystemParamHelper.getStaffPastMonthModifyParameter(orgId);
                //编制表年度为当年、周期为月且不允许修改过去月份时，只能选择当前及以后的月份，否则排除源周期月份
                if (curYearInt == yearInt && id == STAFF_CYCLE_MONTH && !HRStringUtils.equals(staffEnable, "10") && !enableModify) {
                    //得到当前月份
                    int nowOfMonth = nowLocalDate.getMonth().getValue();
                    // The restricted list is the same as in beforeBindData and does not look at
                    // the source month.
                    for (String month : months) {
                        if (Integer.parseInt(month) >= nowOfMonth) {
                            data.add(new ComboItem(new LocaleString(
                                    String.format(ResManager.loadKDString("%s月", "OrgStaffEntryCopyEdit_0", "hrmp-haos-formplugin", new Object[0]), month)), month));
                        }
                    }
                } else {
                    // Unrestricted case: all twelve months except the source; source "3" leaves
                    // eleven items, "1", "2" and "4" to "12".
                    for (String month : months) {
                        //排除与源周期相同的月份
                        if (!newValue.equals(month)) {
                            data.add(new ComboItem(new LocaleString(
                                    String.format(ResManager.loadKDString("%s月", "OrgStaffEntryCopyEdit_0", "hrmp-haos-formplugin", new Object[0]), month)), month));
                        }
                    }
                }
                // The items are set after every source change, in both branches.
                MulComboEdit targetcycle = getControl(TARGET_CYCLE);
                targetcycle.setComboItems(data);
                break;
            default:
                break;
        }
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering this plugin as the OK button's click listener is what routes its clicks to
        // click below.
        Button btnok = this.getControl(BTNOK);
        btnok.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Only the OK button is handled. The order matters because setEntryValueOrShowConfirm
        // reads the values that init has just put into the page cache.
        if (key.equals(BTNOK)) {
            // 1.初始化数据
            init();
            // 2.校验以及赋值
            setEntryValueOrShowConfirm();
            // This pushes the parent view's pending changes to the client so values set on the
            // parent model appear there. It runs even when a confirmation is still open.
            getView().sendFormAction(getView().getParentView());
        }
    }

    /**
     * 初始化值
     */
    private void init() {
        // 先清空cache值
        this.removeViewCache();
        // The choices are read from the dialog's own model, not from the parent's.
        DynamicObject dataEntity = this.getView().getModel().getDataEntity();
        String sourceCycle = dataEntity.getString(SOURCE_CYCLE);
        getView().getPageCache().put(SOURCE_CYCLE, sourceCycle);
        List<String> targetCycleList = Lists.newArrayListWithExpectedSize(12);
        String targetCycle = dataEntity.getString(TARGET_CYCLE);
        // The multi-select value is a comma-separated string: ",3,4," splits into "", "3" and "4",
        // and the remove call below drops the first empty string, leaving ["3","4"].
        String[] split = targetCycle.split(",");
        targetCycleList.addAll(Arrays.asList(split));
        //如果为空的话，将空值从targetCycleList中移除
        targetCycleList.remove("");
        // The list is stored as JSON because the page cache holds strings; the readers parse it
        // back with fromJsonStringToList.
        getView().getPageCache().put(TARGET_CYCLE, SerializationUtils.toJsonString(targetCycleList));

        Boolean sameTimeCopy = dataEntity.getBoolean(SAME_TIME_COPY);
        // The flag is kept as "true" or "false" and read back with Boolean.valueOf.
        getView().getPageCache().put(SAME_TIME_COPY, sameTimeCopy.toString());
    }

    /**
     * 删除额外的视图的cache
     */
    private void removeViewCache() {
        // Clearing the three keys makes a repeated OK press start from freshly read values.
        getView().getPageCache().remove(SOURCE_CYCLE);
        getView().getPageCache().remove(TARGET_CYCLE);
        getView().getPageCache().remove(SAME_TIME_COPY);
    }

    /**
     * 赋值或者根据情况弹出确认框
     */
    private void setEntryValueOrShowConfirm() {
        // All inputs come from the page cache entries written by init.
        String sourceCycle = getView().getPageCache().get(SOURCE_CYCLE);
        List<String> targetCycleList = SerializationUtils.fromJsonStringToList(getView().getPageCache().get(TARGET_CYCLE), String.class);
        Boolean sameTimeCopy = Boolean.valueOf(getView().getPageCache().get(SAME_TIME_COPY));
        // The mutable holder is set to TRUE by the check helpers and never reset, so it ends TRUE
        // if any examined target cell is non-null.
        AtomicReference<Boolean> isHasValue = new AtomicReference<>(Boolean.FALSE);
        String entityName = this.getView().getModel().getDataEntityType().getName();
        // 2.1校验是否有已经复制过值
        if (entityName.equals("haos_useorgcyclecopy")) {
            isHasValueForUseOrgEntry(targetCycleList, sameTimeCopy, isHasValue);
            if (!isHasValue.get()) {
                // 2.2直接赋值
                copyEntryValueForUseOrgEntry(sourceCycle, targetCycleList, sameTimeCopy);
                // The dialog closes only after a direct copy; when a confirmation is shown it
                // stays open for confirmCallBack.
                getView().close();
            } else {
                // The callback id tells confirmCallBack which of the two copies to run once the
                // user answers.
                this.getView().showConfirm(ResManager.loadKDString("将覆盖目标周期原有编制数据，请确认是否需要复制？", "OrgStaffEntryCopyEdit_1", "hrmp-haos-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("copy_use_org_detail_confirm", this));
            }
        } else {
            isHasValueForMulEntry(targetCycleList, sameTimeCopy, isHasValue);
            if (!isHasValue.get()) {
                // 2.2直接赋值
                copyEntryValueForMulEntry(sourceCycle, targetCycleList, sameTimeCopy);
                getView().close();
            } else {
                this.getView().showConfirm(ResManager.loadKDString("将覆盖目标周期原有编制数据，请确认是否需要复制？", "OrgStaffEntryCopyEdit_2", "hrmp-haos-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("copy_muldimen_detail_confirm", this));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The inputs are read again from the page cache, because the values gathered in click
        // survive only there.
        String sourceCycle = getView().getPageCache().get(SOURCE_CYCLE);
        List<String> targetCycleList = SerializationUtils.fromJsonStringToList(getView().getPageCache().get(TARGET_CYCLE), String.class);

        Boolean sameTimeCopy = Boolean.valueOf(getView().getPageCache().get(SAME_TIME_COPY));
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // 用户确认后才执行复制
        if ("copy_use_org_detail_confirm".equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            // 直接复制和赋值
            copyEntryValueForUseOrgEntry(sourceCycle, targetCycleList, sameTimeCopy);
            getView().close();
        } else if ("copy_muldimen_detail_confirm".equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            copyEntryValueForMulEntry(sourceCycle, targetCycleList, sameTimeCopy);
            getView().close();
        }
        // For any result other than Yes neither branch runs: nothing is copied and the dialog
        // stays open. The parent's actions are still sent.
        getView().sendFormAction(getView().getParentView());
    }

    /**
     * 设置isHasValue的值,使用组织分录的值
     *
     * @param targetCycleList
     * @param sameTimeCopy
     * @param isHasValue
     */
    private void isHasValueForUseOrgEntry(List<String> targetCycleList, boolean sameTimeCopy, AtomicReference<Boolean> isHasValue) {
        //获取使用组织分录的值
        DynamicObjectCollection useOrgEntryCol = getView().getParentView().getModel().getEntryEntity("bentryentity");
        // 获取父视图使用组织分录选中的行
        List<Integer> selectRowList = getParentViewSelectRowList("bentryentity");
        // Only rows whose index is in the parent grid's selection are checked.
        for (int i = 0; i < useOrgEntryCol.size(); i++) {
            if (!selectRowList.contains(i)) {
                continue;
            }
            DynamicObject useOrgEntryDyn = (DynamicObject) useOrgEntryCol.get(i);

            //遍历targetCycle，判断该字段是否有值，有值的话，即当前分录的该行需要重写
            //设置isHasValue的值
            setIsHasValue(targetCycleList, isHasValue, useOrgEntryDyn, "b");

            // 如果同时复制岗位和职务且没被赋过值
            if (sameTimeCopy && !isHasValue.get()) {
                // Sub-entries are read from the use-org row itself, so all of that row's sub-rows
                // are checked, not only selected ones. This step is skipped once the flag is
                // already TRUE.
                DynamicObjectCollection positionEntryCol = useOrgEntryDyn.getDynamicObjectCollection("centryentity");
                for (DynamicObject positionEntry : positionEntryCol) {
                    setIsHasValue(targetCycleList, isHasValue, positionEntry, "c");
                }
                DynamicObjectCollection jobEntryCol = useOrgEntryDyn.getDynamicObjectCollection("dentryentity");
                for (DynamicObject jobEntry : jobEntryCol) {
                    setIsHasValue(targetCycleList, isHasValue, jobEntry, "d");
                }
                DynamicObjectCollection laborRelTypeEntryCol = useOrgEntryDyn.getDynamicObjectCollection("eentryentity");
                for (DynamicObject laborRelTypeEntry : laborRelTypeEntryCol) {
                    setIsHasValue(targetCycleList, isHasValue, laborRelTypeEntry, "e");
                }
            }
        }
    }

    /**
     * Checks the selected rows of the parent's current tab entry. With sameTimeCopy it also checks
     * the use-org rows belonging to the header's org team.
     */
    private void isHasValueForMulEntry(List<String> targetCycleList, boolean sameTimeCopy, AtomicReference<Boolean> isHasValue) {
        //父视图的分页控件
        Tab tab = (Tab) getView().getParentView().getControl("tabap");
        String currentTab = tab.getCurrentTab();
        //当前页签分录选中的行
        List<Integer> selectRowList = getParentViewSelectRowList(tabNameVsPrefixMap.get(currentTab) + "entryentity");
        // 校验tab下的子表
        if ("tabpage_position".equals(currentTab)) {
            // The job tab is checked against "dentryentity" with prefix "d", any other tab against
            // "eentryentity" with prefix "e".
            isHasValueForSubEntry(targetCycleList, isHasValue, selectRowList, "centryentity", "c");
        } else if ("tabpage_job".equals(currentTab)) {
            isHasValueForSubEntry(targetCycleList, isHasValue, selectRowList, "dentryentity", "d");
        } else {
            isHasValueForSubEntry(targetCycleList, isHasValue, selectRowList, "eentryentity", "e");
        }

        // 如果同时复制 而且 没有已经被赋值,就找到当前组织对应的使用组织分录的行
        if (sameTimeCopy && !isHasValue.get()) {
            // Every use-org row whose buseorg equals the header's orgteam is checked, whether or
            // not it is selected. copyEntryValueForMulEntry writes only the first such row.
            Long orgTeamId = getView().getParentView().getModel().getDataEntity().getLong("orgteam.id");
            DynamicObjectCollection useOrgEntryCol = getView().getParentView().getModel().getEntryEntity("bentryentity");
            for (int i = 0; i < useOrgEntryCol.size(); i++) {
                DynamicObject useOrgEntryDyn = (DynamicObject) useOrgEntryCol.get(i);
                long useOrgId = useOrgEntryDyn.getLong("buseorg.id");
                if (orgTeamId == useOrgId) {
                    // 设置isHasValue的值
                    setIsHasValue(targetCycleList, isHasValue, useOrgEntryDyn, "b");
                }
            }
        }
    }

    private void isHasValueForSubEntry(List<String> targetCycleList, AtomicReference<Boolean> isHasValue, List<Integer> selectRowList, String subEntryName, String prefix) {
        //子表的行信息
        DynamicObjectCollection positionEntryCol = getView().getParentView().getModel().getEntryEntity(subEntryName);
        // 校验选中行是否已经有值
        for (int i = 0; i < positionEntryCol.size(); i++) {
            if (!selectRowList.contains(i)) {
                continue;
            }
            DynamicObject positionEntry = (DynamicObject) positionEntryCol.get(i);
            //设置isHasValue的值
            setIsHasValue(targetCycleList, isHasValue, positionEntry, prefix);
        }
    }


    /**
     * 设置isHasValue值
     *
     * @param targetCycleList
     * @param isHasValue
     * @param entryDyn
     * @param prefix
     */
    private void setIsHasValue(List<String> targetCycleList, AtomicReference<Boolean> isHasValue, DynamicObject entryDyn, String prefix) {
        // One column is read per target month: prefix "c" with targets ["3","4"] reads
        // "cmonthstaff3" and "cmonthstaff4". Any non-null value, including zero, sets the flag.
        for (String targetCycle : targetCycleList) {
            Object targetCycleValueObject = entryDyn.get(prefix + "monthstaff" + targetCycle);
            if (Objects.nonNull(targetCycleValueObject)) {
                isHasValue.set(Boolean.TRUE);
            }
        }
    }


    /**
     * 为使用组织分录复制值
     *
     * @param sourceCycle
     * @param targetCycleList
     * @param sameTimeCopy
     */
    private void copyEntryValueForUseOrgEntry(String sourceCycle, List<String> targetCycleList, Boolean sameTimeCopy) {
        // 复制使用组织分录
        List<Integer> selectRowList = getParentViewSelectRowList("bentryentity");
        // On the selected rows, bmonthstaff plus the source month is copied into bmonthstaff plus
        // each target month.
        copyEntryValue(sourceCycle, targetCycleList, "bentryentity", "bmonthstaff", selectRowList);
        // 复制岗位 职务 用工关系类型分录
        if (sameTimeCopy) {
            DynamicObjectCollection useOrgEntryEntityCol = getView().getParentView().getModel().getEntryEntity("bentryentity");
            // The index of each selected use-org row is passed on as the parent row index for its
            // sub-entry copies.
            for (int i = 0; i < useOrgEntryEntityCol.size(); i++) {
                if (!selectRowList.contains(i)) {
                    continue;
                }
                DynamicObject useOrgEntryEntity = (DynamicObject) useOrgEntryEntityCol.get(i);
                copySubEntryValue(sourceCycle, targetCycleList, i, useOrgEntryEntity, "centryentity", "c");
                copySubEntryValue(sourceCycle, targetCycleList, i, useOrgEntryEntity, "dentryentity", "d");
                copySubEntryValue(sourceCycle, targetCycleList, i, useOrgEntryEntity, "eentryentity", "e");
            }
        }
    }

    /**
     * 为岗位/职务/用工关系类型分录复制值
     *
     * @param sourceCycle
     * @param targetCycleList
     * @param sameTimeCopy
     */
    private void copyEntryValueForMulEntry(String sourceCycle, List<String> targetCycleList, Boolean sameTimeCopy) {
        //父视图的分页控件
        Tab tab = (Tab) getView().getParentView().getControl("tabap");
        String currentTab = tab.getCurrentTab();
        //当前页签对应的分录前缀
        String prefix = tabNameVsPrefixMap.get(currentTab);
        //当前页签分录选中的行
        List<Integer> selectRowListForMul = getParentViewSelectRowList(prefix + "entryentity");
        // On the job tab with source "2" and targets ["5"], dmonthstaff2 is copied into
        // dmonthstaff5 on each selected job row.
        copyEntryValue(sourceCycle, targetCycleList, prefix + "entryentity", prefix + "monthstaff", selectRowListForMul);

        // 如果同时复制,就找到当前组织对应的使用组织分录的行
        if (sameTimeCopy) {
            long orgTeamId = getView().getParentView().getModel().getDataEntity().getLong("orgteam.id");
            // The matching use-org row index is wrapped in a one-element list so copyEntryValue
            // can be reused. The break means only the first row with that org is written.
            List<Integer> selectRowList = Lists.newArrayListWithExpectedSize(1);
            DynamicObjectCollection useOrgEntryCol = getView().getParentView().getModel().getEntryEntity("bentryentity");
            for (int i = 0; i < useOrgEntryCol.size(); i++) {
                DynamicObject useOrgEntryDyn = (DynamicObject) useOrgEntryCol.get(i);
                long useOrgId = useOrgEntryDyn.getLong("buseorg.id");
                if (orgTeamId == useOrgId) {
                    selectRowList.add(i);
                    copyEntryValue(sourceCycle, targetCycleList, "bentryentity", "bmonthstaff", selectRowList);
                    break;
                }
            }
        }
    }

    /**
     * 复制相关分录值
     *
     * @param sourceCycle
     * @param targetCycleList
     * @param rowIndex
     * @param useOrgEntryEntity
     * @param entry
     * @param prefix
     */
    private void copySubEntryValue(String sourceCycle, List<String> targetCycleList, int rowIndex, DynamicObject useOrgEntryEntity, String entry, String prefix) {
        // setValue receives both the sub-row index j and the parent row index, which addresses a
        // sub-entry row under a given use-org row. Every sub-row is copied, with no selection
        // filter.
        DynamicObjectCollection subEntityCol = useOrgEntryEntity.getDynamicObjectCollection(entry);
        for (int j = 0; j < subEntityCol.size(); j++) {
            // The source value is written to the targets exactly as read, so a null source is
            // written as null.
            Object sourceCycleValueObject = ((DynamicObject) subEntityCol.get(j)).get(prefix + "monthstaff" + sourceCycle);
            for (String targetCycle : targetCycleList) {
                getView().getParentView().getModel().setValue(prefix + "monthstaff" + targetCycle,
                        sourceCycleValueObject, j, rowIndex);
            }
        }
    }

    /**
     * 复制相关分录值
     *
     * @param sourceCycle
     * @param targetCycleList
     * @param centryentity
     * @param cmonthstaff
     * @param selectIndexList
     */
    private void copyEntryValue(String sourceCycle, List<String> targetCycleList, String centryentity, String cmonthstaff, List<Integer> selectIndexList) {
        // Each selected row's source column is read once and written to every target column of
        // that row. The parameter names aside, any entry name and column stem can be passed in.
        DynamicObjectCollection positionEntryEntityCol = getView().getParentView().getModel().getEntryEntity(centryentity);
        for (int i = 0; i < positionEntryEntityCol.size(); i++) {
            if (!selectIndexList.contains(i)) {
                continue;
            }
            DynamicObject positionEntryEntity = (DynamicObject) positionEntryEntityCol.get(i);
            Object sourceCycleValueObject = positionEntryEntity.get(cmonthstaff + sourceCycle);
            for (String targetCycle : targetCycleList) {
                getView().getParentView().getModel().setValue(cmonthstaff + targetCycle, sourceCycleValueObject, i);
            }
        }
    }

    private List<Integer> getParentViewSelectRowList(String entryName) {
        EntryGrid entryGrid = getView().getParentView().getControl(entryName);
        int[] selectRows = entryGrid.getSelectRows();
        // The grid's selected indexes become a list for the contains checks; with nothing selected
        // the callers skip every row.
        return Arrays.stream(selectRows).boxed().collect(Collectors.toList());
    }
}
