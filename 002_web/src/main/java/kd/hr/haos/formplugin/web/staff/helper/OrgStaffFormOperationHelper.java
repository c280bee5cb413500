/*
 * Dispatches the staffing form's operations to handler methods, using two maps from operation key
 * to handler that are filled when the helper is constructed. beforeDoOperation and
 * afterDoOperation look up the current operation key and call the matching handler; keys with no
 * entry are ignored. Before-handlers either cancel the operation, open a pick list with the
 * caller's close callback, or rebuild the administrative-organization staffing entry from the
 * organization detail rows on save. After-handlers show tips, confirmations or modal copy forms,
 * and after a save or an enable they may start a background staff sync. The view, the data model
 * and the page cache are shared by every handler.
 */
package kd.hr.haos.formplugin.web.staff.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.service.impl.staff.SyncPersonStaffServiceImpl;
import kd.hr.haos.business.domain.service.staff.ISyncPersonStaffService;
import kd.hr.haos.business.service.staff.bean.DutyOrgEntryParamBO;
import kd.hr.haos.business.service.staff.bean.StaffEntryParamBO;
import kd.hr.haos.business.service.staff.bean.StaffProjectBo;
import kd.hr.haos.business.service.staff.service.StaffEntryHelper;
import kd.hr.haos.business.util.BaseDataHelper;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.haos.common.util.OrgDateTimeUtil;
import kd.hr.haos.formplugin.web.staff.service.StaffFormService;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 编制信息表单的操作处理：按操作标识分发到操作前、操作后的处理方法。
 */
