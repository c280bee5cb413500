/*
 * Shows the admin orgs of one structure project as a tree beside a list, with org permissions
 * limited to that project; the project id comes in the JSON custom param "struct_project_ids".
 * getAllStructProjectOrg decides once per plugin instance whether the current user created the
 * project and the project's org grants creators full access. If so, both permission getters report
 * all orgs; otherwise setFilter, the parent-org F7 and the parent-org combo limit rows to
 * permitted orgs plus, where allowed, their subordinates by structure long number. The page cache
 * carries the list count, the root node JSON and the parent-change keys that afterDoOperation
 * reads to move and refocus nodes.
 */
package kd.hr.haos.formplugin.web.structproject;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.QueryExceedMaxCountEvent;
import kd.bos.list.events.QueryExceedMaxCountListener;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;
import kd.hr.haos.business.domain.repository.adorg.AdminOrgStructRepository;
import kd.hr.haos.business.domain.repository.structproject.StructProjectRepository;
import kd.hr.haos.business.servicehelper.SystemParamHelper;
import kd.hr.haos.formplugin.web.adminorg.template.AdminOrgPermTreeListBase;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.org.TreeTemplateHelper;
import kd.hr.hbp.business.servicehelper.org.util.OrgTreeUtils;
import kd.hr.hbp.common.constants.org.OrgTreeDynEnum;
import kd.hr.hbp.common.constants.org.OrgTreeSearchParam;
import kd.hr.hbp.common.constants.org.TreeTemplateConstants;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.AuthorizedStructResult;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;

public class OrgStructProjectPermTreeListPlugin extends AdminOrgPermTreeListBase {
	/**
	 * Columns queried from struct rows in removeNode and searchNodeById; those methods read back
	 * the aliases id, boid, name, parentorg, structlongnumber and isleaf to build TreeNodes.
	 */
	private static final String CUR_SUB_TREE_STRUCT_FIELDS = "adminorg.id id, adminorg.boid boid, adminorg.name name, parentorg.id parentorg, structlongnumber, isleaf, adminorg.enable enable,adminorg.tobedisableflag tobedisableflag";
	/**
	 * Cached answer of getAllStructProjectOrg; null means not yet computed, so the project lookup
	 * runs at most once per plugin instance.
	 */
	private Boolean allStructProjectOrg;
	/**
     * 业务机构子节点控件key值
     */
    public static final String CHK_INCLUDE_CHILD = "chkincludechild";
    private static final String HAOS_STRUCTPROJECT = "haos_structproject";
    /**
     * 重新构建树只允许一次
     */
    private boolean rebuildTreeNodeFinish = false;
    /**
     * Used both as the key into the inherited listInfoMap and as the page cache key that carries
     * the count from beforePackageData to the exceed-max-count listener.
     */
    private static final String LIST_COUNT = "list_count";
    private static final String STRUCT_EDIT = "struct_edit";

    /**
     * 机构树结构组织
     */
    public OrgStructProjectPermTreeListPlugin() {
        super(new OrgTreeModel(OrgTreeDynEnum.ADMIN_STRUCT.getDynEntity(),
                OrgTreeDynEnum.ADMIN_MAIN_ENTITY.getDynEntity(), Boolean.FALSE,
                Boolean.TRUE, Boolean.FALSE));
    }
    
