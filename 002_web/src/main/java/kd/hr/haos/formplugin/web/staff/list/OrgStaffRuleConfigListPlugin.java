/*
 * Sets up the staffing rule configuration list. It removes the default value of the org name
 * common filter and sorts the rows descending by org, then by year.
 */
package kd.hr.haos.formplugin.web.staff.list;

import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * @description 编制规则配置页面
 */
public class OrgStaffRuleConfigListPlugin extends HRDataBaseList {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // 清空组织过滤字段的默认值
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        commonFilterColumns.forEach(filterColumn -> {
            if (filterColumn.getFieldName().equals("org.name")) {
                filterColumn.setDefaultValue(null);
            }
        });
    }

    /**
     * The order is set without calling super. Rows of the same org appear with the latest year
     * first.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // 排序规则：先按组织，再按年份，倒序排
        e.setOrderBy("org desc,year desc");
    }

}
