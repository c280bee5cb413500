/*
 * Drives the page where a structure project is edited: administrative organizations are picked
 * from the left tree (org_tree) and placed into the project's own tree on the right (other_tree),
 * where nodes can be removed, dragged, and virtual or existing organizations added or edited.
 * beforeBindData builds both trees at the same time on a shared two-thread pool and waits for both
 * before filling the date, label and title. Unsaved edits are tracked by the page-cache flags
 * STRUCT_PROJECT_CHANGE and STRUCT_PROJECT_DATE; beforeClosed checks them and a successful save or
 * enable clears them. The entryentity collection holds the organizations returned by the add/edit
 * dialogs, and its ids are handed to AdOrgRepository.deleteTempVirtualOrg when their nodes are
 * removed or when the page closes.
 */
package kd.hr.haos.formplugin.web.structproject;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.TipsSupport;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeDragEvent;
import kd.bos.form.control.events.TreeNodeDragListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;
import kd.hr.haos.business.rpc.HRCSRPCServiceHelper;
import kd.hr.haos.business.service.otherstruct.model.OtherStructVO;
import kd.hr.haos.common.constants.structproject.StructProjectConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class OtherStructDetailEditPlugin extends HRDataBaseEdit
		implements StructProjectConstants, TreeNodeDragListener, TreeNodeClickListener {

	private static final Log LOG = LogFactory.getLog(OtherStructDetailEditPlugin.class);

	private final static String STRUCT_PROJECT_ENABLE = "structproject.enable";
	/**
	 * propertyChanged uses this list to recognise the two tree checkboxes; "orgcheckbox" targets
	 * org_tree and any other entry targets other_tree.
	 */
	private final List<String> checkBoxList = Arrays.asList("orgcheckbox","othercheckbox"); // 复选框标识
	private static final String HRMP_HBP_FORMPLUGIN = "hrmp-hbp-formplugin"; // 表单插件标识

	private static final String BTNENABLE = "btnenable";

	// 并行初始化两棵树的线程池
	private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool("OtherStructDetailEditPlugin.ThreadPools", 2);

	// 方案是否已调整标识
	protected static final String STRUCT_PROJECT_CHANGE = "struct_project_change";
	/**
	 * Set to "true" when the "bsed" field changes; like STRUCT_PROJECT_CHANGE, only whether it is
	 * present matters to beforeClosed.
	 */
	protected static final String STRUCT_PROJECT_DATE = "struct_project_date";// 生效日期

	// 组织树过滤界面标识
	private static final String HAOS_ORGTREEFITER = "haos_orgtreefiter";

	// 收起展开标志
	private static final String RETRACT = "retract"; // 左侧收起
	private static final String EXPAND = "expand"; // 左侧展开
	private static final String VECTORAP_RETRACT = "vectorap_retract"; // 右侧收起
	private static final String VECTORAP_EXPAND = "vectorap_expand"; // 右侧展开
	private static final String ORG_FLEX = "org_flex";
	private static final String EXPAND_FLEX = "expand_flex";
	private static final String RETRACT_FLEX = "retract_flex";

	@Override
	public void initialize() {
		super.initialize();
		IClientViewProxy service = this.getView().<IClientViewProxy>getService(IClientViewProxy.class);
		Map<String, Object> hashMap = new HashMap<>();
		hashMap.put("key", "org_tree");
		hashMap.put("labelShowType", 1);
		service.addAction("u", hashMap);
		IClientViewProxy service2 = this
				.getView().<IClientViewProxy>getService(IClientViewProxy.class);
		Map<String, Object> hashMap2 = new HashMap<>();
		hashMap2.put("key", "other_tree");
		hashMap2.put("labelShowType", 1);
		service2.addAction("u", hashMap2);
	}

	/**
	 * 加载数据
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// 临时保存左侧过滤条件，用于判断是否需要更新数据
		this.getView().getPageCache().put("chkshowdisableorg_tree_filter", "false");
		String idStr = (String) this.getView().getFormShowParameter().getCustomParam("id");
		// The "id" custom parameter must be a numeric string; Long.valueOf throws
		// NumberFormatException when it is missing or not a number, which aborts binding.
		this.getModel().setValue("structproject", Long.valueOf(idStr));
		// The optional "adminorg" parameter is a node name; once the right tree is built it is
		// searched so that node is located.
		String currentNodeName = (String) this.getView().getFormShowParameter().getCustomParam("adminorg");
		// The two tree builds run in parallel on the pool while this thread goes on to read the
		// project and set button visibility; the futures are awaited further down.
		Future<Boolean> orgTreeFuture = threadPool.submit(() -> {
			// 初始化组织树
			this.setDataToOrgTree();
			return Boolean.TRUE;
		});
		Future<Boolean> otherTreeFuture = threadPool.submit(() -> {
			// 初始化方案树
			this.initOtherStructView();
			if (StringUtils.isNotEmpty(currentNodeName)) {
				this.getOtherStructTreeView().search(currentNodeName);
			}
			return Boolean.TRUE;
		});
		// The project is read back through the reference set just above, so its flags are those of
		// the project whose id was passed in.
		DynamicObject dynamicObject = this.getModel().getDataEntity().getDynamicObject("structproject");
		boolean booleanValue = dynamicObject.getBoolean("isincludevirtualorg");
		// The add-virtual-org button is hidden unless the project allows virtual organizations.
		if (!booleanValue) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "add_org" });
		}
		// "10" is the pending-enable status (see setStructProjectEffdt), so the save-and-enable
		// button is offered only for projects not yet enabled.
		if (HRStringUtils.equals("10", dynamicObject.getString("enable"))) {
			this.getView().setVisible(Boolean.TRUE, new String[] { BTNENABLE });
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[] { BTNENABLE });
		}
		// Waiting here ensures the trees are complete before the title and tips are set; an
		// exception from either wait is logged and binding continues.
		try {
			orgTreeFuture.get();
			otherTreeFuture.get();
		} catch (Exception ex) {
			LOG.error("初始化组织树失败。", ex);
		}
		this.setStructProjectEffdt();
		Label otherlap = (Label)this.getView().getControl("otherlap");
		otherlap.setText(this.getModel().getDataEntity().getString("structproject.name"));
		// 设置提示信息
		setTips();
		// The localized pattern takes the project name in its %s slot, so a project named "Sales"
		// produces a title like "Sales-" followed by the localized suffix.
		this.getView().setFormTitle(new LocaleString(String.format(Locale.ROOT, ResManager.loadKDString("%s-调整架构", "OtherStructDetailEditPlugin_14", "hrmp-haos-formplugin", new Object[0]),this.getModel().getDataEntity().getString("structproject.name"))));

	}

	/**
	 * 设置生效日期，默认为当前日期
	 */
	protected void setStructProjectEffdt(){
		DynamicObject dynamicObject = this.getModel().getDataEntity().getDynamicObject("structproject");
		// Defaults to today; only a pending project ("10") uses its own effdt instead, and a null
		// project also keeps today.
		Date date=HRDateTimeUtils.getNowDate();
		// 待启用的方案默认生效日期为方案生效日期
		if(null != dynamicObject && HRStringUtils.equals("10",dynamicObject.getString("enable"))){
			date=dynamicObject.getDate("effdt");
		}
		this.getModel().setValue("bsed", date);
	}

	/**
	 * 初始化组织树
	 */
	private void setDataToOrgTree() {
		// 初始化行政组织树
		this.initOrgStructView();
	}

	/**
	 * 注册各类事件的监听，以便捕获相关事件
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// These keys arrive in click or beforeClick: filters and clean buttons are handled in
		// click, the add, remove and add-virtual buttons in beforeClick.
		this.addClickListeners(new String[] {"org_tree_filter", "struct_tree_filter", "clean_org", "clean_struct",
				"btn_addnode", "btn_delnode", "add_org", RETRACT, EXPAND, VECTORAP_RETRACT, VECTORAP_EXPAND});
		this.addListener();
		// Drag and node-click listeners are only attached to the right tree, so treeNodeDragged
		// and treeNodeDoubleClick fire for other_tree only.
		TreeView otherTree = this.getView().<TreeView>getControl("other_tree");
		otherTree.addTreeNodeDragListener(this);
		otherTree.addTreeNodeClickListener(this);
	}

	private void addListener() {
		// Pressing Enter in "searchap" searches the left tree and in "othersearch" the right tree;
		// empty text is ignored.
		Search search = (Search) this.getControl("searchap");
		search.addEnterListener(searchEnterEvt -> {
			String searchText = searchEnterEvt.getText();
			if (!HRStringUtils.isEmpty(searchText)) {
				this.getOrgStructTreeView().search(searchText);
			}
		});
		Search othersearch = (Search) this.getControl("othersearch");
		othersearch.addEnterListener(searchEnterEvt -> {
			String searchText = searchEnterEvt.getText();
			if (!HRStringUtils.isEmpty(searchText)) {
				this.getOtherStructTreeView().search(searchText);
			}
		});
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		// Both filter buttons open the same floating dialog, and the button key becomes the
		// callback action id that closedCallBack routes on.
		if ("org_tree_filter".equals(control.getKey())) {
			CloseCallBack closeCallBack = new CloseCallBack(this, control.getKey());
			showAdminOrgTreeFilterDialog(closeCallBack, control.getKey());
		} else if ("struct_tree_filter".equals(control.getKey())) {
			CloseCallBack closeCallBack = new CloseCallBack(this, control.getKey());
			showAdminOrgTreeFilterDialog(closeCallBack, control.getKey());
		} else if ("clean_org".equals(control.getKey()) || "clean_struct".equals(control.getKey())) {
			// Clean buttons uncheck whatever is checked in their own tree; with nothing checked
			// the click does nothing.
			TreeView treeView = "clean_org".equals(control.getKey()) ? this.getControl("org_tree") : this.getControl("other_tree");
			List<String> selectIds = treeView.getTreeState().getSelectedNodeId();
			if(CollectionUtils.isEmpty(selectIds)) {
				return;
			}
			treeView.uncheckNodes(selectIds);
		}
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		Control control = (Control)evt.getSource();
		String key = control.getKey();
		// Removal runs in beforeClick: a failed check cancels the click; if virtual orgs are
		// involved a confirm is shown and the actual removal happens later in confirmCallBack
		// under id "btn_delnode"; otherwise nodes are removed at once.
		if ("btn_delnode".equals(key)) {
			OtherStructTreeView otherStructTreeView = this.getOtherStructTreeView();
			if (this.checkDelete(otherStructTreeView)) {
				evt.setCancel(true);
				return;
			}
			// 是否需要移除虚拟组织
			if (this.showVirtualConfirm(otherStructTreeView)) {
				return;
			}
			// 删除节点
			this.deleteNodes(otherStructTreeView);
		} else if ("btn_addnode".equals(key)) {
			TreeView orgTreeView = this.getControl("org_tree");
			OtherStructTreeView otherStructTreeView = this.getOtherStructTreeView();
			if (this.checkAdd(otherStructTreeView, orgTreeView)) {
				evt.setCancel(true);
				return;
			}
			List<String> selectedList = orgTreeView.getTreeState().getSelectedNodeId();
			List<String> allDeleteNodeIds = otherStructTreeView.addNodes(selectedList);
			this.removeEntryEntity(allDeleteNodeIds);
			orgTreeView.uncheckNodes(selectedList);
			this.getView().getPageCache().put(STRUCT_PROJECT_CHANGE, "true");
		} else if ("add_org".equals(control.getKey())) {
			TreeView orgTreeView = this.getControl("other_tree");
			if (this.checkAddOrg(orgTreeView)) {
				evt.setCancel(true);
			} else {
				String parentId = (String)orgTreeView.getTreeState().getSelectedNodeId().get(0);
				this.openOrg("add_org", null, parentId, null);
			}
		}
	}

	/**
	 * Marks the project as changed first, then lets the tree view remove the checked nodes and
	 * drops the matching entry rows.
	 */
	private void deleteNodes(OtherStructTreeView otherStructTreeView) {
		this.getView().getPageCache().put(STRUCT_PROJECT_CHANGE, "true");
		List<String> allDeleteNodeIds = otherStructTreeView.deleteNodes();
		this.removeEntryEntity(allDeleteNodeIds);
	}

	/**
	 * Rows are matched by comparing the string form of "orgid" with the removed node ids; for
	 * example removed ids ["101","102"] against rows with orgid 101 and 205 remove the 101 row,
	 * call deleteTempVirtualOrg({101}) and keep 205. Empty id lists or an empty collection return
	 * early.
	 */
	private void removeEntryEntity(List<String> allDeleteNodeIds) {
		if(CollectionUtils.isEmpty(allDeleteNodeIds)) {
			return;
		}
		DynamicObjectCollection col = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		if(CollectionUtils.isEmpty(col)) {
			return;
		}
		// 删除虚拟组织
		Set<Long> orgSet = new HashSet<>(allDeleteNodeIds.size());
		col.removeIf(dy -> {
			boolean flag = allDeleteNodeIds.contains(dy.getString("orgid"));
			if(flag) {
				orgSet.add(dy.getLong("orgid"));
			}
			return flag;
		});
		if(!CollectionUtils.isEmpty(orgSet)) {
			AdOrgRepository.getInstance().deleteTempVirtualOrg(orgSet);
		}
	}

	/**
	 * Returns true only when the repository finds a virtual organization among the ids about to be
	 * removed, in which case a confirm dialog is shown and the caller stops; the node ids must be
	 * numeric strings for Long.valueOf.
	 */
	private boolean showVirtualConfirm(OtherStructTreeView otherStructTreeView) {
		List<String> deleteNodeIds = otherStructTreeView.getAllDeleteNodeIds();
		if (CollectionUtils.isEmpty(deleteNodeIds)) {
			return false;
		}
		Set<Long> orgSet = deleteNodeIds.stream().map(Long::valueOf).collect(Collectors.toSet());
		boolean existsVirtual = AdOrgRepository.getInstance().existsVirtualByOrgSet(orgSet);
		if (existsVirtual) {
			ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("btn_delnode", this);
			this.getView().showConfirm(
					ResManager.loadKDString("检测到您需移出虚拟组织，该动作一旦生效后将不可撤销，只能重新新增虚拟组织，确定移除？",
							"OtherStructDetailEditPlugin_13", "hrmp-haos-formplugin", new Object[0]),
					MessageBoxOptions.OKCancel, callBackListener);
		}
		return existsVirtual;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		// For both save and save-and-enable, the whole right tree is serialized to JSON and passed
		// to the server operation through the option variable "other_struct_op_params".
		if(HRStringUtils.equals(operateKey, "btnsave") || HRStringUtils.equals(operateKey, BTNENABLE)) {
			OtherStructTreeView otherStructTreeView = this.getOtherStructTreeView();
			OperateOption op = operate.getOption();
			List<OtherStructVO> list = otherStructTreeView.getOtherStructList();
			op.setVariableValue("other_struct_op_params", SerializationUtils.toJsonString(list));
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		// Runs only when the operation succeeded; clearing both flags first lets the close below
		// pass beforeClosed without the unsaved-changes prompt.
		if ((HRStringUtils.equals(operateKey, "btnsave") || HRStringUtils.equals(operateKey, BTNENABLE)) && args.getOperationResult().isSuccess()) {
			this.getView().getPageCache().remove(STRUCT_PROJECT_DATE);
			this.getView().getPageCache().remove(STRUCT_PROJECT_CHANGE);
			String successMsg = "btnsave".equals(operateKey) ? ResManager.loadKDString("保存成功。", "OtherStructDetailEditPlugin_6", "hrmp-haos-formplugin", new Object[0])
					: ResManager.loadKDString("保存并启用方案成功。", "OtherStructDetailEditPlugin_7", "hrmp-haos-formplugin", new Object[0]);
			// The parent page is told whether the root changed through its page cache before it is
			// refreshed, then receives the success message as return data.
			if (this.getView().getParentView() != null) {
				IFormView parentView = this.getView().getParentView();
				this.setRootChangeCustomParam(parentView);
				parentView.invokeOperation("refresh");
				this.getView().sendFormAction(this.getView().getParentView());
			}
			this.getView().returnDataToParent(successMsg);
			this.getView().close();
		}
	}

	/**
	 * 根节点是否发生变化
	 */
	private void setRootChangeCustomParam(IFormView parentView) {
		// Stores "true" or "false" under "root_change" in the parent page cache, based on
		// isRootChange.
		if (this.isRootChange()) {
			parentView.getPageCache().put("root_change",Boolean.TRUE.toString());
		} else {
			parentView.getPageCache().put("root_change",Boolean.FALSE.toString());
		}
	}

	/**
	 * Returns true (block) unless exactly one node is checked in the given tree; the tip shows the
	 * actual count when more than one is checked.
	 */
	private boolean checkAddOrg(TreeView otherTreeView) {
		List<String> srcSelectedList = otherTreeView.getTreeState().getSelectedNodeId();
		if (CollectionUtils.isEmpty(srcSelectedList)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请从右树选择一个组织作为虚拟组织的上级组织。", "OtherStructDetailEditPlugin_8",
							"hrmp-haos-formplugin", new Object[0]));
			return true;
		}
		if (srcSelectedList.size() > 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请从右树选择一个组织作为虚拟组织的上级组织，当前已选数量：%s。",
							"OtherStructDetailEditPlugin_9", "hrmp-haos-formplugin", new Object[]{srcSelectedList.size()}));
			return true;
		}
		return false;
	}

	private boolean checkEditOrg(String nodeId) {
		if(this.isSelectPhysicalRootOrg(nodeId)){
			this.getView().showTipNotification(ResManager.loadKDString("不允许修改根组织的上级组织。", "OtherStructDetailEditPlugin_12", "hrmp-haos-formplugin", new Object[0]));
			return true;
		}
		return false;
	}

	/**
	 * 添加检测
	 */
	private boolean checkAdd(OtherStructTreeView otherStructTreeView, TreeView orgTreeView) {
		List<String> srcSelectedList = orgTreeView.getTreeState().getSelectedNodeId();
		if (CollectionUtils.isEmpty(srcSelectedList)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请从左树选择要添加的组织。", "OtherStructDetailEditPlugin_3", "hrmp-haos-formplugin", new Object[0]));
			return true;
		}
		// 空树添加操作，应该只允许选择一个
		if (otherStructTreeView.getRootNode() == null) {
			if (srcSelectedList.size() > 1) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先从左树选择一个组织添加为根组织，当前已选数量：%s。",
								"OtherStructDetailEditPlugin_2", "hrmp-haos-formplugin", new Object[]{srcSelectedList.size()}));
				return true;
			}
		} else {
			// 判断目标组织的选择是否为空
			List<String> targetSelectedList = otherStructTreeView.getTreeView().getTreeState().getSelectedNodeId();
			if (CollectionUtils.isEmpty(targetSelectedList)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请从右树选择一个组织作为上级组织。", "OtherStructDetailEditPlugin_4", "hrmp-haos-formplugin", new Object[0]));
				return true;
			}
			// 判断目标组织的选择是否唯一
			if (targetSelectedList.size() > 1) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请从右树选择一个组织作为上级组织，当前已选数量：%s。",
								"OtherStructDetailEditPlugin_5", "hrmp-haos-formplugin", new Object[]{targetSelectedList.size()}));
				return true;
			}
		}
		// 判断使用组织权限
		return otherStructTreeView.checkPerm(srcSelectedList);
	}

	/**
	 * 删除检测
	 */
	private boolean checkDelete(OtherStructTreeView otherStructTreeView) {
		List<Map<String, Object>> selectedList = otherStructTreeView.getTreeView().getTreeState().getSelectedNodes();
		if (CollectionUtils.isEmpty(selectedList)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请从右树选择需要移除的组织。", "OtherStructDetailEditPlugin_0", "hrmp-haos-formplugin", new Object[0]));
			return true;
		}
		// 是否允许删除根节点
		if (!HRStringUtils.equals(getModel().getDataEntity().getString(STRUCT_PROJECT_ENABLE), "10")
				&& selectedList.stream().anyMatch(selected -> "".equals(selected.get("parentid")))) {
			this.getView().showTipNotification(
					ResManager.loadKDString("只有待启用的架构允许更换根组织。", "OtherStructDetailEditPlugin_1", "hrmp-haos-formplugin", new Object[0]));
			return true;
		}
		// 判断使用组织权限
		return otherStructTreeView.checkPerm(otherStructTreeView.getTreeView().getTreeState().getSelectedNodeId());
	}

	/**
	 * Opens the show-disabled filter as a 140x50 floating panel anchored to the clicked button,
	 * passing the previous choice stored under "chkshowdisable" plus the button key.
	 */
	private void showAdminOrgTreeFilterDialog(CloseCallBack closeCallBack, String key) {
		FormShowParameter formShowParameter = new FormShowParameter();
		OpenStyle openStyle = formShowParameter.getOpenStyle();
		openStyle.setShowType(ShowType.Floating);
		openStyle.setFloatingDirection(FloatingDirection.RightCenter);
		openStyle.setTargetKey(key);
		StyleCss cssValue = new StyleCss();
		cssValue.setWidth("140px");
		cssValue.setHeight("50px");
		openStyle.setInlineStyleCss(cssValue);
		formShowParameter.setFormId(HAOS_ORGTREEFITER);
		formShowParameter.setCaption(
				ResManager.loadKDString("显示禁用", "TreeListTemplateBase_0", "hrmp-hbp-formplugin", new Object[0]));
		formShowParameter.setCloseCallBack(closeCallBack);
		String chkShowDisable = (String) this.getPageCache().get("chkshowdisable" + key);
		formShowParameter.setCustomParam("chkshowdisable", chkShowDisable);
		this.getView().showForm(formShowParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if ("org_tree_filter".equals(actionId) || "struct_tree_filter".equals(actionId)) {
			Boolean checkShowDisable = (Boolean) closedCallBackEvent.getReturnData();
			if (checkShowDisable == null) {
				return;
			}
			// 获取原始参数
			String checkShowDisableStr = String.valueOf(checkShowDisable);
			String oldCheckShowDisableStr = this.getPageCache().get("chkshowdisable" + actionId);
			// A missing stored value counts as "false", matching the default put in
			// beforeBindData.
			oldCheckShowDisableStr = HRStringUtils.isEmpty(oldCheckShowDisableStr) ? "false" : oldCheckShowDisableStr;
			// 保存新参数
			this.getPageCache().put("chkshowdisable" + actionId, String.valueOf(checkShowDisable));
			if (!oldCheckShowDisableStr.equals(checkShowDisableStr) && "org_tree_filter".equals(actionId)) {
				// 清空左树并重载数据
				TreeView orgTreeView = this.getControl("org_tree");
				orgTreeView.deleteAllNodes();
				this.setDataToOrgTree();
				// 存储本次参数
				this.getPageCache().put("chkshowdisable" + actionId, checkShowDisableStr);
			}
		} else if("add_org".equals(actionId) || "edit_org".equals(actionId)) {
			closeVirtual(closedCallBackEvent);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		if (checkBoxList.contains(name)) {
			String treeName = "orgcheckbox".equals(name) ? "org_tree" : "other_tree";
			this.setCcn((Boolean) e.getChangeSet()[0].getNewValue(), treeName);
		} else if(HRStringUtils.equals("bsed", name)) {
			this.getView().getPageCache().put(STRUCT_PROJECT_DATE, "true");
		} else if("chkshowdisable".equals(name)) {
			Boolean checkShowDisable = (Boolean) e.getChangeSet()[0].getNewValue();
			// 存储本次参数
			this.getPageCache().put("chkshowdisableorg_tree_filter", Boolean.toString(checkShowDisable));
			// 清空左树并重载数据
			TreeView orgTreeView = this.getControl("org_tree");
			orgTreeView.deleteAllNodes();
			this.setDataToOrgTree();
		}
	}

	/**
	 * Sends "ccn" with the given flag and "cpn" always false to the named tree control's metadata.
	 */
	private void setCcn(boolean flag, String name) {
		HashMap<String, Object> map = new HashMap<>();
		map.put("ccn", flag);
		map.put("cpn", Boolean.FALSE);
		this.getView().updateControlMetadata(name, map);
	}

	/**
	 * Passing true builds the tree's data; the getters below pass false and create a new wrapper
	 * over the same control on each call.
	 */
	protected void initOtherStructView() {
		new OtherStructTreeView(this.getControl("other_tree"), true).initTree();
	}

	private void initOrgStructView() {
		new OrgStructTreeView(this.getControl("org_tree"), true).initTree();
	}

	private OrgStructTreeView getOrgStructTreeView() {
		return new OrgStructTreeView(this.getControl("org_tree"), false);
	}

	protected OtherStructTreeView getOtherStructTreeView() {
		return new OtherStructTreeView(this.getControl("other_tree"), false);
	}

	/**
	 * With either change flag present the close is cancelled and a confirm with "return to edit"
	 * and "exit" buttons is shown; answering Yes clears the flags in confirmCallBack and closes
	 * again, which then reaches the else branch.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		String dateChg = this.getView().getPageCache().get(STRUCT_PROJECT_DATE);
		String structChg = this.getView().getPageCache().get(STRUCT_PROJECT_CHANGE);
		if(HRStringUtils.isNotEmpty(dateChg) || HRStringUtils.isNotEmpty(structChg)) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_close", this);
			Map<Integer, String> btnNameMaps = new HashMap<>();
			btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
					ResManager.loadKDString("返回编辑", "HRBaseDataCommonBillEdit_0", HRMP_HBP_FORMPLUGIN, new Object[0]));
			btnNameMaps.put(MessageBoxResult.Yes.getValue(),
					ResManager.loadKDString("直接退出", "HRBaseDataCommonBillEdit_1", HRMP_HBP_FORMPLUGIN, new Object[0]));
			MessageBoxOptions options = MessageBoxOptions.OKCancel;
			String msg = MessageFormat
					.format(ResManager.loadKDString(
							"检测到您有更改内容，是否不保存直接退出？{0}"
									+ "若不保存，将丢失这些更改。",
							"HRBaseDataCommonBillEdit_2", HRMP_HBP_FORMPLUGIN, new Object[0]), System.lineSeparator());
			this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
			e.setCancel(Boolean.TRUE);
		} else {
			// 移除临时新增的虚拟组织
			this.deleteTempVirtualOrg();
			DynamicObject dynamicObject = this.getModel().getDataEntity().getDynamicObject("structproject");
			MutexHelper.release("haos_structproject", "edit_struct", String.valueOf(dynamicObject.getLong("id")));
			this.getPageCache().put("MUTEX_ENTITY_KEY", (String)null);
			this.getPageCache().put("MUTEX_OPER_KEY", (String)null);
			this.getPageCache().put("MUTEX_OBJ_ID", (String)null);
		}
	}

	/**
	 * 移除临时新增的虚拟组织
	 */
	private void deleteTempVirtualOrg() {
		// Collects every entry's orgid into a set, so duplicates collapse, and skips the
		// repository call when there are none.
		DynamicObjectCollection col = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		Set<Long> orgSet = col.stream().map((dy) -> {
			return dy.getLong("orgid");
		}).collect(Collectors.toSet());
		if(!CollectionUtils.isEmpty(orgSet)) {
			AdOrgRepository.getInstance().deleteTempVirtualOrg(orgSet);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		String callBackId = evt.getCallBackId();
		// "continue_close" with Yes abandons the changes: flags are removed and the view switched
		// to VIEW status before closing; "btn_delnode" with Yes performs the removal deferred by
		// showVirtualConfirm.
		if ("continue_close".equals(callBackId) && evt.getResult() == MessageBoxResult.Yes) {
			this.getView().getPageCache().remove(STRUCT_PROJECT_DATE);
			this.getView().getPageCache().remove(STRUCT_PROJECT_CHANGE);
			FormShowParameter showParameter = this.getView().getFormShowParameter();
			showParameter.setStatus(OperationStatus.VIEW);
			this.getView().close();
		} else if ("btn_delnode".equals(callBackId) && evt.getResult() == MessageBoxResult.Yes) {
			this.deleteNodes(getOtherStructTreeView());
		}
	}

	/**
	 * 处理新增或编辑组织窗口关闭后的回传数据
	 */
	private void closeVirtual(ClosedCallBackEvent closedCallBackEvent) {
		// A null return means the dialog was cancelled. For "add_org" the entry row is always
		// created or updated; for "edit_org" only when the returned adminorg is virtual, because
		// the short-circuit evaluates isVirtual only on the edit path.
		DynamicObject orgDy = (DynamicObject)closedCallBackEvent.getReturnData();
		if(orgDy != null) {
			boolean addFlag = "add_org".equals(closedCallBackEvent.getActionId());
			boolean isVirtual =  false;
			if(addFlag || (isVirtual = orgDy.getDynamicObject("adminorg").getBoolean("isvirtualorg"))) {
				DynamicObjectCollection col = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
				// Rows are keyed by orgid, so editing the same organization twice updates one row
				// instead of adding a second.
				DynamicObject entryDy = col.stream().filter(dy -> dy.getLong("orgid") == orgDy.getLong("orgid")).findFirst().orElse(null);
				if(entryDy == null) {
					entryDy = new DynamicObject(col.getDynamicObjectType());
					col.add(entryDy);
				}
				entryDy.set("orgid", orgDy.getLong("orgid"));
				entryDy.set("number", orgDy.get("number"));
				entryDy.set("name", orgDy.get("name"));
				entryDy.set("description", orgDy.get("description"));
				entryDy.set("org", orgDy.getLong("org.id"));
			}
			// New organizations are inserted as nodes under the chosen parent; edits update the
			// existing node, told whether it is virtual.
			if(addFlag) {
				this.getOtherStructTreeView().addVirtualNode(orgDy);
			} else {
				this.getOtherStructTreeView().editOrg(orgDy, isVirtual);
			}
			this.getView().getPageCache().put(STRUCT_PROJECT_CHANGE, "true");
		}
	}

	/**
	 * Without orgId the virtual-org form opens for a new child of parentId; with orgId the org is
	 * loaded and a non-virtual one opens the admin-org edit form instead. The modal's close is
	 * routed back by actionId.
	 */
	private void openOrg(String actionId, String orgId, String parentId, String name) {
		FormShowParameter formShowParameter = new FormShowParameter();
		String entityName = "haos_virtualorg";
		if (!HRStringUtils.isEmpty(orgId)) {
			formShowParameter.setCustomParam("orgid", orgId);
			formShowParameter.setCaption(name);
			DynamicObject orgDy = AdOrgRepository.getInstance().queryOriginalOneByPk("isvirtualorg", Long.valueOf(orgId));
			if(!orgDy.getBoolean("isvirtualorg")) {
				entityName = "haos_adminorgedit";
			}
		}
		formShowParameter.setCustomParam("parentorg", parentId);
		formShowParameter.setFormId(entityName);
		formShowParameter.setCloseCallBack(new CloseCallBack(this, actionId));
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(formShowParameter);
	}

	/**
	 * 设置提示信息
	 */
	protected void setTips() {
		String promptProperties = "otherlap";
		// Only the first prompt string returned for "otherlap" is used; it becomes a hover tip
		// with an icon on "labelap2" when that control exists.
		List<String> tipList = HRCSRPCServiceHelper.queryPromptForString(this.getView(), "haos_otherstructdetail", promptProperties);
		if (CollectionUtils.isEmpty(tipList)) {
			return;
		}
		Tips tips = new Tips();
		if (!CollectionUtils.isEmpty(tipList)) {
			tips.setContent(new LocaleString(tipList.get(0)));
			tips.setType("text");
			tips.setTriggerType("hover");
			tips.setIsConfirm(false);
			tips.setShowIcon(true);
			TipsSupport control = (TipsSupport)this.getControl("labelap2");
			if (control != null) {
				control.addTips(tips);
			}
		}
	}

	@Override
	public void treeNodeDragged(TreeNodeDragEvent treeNodeDragEvent) {
		// Moves the node in the right tree under its new parent and marks the project as changed.
		String nodeId = (String) treeNodeDragEvent.getNodeId();
		String toParentId = (String) treeNodeDragEvent.getToParentId();
		this.getOtherStructTreeView().treeNodeDragged(nodeId,toParentId);
		this.getView().getPageCache().put(STRUCT_PROJECT_CHANGE, "true");
	}

	/**
	 * The root is the first structure entry with a null parent id, or null when the right tree is
	 * empty.
	 */
	private OtherStructVO getRootOrg() {
		 return this.getOtherStructTreeView().getOtherStructList().stream()
				 .filter(vo -> vo.getParentId() == null ).findFirst().orElse(null);
	}

	/**
	 * 是否为根组织变化
	 */
	private boolean isRootChange() {
		// An empty right tree counts as no change. Otherwise the tree root is compared with the
		// project's rootorg.id, e.g. tree root 100 against project root 200 yields true.
		OtherStructVO rootVO = getRootOrg();
		if(rootVO == null) {
			return false;
		}
		return rootVO.getOrgId().longValue() != getModel().getDataEntity().getDynamicObject("structproject").getLong("rootorg.id");
	}

	/**
	 * 是否为根组织
	 */
	private boolean isSelectPhysicalRootOrg(String nodeId) {
		Long orgId = Long.valueOf(String.valueOf(nodeId));
		Long rootId = getModel().getDataEntity().getDynamicObject("structproject").getLong("rootorg.id");
		return rootId.equals(orgId);
	}

	@Override
	public void treeNodeDoubleClick(TreeNodeEvent evt) {
		// Only double-clicks on the right tree open the edit form; the node id is looked up for
		// its name, which becomes the dialog caption, and the callback id "edit_org" leads to
		// closeVirtual.
		Control source =	(Control)evt.getSource();
		if(StringUtils.equals(source.getKey(), "other_tree")){
			String nodeId = (String) evt.getNodeId();
			DynamicObject dynamicObject =AdOrgRepository.getInstance().queryByPk("id,name",Long.valueOf(nodeId));
			this.openOrg("edit_org", (String) evt.getNodeId(), (String) evt.getParentNodeId(), dynamicObject.getString("name"));
		}
	}

}