    @Override
	public void registerListener(EventObject e) {
    	super.registerListener(e);
		// The cache is read here, when the listener is registered, so the listener reports the
		// count stored by an earlier request, not one written later in the same request.
		BillList billList = getControl("billlistap");
		String listCountStr = getView().getPageCache().get(LIST_COUNT);
		QueryExceedMaxCountListener listener = new QueryExceedMaxCountListener() {
			@Override
			public void queryExceedMaxCount(QueryExceedMaxCountEvent queryExceedMaxCountEvent) {
				if (HRStringUtils.isNotEmpty(listCountStr)) {
					// The string was written by beforePackageData as String.valueOf of the map
					// value; for example "37" gives a data count of 37.
					queryExceedMaxCountEvent.setDataCount(Integer.parseInt(listCountStr));
				}else {
					queryExceedMaxCountEvent.setDataCount(0);
				}
				// The event is marked cancelled only after the count has been supplied, in both
				// branches.
				queryExceedMaxCountEvent.setCancel(true);
			}
		};
		billList.addQueryExceedMaxCountListener(listener);
	}
    
    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
    	// When the inherited listInfoMap is null or has no count, "0" is stored so the listener
    	// reports zero rows.
    	if(listInfoMap != null && listInfoMap.containsKey(LIST_COUNT)) {
    		getView().getPageCache().put(LIST_COUNT, String.valueOf(listInfoMap.get(LIST_COUNT)));
    	}else {
    		getView().getPageCache().put(LIST_COUNT, "0");
    	}
    }

    /**
     * 业务机构无停用机构
     */
    @Override
    protected boolean isShowDisableAndSearchDate() {
        return Boolean.FALSE;
    }

    @Override
    protected String getListPermProKey() {
        return "boid";
    }

	@Override
	public void setFilter(SetFilterEvent setFilterEvent) {
		super.setFilter(setFilterEvent);
		// A "1 = 1" filter replaces the default data-permission filters, so any restriction comes
		// only from the code below; when the creator rule or all-org permission applies, this
		// match-all filter stays.
		List<QFilter> qFilterList = Lists
				.newArrayList(new QFilter[] { new QFilter("1", QCP.equals, 1) });
		setFilterEvent.setDataPermQFilters(qFilterList);
		setFilterEvent.getQFilters().add(getDataStatusAndBSedFilter());
		
		if(!getAllStructProjectOrg()) {
	        // 根据结构项目需要直接下属或者包含下属的区分数据权限
	        AuthorizedOrgResultWithSub permOrgResultWithSub = super.getPermOrgResultWithSub();
	        if (!permOrgResultWithSub.isHasAllOrgPerm()) {
	      			// Every permitted org id is kept directly. Orgs marked as containing
	      			// subordinates also add every current-version structure in this project whose
	      			// structlongnumber lies below theirs. For example, A without subordinates and
	      			// B with long number "001!002" give boid in [A, B, and every org under
	      			// "001!002" ("001!002!%")].
	      			if(permOrgResultWithSub.getHasPermOrgsWithSub().size()>0){
	      				List<Long> orgIds = permOrgResultWithSub.getHasPermOrgsWithSub().stream().map(orgSubInfo->orgSubInfo.getOrgId())
	      						.collect(Collectors.toList());
	      				List<String> structLongNumberList = Lists.newArrayList();
	      				for(OrgSubInfo orgSubInfo : permOrgResultWithSub.getHasPermOrgsWithSub()){
	      					if(orgSubInfo.isContainsSub()){
	      						structLongNumberList.add(orgSubInfo.getLongStructNumber());
	      					}
	      				}
	      				if(!CollectionUtils.isEmpty(structLongNumberList)){
	      					// The "!%" suffix matches only strictly lower levels: "001!002!%"
	      					// matches "001!002!003" but not "001!002" itself, which is already in
	      					// orgIds by its id.
	      					QFilter structLongNumberQf = new QFilter("structlongnumber",QCP.like,structLongNumberList.get(0) + "!%");
	      					for(int i = 1; i < structLongNumberList.size();i++){
	      						structLongNumberQf.or(new QFilter("structlongnumber",QCP.like,structLongNumberList.get(i) + "!%"));
	      					}
	      					QFilter iscurrentVersionQf = new QFilter("iscurrentversion",QCP.equals,"1");
	      					// Subordinates are looked up only among current-version structures of
	      					// the project held in the form's "structproject" field.
	      					QFilter structQf = new QFilter("structproject",QCP.equals,getModel().getDataEntity().getDynamicObject("structproject").getLong("id"));
	      					DynamicObject[] dynamicObjects =
	      					AdminOrgStructRepository.getInstance().queryOriginal("id,adminorg",new QFilter[] {structLongNumberQf,
	      								iscurrentVersionQf, structQf});
	      					Arrays.asList(dynamicObjects).forEach(dynamicObject -> {
	      						orgIds.add(dynamicObject.getLong("adminorg"));
	      					});
	      				}
	      				QFilter qFilter = new QFilter("boid", "in",orgIds);
	      				setFilterEvent.setDataPermQFilters(Lists.newArrayList(qFilter));
	      			}else{
	      				// "1 <> 1" matches no row, so a user with no permitted orgs sees an empty
	      				// list.
	      				QFilter qFilter = new QFilter("1", QCP.not_equals,1);
	      				setFilterEvent.setDataPermQFilters(Lists.newArrayList(qFilter));
	  			}
	  		}
			
		}
	}
	
	@Override
	protected AuthorizedOrgResult getPermOrgResult() {
		// Under the creator rule full permission is reported without asking the base class;
		// otherwise the base result is used unchanged.
		if (getAllStructProjectOrg()) {
			return new AuthorizedOrgResult(true);
		}
		return super.getPermOrgResult();
	}

	@Override
	protected AuthorizedOrgResultWithSub getPermOrgResultWithSub() {
		if (getAllStructProjectOrg()) {
			return new AuthorizedOrgResultWithSub(true);
		}
		return super.getPermOrgResultWithSub();
	}

	@Override
    protected QFilter getOrgEnableFilter() {
        // Always a match-all filter, so the list never drops rows by org enable state.
        return QFilterHelper.create1Equals1Filter();
    }

    @Override
    protected QFilter getOrgTreeEnableFilter() {
        // With disabled orgs shown no filter is added; otherwise only tree rows whose admin org
        // enable value is "1" or "10" are kept.
        if (this.isShowDisable()) {
            return QFilterHelper.create1Equals1Filter();
        } else {
            return new QFilter("adminorg.enable", QCP.in, new String[]{"1", "10"});
        }
    }

    /**
     * 过滤数据
     */
    @Override
    public QFilter getTreeStructProjectFilter() {
        // Tree rows are limited to the project ids supplied by getStructProjectCapable and to
        // enable values "1" or "10".
        QFilter result = new QFilter("structproject", QCP.in, this.getStructProjectCapable().getStructProjectIdSet());
        result.and(new QFilter("enable", QCP.in, new String[]{"1", "10"}));
        return result;
    }
    
    private boolean getAllStructProjectOrg() {
    	if(allStructProjectOrg != null) {
    		return allStructProjectOrg.booleanValue();
    	}
    	// Set to false before any lookup so that every early return below leaves a cached false.
    	allStructProjectOrg = false;
		String customParam = (String) this.getView().getFormShowParameter().getCustomParam("struct_project_ids");
		List<Long> ids = SerializationUtils.fromJsonStringToList(customParam, Long.class);
		if (CollectionUtils.isEmpty(ids)) {
			return allStructProjectOrg;
		}
		// Only the first id in the list is checked; an empty or absent list leaves the answer
		// false.
		Long structProjectId = ids.get(0);
		DynamicObject dy = StructProjectRepository.getInstance().queryByPk("id,creator,org", structProjectId);
		if (dy != null) {
			long orgId = dy.getLong("org.id");
			// Both conditions must hold: the project's org must allow creators full permission and
			// the current user must be the project's creator. For example, project 5 created by
			// user 100 grants full access to user 100 but not to user 200, and an unknown project
			// id stays false.
			if (SystemParamHelper.getCreatorHasPermission(orgId)) {
				Long userId = RequestContext.get().getCurrUserId();
				Long creatorId = dy.getLong("creator.id");
				if (userId.equals(creatorId)) {
					allStructProjectOrg = true;
				}
			}
		}
		return allStructProjectOrg;
	}

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent buildTreeListFilterEvent) {
        // 构建过滤条件：节点点击过滤与权限过滤
        String id = (String) this.getModel().getDataEntity().getString(CHK_INCLUDE_CHILD);
        // The checkbox value is read as a string, so only the exact text "true" turns on including
        // child orgs.
        if (id.equals("true")) {
            this.setInCludeChild(Boolean.TRUE);
        } else {
            this.setInCludeChild(Boolean.FALSE);
        }
        // The node-click filter and the permission filter are ANDed when both exist; only the
        // permission filter is used when there is no click filter; when both are null the event is
        // left untouched and not cancelled.
        QFilter filter = this.buildNodeClickFilter(buildTreeListFilterEvent);
        QFilter permFiter = this.getPermFilter();
        if (filter != null) {
            filter.and(permFiter);
            buildTreeListFilterEvent.addQFilter(filter);
            buildTreeListFilterEvent.setCancel(true);
        } else if (permFiter != null) {
            buildTreeListFilterEvent.addQFilter(permFiter);
            buildTreeListFilterEvent.setCancel(true);
        }
    }

	@Override
	protected AuthorizedStructResult getPermStructProject() {
		// Never reports all structures; the authorized structure list is exactly the ids from
		// "struct_project_ids", which may be null when the param is absent.
		AuthorizedStructResult authorizedStructResult = new AuthorizedStructResult();
		authorizedStructResult.setHasAllStruct(false);
		
		String customParam = (String) this.getView().getFormShowParameter().getCustomParam("struct_project_ids");
		List<Long> ids = SerializationUtils.fromJsonStringToList(customParam, Long.class);
		authorizedStructResult.setAuthorizedStructs(ids);
		
		return authorizedStructResult;
	}
	
	@Override
	public TreeNode getRootNode() {
		// The return value of this call is not used.
		getStructProjectCapable().getStructProject();
	    // A root already serialized in the page cache is returned as is, so the steps below run
	    // only while that cache entry is missing.
	    String rootNodeStr = (String) this.getPageCache().get("org_root_node");
		if (!StringUtils.isEmpty(rootNodeStr)) {
			return (TreeNode) SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);
		}
		// Defaults the show-disabled flag to "true" only when the page has no value yet, keeping
		// any earlier choice.
		if (this.getPageCache().get("chkshowdisable") == null) {
			this.getPageCache().put("chkshowdisable", "true");
		}
		String text = ResManager.loadKDString("未分配组织范围", "OrgStructProjectPermTreeListPlugin_0", "hrmp-haos-formplugin", new Object[0]);
		// Fallback root with id "0", labelled as having no assigned org scope; it is used when
		// there is no root object.
		TreeNode rootNode = new TreeNode("", "0", text, "0");
		DynamicObject rootNodeDynamicObj = this.getRootDynamicObject();
		// A custom node registered for the root's id wins and is returned without being written to
		// the page cache, so its supplier runs on every call.
		if (rootNodeDynamicObj != null && this.getDefinedDyVsCustomNode().containsKey(rootNodeDynamicObj.getLong("id"))) {
			return (TreeNode) ((Supplier) this.getDefinedDyVsCustomNode().get(rootNodeDynamicObj.getLong("id"))).get();
		}
		if (rootNodeDynamicObj != null) {
			this.encapsulateRootNode(rootNode, rootNodeDynamicObj);
		}
		this.getPageCache().put("org_root_node", SerializationUtils.toJsonString(rootNode));
		return rootNode;
	}
	
	@Override
	protected DynamicObject getRootDynByRootId() {
		return null;
	}
	
	@Override
	public void refreshNode(RefreshNodeEvent evt) {
		String nodeId = (String) evt.getNodeId();
		// For a node already in the tree, a virtual org gets its text reset to the stored org
		// name; other nodes keep their text.
		if (HRStringUtils.isNotEmpty(nodeId)) {
			TreeNode rootNode = this.getTreeModel().getRoot();
			TreeNode node = OrgTreeUtils.getNode(rootNode, nodeId);
			if (node != null) {
				DynamicObject dynamicObject = AdOrgRepository.getInstance().queryByPk("id,name, isvirtualorg",
						Long.parseLong(nodeId));
				if (dynamicObject != null && "true".equals(dynamicObject.getString("isvirtualorg"))) {
		        	 node.setText(dynamicObject.getString("name"));
		         }
			}
		}
		// 如果改变了根节点且没有重建树过则进入，只进入一次
		if (isRootChange() && !rebuildTreeNodeFinish) {
			// The flag is set before rebuilding, so at most one rebuild happens per plugin
			// instance and later refreshes go to super.refreshNode even while "root_change" stays
			// true; the rebuild branch skips super.refreshNode.
			rebuildTreeNodeFinish = true;
			rebuildTreeNode();
		} else {
			super.refreshNode(evt);
		}
	}
	
	/**
	 * 是否改变了根节点
	 */
	private boolean isRootChange() {
		String customParam = (String) this.getView().getPageCache().get("root_change");
		if (customParam == null) {
			return false;
		}
		// The page cache holds the flag as JSON, for example "true".
		return (Boolean) SerializationUtils.fromJsonString(customParam, Boolean.class);
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		String fieldName = args.getFieldName();
		// This custom param is set for every F7 field opened from the filter container, not only
		// the parent-org field.
		this.getView().getFormShowParameter().setCustomParam("custom_parent_f7_prop",
				"boid");
		if (fieldName.startsWith("struct_parent_org")) {
			AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub();
			List<Long> orgIds;
			DynamicObject structDy = getModel().getDataEntity().getDynamicObject("structproject");
			DynamicObject[] dynamicObjects;
			// Without all-org permission the choices are the permitted orgs plus, for those marked
			// as containing subordinates, every org under their long number in this project; with
			// all-org permission every org of the project is queried, sorted by structlongnumber.
			if (!permOrgResultWithSub.isHasAllOrgPerm()) {
				List<Long> authOrgIds = permOrgResultWithSub.getHasPermOrgsWithSub().stream()
						.map(orgSubInfo -> orgSubInfo.getOrgId()).collect(Collectors.toList());
				List<String> structNumberList = permOrgResultWithSub.getHasPermOrgsWithSub().stream()
						.filter(orgSubInfo -> orgSubInfo.isContainsSub())
						.map(orgSubInfo -> orgSubInfo.getLongStructNumber()).collect(Collectors.toList());
				// 根据权限机构以及结构项目查询下级组织
				dynamicObjects = AdminOrgStructRepository.getInstance()
						.queryOriginStructInfoLikeStructNumOrOrgIds("id,adminorg.id,adminorg.name", structNumberList,
								authOrgIds, structDy.getLong("id"),"structlongnumber");
				orgIds = Arrays.asList(dynamicObjects).stream().map(dynamicObject -> dynamicObject.getLong("adminorg.id"))
						.collect(Collectors.toList());
			} else {
				dynamicObjects = AdminOrgStructRepository.getInstance()
						.queryOriginStructInfoLikeStructNumOrOrgIds("id,adminorg.id,adminorg.name", null, null,
								structDy.getLong("id"),"structlongnumber");
				orgIds = Arrays.asList(dynamicObjects).stream().map(dynamicObject -> dynamicObject.getLong("adminorg.id"))
						.collect(Collectors.toList());
			}
			// When the query returns no org no boid filter is added, so the F7 then has no
			// restriction by org id from this method.
			if (!CollectionUtils.isEmpty(orgIds)) {
				args.addCustomQFilter(new QFilter("boid", QCP.in, orgIds));
			}
			// The same project ids are passed on to the F7 form, and "struct_project_visible" is
			// sent as the string "false".
			args.addCustomParam("struct_project_ids",
					getView().getFormShowParameter().getCustomParam("struct_project_ids"));
			args.addCustomParam("struct_project_visible", String.valueOf(Boolean.FALSE));
		}
	}
	
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
		for (FilterColumn filterColumn : commonFilterColumns) {
			String fieldName = filterColumn.getFieldName();
			// Only the "struct_parent_org.name" column is changed, into an enum column whose items
			// are org ids with names as captions.
			if (HRStringUtils.equals(fieldName, "struct_parent_org.name")) {
				List<ComboItem> combos = buildOrgComboItems();
				CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
				commonFilterColumn.setComboItems(combos);
				commonFilterColumn.setType("enum");
			}
		}
	}

	private List<ComboItem> buildOrgComboItems() {
		List<ComboItem> combos = new ArrayList<>();
		AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub();
		DynamicObject structDy = getModel().getDataEntity().getDynamicObject("structproject");
		DynamicObject[] dynamicObjects;
		// An empty permitted list falls to the else branch here and lists every org of the
		// project, unlike setFilter, which then matches nothing.
		if (!permOrgResultWithSub.isHasAllOrgPerm()
				&& !CollectionUtils.isEmpty(permOrgResultWithSub.getHasPermOrgsWithSub())) {
			List<Long> orgIds = permOrgResultWithSub.getHasPermOrgsWithSub().stream()
					.map(orgSubInfo -> orgSubInfo.getOrgId()).collect(Collectors.toList());
			List<String> orgStructLongNumberList = permOrgResultWithSub.getHasPermOrgsWithSub().stream()
					.filter(orgSubInfo -> orgSubInfo.isContainsSub())
					.map(orgSubInfo -> orgSubInfo.getLongStructNumber()).collect(Collectors.toList());

			dynamicObjects = AdminOrgStructRepository.getInstance()
					.queryOriginStructInfoLikeStructNumOrOrgIds("id,adminorg.id,adminorg.name", orgStructLongNumberList,
							orgIds, structDy.getLong("id"),"structlongnumber");
			for (DynamicObject org : dynamicObjects) {
				if (org != null) {
					ComboItem item = new ComboItem();
					// Id and value are both the admin org id as a string, for example 1001 gives
					// "1001"; the caption is the org name.
					item.setId(String.valueOf(org.getLong("adminorg.id")));
					item.setValue(String.valueOf(org.getLong("adminorg.id")));
					item.setCaption(new LocaleString(org.getString("adminorg.name")));
					combos.add(item);
				}
			}
		} else {
			// The else branch queries every structure row of the current project, sorted by
			// structlongnumber.
			DynamicObject[] adminorgDys = AdminOrgStructRepository.getInstance()
					.queryStructInfoByStruct("adminorg.id,adminorg.name", structDy.getLong("id"),"structlongnumber");
			for (DynamicObject org : adminorgDys) {
				if (org != null) {
					ComboItem item = new ComboItem();
					item.setId(String.valueOf(org.getLong("adminorg.id")));
					item.setValue(String.valueOf(org.getLong("adminorg.id")));
					item.setCaption(new LocaleString(org.getString("adminorg.name")));
					combos.add(item);
				}
			}
		}
		return combos;
	}
	
	@Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // 触发更新树操作
		if (HRStringUtils.equals(operateKey, "searchnode")) {
			String nodeIdStr = (String) this.getView().getPageCache().get("searchnode");
			if (HRStringUtils.isEmpty(nodeIdStr)) {
				clearParentChangedCache();
				return;
			}
			String oldParentId = (String) this.getView().getPageCache().get("oldModifyParentId");
			if (HRStringUtils.equals(oldParentId, nodeIdStr)) {
				clearParentChangedCache();
				return;
			}
			// 转换上级组织/新增下级组织
			this.removeNode(oldParentId, this.getView().getPageCache().get("modifyNodeId"));
			// 清除根节点缓存
			TreeTemplateHelper.removeRootAndStructLongNumberCache(this.getPageCache());
			// 选中节点并展开父
			clickNodeById(Long.valueOf(nodeIdStr));
			clearParentChangedCache();
			// A "refresh" operation then reloads the list for the newly focused node.
			getView().invokeOperation("refresh");
		} else if (HRStringUtils.equals(operateKey, STRUCT_EDIT)) {
			// A successful struct edit opens the structure detail form in a new main tab; its
			// close callback uses action id "structproject", which closedCallBack handles.
			if (operationResult != null && operationResult.isSuccess()) {
				FormShowParameter formShowParameter = new FormShowParameter();
				formShowParameter.setFormId("haos_otherstructdetail");
				formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				formShowParameter.setCloseCallBack(new CloseCallBack(this, "structproject"));
				String customParam = (String) this.getView().getFormShowParameter().getCustomParam("struct_project_ids");
				List<Long> ids = SerializationUtils.fromJsonStringToList(customParam, Long.class);
				// Without a project id no form is shown.
				if (CollectionUtils.isEmpty(ids)) {
					return;
				}
				String mainPageId = "";
				if(getView().getMainView() != null) {
					// 页面id带上主页面id，避免多次操作时页面缓存相互影响
					 mainPageId = getView().getMainView().getPageId();
				}
				// For project 7 opened from main page "abc" the page id is
				// "haos_otherstructdetail_7_abc", so the same project from the same main view
				// reuses one page id.
				formShowParameter.setPageId("haos_otherstructdetail_"+String.valueOf(ids.get(0)+"_"+mainPageId));
				formShowParameter.setCustomParam("id", String.valueOf(ids.get(0)));
				if(getTreeModel().getCurrentNodeId() != null) {
					TreeNode treeNode = OrgTreeUtils.getNode(getTreeModel().getRoot(),getTreeModel().getCurrentNodeId());
					// Passes the selected node's text as the "adminorg" custom param.
					formShowParameter.setCustomParam("adminorg", treeNode.getText());
				}
				this.getView().showForm(formShowParameter);
			}
		}
	}

	/**
	 * Deletes the moved node from the view first. Further work happens only when the old parent id
	 * is given and that parent is not in the root tree. In that case its struct row is queried
	 * under the search and tree filters, and if the row is a leaf the view node is updated as a
	 * leaf with no children.
	 */
	private void removeNode(String oldParentIdStr, String modifyNodeIdStr) {
		TreeView treeView = this.getTreeListView().getTreeView();
		// 先删除被修改的节点
		treeView.deleteNode(modifyNodeIdStr);
		if (HRStringUtils.isEmpty(oldParentIdStr)) {
			return;
		}
		TreeNode oldParentNode = OrgTreeUtils.getNode(getRootNode(), oldParentIdStr);
		if (oldParentNode == null) {

			QFilter idFilter = new QFilter("adminorg.id", QCP.equals, Long.valueOf(oldParentIdStr));
			QFilter[] filters = new QFilter[] { idFilter, getSearchTreeStructFilter(), getOrgTreeFilter() };
			DynamicObjectCollection dynCol = HRBaseDaoFactory.getInstance(this.getEntityName())
					.queryColl(CUR_SUB_TREE_STRUCT_FIELDS, filters, null);
			if (CollectionUtils.isEmpty(dynCol)) {
				return;
			}
			DynamicObject dynamicObject = dynCol.get(0);
			oldParentNode = new TreeNode(dynamicObject.getString("parentorg"),
					String.valueOf(dynamicObject.getLong("id")), dynamicObject.getString("name"));
			oldParentNode.setLongNumber(dynamicObject.getString("structlongnumber"));
			oldParentNode.setData(dynamicObject.getString("boid"));
			this.setOrgLeaf(dynCol, "parentorg");
			// 如果这个节点是叶子节点，那么清除其子节点信息
			if (dynamicObject.getBoolean("isleaf")) {
				oldParentNode.setLeaf(true);
				oldParentNode.setChildren(null);
				treeView.updateNode(oldParentNode);
			}
		}
	}
	
	private void clickNodeById(Long orgId) {
		// A node already in the root tree is focused and clicked; otherwise searchNodeById loads
		// it and its ancestors.
		TreeNode treeNode = OrgTreeUtils.getNode(getRootNode(), orgId);
		if (treeNode != null) {
			TreeView treeView = this.getTreeListView().getTreeView();
			treeView.focusNode(treeNode);
			treeView.treeNodeClick(treeNode.getParentid(), treeNode.getId());
		} else {
			searchNodeById(orgId);
		}
	}

	private void clearParentChangedCache() {
		// Removes the three keys that afterDoOperation reads for a parent change.
		this.getView().getPageCache().remove("searchnode");
		this.getView().getPageCache().remove("modifyNodeId");
		this.getView().getPageCache().remove("oldModifyParentId");
	}

	/**
	 * Queries the org's struct row under the current search and tree filters and does nothing when
	 * there is none. Otherwise it builds a node from the row, expands its ancestors in the lazy
	 * tree, adds the node, and then focuses and clicks it.
	 */
	private void searchNodeById(Long orgId) {
		List<TreeNode> treeNodes = Lists.newArrayListWithCapacity(16);
		QFilter idFilter = new QFilter("adminorg.id", QCP.equals, orgId);
		QFilter[] filters = new QFilter[] { idFilter, getSearchTreeStructFilter(), getOrgTreeFilter() };
		DynamicObjectCollection dynCol = HRBaseDaoFactory.getInstance(this.getEntityName()).queryColl(
				CUR_SUB_TREE_STRUCT_FIELDS,
				filters, null);
		if (CollectionUtils.isEmpty(dynCol)) {
			return;
		}
		DynamicObject dynamicObject = dynCol.get(0);
		TreeNode treeNode = new TreeNode(dynamicObject.getString("parentorg"), String.valueOf(dynamicObject.getLong("id")),
				dynamicObject.getString("name"));
		treeNode.setLongNumber(dynamicObject.getString("structlongnumber"));
		treeNode.setData(dynamicObject.getString("boid"));
		treeNodes.add(treeNode);
		OrgTreeSearchParam searchParam = new OrgTreeSearchParam(treeNode.getText(), (ListView) this.getView());
		searchFromLazyOrgTree(searchParam, treeNodes);

		TreeView treeView = this.getTreeListView().getTreeView();
		treeView.addNodes(treeNodes);
		treeView.focusNode(treeNode);
		treeView.treeNodeClick(treeNode.getParentid(), treeNode.getId());
	}
	
	private void searchFromLazyOrgTree(OrgTreeSearchParam searchParam, List<TreeNode> treeNodes) {
		TreeView treeView = this.getTreeListView().getTreeView();
		// Unchecks the currently selected node before expanding toward the searched one.
		treeView.uncheckNodes(treeView.getTreeState().getSelectedNodeId());
		searchExistsNodeFromLazyOrgTree(searchParam, treeNodes, 0);
	}

	/**
	 * Works on the first node in the list. If its parent is loaded and already holds it, the
	 * ancestors are expanded; if not, children are requeried. If the node still cannot be found
	 * afterwards, it and its descendants are dropped and the next node is tried. Each recursive
	 * call removes at least the first node, so the list shrinks until a node is found or the list
	 * is empty, and null is returned when empty.
	 */
	private TreeNode searchExistsNodeFromLazyOrgTree(OrgTreeSearchParam searchParam, List<TreeNode> treeNodes,
			int recursionCount) {
		if (CollectionUtils.isEmpty(treeNodes) || recursionCount > 20)
			return null;

		TreeNode node = treeNodes.get(0);
		// 节点为空，返回null
		if (node == null) {
			return null;
		}
		String parentId = node.getParentid();
		TreeNode parentNode = OrgTreeUtils.getNode(searchParam.getRootNode(), parentId);
		if (OrgTreeUtils.isChildNode(parentNode, node)) {
			Set<String> loopController = Sets.newHashSetWithExpectedSize(16);
			List<String> expendIds = Lists.newArrayListWithCapacity(16);
			OrgTreeUtils.expandParentNode(searchParam, parentId, loopController, expendIds, 0);
			// Ids are expanded in the reverse of the order expandParentNode collected them.
			for (int i = expendIds.size() - 1; i >= 0; i--) {
				searchParam.getTreeView().expand(expendIds.get(i));
			}
		} else { // 父子关系异常时，查询数据重置父子关系
			queryTreeNodeWithParent(searchParam, node);
		}
		node = OrgTreeUtils.getNode(searchParam.getRootNode(), node.getId());
		// 前端仍取不到该节点时，先删除该节点及其下级节点再次查询
		if (node == null) {
			// 获取被删除节点
			TreeNode removeNode = treeNodes.remove(0);
			// 删除treeNodes中待删除节点的所有子节点
			String subNodeLongNumber = removeNode.getLongNumber() + "!";
			List<TreeNode> removeSubNodes = Lists.newArrayList();
			for (TreeNode subNode : treeNodes) {
				if (subNode.getLongNumber() != null && subNode.getLongNumber().startsWith(subNodeLongNumber)) {
					removeSubNodes.add(subNode);
				}
			}
			treeNodes.removeAll(removeSubNodes);
			return searchExistsNodeFromLazyOrgTree(searchParam, treeNodes, recursionCount);
		}
		return node;
	}
	
	/**
	 * 父子关系异常时，按当前选中节点下一级的结构长编码重新查询子节点
	 */
	private void queryTreeNodeWithParent(OrgTreeSearchParam searchParam, TreeNode node) {
		// 获取当前选中节点

		Object currentNodeId = getTreeModel().getCurrentNodeId();

		TreeNode curTreeNode = OrgTreeUtils.getNode(getTreeModel().getRoot(), currentNodeId.toString());
		// 获取当前选中节点层级再加一级的结构长编码
		String structLongNumber = node.getLongNumber();
		// The prefix keeps one level more than the selected node: the selected node's long number
		// length plus TreeTemplateConstants.LONG_NUMBER_AND_SPLIT_LENGTH. A node whose long number
		// is shorter than that is not requeried.
		final int NEXT_LONG_NUMBER_LENGTH = curTreeNode.getLongNumber().length()
				+ TreeTemplateConstants.LONG_NUMBER_AND_SPLIT_LENGTH;
		if (structLongNumber.length() < NEXT_LONG_NUMBER_LENGTH) {
			return;
		}
		// The last segment of that prefix becomes the number to load children for. layerCount is
		// the remaining length of the node's long number divided by the same constant, and it is
		// handed to queryTreeNodeChildrenByStructNumbers through the "layerCount" custom param.
		String newParentStructLongNumber = structLongNumber.substring(0, NEXT_LONG_NUMBER_LENGTH);
		// 获取二级组织的长编码
		String notLoadParentLongNumber = newParentStructLongNumber
				.substring(newParentStructLongNumber.lastIndexOf('!') + 1);
		// 获取当前节点叶子节点的层级和根结点层级差值
		int layerCount = (structLongNumber.length() - newParentStructLongNumber.length())
				/ TreeTemplateConstants.LONG_NUMBER_AND_SPLIT_LENGTH;
		List<String> structNumbers = new ArrayList<>();
		structNumbers.add(notLoadParentLongNumber);
		this.getView().getFormShowParameter().setCustomParam("layerCount", layerCount);
		queryTreeNodeChildrenByStructNumbers(searchParam, structNumbers, node);
	}
	
	/**
     * 选中节点点击事件
     */
	@Override
	public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
		String currentNodeId = treeNodeEvent.getNodeId().toString();
		// The clicked node is looked up at most 20 levels below the root; when it is not found,
		// the current node falls back to the root id.
		TreeNode currentNode = this.getTreeModel().getRoot().getTreeNode(currentNodeId, 20);
		// 节点不存在时选中根节点
		if (null != currentNode) {
			List<TreeNode> children = currentNode.getChildren();
			// Only a null child list is replaced by an empty list before children are added under
			// the clicked node.
			if (CollectionUtils.isEmpty(children) && null == children) {
				children = Lists.newArrayListWithCapacity(0);
			}
			this.addChildNodeWrap(currentNodeId, children);
		} else {
			this.getTreeModel().setCurrentNodeId(this.getTreeModel().getRoot().getId());
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		// Closing the structure detail form opened by struct edit removes "edit_struct_clock" from
		// the page cache.
		if ("structproject".equals(actionId)) {
			getView().getPageCache().remove("edit_struct_clock");
		}
	}
}
