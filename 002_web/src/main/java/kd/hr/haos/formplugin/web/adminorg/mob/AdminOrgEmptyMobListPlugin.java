/*
 * Drives a mobile organization picker that shows an empty panel until the user types, then lists
 * organizations whose name or number equals the input exactly. The search handler switches the two
 * panels and stores the text in the page cache. setFilter reads that text back, along with the
 * level and query-date custom parameters. A first-visit flag, also kept in the page cache, limits
 * forcing the empty panel to the first bind.
 */
package kd.hr.haos.formplugin.web.adminorg.mob;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.haos.business.service.adminorg.util.AdminOrgFilterCreationHelper;
import kd.hr.haos.common.util.OrgDateTimeUtil;
import kd.hr.hbp.formplugin.web.HRDataBaseMobList;

/**
 * hr-haos-formplugin
 * 移动端组织选取力管空列表
 */
public class AdminOrgEmptyMobListPlugin extends HRDataBaseMobList {

    private static final String PANEL_LIST_CONTROL = "listflexpanelap";
    private static final String PANEL_EMPTY_CONTROL = "emptypanelap";

    /**
     * KEY_FIRST_IN and KEY_USER_INPUT_STRING are page-cache keys; KEY_QUERY_DATE and KEY_LEVEL
     * name custom parameters of the show parameter, and the other plugins in this package read
     * those two.
     */
    private static final String KEY_FIRST_IN = "is_first_in";
    public static final String KEY_USER_INPUT_STRING = "user_input_string";
    public static final String KEY_QUERY_DATE = "query_date";
    public static final String KEY_LEVEL = "query_level";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // markAlreadyIn stores the flag, so a later rebind keeps whichever panel the search
        // handler chose.
        if (isFirstIn()) {
            showEmptyFlexPanel();
            markAlreadyIn();
        }
    }

    /**
     * The level filter is added first, but the name/number filter is inserted at index 0, so it
     * ends up first. Data permission filters are replaced by an empty list, so results aren't
     * narrowed by row permissions.
     */
    public void setFilter(SetFilterEvent e) {
        setLevelFilter(e);
        setNameOrNumberFilter(e);
        setDateFilter(e);
        // 当前所有单据
        e.getQFilters().add(QFilterHelper.createInitFinishedFilter());
        // 不进行行级权限过滤
        e.setDataPermQFilters(Collections.emptyList());
        // 组织不为虚拟组织
        e.getQFilters().add(new QFilter("isvirtualorg","=","0"));
    }

    @Override
    public void mobileSearchTextChange(MobileSearchTextChangeEvent args) {
        super.mobileSearchTextChange(args);
        String inputText = args.getText();
        if (StringUtils.isNotEmpty(inputText)) {
            showListFlexPanel();
            cacheUserInputString(inputText);
        } else {
            showEmptyFlexPanel();
            args.setCancel(true);
        }
    }

    private void setNameOrNumberFilter(SetFilterEvent e) {
        String userInputString = getUserInputString();
        QFilter nameOrNumberFilter = QFilterHelper.create1NotEquals1Filter();
        if (StringUtils.isNotEmpty(userInputString)) {
            nameOrNumberFilter = new QFilter("name", "=", userInputString)
                    .or("number", "=", userInputString);
        }
        // 无输入时使用 1!=1 过滤，不返回数据
        e.getQFilters().add(0,nameOrNumberFilter);
    }

    private void setDateFilter(SetFilterEvent e) {
        Date customDate = getCustomDate();
        e.getQFilters().add(QFilterHelper.createValidHisVersionFilterByOnePoint(customDate));
    }

    private void setLevelFilter(SetFilterEvent e){
        Object levelCustomParam = this.getView().getFormShowParameter().getCustomParam(KEY_LEVEL);
        if (levelCustomParam != null) {
            // Throws NumberFormatException if the parameter's text is not an integer; "2" gives
            // level 2.
            int level = Integer.parseInt(levelCustomParam.toString());
            QFilter boFilter = AdminOrgFilterCreationHelper.convertLevelFilter(level,getCustomDate());
            e.getQFilters().add(boFilter);
        }
    }

    private void showListFlexPanel(){
        this.getView().setVisible(true, PANEL_LIST_CONTROL);
        this.getView().setVisible(false, PANEL_EMPTY_CONTROL);
    }
    private void showEmptyFlexPanel(){
        this.getView().setVisible(false, PANEL_LIST_CONTROL);
        this.getView().setVisible(true, PANEL_EMPTY_CONTROL);
    }

    private boolean isFirstIn() {
        // parseBoolean gives false for null or any text but "true", so only a stored "true" marks
        // the page as visited.
        return ! Boolean.parseBoolean(this.getPageCache().get(KEY_FIRST_IN));
    }

    private void markAlreadyIn() {
        this.getPageCache().put(KEY_FIRST_IN, Boolean.TRUE.toString());
    }

    private Date getCustomDate (){
        // The cast throws ClassCastException if the parameter isn't a String; this date feeds both
        // the level filter and the history-version filter.
        String dateString = (String) this.getView().getFormShowParameter().getCustomParam(KEY_QUERY_DATE);
        return OrgDateTimeUtil.str2DateIfNullToday(dateString, true);
    }

    private String getUserInputString (){
        return this.getPageCache().get(KEY_USER_INPUT_STRING);
    }

    private void cacheUserInputString (String userInputString) {
        this.getPageCache().put(KEY_USER_INPUT_STRING, userInputString);
    }
}
