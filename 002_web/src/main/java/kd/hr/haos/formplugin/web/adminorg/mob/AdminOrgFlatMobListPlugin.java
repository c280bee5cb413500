/*
 * Flat mobile organization picker: it swaps in an AdminOrgMobListDataProvider set to a non-history
 * tree, struct project 1010 and isvirtualorg "false". It then filters to current valid versions
 * with finished initialization, drops virtual organizations, and can be narrowed by the level
 * custom parameter.
 */
package kd.hr.haos.formplugin.web.adminorg.mob;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.haos.business.service.adminorg.util.AdminOrgFilterCreationHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseMobList;

/**
 * hr-haos-formplugin
 * 移动端平铺版组织选取 力管默认平铺选取
 */
public class AdminOrgFlatMobListPlugin extends HRDataBaseMobList {

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        AdminOrgMobListDataProvider listDataProvider = new AdminOrgMobListDataProvider();
        listDataProvider.setHisTree(false);
        listDataProvider.setStructProject(1010L);
        listDataProvider.setIsvirtualorg("false");
        args.setListDataProvider(listDataProvider);
    }

    /**
     * Unlike the empty-list picker, this adds no name/number filter and no query date, and it
     * leaves data permission filters untouched.
     */
    public void setFilter(SetFilterEvent e) {
        setLevelFilter(e);
        // 当前有效单据
        e.getQFilters().add(QFilterHelper.createValidHisCurrentDataFilter());
        // 当前所有单据
        e.getQFilters().add(QFilterHelper.createInitFinishedFilter());
        // 组织不为虚拟组织
        e.getQFilters().add(new QFilter("isvirtualorg","=","0"));
    }

    private void setLevelFilter(SetFilterEvent e){
        Object levelCustomParam = this.getView().getFormShowParameter().getCustomParam(AdminOrgEmptyMobListPlugin.KEY_LEVEL);
        if (levelCustomParam != null) {
            int level = Integer.parseInt(levelCustomParam.toString());
            // This level filter takes no date, while the empty-list picker passes the query date.
            QFilter boFilter = AdminOrgFilterCreationHelper.convertLevelFilter(level);
            e.getQFilters().add(boFilter);
        }
    }
}
