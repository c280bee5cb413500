/*
 * Builds the list filters and tree labels for a permission-aware administrative organization
 * tree-plus-list page. A tree-node filter request goes first to buildHasVirtualNodeFilter for
 * history and virtual nodes. It then goes to a current-date structure-project path, and finally to
 * the normal-tree builders. Those builders combine structure long-number prefix filters, lists of
 * permitted organization ids queried through HRBaseDaoFactory, and parent/self filters. setFilter
 * turns searches on group, company and department fields into a single boid filter through
 * relevanceFieldSearch. beforeCreateListDataProvider hands the protected lookup maps to the list
 * provider and packageData fills them through AdminOrgTreeListTemplateHelper. The label methods
 * add disabled, pending-disable, virtual and search-date tags, an optional company suffix and
 * extension-plugin hooks.
 */
package kd.hr.haos.formplugin.web.adminorg.template;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.tree.TreeNodeLabel;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.haos.business.service.ext.DefAdminOrgListPluginExtend;
import kd.hr.haos.business.service.ext.DefAdminOrgTreeLablePluginExtend;
import kd.hr.haos.business.service.ext.IAdminOrgListPluginExtend;
import kd.hr.haos.business.service.ext.IAdminOrgTreeLablePluginExtend;
import kd.hr.haos.business.template.AdminOrgTreeListTemplateHelper;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.haos.common.util.protype.IProType;
import kd.hr.haos.common.util.protype.imp.ProType;
import kd.hr.haos.formplugin.web.adminorg.util.TreeNodeNameSetter;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.org.TreeTemplateHelper;
import kd.hr.hbp.business.servicehelper.org.util.OrgTreeUtils;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.constants.org.OrgTreeDynEnum;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;
import kd.hr.hbp.formplugin.web.org.template.AdminOrgTreeListTemplate;

import org.apache.commons.collections4.trie.PatriciaTrie;
import org.apache.commons.lang.StringUtils;

/**
 * @Description 带权限的行政组织基础树列表插件
 */
public class AdminOrgPermTreeListBase extends AdminOrgTreeListTemplate {

    /**
     * These lookup maps are keyed by Long ids. The same instances go to the list data provider in
     * beforeCreateListDataProvider and to AdminOrgTreeListTemplateHelper.packageData, so both work
     * on one shared set of maps for the page.
     */
    protected Map<Long, DynamicObject> orgGroupDataMap = new HashMap(16);
    protected Map<Long, DynamicObject> orgCompanyDataMap = new HashMap(16);
    protected Map<Long, DynamicObject> departmentDataMap = new HashMap(16);
    protected Map<Long, DynamicObject> belongcompanyMap = new HashMap(16);
    protected Map<Long, DynamicObject> structDataMap = new HashMap(16);
    protected Map<Long, DynamicObject> parentOrgMap = new HashMap(16);
    /**
     * Only the list data provider receives this map; nothing else in this class reads or writes
     * it.
     */
    protected Map<String, Object> listInfoMap = new HashMap(16);
    /**
     * Maps a list filter property name to the dyn key of the entity queried for it.
     * relevanceFieldSearch recognises and removes filters by looking up their property here, so a
     * property missing from this map stays an ordinary list filter.
     */
    private static Map<String, String> RELEVANCE_FILED_MAP = Maps.newHashMapWithExpectedSize(16);
    public static final String HAOS_ADMINORGLIST = "haos_adminorglist";
    public static final String HAOS_ORGSTRUCTLIST = "haos_orgstructlist";
    public static final String HOMS_FASTORGTREELIST = "homs_fastorgtreelist";
    private static final String CACHE_PERM_ORG_RESULT_WITHSUB = "perm_org_result_withsub";
    private static final Log LOGGER = LogFactory.getLog(AdminOrgPermTreeListBase.class);
    /**
     * Created in beforeCreateListDataProvider. packageData only calls it when it is non-null, so
     * packaging that runs before the provider is created skips the afterPackageData hook.
     */
    private PluginProxy<IAdminOrgListPluginExtend> iAdminOrgListPluginExtendProxy;
    private TreeNodeNameSetter treeNodeNameSetter;
    /**
     * Created lazily, with the same default implementation and extension point name, by whichever
     * of encapsulationTreeMap, refreshNode or the two resetOrgNameByEnableInfo overloads runs
     * first.
     */
    private PluginProxy<IAdminOrgTreeLablePluginExtend> iAdminOrgTreeLablePluginExtendPluginProxy;

    /**
     * 扩展节点树标签自定义描述
     */
    private Map<Long, Map<String, String>> extTreeNodeInfoMap = Maps.newHashMap();
    /**
     * Kept apart from extTreeNodeInfoMap. The DynamicObject overload of resetOrgNameByEnableInfo
     * fills and reads this map for a single root organization. encapsulationTreeMap and
     * refreshNode fill extTreeNodeInfoMap, which the Map overload reads.
     */
    private Map<Long, Map<String, String>> extRootTreeNodeInfoMap = Maps.newHashMap();

    static {
        // The three group fields resolve through the group entity key, the company-type and
        // industry-type name/id fields through the company key, and the department-type fields
        // through the department key.
        RELEVANCE_FILED_MAP.put("groupvision", AdminOrgHisDynKey.ADMIN_GROUP_KEY.getDynKey());
        RELEVANCE_FILED_MAP.put("groupleader", AdminOrgHisDynKey.ADMIN_GROUP_KEY.getDynKey());
        RELEVANCE_FILED_MAP.put("groupmission", AdminOrgHisDynKey.ADMIN_GROUP_KEY.getDynKey());
        RELEVANCE_FILED_MAP.put("companytype.name", AdminOrgHisDynKey.ADMIN_COMPANY_KEY.getDynKey());
        RELEVANCE_FILED_MAP.put("companytype.id", AdminOrgHisDynKey.ADMIN_COMPANY_KEY.getDynKey());
        RELEVANCE_FILED_MAP.put("industrytype.name", AdminOrgHisDynKey.ADMIN_COMPANY_KEY.getDynKey());
        RELEVANCE_FILED_MAP.put("industrytype.id", AdminOrgHisDynKey.ADMIN_COMPANY_KEY.getDynKey());
        RELEVANCE_FILED_MAP.put("departmenttype.name", AdminOrgHisDynKey.ADMIN_DEPARTMENT_KET.getDynKey());
        RELEVANCE_FILED_MAP.put("departmenttype.id", AdminOrgHisDynKey.ADMIN_DEPARTMENT_KET.getDynKey());
    }