public class OrgStaffFormOperationHelper
		implements OrgStaffConstants {
	/**
	 * View used by every handler to read controls, show tips, confirmations and forms, and change
	 * the form status.
	 */
	private IFormView formView;
	/**
	 * 动态表单模型
	 */
	private IDataModel dataModel;

	/**
	 * Page cache shared with the hosting plugin; the import handler writes a flag into it and the
	 * after-save handler removes cached keys from it.
	 */
	private IPageCache pageCache;

	/**
	 * Set only by the four-argument constructor. synStaffInfo uses it as the target of the sync
	 * task's close callback, so it is null when the three-argument constructor is used.
	 */
	private HRDataBaseEdit curEditClass;

	/**
	 * 同步员工占编信息
	 */
	private ISyncPersonStaffService syncPersonStaffService = new SyncPersonStaffServiceImpl();

	/**
	 * Same action id that synStaffInfo passes as a literal when it builds the task close callback.
	 */
	public static final String TASKCLOSEBACK = "taskcloseback";

	/**
	 * initOpFunctionMap can run here because the instance initializer has already created both
	 * maps before the constructor body starts.
	 */
	public OrgStaffFormOperationHelper(IFormView formView, IDataModel dataModel, IPageCache pageCache) {
		this.formView = formView;
		this.dataModel = dataModel;
		this.pageCache = pageCache;
		initOpFunctionMap();
	}

	/**
	 * curEditClass is assigned after the maps are filled. This is harmless because handlers read
	 * it only when they are invoked.
	 */
	public OrgStaffFormOperationHelper(HRDataBaseEdit orgStaffMainEdit, IFormView view, IDataModel model,
			IPageCache pageCache) {
		this(view, model, pageCache);
		this.curEditClass = orgStaffMainEdit;
	}

	/**
	 * Maps the key of a dimension tab to the field prefix of its entry. For example, "tabpage_job"
	 * gives "d", and copyMultiDiDetail appends "entryentity" to get "dentryentity".
	 */
	private static final Map<String, String> tabNameVsPrefixMap = Maps.newHashMapWithExpectedSize(16);

	/**
	 * key为操作标识，value为对应的处理方法
	 */
	private Map<String, BiConsumer<BeforeDoOperationEventArgs, CloseCallBack>> beforeOpConsumerMap;
	/**
	 * Handlers run after an operation finishes; each receives the confirm listener, which it can
	 * tag with a callback id before showing a confirmation.
	 */
	private Map<String, BiConsumer<AfterDoOperationEventArgs, ConfirmCallBackListener>> afterOpConsumerMap;

	static {
		tabNameVsPrefixMap.put("tabpage_position", "c");
		tabNameVsPrefixMap.put("tabpage_job", "d");
		tabNameVsPrefixMap.put("tabpage_laborreltype", "e");
	}

	{
		// Instance initializer; it must run before initOpFunctionMap, otherwise the put calls
		// would hit null maps.
		beforeOpConsumerMap = Maps.newHashMapWithExpectedSize(16);
		afterOpConsumerMap = Maps.newHashMapWithExpectedSize(16);
	}

	/**
	 * 初始化操作函数map
	 */
	private void initOpFunctionMap() {
		// 保存前，根据组织编制明细生成行政组织编制分录
		beforeOpConsumerMap.put("save",
				(BiConsumer<BeforeDoOperationEventArgs, CloseCallBack>) this::createDutyInfo);
		// 导入组织编制明细，导入多维编制明细
		beforeOpConsumerMap.put("importuseorgdetail",
				(BiConsumer<BeforeDoOperationEventArgs, CloseCallBack>) this::importUseOrgAndDimension);
		// Both import keys share one handler, so the same required-field checks apply to both
		// imports.
		beforeOpConsumerMap.put("importmuldimendetail",
				(BiConsumer<BeforeDoOperationEventArgs, CloseCallBack>) this::importUseOrgAndDimension);
		// 新增职位，用工关系类型
		beforeOpConsumerMap.put("donothing_newjob",
				(BiConsumer<BeforeDoOperationEventArgs, CloseCallBack>) this::addJob);
		beforeOpConsumerMap.put("donothing_newlaborreltype",
				(BiConsumer<BeforeDoOperationEventArgs, CloseCallBack>) this::addLaborType);

		// 复制组织编制明细
		afterOpConsumerMap.put("copy_useorgdetail",
				(BiConsumer<AfterDoOperationEventArgs, ConfirmCallBackListener>) this::copyUseOrgDetail);
		// 复制多维编制明细
		afterOpConsumerMap.put("copy_muldimendetail",
				(BiConsumer<AfterDoOperationEventArgs, ConfirmCallBackListener>) this::copyMultiDiDetail);
		// 汇总计算
		afterOpConsumerMap.put("donothing_sum",
				(BiConsumer<AfterDoOperationEventArgs, ConfirmCallBackListener>) this::staffNumSum);
		// 保存后，进行同步
		afterOpConsumerMap.put("save",
				(BiConsumer<AfterDoOperationEventArgs, ConfirmCallBackListener>) this::afterStaffSave);

		// 启用/禁用后刷新，启用成功则同步
		afterOpConsumerMap.put("enable",
				(BiConsumer<AfterDoOperationEventArgs, ConfirmCallBackListener>) this::enableAndDisable);
		// Enable and disable share one handler; it reads the operate key itself to decide whether
		// to sync.
		afterOpConsumerMap.put("disable",
				(BiConsumer<AfterDoOperationEventArgs, ConfirmCallBackListener>) this::enableAndDisable);

		// 删除职位，用工关系类型
		afterOpConsumerMap.put("donothing_deletejob",
				(BiConsumer<AfterDoOperationEventArgs, ConfirmCallBackListener>) this::deleteJobOrLaborRelType);
		// Both delete keys share one handler, which picks the job or labor-relation-type entry
		// from the operate key.
		afterOpConsumerMap.put("donothing_deletelaborreltype",
				(BiConsumer<AfterDoOperationEventArgs, ConfirmCallBackListener>) this::deleteJobOrLaborRelType);
	}

	/**
	 * 操作前按操作标识分发处理
	 *
	 * @param beforeDoOperationEventArgs beforeDoOperation方法中args
	 * @param closeCallBack              传递进来弹框closeCallBack
	 */
	public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs, CloseCallBack closeCallBack) {
		// For before-operations, the key comes from the FormOperate source of the event.
		FormOperate formOperate = (FormOperate) beforeDoOperationEventArgs.getSource();
		String operateKey = formOperate.getOperateKey();
		BiConsumer<BeforeDoOperationEventArgs, CloseCallBack> consumer = beforeOpConsumerMap.get(operateKey);
		// Operations with no registered handler pass through untouched and are never cancelled
		// here.
		if (consumer != null) {
			consumer.accept(beforeDoOperationEventArgs, closeCallBack);
		}
	}

	/**
	 * 操作后按操作标识分发处理
	 *
	 * @param afterDoOperationEventArgs 操作后参数
	 * @param callBack                  回调函数
	 */
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs,
			ConfirmCallBackListener callBack) {
		// After-operations read the key straight from the event args.
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		BiConsumer<AfterDoOperationEventArgs, ConfirmCallBackListener> consumer = afterOpConsumerMap
				.get(operateKey);
		if (consumer != null) {
			consumer.accept(afterDoOperationEventArgs, callBack);
		}
	}

	/**
	 * 根据组织编制明细重建行政组织编制分录
	 *
	 * @param beforeDoOperationEventArgs beforeDoOperation中args
	 * @param closeCallBack
	 */
	private void createDutyInfo(BeforeDoOperationEventArgs beforeDoOperationEventArgs, CloseCallBack closeCallBack) {
		// The entry is cleared first so that each save rebuilds it from scratch instead of
		// appending duplicate rows.
		dataModel.deleteEntryData("aentryentity");
		DynamicObjectCollection useOrgInfos = dataModel.getEntryEntity("bentryentity");
		List<StaffEntryParamBO> dutyOrgParamBOs = Lists.newArrayListWithExpectedSize(16);
		// One administrative-organization row is produced per organization detail row.
		for (DynamicObject useOrg : useOrgInfos) {
			Object yearStaffNumWithSubObject = useOrg.get("byearstaffnumwithsub");
			// Rows with an empty yearly total are skipped; a zero total is not null, so it still
			// produces a row.
			if (Objects.isNull(yearStaffNumWithSubObject)) {
				continue;
			}
			StaffProjectBo staffProjectBo = new StaffProjectBo(useOrg.get("bcontrolstrategy"),
					useOrg.get("belasticcontrol"), useOrg.get("belasticcount"),
					useOrg.getDynamicObjectCollection("bstaffdimension"));
			DutyOrgEntryParamBO dutyEntryParamBO = new DutyOrgEntryParamBO("aentryentity", "adutyorg",
					useOrg.getLong("buseorg.id"));
			dutyEntryParamBO.setStaffProjectBo(staffProjectBo);
			// Both the staff count and the distributable count start at the row's yearly total
			// including subordinates. For example, a total of 30 sets both to 30.
			dutyEntryParamBO.setStaffCount(useOrg.getInt("byearstaffnumwithsub"));
			dutyEntryParamBO.setDistributable(useOrg.getInt("byearstaffnumwithsub"));
			dutyEntryParamBO.setStructLongNumber(useOrg.getString("bstructlongnumber"));
			dutyOrgParamBOs.add(dutyEntryParamBO);
		}
		// The cast requires the model to be an AbstractFormDataModel; all collected rows are
		// created in one batch call.
		StaffEntryHelper.batchCreateNewEntryRow((AbstractFormDataModel) dataModel, formView,
				dutyOrgParamBOs);
	}

	/**
	 * 导入组织编制明细和导入多维编制明细
	 */
	private void importUseOrgAndDimension(BeforeDoOperationEventArgs beforeDoOperationEventArgs,
			CloseCallBack closeCallBack) {
		// Collects the labels of the missing header fields; each label ends with a one-character
		// separator.
		StringBuilder errorField = new StringBuilder();
		DynamicObjectCollection useOrgEntryCol = this.formView.getModel().getEntryEntity("bentryentity");
		DynamicObject orgDyn = this.formView.getModel().getDataEntity().getDynamicObject("org");
		Date yearDyn = this.formView.getModel().getDataEntity().getDate("year");
		DynamicObject staffCycleDyn = this.formView.getModel().getDataEntity()
				.getDynamicObject("staffcycle");
		DynamicObject staffProjectDyn = this.formView.getModel().getDataEntity()
				.getDynamicObject("staffproject");
		if (Objects.isNull(orgDyn)) {
			errorField.append(ResManager.loadKDString("组织体系管理组织、", "OrgStaffMainEdit_10",
					"hrmp-haos-formplugin", new Object[0]));
		}
		if (Objects.isNull(yearDyn)) {
			errorField.append(ResManager.loadKDString("编制年份、", "OrgStaffMainEdit_11",
					"hrmp-haos-formplugin", new Object[0]));
		}
		if (Objects.isNull(staffCycleDyn)) {
			errorField.append(ResManager.loadKDString("填报期间、", "OrgStaffMainEdit_12",
					"hrmp-haos-formplugin", new Object[0]));
		}
		if (Objects.isNull(staffProjectDyn)) {
			errorField.append(ResManager.loadKDString("控编规则、", "OrgStaffMainEdit_13",
					"hrmp-haos-formplugin", new Object[0]));
		}
		// substring(0, length - 1) drops the trailing separator of the last label before the
		// labels are placed into the message, and the import is cancelled.
		if (HRStringUtils.isNotEmpty(errorField.toString())) {
			this.formView.showTipNotification(String.format(ResManager.loadKDString("有内容未按要求填写：%s;", "OrgStaffMainEdit_14",
					"hrmp-haos-formplugin", new Object[0]), errorField.toString().substring(0, errorField.length() - 1)));
			beforeDoOperationEventArgs.setCancel(true);
		} else if (CollectionUtils.isEmpty(useOrgEntryCol) && Objects.nonNull(orgDyn)) {
			this.formView.showTipNotification(String.format(ResManager.loadKDString(
					"组织体系管理组织【%s】下，无启用的行政组织，无法导入", "OrgStaffMainEdit_20", "hrmp-haos-formplugin", new Object[0]),
					orgDyn.getString("name")));
			beforeDoOperationEventArgs.setCancel(true);
		} else {
			// Records in the page cache that an import was started, for code that reads the
			// "clickImport" key.
			pageCache.put("clickImport", "true");
		}
	}

	/**
	 * 新增职位
	 */
	private void addJob(BeforeDoOperationEventArgs beforeDoOperationEventArgs, CloseCallBack closeCallBack) {
		DynamicObjectCollection jobInfos = dataModel
				.getEntryEntity("dentryentity");
		// IDs of jobs already in the entry go into a "not in" filter, so the pick list cannot
		// offer the same job twice.
		Set<Long> jobIds = jobInfos.stream().map(job -> job.getLong("djob.id"))
				.collect(Collectors.toSet());
		QFilter filter = new QFilter("id", "not in", jobIds);
		DynamicObject org = (DynamicObject) dataModel.getValue("org");
		// The job list is narrowed further by the base-data filter of the form's organization.
		filter.and(BaseDataHelper.getBaseDataFilter("hbjm_jobhr", org.getLong("id")));
		// The action id lets the close callback tell this pick list apart from the
		// labor-relation-type one.
		closeCallBack.setActionId("newJobCloseActionId");
		StaffFormService.create(formView).showBaseDataForm("hbjm_jobhr", "hbjm_jobtreelistf7", filter,
				closeCallBack);
	}

	/**
	 * 新增用工关系类型
	 */
	private void addLaborType(BeforeDoOperationEventArgs args, CloseCallBack closeCallBack) {
		DynamicObjectCollection laborRelTypeInfos = dataModel
				.getEntryEntity("eentryentity");
		Set<Long> laborRelTypeIds = laborRelTypeInfos.stream()
				.map(job -> job.getLong("elaborreltype.id"))
				.collect(Collectors.toSet());
		QFilter filter = new QFilter("id", "not in", laborRelTypeIds);
		// Besides excluding types already in the entry, only enabled labor relation types are
		// offered.
		filter.and("enable", "=", "1");
		closeCallBack.setActionId("newLaborCloseActionId");
		StaffFormService.create(formView).showBaseDataForm("hbss_laborreltype", "bos_listf7", filter,
				closeCallBack);
	}

	/**
	 * 删除职位、用工关系类型
	 */
	private void deleteJobOrLaborRelType(AfterDoOperationEventArgs afterDoOperationEventArgs,
			ConfirmCallBackListener callBack) {
		FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
		String operateKey = formOperate.getOperateKey();
		// "donothing_deletejob" targets the job entry; every other key reaching this handler
		// targets the labor-relation-type entry.
		String entityName = ("donothing_deletejob".equals(operateKey)) ? "dentryentity"
				: "eentryentity";
		EntryGrid entryGrid = (EntryGrid) formView.getControl(entityName);
		int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
		// With no selected rows, only a tip is shown and no confirmation appears.
		if (selectedRows.length == 0) {
			if ("donothing_deletejob".equals(operateKey)) {
				formView.showTipNotification(ResManager.loadKDString("请勾选需要删除的职位数据", "OrgStaffMainEdit_15",
						"hrmp-haos-formplugin", new Object[0]));
			} else {
				formView.showTipNotification(ResManager.loadKDString("请勾选需要删除的用工关系类型数据", "OrgStaffMainEdit_16",
						"hrmp-haos-formplugin", new Object[0]));
			}
		} else {
			// Nothing is removed here. The callback id passed with the confirmation tells the job
			// case from the labor-type case when the user answers.
			callBack.setCallBackId("donothing_deletejob".equals(operateKey) ? "deleteJobConfirmActionId"
					: "deleteLaborConfirmActionId");
			formView.showConfirm(ResManager.loadKDString("删除多维细分编制后选中的维度不再控编且无法恢复，确定要删除该记录吗?",
					"OrgStaffMainEdit_19", "hrmp-haos-formplugin", new Object[0]),
					MessageBoxOptions.OKCancel, ConfirmTypes.Delete, callBack);
		}
	}

	/**
	 * 复制组织编制明细
	 */
	private void copyUseOrgDetail(AfterDoOperationEventArgs afterDoOperationEventArgs,
			ConfirmCallBackListener callBack) {
		EntryGrid entryGrid = (EntryGrid) formView
				.getControl("bentryentity");
		// Only the selection is checked. The modal copy form is opened without any parameters from
		// this method.
		int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
		if (selectedRows.length == 0) {
			formView.showTipNotification(
					ResManager.loadKDString("请勾选需要复制的组织编制明细数据", "OrgStaffMainEdit_8",
							"hrmp-haos-formplugin", new Object[0]));
		} else {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setFormId("haos_useorgcyclecopy");
			showParameter.setHasRight(true);
			formView.showForm(showParameter);
		}
	}

	/**
	 * 复制多维编制明细
	 */
	private void copyMultiDiDetail(AfterDoOperationEventArgs afterDoOperationEventArgs,
			ConfirmCallBackListener callBack) {
		// The selected tab decides which dimension entry is checked. For example,
		// "tabpage_laborreltype" leads to "eentryentity".
		String tabApName = ((Tab) formView.getControl("tabap")).getCurrentTab();
		String prefix = tabNameVsPrefixMap.get(tabApName);
		EntryGrid entryGridForMul = (EntryGrid) formView
				.getControl(prefix + "entryentity");
		int[] selectedRowsForMul = entryGridForMul.getEntryState().getSelectedRows();
		if (selectedRowsForMul.length == 0) {
			formView.showTipNotification(
					ResManager.loadKDString("请勾选需要复制的维度编制明细数据", "OrgStaffMainEdit_9",
							"hrmp-haos-formplugin", new Object[0]));
		} else {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setFormId("haos_multicyclecopy");
			showParameter.setHasRight(true);
			formView.showForm(showParameter);
		}
	}

	/**
	 * 汇总计算
	 */
	private void staffNumSum(AfterDoOperationEventArgs afterDoOperationEventArgs,
			ConfirmCallBackListener callBack) {
		// Checks run in order: a reporting period must be chosen first, then at least one
		// organization detail row must be selected.
		DynamicObject staffCycle = (DynamicObject) dataModel.getValue("staffcycle");
		if (staffCycle == null) {
			formView.showTipNotification(ResManager.loadKDString("请先选择填报期间后再汇总计算", "OrgStaffMainEdit_0",
					"hrmp-haos-formplugin", new Object[0]));
			return;
		}
		EntryGrid entryGrid = (EntryGrid) formView.getControl("bentryentity");
		int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
		if (selectedRows.length == 0) {
			formView.showTipNotification(
					ResManager.loadKDString("请先选择需要汇总计算的组织编制明细数据", "OrgStaffMainEdit_5",
							"hrmp-haos-formplugin", new Object[0]));
			return;
		}
		// The sum itself is not done here; the confirmation is tagged "sumCalcCallBack" so its
		// answer can be matched to this action.
		callBack.setCallBackId("sumCalcCallBack");
		formView.showConfirm(ResManager.loadKDString("将多维细分编制中的编制数据汇总，写入组织编制明细对应编制周期。将覆盖组织编制表中已有的数据，请确认。",
				"OrgStaffMainEdit_1", "hrmp-haos-formplugin", new Object[0]),
				MessageBoxOptions.OKCancel, callBack);
	}

	/**
	 * 保存完毕后
	 */
	private void afterStaffSave(AfterDoOperationEventArgs afterDoOperationEventArgs,
			ConfirmCallBackListener callBack) {
		// The organization id is read before the success check; it is used only if the save
		// succeeded.
		long orgId = formView.getModel().getDataEntity().getLong("org.id");
		if (!afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			return;
		}
		// A newly added record refreshes the whole view after its first save.
		if (formView.getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
			formView.updateView();
		}
		// After a save the form switches to view mode, and the show parameter is cached so that
		// status persists.
		formView.setStatus(OperationStatus.VIEW);
		formView.cacheFormShowParameter();
		formView.setVisible(Boolean.TRUE, new String[] { "flexpanelap9" });
		String enable = formView.getModel().getDataEntity().getString("enable");
		// Enable value "10" or "0" shows modify and enable; "1" shows modify and disable. Save is
		// hidden in all three cases, and any other value leaves the toolbar unchanged.
		if ("10".equals(enable)) {
			formView.setVisible(Boolean.TRUE, new String[] { "bar_modify", "bar_enable" });
			formView.setVisible(Boolean.FALSE, new String[] { "bar_save", "bar_disable" });
		} else if ("1".equals(enable)) {
			formView.setVisible(Boolean.TRUE, new String[] { "bar_modify", "bar_disable" });
			formView.setVisible(Boolean.FALSE, new String[] { "bar_save", "bar_enable" });
		} else if ("0".equals(enable)) {
			formView.setVisible(Boolean.TRUE, new String[] { "bar_modify", "bar_enable" });
			formView.setVisible(Boolean.FALSE, new String[] { "bar_save", "bar_disable" });
		}
		formView.setFormTitle(new LocaleString(ResManager.loadKDString("编制信息-", "OrgStaffMainEdit_3",
				"hrmp-haos-formplugin", new Object[0]).concat(dataModel.getDataEntity().getString("name"))));
		// The pick-list cache key and the per-organization, per-dimension keys are dropped so they
		// are rebuilt from the saved data.
		pageCache.remove("jobLaborTypeIdPageCacheKey");
		DynamicObjectCollection useOrgEntryCol = formView.getModel().getDataEntity()
				.getDynamicObjectCollection("bentryentity");
		List<Long> useOrgBoIdList = useOrgEntryCol.stream()
				.map(useOrgEntry -> useOrgEntry.getLong("buseorg.boid")).collect(Collectors.toList());
		// Each cache key is the organization boid followed by a dimension id. For example, boid
		// 123 with 1010 gives "1231010".
		List<Long> dimensionIdList = Arrays.asList(1010L, 1020L, 1050L);
		// 清除各组织、各维度的页面缓存
		for (Long useOrgBoId : useOrgBoIdList) {
			for (Long dimensionId : dimensionIdList) {
				pageCache.remove(useOrgBoId + "" + dimensionId);
			}
		}
		// A record whose enable value is "10" is saved without starting a sync.
		if (HRStringUtils.equals(dataModel.getDataEntity().getString("enable"), "10")) {
			return;
		}
		this.synStaffInfo(orgId);
	}

	private void synStaffInfo(long orgId) {
		Date year = this.dataModel.getDataEntity().getDate("year");
		// The sync starts from the first date of the record's staffing year.
		Date firstDateOfYear = OrgDateTimeUtil.getFirstDateOfYear(year);
		// A new task is not dispatched while a sync for the same organization is still running.
		if (this.syncPersonStaffService.isOrgSyncIng(orgId)) {
			return;
		}
		String taskName = ResManager.loadKDString("[批量同步]-员工占编信息", "OrgStaffListPlugin_8",
				"hrmp-haos-formplugin", new Object[0]);
		// When the task form closes, the callback is delivered to curEditClass under the
		// "taskcloseback" action id.
		this.syncPersonStaffService.dispatchSyncSpecialRuleStaffTask(orgId, taskName,
				new CloseCallBack(this.curEditClass, "taskcloseback"),
				this.formView, firstDateOfYear);

	}

	/**
	 * 启用/禁用后操作
	 *
	 * @param afterDoOperationEventArgs afterDoOperation中的args
	 * @param callBack                  回调
	 */
	private void enableAndDisable(AfterDoOperationEventArgs afterDoOperationEventArgs,
			ConfirmCallBackListener callBack) {
		// The view switches to view mode and is refreshed after both enable and disable, whether
		// or not the operation succeeded.
		this.formView.setStatus(OperationStatus.VIEW);
		this.formView.updateView();
		this.formView.invokeOperation("refresh");
		// Only a successful enable starts the sync; disable never does.
		if (afterDoOperationEventArgs.getOperateKey().equals("enable")
				&& afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			long orgId = this.formView.getModel().getDataEntity().getLong("org.id");
			this.synStaffInfo(orgId);
		}
	}
}
