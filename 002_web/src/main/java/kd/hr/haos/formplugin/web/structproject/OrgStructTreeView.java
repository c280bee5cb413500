/*
 * Supplies the administrative-organization settings that StructTreeView uses to build its tree. It
 * sets the row ordering, the selected fields, a permission lookup through the hrcs service, a
 * fixed structure project id, an enable-status filter driven by a page-cache flag, and a disabled
 * placeholder root.
 */
package kd.hr.haos.formplugin.web.structproject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.util.HAOSPermUtils;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.haos.common.constants.structproject.StructProjectConstants;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.QueryEntityServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;

/**
 * 行政组织树
 */
public class OrgStructTreeView extends StructTreeView implements StructProjectConstants {

    public OrgStructTreeView(TreeView treeView, boolean isInitTree) {
        super(treeView, isInitTree);
    }

    /**
     * 排序
     *
     * @return
     */
    @Override
    protected String getOrderBys() {
        // Sorts by level first, then by adminorg.index within a level.
        return "level,adminorg.index asc";
    }

    /**
     * 需要查询的行政组织字段
     */
    @Override
    protected String structSelectFields() {
        // Admin-org fields are aliased to id, name, enable and tobedisableflag, so struct rows
        // expose the same names as orgSelectFields.
        return "structlongnumber,parentorg,adminorg.id id,adminorg.name name,adminorg.enable enable,adminorg.tobedisableflag tobedisableflag";
    }

    @Override
    protected String orgSelectFields() {
        return "id,name,enable,tobedisableflag";
    }

    /**
     * 获取树的权限
     *
     * @return
     */
    @Override
    protected AuthorizedOrgResultWithSub getPermOrgResultWithSub() {
        // Fetches the user's authorized admin orgs, with sub-orgs, from the remote service. It
        // passes the user, the app from the show parameter, the resolved entity number, a fixed id
        // string, propKey "boid" and struct-project in-params built for 1010.
        Long userId = RequestContext.get().getCurrUserId();
        String permEntityId = "haos_structorgdetail";
        // Replaces the form id with the data entity number before the permission call.
        permEntityId = QueryEntityServiceHelper.getDataEntityNumber(permEntityId);
        String appId = HRPermUtil.getAppIdFromShowParam(this.treeView.getView().getFormShowParameter());
        String propKey = "boid";
        Map<String, Object> map = HAOSPermUtils.getStructProjectCustomInParam(propKey, 1010L);
        return (AuthorizedOrgResultWithSub) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService",
                "getUserAdminOrgsWithSub", new Object[]{userId, appId, permEntityId, "47150e89000000ac", propKey, map});
    }

    /**
     * 获取结构项目
     *
     * @return
     */
    @Override
    protected Long getStructProjectId() {
        return AdminOrgConstants.ADMINORG_STRUCT;
    }

    /**
     * 显示禁用搜索条件
     *
     * @return
     */
    @Override
    protected QFilter getOtherQFilter() {
        // 记录查询条件left部分得缓存是否要展示禁用行政组织, 如果未记录, 默认不展示禁用行政组织
        String cacheStrShowDisable = pageCache.get("chkshowdisableorg" + "_tree_filter");
        // An absent cache value means false, so only "1" is matched unless the flag was stored as
        // "true".
        boolean isShowDisable = cacheStrShowDisable == null ? Boolean.FALSE : Boolean.parseBoolean(cacheStrShowDisable);

        List<String> enableList;
        if (isShowDisable) {
            // With the flag set, enable values "1" and "0" are both allowed; otherwise only "1".
            enableList = Arrays.asList("1", "0");
        } else {
            enableList = Collections.singletonList("1");
        }

        return new QFilter("enable", "in", enableList);
    }

    @Override
    protected TreeNode defaultRootNode() {
        // Placeholder root with an empty id and no parent, disabled so it cannot be selected.
        TreeNode node = new TreeNode("", null, ResManager.loadKDString("未初始化根组织", "TreeListTemplateBase_1", "hrmp-hbp-formplugin", new Object[0]));
        node.setDisabled(true);
        return node;
    }
}
