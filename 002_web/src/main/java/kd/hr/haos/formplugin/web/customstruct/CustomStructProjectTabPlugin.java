/*
 * Gates the custom-structure tab form on the user's view permission for one structure project,
 * then shows or hides its tabs and opens the list that belongs to the selected maintenance tab.
 * preOpenForm checks permission and stores the permission map as JSON in the "per" custom
 * parameter. afterBindData reads "per" back, so it depends on preOpenForm having run first.
 * tabSelected opens one of three list forms inside the tab's container. The list form id is a
 * per-tab prefix plus the number prefix of the project's structure classification.
 */
package kd.hr.haos.formplugin.web.customstruct;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.haos.business.StructProjectPermUitl;
import kd.hr.haos.business.domain.repository.customstruct.CustomStructProjectRepository;
import kd.hr.haos.business.meta.StructClassHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 自定义架构：tab 页面
 */
public class CustomStructProjectTabPlugin extends HRDynamicFormBasePlugin implements TabSelectListener {

    private static Log LOGGER = LogFactory.getLog(CustomStructProjectTabPlugin.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        FormShowParameter formShowParameter = args.getFormShowParameter();
        // Without a project id there is nothing to check permission against, so opening is
        // cancelled with no message.
        Object structTypeId = formShowParameter.getCustomParam("structProjectId");
        if (structTypeId == null) {
            args.setCancel(true);
            return;
        }
        // Only the "result" entry decides whether the form opens; afterBindData treats every other
        // entry as a per-tab flag keyed by the tab's control key.
        Map<String, Object> permMap = StructProjectPermUitl.hasStructProjectPerm(Long.valueOf(structTypeId.toString()));
        if (!Boolean.TRUE.equals(permMap.get("result"))) {
            args.setCancel(true);
            args.setCancelMessage(ResManager.loadKDString("无该“架构方案”查看权限，请联系管理员。", "CustomStructProjectTabPlugin_0", "hrmp-haos-formplugin", new Object[0]));
            return;
        }
        // afterBindData rebuilds the permission map from this key, so it must be written before
        // the form binds.
        formShowParameter.setCustomParam("per", SerializationUtils.toJsonString(permMap));
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Registering on the "tabap" control makes tabSelected fire when the user switches tabs.
        Tab tab = getControl("tabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // Only the three maintenance tabs embed a list; any other tab key is ignored.
        if ("maintainorg".equals(tabKey) || "maintainrole".equals(tabKey) || "maintainperson".equals(tabKey)) {
            this.showMaintainList(tabKey);
        }
    }

    private void showMaintainList(String tabKey) {
        LOGGER.info("showMaintainOrgForm_tabKey:{}", tabKey);
        String billFormIdPrefix;
        // The full list form id is this prefix plus the classification's number prefix, e.g.
        // "haos_customorole_" plus prefix P gives "haos_customorole_P".
        if ("maintainorg".equals(tabKey)) {
            // 维护管理组织列表
            billFormIdPrefix = "haos_cusadminorgteam_";
        } else if ("maintainrole".equals(tabKey)) {
            // 维护角色列表
            billFormIdPrefix = "haos_customorole_";
        } else if ("maintainperson".equals(tabKey)) {
            // 维护人员任职经历列表
            billFormIdPrefix = "haos_cusempposorgrel_";
        } else {
            // tabSelected already limits keys to these three, so this only guards direct calls
            // with another key.
            return;
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // The list is rendered inside the container named tab key plus "flex", e.g.
        // "maintainorgflex".
        listShowParameter.getOpenStyle().setTargetKey(tabKey + "flex");
        // Either the opener passed a project id, or it passed the prefix, project ids and
        // classification id ready-made, which the else branch forwards unchanged.
        String structProjectId = (String) formShowParameter.getCustomParam("structProjectId");
        if (structProjectId != null) {
            Long projectId = Long.parseLong(structProjectId);
            // The list expects project ids as a JSON array, so a single id 123 is sent as "[123]".
            listShowParameter.setCustomParam("struct_project_ids", JSONArray.toJSONString(new Long[]{projectId}));
            DynamicObject customStructProject = CustomStructProjectRepository.getRepository()
                    .queryOne("otclassify", projectId);
            // When no project row is found, only the project id array is set on the list parameter
            // before it is shown.
            if (!HRObjectUtils.isEmpty(customStructProject)) {
                DynamicObject otClassify = customStructProject.getDynamicObject("otclassify");
                //架构类别id
                listShowParameter.setCustomParam("struct_project_classify_id", otClassify.getLong("id"));
                String prefix = StructClassHelper.getPrefixNumberByStructTypeId(otClassify.getLong("id"));
                listShowParameter.setBillFormId(billFormIdPrefix + prefix);
                listShowParameter.setCustomParam("numberprefix", prefix);
            }
        } else {
            String prefix = (String) formShowParameter.getCustomParam("numberprefix");
            listShowParameter.setBillFormId(billFormIdPrefix + prefix);
            listShowParameter.setCustomParam("struct_project_ids", formShowParameter.getCustomParam("struct_project_ids"));
            listShowParameter.setCustomParam("struct_project_classify_id", formShowParameter.getCustomParam("struct_project_classify_id"));
        }
        this.getView().showForm(listShowParameter);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        Tab tab = this.getControl("tabap");
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String type = (String) formShowParameter.getCustomParam("type");
        String activeTab = null;
        String per = (String) getView().getFormShowParameter().getCustomParam("per");
        // Entries other than "result" are tab keys: a false value hides that tab, and any other
        // value lets it be chosen.
        Map<String, Object> permMap = SerializationUtils.fromJsonString(per, Map.class);
        for (Map.Entry<String, Object> entry : permMap.entrySet()) {
            if ("result".equals(entry.getKey())) {
                continue;
            }
            if (Boolean.FALSE.equals(entry.getValue())) {
                getView().setVisible(Boolean.FALSE, new String[]{entry.getKey()});
                continue;
            }
            // The tab named by the "type" parameter becomes active only if it appears in the map
            // with a value other than false.
            if (type != null && type.equals(entry.getKey())) {
                activeTab = type;
            }
        }
        //如果还没有激活tab页签,选择有权限的tab页
        if (activeTab == null) {
            if (Boolean.TRUE.equals(permMap.get("maintainorg"))) {
                activeTab = "maintainorg";
            } else if (Boolean.TRUE.equals(permMap.get("maintainrole"))) {
                activeTab = "maintainrole";
            } else {
                activeTab = "maintainperson";
            }
        }
        tab.activeTab(activeTab);
    }
}
