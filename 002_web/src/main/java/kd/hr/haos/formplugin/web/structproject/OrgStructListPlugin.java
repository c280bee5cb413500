/*
 * List plugin that guards editing of a structure project and opens related pages. Before
 * struct_edit it rechecks that the project still exists and keeps its root org, then takes a mutex
 * on the project. It records the outcome in the page cache key "edit_struct_clock". closedCallBack
 * for action "structproject" releases that mutex and clears the key, so the next edit can lock
 * again. Other handlers open the org chart after a successful orgchart operation, refresh once
 * after an import flag, hide the virtual-org column, and open a detail tab for virtual orgs.
 */
package kd.hr.haos.formplugin.web.structproject;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;
import kd.hr.haos.business.domain.repository.structproject.StructProjectRepository;
import kd.hr.haos.business.servicehelper.SystemParamHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 管理架构组织 列表插件
 */
public class OrgStructListPlugin extends HRDataBaseList {

    private static final String STRUCT_EDIT = "struct_edit";
    /**
     * Operation key after whose successful completion the org chart list is opened.
     */
    private static final String ORG_CHART = "orgchart";

    /**
     * Lazily filled by getAllStructProjectOrg. Null means not yet computed, and the first result,
     * true or false, is reused for the life of this plugin instance.
     */
    private Boolean allStructProjectOrg;

