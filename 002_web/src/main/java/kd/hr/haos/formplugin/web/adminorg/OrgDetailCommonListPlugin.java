/*
 * Base list plugin for person-and-organization detail lists. Before binding, a lookup list gets a
 * history-version filter chosen from its custom parameters. The two column helpers each remove at
 * most one column from the list they are given, as OrgHrDetailList does while its columns are
 * built. The filter is added only to the list's filter parameter, so it has to be in place before
 * data is bound.
 */
package kd.hr.haos.formplugin.web.adminorg;

import java.text.ParseException;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * @className: OrgDetailCommonListPlugin
 * @description:人及其组织关系通用分录列表插件基类
 */
public class OrgDetailCommonListPlugin  extends HRDataBaseList {

    /**
     * 日志专用
     */
    protected static final Log LOGGER = LogFactory.getLog(OrgDetailCommonListPlugin.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //查询参数
        if (getView().getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter)getView().getFormShowParameter();
            Map<String, Object> customParams = listShowParameter.getCustomParams();
            LOGGER.info("isFromSchemeFilterColumn:" + customParams.containsKey("isFromSchemeFilterColumn") + " searchDate:" + customParams.containsKey("searchdate"));
            // Only lookup lists are filtered; a plain list keeps whatever filters it was shown
            // with.
            if (listShowParameter.isLookUp()) {
                // Opened from a scheme filter column without a date: restrict to the current
                // history version. A searchdate always takes the else branch, even when the scheme
                // flag is also set. With neither key, no filter is added.
                if (!customParams.containsKey("searchdate") && customParams.containsKey("isFromSchemeFilterColumn")) {
                    listShowParameter.getListFilterParameter().getQFilters().add(QFilterHelper.createHisCurrentDataFilter());
                } else {
                    if (customParams.containsKey("searchdate")) {
                        String searchDateStr = (String)customParams.get("searchdate");
                        try {
                            // Both sides are truncated to the day, so a searchdate of today at any
                            // time adds nothing and the list keeps its default versions. Any other
                            // day adds a filter for versions valid at that point.
                            if (!HRDateTimeUtils.truncateDate(new Date()).equals(HRDateTimeUtils.truncateDate(HRDateTimeUtils.parseDate(searchDateStr)))) {
                                QFilter filter = QFilterHelper.createValidHisVersionFilterByOnePoint(HRDateTimeUtils.parseDate(searchDateStr));
                                listShowParameter.getListFilterParameter().getQFilters().add(filter);
                            }
                        }catch (ParseException parseException){
                            LOGGER.info("OrgDetailCommonListPlugin date format error!");
                            throw new KDBizException("data format error!");
                        }
                    }
                }
            }
        }
    }

    /**
     * 设置直属组织列可见
     * @param orgParent
     * @param listColumns
     */
    public void setListColumnVisible(boolean orgParent, List<IListColumn> listColumns) {
        // With orgParent true nothing is removed. Otherwise the first column keyed
        // struct_parent_org.name is removed, and the break ends the loop at once, so the indexes
        // shifted by remove are never walked.
        for (int i = 0; i < listColumns.size(); i++) {
            if (HRStringUtils.equals("struct_parent_org.name", ((IListColumn)listColumns.get(i)).getListFieldKey()) && !orgParent) {
                listColumns.remove(i);
                break;
            }
        }
    }

    /**
     * 设置虚拟组织列可见，不显示虚拟组织时删除该列
     * @param listColumns
     * @param isVirtualOrg
     */
    public void setIsVirtualOrgListColumnVisible(List<IListColumn> listColumns, boolean isVirtualOrg) {
        if (isVirtualOrg) {
            return;
        } else {
            // Removes only the first isvirtualorg column; the break stops before reading indexes
            // that remove has just shifted.
            for (int i = 0; i < listColumns.size(); i++) {
                if (HRStringUtils.equals("isvirtualorg", ((IListColumn)listColumns.get(i)).getListFieldKey())) {
                    listColumns.remove(i);
                    break;
                }
            }
        }
    }
}
