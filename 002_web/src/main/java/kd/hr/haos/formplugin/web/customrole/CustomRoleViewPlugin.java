/*
 * Shows the custom roles of one organisation team. Before data binding it reads the team id from
 * the orgteam custom parameter and queries haos_customorole records of that team, narrowed by the
 * history filter from QFilterHelper and ordered by index descending. It then passes them, the view
 * and a field map to CustRoleEmpRepository.viewEntryRow.
 */
package kd.hr.haos.formplugin.web.customrole;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.CommonRepository;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.haos.business.domain.repository.custroleemp.CustRoleEmpRepository;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 自定义角色查看插件
 */
public class CustomRoleViewPlugin extends HRDynamicFormBasePlugin {
    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        // The opener must put a Long under orgteam; any other type fails this cast with
        // ClassCastException.
        Long orgTeamId = (Long) getView().getFormShowParameter().getCustomParam("orgteam");
        QFilter filter = new QFilter("orgteam", "=", orgTeamId).and(QFilterHelper.createValidHisCurrentDataFilter());
        DynamicObject[] roles = CommonRepository.queryDynamicObjects("haos_customorole", "", "index desc", new QFilter[]{filter});
        // Every key maps to the same name, so source and target field names match; a capacity of 8
        // holds the four entries without resizing.
        Map<String, String> fieldKey = new HashMap<>(8);
        fieldKey.put("number", "number");
        fieldKey.put("name", "name");
        fieldKey.put("index", "index");
        fieldKey.put("orgteam", "orgteam");
        CustRoleEmpRepository.getInstance().viewEntryRow(roles, getView(), fieldKey);
    }

}