    /**
     * 管理架构编辑锁
     */
    private static final String HAOS_STRUCTPROJECT = "haos_structproject";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate operate = (AbstractOperate) args.getSource();
        if (HRStringUtils.equals(operate.getOperateKey(), STRUCT_EDIT)) {
            // 编辑管理架构之前, 检查管理架构是否被删除以及根组织是否被修改
            String rootOrgIdStr = (String) getView().getFormShowParameter().getCustomParam("rootorg");
            // JSON list of project ids; only the first element is checked here.
            String structProjectIdStr = (String) getView().getFormShowParameter().getCustomParam("struct_project_ids");
            // If either custom parameter is missing, the existence and root checks are skipped,
            // but the lock step below still runs.
            if (!HRStringUtils.isEmpty(rootOrgIdStr) && !HRStringUtils.isEmpty(structProjectIdStr)) {
                // Long.parseLong throws on a non-numeric root org parameter.
                long rootOrgId = Long.parseLong(rootOrgIdStr);
                List<Long> structProjectIds = SerializationUtils.fromJsonStringToList(structProjectIdStr, Long.class);
                DynamicObject structProject = StructProjectRepository.getInstance().queryOneByStructProjectId("id, rootorg.id",
                        structProjectIds.get(0));

                if (Objects.isNull(structProject)) {
                    getView()
                            .showErrorNotification(
                                    ResManager.loadKDString("该管理架构已被删除,请刷新页面后进入!",
                                            "OrgStructProjectPermTreeListPlugin_2", "hrmp-haos-formplugin", new Object[0]));

                    args.setCancel(true);
                } else if (structProject.getLong("rootorg.id") != rootOrgId) {
                    getView()
                            .showErrorNotification(
                                    ResManager.loadKDString("该管理架构根节点已被修改,请刷新页面后进入!",
                                            "OrgStructProjectPermTreeListPlugin_3", "hrmp-haos-formplugin", new Object[0]));

                    args.setCancel(true);
                }
            }

            // 加锁
            String modifyClockStr = getView().getPageCache().get("edit_struct_clock");
            // A lock is requested only if the checks did not cancel and this page does not already
            // hold one. A cached "true" skips re-acquiring, while an absent or "false" value tries
            // again.
            if (!args.isCancel() && (Objects.isNull(modifyClockStr)
                    || HRStringUtils.equals(modifyClockStr, "false"))) {
                DynamicObject dynamicObject = getModel().getDataEntity().getDynamicObject("structproject");
                // The result is cached as a string, so a failed attempt stores "false" and the
                // next click retries. The entity number, operation key "edit_struct" and id must
                // match those passed to MutexHelper.release in closedCallBack.
                boolean modifyClock = MutexHelper.require(getView(), HAOS_STRUCTPROJECT,
                        dynamicObject.getLong("id"), "edit_struct", true,
                        new StringBuilder());
                getView().getPageCache().put("edit_struct_clock", String.valueOf(modifyClock));
                if (!modifyClock) {
                    getView()
                            .showErrorNotification(
                                    ResManager.loadKDString(
                                            "当前单据已在其他页签中打开，如需继续操作，请关闭单据后重试，或重新登录后，再次尝试。",
                                            "OrgStructProjectPermTreeListPlugin_1", "hrmp-haos-formplugin", new Object[0]));

                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (Objects.nonNull(operationResult) && operationResult.isSuccess()
                && HRStringUtils.equals(operateKey, ORG_CHART)) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("homs_orgchart");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The struct project id is passed to the chart as a string custom parameter.
            long structProject = getModel().getDataEntity().getDynamicObject("structproject").getLong("id");
            showParameter.setCustomParam("showStructProjectType", String.valueOf(structProject));
            getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if ("structproject".equals(actionId)) {
            Object obj = closedCallBackEvent.getReturnData();
            if (obj != null){
                getView().showSuccessNotification(obj.toString());
            }

            // 释放锁
            DynamicObject dynamicObject = getModel().getDataEntity().getDynamicObject("structproject");
            MutexHelper.release(HAOS_STRUCTPROJECT, "edit_struct",
                    String.valueOf(dynamicObject.getLong("id")));
            getView().getPageCache().remove("edit_struct_clock");
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IPageCache pageCache = getView().getPageCache();
        // The isimport flag is removed before the refresh is invoked, so the refresh runs only
        // once per flag.
        Optional.ofNullable(pageCache.get("isimport")).ifPresent(cacheValue -> {
            pageCache.remove("isimport");
            getView().invokeOperation("refresh");
        });
    }

    /**
     * 模块与部件已组装, 离初始化列表未初始化
     * 在这里动态处理列表字段
     *
     * @param args
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // The isvirtualorg column stays only when the project's isincludevirtualorg value equals
        // "true". If the data entity lacks structproject or it is null, no column is removed.
        List<IListColumn> listColumns = args.getListColumns();
        if (getView().getModel().getDataEntity().containsProperty("structproject")) {
            DynamicObject structProject = getView().getModel().getDataEntity().getDynamicObject("structproject");
            if (structProject != null) {
                String isIncludeVirtualOrg = structProject.getString("isincludevirtualorg");
                listColumns.removeIf(listColumn -> HRStringUtils.equals("isvirtualorg", listColumn.getListFieldKey()) && !HRStringUtils.equals(isIncludeVirtualOrg, "true"));
            }
        }
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // In lookup mode nothing is done. For a non-virtual org the click is not cancelled, so
        // default handling proceeds.
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        Object primaryKeyValue = list.getFocusRowPkId();
        ListShowParameter listParameter = (ListShowParameter) this.getView().getFormShowParameter();
        if (listParameter.isLookUp()) {
            return;
        }
        if (primaryKeyValue != null) {
            DynamicObject dynamicObject = AdOrgRepository.getInstance().queryByPk("id,name,isvirtualorg", primaryKeyValue);
            if (dynamicObject != null && HRStringUtils.equals("true", dynamicObject.getString("isvirtualorg"))) {
                args.setCancel(Boolean.TRUE);
                BaseShowParameter baseShowParameter = new BaseShowParameter();
                baseShowParameter.setFormId("haos_virtualorgdetail");
                baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                if (this.getView().getMainView() != null) {
                    // The page id is built from the clicked primary key plus the main view's page
                    // id; without a main view none is set.
                    baseShowParameter.setPageId(primaryKeyValue.toString() + '_' + this.getView().getMainView().getPageId());
                }
                // The tab caption is "<project name>-<org name>".
                String prefix = this.getView().getModel().getDataEntity().getString("structproject.name");
                baseShowParameter.setCaption(prefix + "-" + dynamicObject.getString("name"));
                DynamicObject structProject = this.getView().getModel().getDataEntity().getDynamicObject("structproject");
                baseShowParameter.setCustomParam("custom_parent_f7_prop", "boid");
                baseShowParameter.setCustomParam("structproject", String.valueOf(structProject.getLong("id")));
                baseShowParameter.setStatus(OperationStatus.VIEW);
                baseShowParameter.setCustomParam("edit", "true");
                baseShowParameter.setPkId(primaryKeyValue);

                // hasRight is forced only when the current user qualifies as the project's
                // creator; otherwise normal permission applies.
                if (getAllStructProjectOrg()) {
                    // 当前用户是管理架构创建者且创建者有权限时, 详情页设置为有权限
                    baseShowParameter.setHasRight(Boolean.TRUE);
                }
                this.getView().showForm(baseShowParameter);
            }
        }
    }

    private boolean getAllStructProjectOrg() {
        // Returns true only when all of the following hold: the struct_project_ids parameter
        // yields at least one id, the first project is found, the creator-permission system
        // parameter is on for the project's org, and the current user is its creator.
        if (allStructProjectOrg != null) return allStructProjectOrg;
        allStructProjectOrg = false;
        String customParam = (String) getView().getFormShowParameter().getCustomParam("struct_project_ids");
        List<Long> ids = SerializationUtils.fromJsonStringToList(customParam, Long.class);
        if (CollectionUtils.isEmpty(ids)) return allStructProjectOrg;

        Long structProjectId = ids.get(0);
        DynamicObject dy = StructProjectRepository.getInstance().queryByPk("id,creator,org", structProjectId);
        if (dy != null) {
            long orgId = dy.getLong("org.id");
            if (SystemParamHelper.getCreatorHasPermission(orgId)) {
                Long userId = RequestContext.get().getCurrUserId();
                Long creatorId = dy.getLong("creator.id");
                // Compares boxed Longs with equals, so identical ids match regardless of instance.
                if (userId.equals(creatorId)) {
                    allStructProjectOrg = true;
                }
            }
        }
        return allStructProjectOrg;
    }
}
