/*
 * Before the mixed organization report opens, this attaches a permParams map to the form's custom
 * parameters. The map names the permission entity homs_position, a permission item, the app homs
 * and the property key adminorg.
 */
package kd.hr.haos.formplugin.web.adminorg.report;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.orm.query.QFilter;

/**
 * hr-haos-formplugin
 * 组织混合报表，打开时设置权限参数
 */
public class AdminOrgReportPlugin extends AbstractReportPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter=e.getFormShowParameter();
        Map<String, String> permParams = new HashMap<>();
        permParams.put("permEntityId", "homs_position");
        permParams.put("permItemId", "47150e89000000ac");
        permParams.put("appId", "homs");
        permParams.put("propKey", "adminorg");
        formShowParameter.setCustomParam("permParams", permParams);
    }

    @Override
    protected QFilter getTreeStructProjectFilter() {
        return super.getTreeStructProjectFilter();
    }
}