    /**
     * 默认为树加列表，带树权限
     */
    public AdminOrgPermTreeListBase() {
        // Both constructors create the TreeNodeNameSetter, which encapsulateRootNode,
        // encapsulationTreeMap and both label overloads use without a null check.
        super(new OrgTreeModel(OrgTreeDynEnum.ADMIN_STRUCT.getDynEntity(),
            OrgTreeDynEnum.ADMIN_MAIN_ENTITY.getDynEntity(), Boolean.FALSE, Boolean.TRUE, Boolean.TRUE));
        treeNodeNameSetter = new TreeNodeNameSetter();
    }

    public AdminOrgPermTreeListBase(OrgTreeModel orgTreeModel) {
        super(orgTreeModel);
        treeNodeNameSetter = new TreeNodeNameSetter();
    }

    /**
     * Precedence is fixed: a non-null virtual-node filter wins. Then non-history structure-project
     * trees get a permission-restricted current-node filter, and everything else goes to
     * buildNormalNodeFilter.
     */
    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent buildTreeListFilterEvent) {

        String nodeId = buildTreeListFilterEvent.getNodeId().toString();


        // A blank node id yields no node filter at all.
        if (StringUtils.isBlank(nodeId)) {
            return null;
        }
        // 构造虚拟节点相关的过滤条件
        QFilter hasVirtualNodeFilter = buildHasVirtualNodeFilter(nodeId);
        if (hasVirtualNodeFilter != null) {
            return hasVirtualNodeFilter;
        }

        // For a non-history structure-project tree, the permission long-number filter on boid is
        // combined with the node filter when the helper returns one. When it returns null, only
        // the node filter is used.
        if (!orgTreeModel.isHisTree() && isAdminStructProjectTree()) {
            QFilter qFilter = TreeTemplateHelper.getPermStructLongNumberFilter(getPermOrgResultWithSub(), "boid");
            if (qFilter != null) {
                return qFilter.and(buildCurrentNormalNodeFilter(nodeId));
            }
            return buildCurrentNormalNodeFilter(nodeId);
        }
        // 使用普通树构造条件
        return buildNormalNodeFilter(nodeId);
    }



    /**
     * 构造普通树的节点过滤条件
     *
     * @param nodeId 节点id
     * @return
     */
    private QFilter buildNormalNodeFilter(String nodeId) {
        // 如果不是组织结构管理使用的树，对应为仅本部门或者本层级
        if(!isAdminStructProjectTree() ) {
            // Trees that are not structure-project trees use the simpler builder, which does not
            // distinguish current from historical dates.
            return buildStructNormalNodeFilter(nodeId);
        }
        // A node id that is not found under the current tree root gives a null filter.
        TreeNode treeNode = OrgTreeUtils.getNode(getTreeModel().getRoot(), nodeId);

        if (treeNode == null) {
            return null;
        }

        // 获取管理组织结构对应的长编码，包括当前节点
        String parentStructLongNumber = treeNode.getLongNumber();

        // 获取节点对应业务实体的主键
        long currentBoId = Long.parseLong((String) treeNode.getData());
        // Matches every row whose structlongnumber starts with the node's long number, which
        // covers the node itself and all of its descendants in the structure.
        QFilter parentStructFilter = new QFilter("structlongnumber", QCP.like, parentStructLongNumber + "%");
        // 需要额外的过滤条件
        QFilter adminOrgFilter = null;
        QFilter adminBoIdFilter = null;
        List<Long> permOrgIds = null;
        AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub();

        // The permitted admin-org ids are resolved only when the user lacks full permission and
        // the query date is not the current one. The query reads the history entity with the
        // permission filter and the effective-version filter from getHisEffectFilter. With full
        // permission, the project-tree root node returns null when descendants are included.
        if (!permOrgResultWithSub.isHasAllOrgPerm()) {
            if (!isCurNowDate()) {
                // 构造行政组织查询的管理组织结构过滤条件
                QFilter longStructNumberFilter = TreeTemplateHelper.getPermStructLongNumberFilter(permOrgResultWithSub, "adminorg.boid");
                DynamicObjectCollection permOrgCol =
                    HRBaseDaoFactory.getInstance(getEntityName()).queryColl("adminorg", new QFilter[] {longStructNumberFilter, getHisEffectFilter()}, null);

                permOrgIds = permOrgCol.stream().map(adminOrg -> adminOrg.getLong("adminorg")).collect(Collectors.toList());
                adminOrgFilter = new QFilter("adminorg", QCP.in, permOrgIds);
                adminBoIdFilter = new QFilter("boid", QCP.in, permOrgIds);
            }
        } else if (isAdminStructProjectTree() && currentBoId == getStructProjectCapable().getStructProjectRootOrgId()
            && isInCludeChild()) {
            // 方案树，包含子孙节点时，虚拟根组织为业务根节点，但是加载数据时需要外扩一层，将上下级结构关系新增的组织作为业务根节点，区别为上下级关系层级的根节点
            return null;
        }
        QFilter qFilter;
        // 根据是否包含子孙节点，构造对应的过滤条件
        if (isInCludeChild()) {
            // 判断是否查询当前日期
            if (isCurNowDate()) {
                // For the current date, descendants come straight from the long-number prefix,
                // additionally restricted to boids the permission helper allows.
                qFilter = parentStructFilter;
                qFilter.and(
                    TreeTemplateHelper.getPermStructLongNumberFilter(permOrgResultWithSub, "boid"));
            } else {
                // For a past date, the matching adminorg ids are queried under the prefix, limited
                // to permitted orgs, data status and the tree filter. The list is then filtered by
                // boid IN that id set.
                DynamicObjectCollection dynamicObjects = HRBaseDaoFactory.getInstance(getEntityName()).queryColl("adminorg",
                    new QFilter[] {parentStructFilter, adminOrgFilter, getDataStatusAndBSedFilter(), getOrgTreeFilter()},
                    null);
                Set<Long> adminOrgIds = dynamicObjects.stream().map(adminOrg -> adminOrg.getLong("adminorg")).collect(
                    Collectors.toSet());
                qFilter = new QFilter("boid", QCP.in, adminOrgIds);
            }
        } else {
            // 是否有管理组织结构授权主库，为真表示有所有权限
            if (!orgTreeModel.isFilterTreePerm() || getPermOrgResultWithSub().isHasAllOrgPerm()) {
                // 没有管理组织结构权限时，使用上下级关系过滤
                QFilter parentFilter = new QFilter("parentorg", QCP.equals, currentBoId);
                // Without tree-permission filtering, or with full permission, only the node and
                // its direct children are shown. For example, node boid 10 gives boid = 10 OR
                // parentorg = 10.
                parentFilter.or(new QFilter("boid", QCP.equals, currentBoId));
                return parentFilter;
            }
            if (orgTreeModel.isCurNowDate()) {
                QFilter parentFilter = new QFilter("parentorg", QCP.equals, currentBoId);
                parentFilter.or(new QFilter("boid", QCP.equals, currentBoId));
                // qFilter1 is the same object as parentFilter, so the permission filter is
                // appended to the parent/self filter itself.
                QFilter qFilter1 = parentFilter;
                qFilter1.and(
                    TreeTemplateHelper.getPermStructLongNumberFilter(permOrgResultWithSub, "boid"));
                return qFilter1;
            }
            // 在管理组织结构对应的长编码的基础上，获取直属子节点
            qFilter = getStructNumberFilter(treeNode,
                permOrgIds != null && permOrgIds.contains(currentBoId));
            // includeOwn is true only when the clicked node is among the permitted ids. The
            // structure-number filter is then further limited to the permitted boids.
            qFilter.and(adminBoIdFilter);
        }

        return qFilter;
    }

    /**
     * 组织结构的构造普通树的节点过滤条件
     *
     * @param nodeId 节点id
     * @return
     */
    private QFilter buildStructNormalNodeFilter(String nodeId) {
        // Same role as buildNormalNodeFilter, but for non-project trees. Here the permitted ids
        // are always queried when permission is partial, regardless of the query date.
        TreeNode treeNode = OrgTreeUtils.getNode(getTreeModel().getRoot(), nodeId);

        if (treeNode == null) {
            return null;
        }

        // 获取管理组织结构对应的长编码，包括当前节点
        String parentStructLongNumber = treeNode.getLongNumber();

        // 获取节点对应业务实体的主键
        long currentBoId = Long.parseLong((String) treeNode.getData());
        QFilter parentStructFilter = new QFilter("structlongnumber", QCP.like, parentStructLongNumber + "%");
        // 需要额外的过滤条件
        QFilter adminOrgFilter = null;
        QFilter adminBoIdFilter = null;
        List<Long> permOrgIds = null;
        AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub();

        // The permitted ids come from the history entity filtered by permission long numbers and
        // by getHisEffectFilter. adminOrgFilter and adminBoIdFilter stay null under full
        // permission.
        if (!permOrgResultWithSub.isHasAllOrgPerm()) {
            // 构造行政组织查询的管理组织结构过滤条件
            QFilter longStructNumberFilter = TreeTemplateHelper.getPermStructLongNumberFilter(permOrgResultWithSub, "adminorg.boid");
            DynamicObjectCollection permOrgCol =
                HRBaseDaoFactory.getInstance(getEntityName()).queryColl("adminorg", new QFilter[] {longStructNumberFilter, getHisEffectFilter()}, null);

            permOrgIds = permOrgCol.stream().map(adminOrg -> adminOrg.getLong("adminorg")).collect(Collectors.toList());
            adminOrgFilter = new QFilter("adminorg", QCP.in, permOrgIds);
            adminBoIdFilter = new QFilter("boid", QCP.in, permOrgIds);
        } else if (isAdminStructProjectTree() && currentBoId == getStructProjectCapable().getStructProjectRootOrgId()
            && isInCludeChild()) {
            // 方案树，包含子孙节点时，虚拟根组织为业务根节点，但是加载数据时需要外扩一层，将上下级结构关系新增的组织作为业务根节点，区别为上下级关系层级的根节点
            return null;
        }
        QFilter qFilter;
        // 根据是否包含子孙节点，构造对应的过滤条件
        if (isInCludeChild()) {
            // With descendants included, the adminorg ids under the node's long-number prefix are
            // always queried and then applied as a boid IN filter.
            DynamicObjectCollection dynamicObjects = HRBaseDaoFactory.getInstance(getEntityName()).queryColl("adminorg",
                new QFilter[] {parentStructFilter, adminOrgFilter, getDataStatusAndBSedFilter(), getOrgTreeFilter()},
                null);
            Set<Long> adminOrgIds = dynamicObjects.stream().map(adminOrg -> adminOrg.getLong("adminorg")).collect(
                Collectors.toSet());
            qFilter = new QFilter("boid", QCP.in, adminOrgIds);
        } else {
            // 在管理组织结构对应的长编码的基础上，获取直属子节点
            qFilter = getStructNumberFilter(parentStructLongNumber,
                permOrgIds != null && permOrgIds.contains(currentBoId));
            qFilter.and(adminBoIdFilter);
        }

        return qFilter;
    }

    /**
     * With tree-permission filtering and partial permission, the long numbers of permitted orgs
     * are fetched and OrgTreeUtils.getSubStructNumbers keeps those under the parent, honouring
     * includeOwn.
     */
    private QFilter getStructNumberFilter(String parentStructLongNumber, boolean includeOwn) {
        if (orgTreeModel.isFilterTreePerm() && !getPermOrgResultWithSub().isHasAllOrgPerm()) {
            // 获取具有权限的行政组织对应的管理组织结构的长编码
            List<String> structLongNumbers =
                TreeTemplateHelper.getPermissionStructLongNumbersWithSub(getPermOrgResultWithSub(), getEntityName(),
                    getDataStatusAndBSedFilter(), "adminorg.boid", null);
            List<String> subStructNumbers =
                OrgTreeUtils.getSubStructNumbers(parentStructLongNumber, structLongNumbers, includeOwn);

            return new QFilter("structnumber", QCP.in, subStructNumbers);
        }
        // 所有权限使用全部对应的结构长编码
        List<String> allPermissionStructLongNumbers = this.getAllPermissionStructLongNumbers();
        List<String> subStructNumbers =
            OrgTreeUtils.getSubStructNumbers(parentStructLongNumber, allPermissionStructLongNumbers, true);

        return new QFilter("structnumber", QCP.in, subStructNumbers);
    }

    /**
     * 构造当前组织相关信息的过滤条件
     *
     * @param nodeId 节点id
     * @return
     */
    private QFilter buildCurrentNormalNodeFilter(String nodeId) {
        // A node id missing from the tree model gives null. Otherwise the filter is either the
        // long-number prefix, when descendants are included, or the node plus its direct children.
        TreeNode treeNode = OrgTreeUtils.getNode(getTreeModel().getRoot(), nodeId);

        if (treeNode == null) {
            return null;
        }

        if (isInCludeChild()) {
            String longNumber = treeNode.getLongNumber();

            QFilter parentStructFilter = new QFilter("structlongnumber", QCP.like, longNumber + "%");

            return parentStructFilter;
        }
        // nodeId is parsed directly as a Long, so a non-numeric node id throws
        // NumberFormatException here.
        QFilter qFilter = new QFilter("boid", QCP.equals, Long.valueOf(nodeId));
        return qFilter.or(
            new QFilter("parentorg", QCP.equals, Long.valueOf(nodeId)));
    }

    /**
     * 判断是否查询有效数据过滤
     *
     * @return
     */
    private QFilter getHisEffectFilter() {
        // 判断是否当前日期
        Date dateParam = getDateParam();

        // With a search date, a row matches when bsed <= date <= bsled, its status is effecting or
        // invalided, and iscurrentversion is '0'. For example, a version valid from d1 to d2
        // matches any date from d1 to d2 inclusive. Without a date, only rows with
        // iscurrentversion '1' match.
        if (dateParam != null) {
            // 有效和失效过滤
            return new QFilter("bsed", QCP.less_equals, dateParam)
                .and("bsled", QCP.large_equals, dateParam)
                .and("datastatus", QCP.in,
                    new String[] {EnumHisDataVersionStatus.EFFECTING.getStatus(), EnumHisDataVersionStatus.INVALIDED.getStatus()})
                .and("iscurrentversion", QCP.equals, Character.valueOf('0'));
        } else {
            return new QFilter("iscurrentversion", QCP.equals, Character.valueOf('1'));
        }
    }

    /**
     * 构造虚拟节点相关的过滤条件
     *
     * @param nodeId 当前节点id
     * @return 节点过滤条件
     */
    private QFilter buildHasVirtualNodeFilter(String nodeId) {
        // Current-date trees return null, so buildNodeClickFilter falls through to the other
        // builders.
        if (orgTreeModel.isCurNowDate()) {
            return null;
        }
        if (HRStringUtils.equals("-1", nodeId)) {
            return new QFilter("id", QCP.equals, -1);
        }
        // Everything below depends on this page-cache entry. When it is absent, the method returns
        // null and the ordinary node filters apply.
        String doNotHaveParentOrgStructLongNumberStr = getPageCache().get("do_not_have_parent_org_structlongnumber");
        if (doNotHaveParentOrgStructLongNumberStr != null) {
            // 不包含子孙节点，只查下一级
            if (!isInCludeChild()) {
                // When descendants are excluded, the 999999999 node lists the cached long numbers,
                // which are deserialized from JSON as a set, as structnumber values.
                if (HRStringUtils.equals("999999999", nodeId)) {
                    Set<String> doNotHaveParentOrgStructLongNumber = SerializationUtils.fromJsonString(
                            doNotHaveParentOrgStructLongNumberStr, Set.class);

                    return new QFilter("structnumber", QCP.in,
                            doNotHaveParentOrgStructLongNumber);
                }
                // Any other node follows the same permission lookup as the normal builders and
                // then uses the TreeNode overload of getStructNumberFilter.
                TreeNode treeNode = getTreeModel().getRoot().getTreeNode(nodeId);
                long currentBoId = Long.parseLong((String) treeNode.getData());
                List<Long> permOrgIds = null;
                AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub();

                if (!permOrgResultWithSub.isHasAllOrgPerm()) {
                    // 构造行政组织查询的管理组织结构过滤条件
                    QFilter longStructNumberFilter = TreeTemplateHelper.getPermStructLongNumberFilter(permOrgResultWithSub, "adminorg.boid");
                    DynamicObjectCollection permOrgCol =
                            HRBaseDaoFactory.getInstance(getEntityName()).queryColl("adminorg", new QFilter[] {longStructNumberFilter, getHisEffectFilter()}, null);

                    permOrgIds = permOrgCol.stream().map(adminOrg -> adminOrg.getLong("adminorg")).collect(Collectors.toList());
                }
                return getStructNumberFilter(treeNode,
                        permOrgIds != null && permOrgIds.contains(currentBoId));
            }
            // When descendants are included, the root node is limited to the org ids cached under
            // all_conditional_org. If that entry is missing, the filter is id = -1.
            String rootId = getTreeModel().getRoot().getId();
            if (rootId.equals(nodeId)) {
                // 历史树及组织结构联动加载的场景：
                // 根据主查询条件过滤出的对应组织，可以确定需要达到哪个组织层级终点，超过终点不用查了，不在查询条件中的上下级层级也不用查了
                // 查询过滤出来的组织树加载的组织信息
                String conditionalOrgIdStr = getPageCache().get("all_conditional_org");
                if (conditionalOrgIdStr == null) {
                    return new QFilter("id", QCP.equals, -1);
                }
                List<Long> conditionalOrgIds = SerializationUtils.fromJsonString(conditionalOrgIdStr, List.class);
                return new QFilter("boid", QCP.in, conditionalOrgIds);
            } else  if (HRStringUtils.equals("-1", nodeId) || HRStringUtils.equals("999999999", nodeId)) {
                // Rows with parent 0 are the starting points. Every row whose structlongnumber
                // starts with a starting point's long number contributes its id. For example, rows
                // A (parent 0), A1 and B (parent 5) give the ids of A and A1 only.
                DynamicObject[] dynObjArr = queryConditionalOrgAtSearchDate();
                // 包含子孙节点，要获取起始节点的所有层级及子孙节点
                Set<String> noParentStructLongNumberSet =
                        Arrays.stream(dynObjArr).filter(dynObj -> dynObj.getLong("parent") == 0)
                                .map(dynObj -> dynObj.getString("structlongnumber")).collect(Collectors.toSet());
                /*
                 * 使用 Patricia trie（基数树）按结构长编码存储，便于前缀查询
                 */
                PatriciaTrie<DynamicObject> patriciaTrieDynObjColl =
                        Arrays.stream(dynObjArr).collect(Collectors.toMap(dyn -> dyn.getString("structlongnumber"), dyn -> dyn,
                                (value, value2) -> value, PatriciaTrie::new));
                // Duplicate long numbers keep the first row, because the merge function returns
                // the first value.
                Set<Long> adminOrgIdSet = new HashSet<>(dynObjArr.length);
                // 根据结构对应的长编码前缀匹配，从数中找出子孙节点，不在包含子孙的以前缀查询的结果中搜索
                for (String noParentStructLongNumber : noParentStructLongNumberSet) {
                    // prefixMap returns the trie entries whose keys start with the given long
                    // number, including an exact match.
                    SortedMap<String, DynamicObject> sortedMap =
                            patriciaTrieDynObjColl.prefixMap(noParentStructLongNumber);
                    if (!sortedMap.isEmpty()) {
                        adminOrgIdSet.addAll(sortedMap.values().stream().map(dyn -> dyn.getLong("id"))
                                .collect(Collectors.toSet()));
                    }
                }
                return new QFilter("boid", QCP.in, adminOrgIdSet);
            }
        }
        // Non-root, non-virtual nodes in the include-descendants path, and all nodes when the
        // cache entry is missing, get null.
        return null;
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        // relevanceFieldSearch removes mapped-field filters from this list in place and appends
        // one boid filter for them. When no mapped property occurred it returns null, and that
        // null is appended as is.
        setFilterEvent.getQFilters().add(relevanceFieldSearch(setFilterEvent.getQFilters()));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // The structure project falls back to ADMINORG_STRUCT when the page has no structproject
        // value.
        final DynamicObject structDy = getModel().getDataEntity().getDynamicObject("structproject");
        Long structProject = AdminOrgConstants.ADMINORG_STRUCT;
        if(structDy != null){
            structProject = structDy.getLong("id");
        }
        // The provider receives the shared lookup maps plus the search date, the history-tree flag
        // and the current-date flag, all set before it is handed to the framework.
        final AdminOrgExactMatchBasedataListDataProvider provider = new AdminOrgExactMatchBasedataListDataProvider(orgGroupDataMap, orgCompanyDataMap,
            departmentDataMap, structDataMap, belongcompanyMap, parentOrgMap, true, structProject, this.listInfoMap);
        provider.setSearchDate(getDateParam());
        provider.setHisTree(orgTreeModel.isHisTree());
        provider.setHisCurDate(isCurNowDate());
        args.setListDataProvider(provider);
        // The list extension proxy is created here, so packageData can only invoke
        // afterPackageData after a provider has been built.
        iAdminOrgListPluginExtendProxy = PluginProxy.create(new DefAdminOrgListPluginExtend(), IAdminOrgListPluginExtend.class,
                "kd.hr.haos.formplugin.web.adminorg.template.AdminOrgPermTreeListBase.packageData");
    }

    @Override
    public void packageData(PackageDataEvent event) {
        super.packageData(event);
        // The helper is given the same maps as the provider. The extension hook runs after the
        // helper so that extensions see the already packaged row data.
        AdminOrgTreeListTemplateHelper.packageData(event, orgGroupDataMap, orgCompanyDataMap, departmentDataMap,
            structDataMap, belongcompanyMap, parentOrgMap, orgTreeModel);

        if (iAdminOrgListPluginExtendProxy != null) {
            iAdminOrgListPluginExtendProxy.callAfter(plugin -> {
                plugin.afterPackageData(event);
                return null;
            });
        }
    }

    /**
     * 获取当前点击节点的主键id
     *
     * @param evt 单击事件
     * @return 当前点击节点的主键id
     */
    public Long getCurNodeIdByRowClick(final ListRowClickEvent evt) {
        // The selected row's primary key is converted through its string form, so a non-numeric
        // key throws NumberFormatException.
        return Long.valueOf(evt.getCurrentListSelectedRow().getPrimaryKeyValue().toString());
    }

    /**
     * The permission branch matches the String overload. Otherwise this overload returns the node
     * plus its direct children, not the full list of structure numbers.
     */
    private QFilter getStructNumberFilter(TreeNode treeNode, boolean includeOwn) {
        String longNumber = treeNode.getLongNumber();
        if (orgTreeModel.isFilterTreePerm() && !getPermOrgResultWithSub().isHasAllOrgPerm()) {
            List<String> structLongNumbers =
                TreeTemplateHelper.getPermissionStructLongNumbersWithSub(getPermOrgResultWithSub(), getEntityName(),
                    getDataStatusAndBSedFilter(), "adminorg.boid", null);
            List<String> subStructNumbers = OrgTreeUtils.getSubStructNumbers(longNumber, structLongNumbers, includeOwn);
            return new QFilter("structnumber", QCP.in, subStructNumbers);
        }
        long currentBoId = Long.parseLong((String) treeNode.getData());
        QFilter filter = new QFilter("parentorg", QCP.equals, currentBoId);
        return filter.or(new QFilter("boid", QCP.equals, currentBoId));
    }

    /**
     * @param customQFilters
     * @description 相关字段模糊搜索构造行政组织ID过滤条件
     */
    public QFilter relevanceFieldSearch(List<QFilter> customQFilters) {
        // 是否执行过组织分组、企业组织与部门的查询
        boolean isSelected = false;
        // Iterator.remove lets matched filters be dropped from the caller's list during the loop
        // without a ConcurrentModificationException.
        Iterator<QFilter> iterator = customQFilters.iterator();
        Set<Long> adminOrgIdSet = new HashSet<>();

        while (iterator.hasNext()) {
            QFilter qFilter = iterator.next();

            if (qFilter == null) {
                continue;
            }

            String property = qFilter.getProperty();
            String formId = RELEVANCE_FILED_MAP.get(property);

            // Each mapped filter is resolved to admin-org ids. The first match initialises the set
            // and later matches intersect it, so the conditions combine as AND. For example, group
            // {1,2,3} and company {2,3,4} give {2,3}.
            if (StringUtils.isNotEmpty(formId)) {
                Set<Long> adminOrgIds = getAdminOrgIds(qFilter, formId);

                if (!isSelected) {
                    adminOrgIdSet.addAll(adminOrgIds);
                } else {
                    adminOrgIdSet.retainAll(adminOrgIds);
                }
                isSelected = true;

                iterator.remove();
            }
        }

        QFilter idFilter = null;

        // A non-empty set becomes boid IN set. If a mapped filter matched but the intersection is
        // empty, boid = -1 is returned. If nothing matched, null is returned.
        if (!CollectionUtils.isEmpty(adminOrgIdSet)) {
            idFilter = new QFilter("boid", QCP.in, adminOrgIdSet);
        } else if (isSelected) {
            idFilter = new QFilter("boid", QCP.equals, -1L);
        }

        return idFilter;
    }

    /**
     * 根据分组等查询的行政组织id
     *
     * @param qFilter
     * @param formId
     * @return
     */
    private Set<Long> getAdminOrgIds(QFilter qFilter, String formId) {
        // Queries the related entity named by formId for its adminorg field, using the user's
        // filter plus the data-status filter. Ids of 0 or below are dropped.
        HRBaseServiceHelper helper = new HRBaseServiceHelper(formId);
        // 根据条件获取符合条件的数据
        DynamicObject[] dynObjArr = helper.queryOriginalArray("adminorg",
            new QFilter[] {qFilter, getDataStatusAndBSedFilter()});
        return Arrays.stream(dynObjArr).filter(dy -> dy.getLong("adminorg") > 0)
            .map(dy -> dy.getLong("adminorg")).collect(Collectors.toSet());
    }


    @Override
    protected void encapsulateRootNode(TreeNode rootNode, DynamicObject dynamicObject) {
        // The name setter is prepared only for non-project trees before the parent builds the root
        // node.
        if (!isAdminStructProjectTree()) {
            treeNodeNameSetter.beforeEncapsulationNode(dynamicObject, getDateParam());
        }
        super.encapsulateRootNode(rootNode, dynamicObject);
    }

    @Override
    public List<Map<String, String>> encapsulationTreeMap(DynamicObjectCollection dyColl) {
        // The setter is prepared only when company names are shown, matching the isShowCompanyName
        // check in both label overloads.
        if (isShowCompanyName()) {
            treeNodeNameSetter.beforeEncapsulationTreeMap(dyColl, getDateParam());
        }
        if (iAdminOrgTreeLablePluginExtendPluginProxy == null) {
            iAdminOrgTreeLablePluginExtendPluginProxy = PluginProxy.create(new DefAdminOrgTreeLablePluginExtend(),
                    IAdminOrgTreeLablePluginExtend.class,
                    "kd.hr.haos.formplugin.web.adminorg.template.AdminOrgPermTreeListBase.afterResetOrgNameByEnableInfo");
        }
        // An empty or null collection is replaced by a new empty one, so the stream below and the
        // parent call receive a usable collection.
        if (CollectionUtils.isEmpty(dyColl)) {
            dyColl = new DynamicObjectCollection();
        }
        // The extension hook receives the boids of all loaded rows and fills extTreeNodeInfoMap
        // before the parent builds the nodes. That map is what the Map overload of
        // resetOrgNameByEnableInfo reads.
        final List<Long> orgBoIds = dyColl.stream().map(dynamicObject -> dynamicObject.getLong("boid")).collect(Collectors.toList());
        iAdminOrgTreeLablePluginExtendPluginProxy.callAfter(plugin -> {
            plugin.beforeEncapsulationTreeMap(orgBoIds, this.getDateParam(), extTreeNodeInfoMap);
            return null;
        });
        return super.encapsulationTreeMap(dyColl);
    }

    /**
     * 重写行政组织名称底色和组合名称方法, 基础功能场景
     *
     * @param node
     */
    protected void resetOrgNameByEnableInfo(TreeNode node, DynamicObject dyn) {
        // 给虚拟组织显示虚拟标志、停用标记、当前查询日期
        if (node == null) {
            return;
        }
        if (dyn == null) {
            return;
        }
        // Missing properties default to enabled ("1") and not pending disable ("false"), so such
        // rows get neither status label. Old labels are cleared first so that a refresh does not
        // stack them.
        node.setLabelShowType(1);
        String enable = dyn.containsProperty("enable")? dyn.getString("enable") : "1";
        String tobedisableflag = dyn.containsProperty("tobedisableflag")
                ? dyn.getString("tobedisableflag") : "false";
        node.getLabelPara().clear();
        List<TreeNodeLabel> labelParaList = new ArrayList<>(0);
        // Disabled takes precedence over pending-disable, because of the else-if. The virtual-org
        // label is independent and can appear alongside either.
        if ("0".equals(enable)) {
            TreeNodeLabel treeNodeLabel = new TreeNodeLabel(ResManager.loadKDString("已停用", "AdminOrgTreeListTemplate_1", "hrmp-hbp-formplugin", new Object[0]), "#999999");
            labelParaList.add(treeNodeLabel);
        } else if (HRStringUtils.equals("true", tobedisableflag)) {
            TreeNodeLabel treeNodeLabel = new TreeNodeLabel(ResManager.loadKDString("待停用", "AdminOrgTreeListTemplate_2", "hrmp-hbp-formplugin", new Object[0]), "#FF991C");
            labelParaList.add(treeNodeLabel);
        }

        String isVirtualOrg = dyn.containsProperty("isvirtualorg")? dyn.getString("isvirtualorg") : Boolean.FALSE.toString();
        if (HRStringUtils.equals(isVirtualOrg, Boolean.TRUE.toString())) {
            TreeNodeLabel treeNodeLabel = new TreeNodeLabel(ResManager.loadKDString("虚拟组织", "AdminOrgTreeListTemplate_3", "hrmp-hbp-formplugin", new Object[0]), "#55A0F5");
            labelParaList.add(treeNodeLabel);
        }


        // 查询日期不是今天时显示查询日期标签
        String cachedSearchDateStr = this.getView().getPageCache().get("searchdate");
        LocalDate cachedSearchDate = cachedSearchDateStr == null ? TreeTemplateHelper.date2LocalDate(
            new Date()) : (LocalDate) JSON.parseObject(cachedSearchDateStr, LocalDate.class);
        LocalDate today = TreeTemplateHelper.date2LocalDate(new Date());
        if (!cachedSearchDate.isEqual(today)) {
            TreeNodeLabel searchDate = new TreeNodeLabel(
                cachedSearchDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")),
                "#666666");
            labelParaList.add(searchDate);

        }
        // Labels are set only when at least one exists. Otherwise the node keeps the cleared label
        // list.
        if (!CollectionUtils.isEmpty(labelParaList)) {
            node.setLabelPara(labelParaList);
        }

        // When a non-empty company suffix exists, the text becomes name（company） with full-width
        // parentheses.
        if (isShowCompanyName()) {
            // 组织名称后加上企业名称
            String companyName = treeNodeNameSetter.createCompanySuffix(dyn);
            if (HRStringUtils.isNotEmpty(companyName)) {
                node.setText(String.format("%s（%s）", dyn.getString("name"), companyName));
            }
        }
        if (iAdminOrgTreeLablePluginExtendPluginProxy == null) {
            iAdminOrgTreeLablePluginExtendPluginProxy = PluginProxy.create(new DefAdminOrgTreeLablePluginExtend(),
                    IAdminOrgTreeLablePluginExtend.class,
                    "kd.hr.haos.formplugin.web.adminorg.template.AdminOrgPermTreeListBase.afterResetOrgNameByEnableInfo");
        }
        // The hook first fills extRootTreeNodeInfoMap for this single boid. The second call then
        // passes that entry with TRUE, whereas the Map overload passes FALSE.
        Long boid = dyn.getLong("boid");
        final List<Long> orgBoIds = Collections.singletonList(boid);
        iAdminOrgTreeLablePluginExtendPluginProxy.callAfter(plugin -> {
            plugin.beforeEncapsulationTreeMap(orgBoIds, this.getDateParam(), extRootTreeNodeInfoMap);
            return null;
        });
        iAdminOrgTreeLablePluginExtendPluginProxy.callAfter(plugin -> {
            IAdminOrgTreeLablePluginExtend extPlugin =
                    (IAdminOrgTreeLablePluginExtend) plugin;
            Long boid1 = dyn.getLong("boid");
            Map<String, String> extNodeMap = extRootTreeNodeInfoMap.get(boid1);
            extPlugin.afterResetOrgNameByEnableInfo(node, Boolean.TRUE, dyn,
                    extNodeMap);
            return null;
        });
    }

    /**
     * 重写行政组织名称底色和组合名称方法, DOM场景
     *
     * @param node
     * @param nodeMap
     */
    protected void resetOrgNameByEnableInfo(TreeNode node, Map<String, String> nodeMap) {
        // 给虚拟组织显示虚拟标志、停用标记
        if (node == null) {
            return;
        }
        if (nodeMap == null) {
            return;
        }
        // Values come from the string map. tobedisableflag accepts "1" or "true", because
        // refreshNode writes "1"/"0" while other callers may pass "true".
        String enable = (String)nodeMap.get("enable");
        node.setLabelShowType(1);
        node.getLabelPara().clear();
        List<TreeNodeLabel> labelParaList = new ArrayList<>(0);
        String tobedisableflag = (String)nodeMap.get("tobedisableflag");
        if ("0".equals(enable)) {
            TreeNodeLabel treeNodeLabel = new TreeNodeLabel(ResManager.loadKDString("已停用", "AdminOrgTreeListTemplate_1", "hrmp-hbp-formplugin", new Object[0]), "#999999");
            labelParaList.add(treeNodeLabel);
        } else if ("1".equals(tobedisableflag) || "true".equals(tobedisableflag)) {
            TreeNodeLabel treeNodeLabel = new TreeNodeLabel(ResManager.loadKDString("待停用", "AdminOrgTreeListTemplate_2", "hrmp-hbp-formplugin", new Object[0]), "#FF991C");
            labelParaList.add(treeNodeLabel);
        }

        // A missing isvirtualorg entry counts as not virtual.
        String isVirtualOrg = nodeMap.getOrDefault("isvirtualorg", Boolean.FALSE.toString());
        if (HRStringUtils.equals(isVirtualOrg, Boolean.TRUE.toString())) {
            TreeNodeLabel treeNodeLabel = new TreeNodeLabel(ResManager.loadKDString("虚拟组织", "AdminOrgTreeListTemplate_3", "hrmp-hbp-formplugin", new Object[0]), "#55A0F5");
            labelParaList.add(treeNodeLabel);
        }
        if (!CollectionUtils.isEmpty(labelParaList)) {
            node.setLabelPara(labelParaList);
        }

        if (isShowCompanyName()) {
            // 组织名称后加上企业名称
            String companyName = treeNodeNameSetter.createCompanySuffix(nodeMap);
            if (HRStringUtils.isNotEmpty(companyName)) {
                node.setText(String.format("%s（%s）", nodeMap.get("name"), companyName));
            }
        }
        if (iAdminOrgTreeLablePluginExtendPluginProxy == null) {
            iAdminOrgTreeLablePluginExtendPluginProxy = PluginProxy.create(new DefAdminOrgTreeLablePluginExtend(),
                    IAdminOrgTreeLablePluginExtend.class,
                    "kd.hr.haos.formplugin.web.adminorg.template.AdminOrgPermTreeListBase.afterResetOrgNameByEnableInfo");
        }
        iAdminOrgTreeLablePluginExtendPluginProxy.callAfter(plugin -> {
            IAdminOrgTreeLablePluginExtend extPlugin =
                (IAdminOrgTreeLablePluginExtend) plugin;
            // The boid is read back from the map's string value. refreshNode writes "0" when no
            // detail row was found, so the lookup then uses id 0.
            Long boid = Long.valueOf((String)nodeMap.get("boid"));
            Map<String, String> extNodeMap = extTreeNodeInfoMap.get(boid);
            extPlugin.afterResetOrgNameByEnableInfo(node, Boolean.FALSE, nodeMap,
                extNodeMap);
            return null;
        });
    }

    @Override
    public void refreshNode(RefreshNodeEvent refreshNodeEvent) {
        super.refreshNode(refreshNodeEvent);
        TreeNode rootNode = getTreeModel().getRoot();
        rootNode.setLabelShowType(1);
        // 懒加载刷新节点
        String nodeId = refreshNodeEvent.getNodeId().toString();
        // A refresh of the root node re-reads tobedisableflag from haos_adminorgdetail by the root
        // id, when the root object has that property. The labels are then rebuilt through the
        // DynamicObject overload.
        if (rootNode != null && rootNode.getId().equals(nodeId)) {
            DynamicObject rootDy = getRootDynamicObject();
            if (rootDy == null) {
                return;
            }
            if (rootDy.containsProperty("tobedisableflag")) {
                HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
                DynamicObject dynamicObject = hrBaseServiceHelper.queryOne("tobedisableflag", Long.valueOf(rootNode.getId()));
                if (dynamicObject != null) {
                    rootDy.set("tobedisableflag", dynamicObject.get("tobedisableflag"));
                }
            }
            resetOrgNameByEnableInfo(rootNode, rootDy);
        } else {
            // 将新框架的树控件勾选状态清空 解决框架bug
            ITreeListView treeListView = this.getTreeListView();
            // Before any other node is rebuilt, the currently selected node ids are unchecked in
            // the tree view.
            TreeView treeView = treeListView.getTreeView();
            treeView.uncheckNodes(treeView.getTreeState().getSelectedNodeId());
            TreeNode node = OrgTreeUtils.getNode(rootNode, nodeId);
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
            // The detail row is fetched by the node id and copied into a string map. The flag is
            // normalised to "1"/"0" so it matches the Map overload's checks.
            DynamicObject nodeDy = hrBaseServiceHelper.queryOne("boid,tobedisableflag,enable,tobedisableflag,isvirtualorg", new QFilter[]{
                    new QFilter("id", QCP.equals, Long.valueOf(nodeId))
            });
            Map<String, String> map = Maps.newHashMap();
            map.put("id", nodeId);
            if (nodeDy != null) {
                map.put("boid", String.valueOf(nodeDy.getLong("boid")));
                if (HRStringUtils.equals(nodeDy.getString("tobedisableflag"), "true")) {
                    map.put("tobedisableflag", "1");
                } else {
                    map.put("tobedisableflag", "0");
                }
                map.put("isvirtualorg", nodeDy.getString("isvirtualorg"));
                map.put("enable", nodeDy.getString("enable"));
            } else {
                map.put("boid", "0");
            }
            if (iAdminOrgTreeLablePluginExtendPluginProxy == null) {
                iAdminOrgTreeLablePluginExtendPluginProxy = PluginProxy.create(new DefAdminOrgTreeLablePluginExtend(),
                        IAdminOrgTreeLablePluginExtend.class,
                        "kd.hr.haos.formplugin.web.adminorg.template.AdminOrgPermTreeListBase.afterResetOrgNameByEnableInfo");
            }
            // The hook fills extTreeNodeInfoMap for this boid first, because the Map overload
            // reads that entry when it calls afterResetOrgNameByEnableInfo.
            iAdminOrgTreeLablePluginExtendPluginProxy.callAfter(plugin -> {
                plugin.beforeEncapsulationTreeMap(Collections.singletonList(Long.valueOf(map.get("boid"))), this.getDateParam(), extTreeNodeInfoMap);
                return null;
            });
            resetOrgNameByEnableInfo(node, map);
        }
    }


    private boolean isShowCompanyName() {
        // The value is obtained through companySuffixVisible.get with this supplier. A parseable
        // custom parameter wins. Otherwise company names are shown for every tree except
        // structure-project trees.
        return (Boolean) companySuffixVisible.get(() -> {
            // 自定义是否显示企业名称
            Boolean companyNameVisibleCustomParam = getCompanyNameVisibleCustomParam();

            if (companyNameVisibleCustomParam != null) {
                return companyNameVisibleCustomParam;
            }
            // 方案树不用显示企业信息
            return !isAdminStructProjectTree();
        });
    }

    /**
     * 获取参数控制是否显示企业名称，未指定返回null
     *
     * @return 企业名称是否显示
     */
    private Boolean getCompanyNameVisibleCustomParam() {
        Boolean flag = null;
        // 自定义参数，是否显示企业名称
        String customParam = (String) getView().getFormShowParameter().getCustomParam("company_name_visible");
        // The company_name_visible parameter is parsed as a JSON Boolean. A parse error is logged
        // and null is returned, which makes isShowCompanyName fall back to its default.
        if (customParam != null) {
            LOGGER.info(String.format("getCustomStructProjectControlFilter custom param: %s", customParam));
            try {
                flag = SerializationUtils.fromJsonString(customParam, Boolean.class);
            } catch (Exception ex) {
                LOGGER.error(ex);
                LOGGER.error(String.format("getCustomStructProjectControlFilter error with param: %s", customParam));
            }
        }
        return flag;
    }

    /**
     * Holds the company-suffix visibility used by isShowCompanyName.
     */
    IProType<Boolean> companySuffixVisible = new ProType();
}
