/*
 * Validates a staffing plan document entry by entry. Each problem is collected as a CalibratorBean
 * built with false rather than thrown, so the caller gets every message at once. valid walks each
 * organisation entry of bentryentity and first checks the use organisation, skipping the rest of
 * that entry on the first failure. It then compares the with-subordinates count against this
 * entry's own count and requires elastic mode and quota where strategy 3 is chosen. Next it checks
 * that position, job and labour sub-entry counts do not exceed the organisation's yearly or
 * monthly count, and repeats the elastic check on each sub-entry row. The three month-sum maps and
 * the set of seen organisation ids are created once per call and shared across entries.
 */
package kd.hr.haos.business.service.staff.valid.calibrator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.haos.business.service.projectgroup.bean.CalibratorBean;
import kd.hr.haos.business.service.staff.helper.StaffEntryHelperEnum;
import kd.hr.haos.business.service.staff.service.StaffCommonService;
import kd.hr.haos.business.service.staff.service.StaffEntryHelper;
import kd.hr.haos.business.service.staff.valid.core.OrgStaffValidContext;
import kd.hr.haos.business.service.staff.valid.core.OrgStaffValidService;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Implementing OrgStaffConstants brings constants such as STAFF_CYCLE_MONTH into scope
 * unqualified.
 */
public class StaffElasticCountValidator implements OrgStaffValidService, OrgStaffConstants {

	/**
	 * Keys of the yearly count on the organisation entry (b) and on the position (c), job (d) and
	 * labour (e) sub-entries; the letter matches the prefix passed to
	 * validateEntryControlStrategy.
	 */
	private static final String BYEARSTAFF = "byearstaff";
	private static final String CYEARSTAFF = "cyearstaff";
	private static final String DYEARSTAFF = "dyearstaff";
	private static final String EYEARSTAFF = "eyearstaff";

	/**
	 * Monthly keys take the month number 1 to 12 as a suffix, e.g. cmonthstaff3 is a position
	 * row's count for month 3.
	 */
	private static final String CMONTHSTAFF = "cmonthstaff";
	private static final String DMONTHSTAFF = "dmonthstaff";
	private static final String EMONTHSTAFF = "emonthstaff";
	private static final String BMONTHSTAFF = "bmonthstaff";

	@Override
	public List<CalibratorBean> valid(OrgStaffValidContext context) {
		DynamicObject targetObject = context.getTargetObject();
		// Passed to validateStaffNumWithSub, where it decides between the monthly peak and the
		// yearly count.
		long staffCycleId = targetObject.getLong("staffcycle.id");
		List<CalibratorBean> result = new ArrayList<>();
		// Raw maps shared by all entries; on a monthly cycle validateCount clears and refills them
		// per entry, so totals from one organisation never carry over to the next.
		Map pMonthCountMap = new HashMap(16);
		Map jMonthCountMap = new HashMap(16);
		Map lMonthCountMap = new HashMap(16);
		DynamicObjectCollection orgDetailCollection = targetObject.getDynamicObjectCollection("bentryentity");
		// Remembers organisation ids already accepted so validateUseOrg can reject a later entry
		// for the same organisation.
		Set<Long> useOrgIds = new HashSet<>(orgDetailCollection.size());
		// Fetched once per call rather than per entry; a null result turns the permission check in
		// validateUseOrg off.
		AuthorizedOrgResult permResult = StaffCommonService.getOrgAuth();
		for (DynamicObject orgDetail : orgDetailCollection) {
			DynamicObjectCollection positionCollection = orgDetail.getDynamicObjectCollection("centryentity");
			DynamicObjectCollection jobCollection = orgDetail.getDynamicObjectCollection("dentryentity");
			DynamicObjectCollection laborCollection = orgDetail.getDynamicObjectCollection("eentryentity");
			DynamicObject useOrg = orgDetail.getDynamicObject("buseorg");
			// Any organisation failure skips all later checks for this entry, which also keeps the
			// code below from reading a null useOrg.
			if (validateUseOrg(result, useOrgIds, permResult, useOrg)) {
				continue;
			}
			validateStaffNumWithSub(result, orgDetail, staffCycleId);
			DynamicObject staffProject = targetObject.getDynamicObject("staffproject");
			// Runs only when a staff project is set: strategy 3 with elastic mode 0 or an empty
			// quota is rejected.
			if (staffProject != null && "3".equals(orgDetail.getString("bcontrolstrategy")) // 弹性控编
					&& (orgDetail.getInt("belasticcontrol") == 0 || orgDetail.get("belasticcount") == null)) { // 弹性方式、弹性额度不能为空
				String message = ResManager.loadKDString("%s的控编方式为弹性控编时，弹性方式、弹性额度不能为空", "StaffElasticCountValidator_1",
						"hrmp-haos-business", new Object[] { useOrg.getString("name") });
				result.add(new CalibratorBean(message, false));
			}
			// 校验编制总数各个编制数之和
			validateCount(targetObject, result, pMonthCountMap, jMonthCountMap, lMonthCountMap, orgDetail,
					positionCollection, jobCollection, laborCollection);

			// 控编的弹性控编需要必填
			validateControlStrategySpring(useOrg, result, positionCollection, jobCollection, laborCollection);
		}
		// An empty list means every entry passed all checks.
		return result;
	}

	/**
	 * 校验编制项目维度
	 * 
	 * @param result
	 * @param orgDetail
	 * @param useOrg
	 * @param staffProject
	 */
	private void validateStaffDimension(List<CalibratorBean> result, DynamicObject orgDetail, DynamicObject useOrg,
			DynamicObject staffProject) {
		// Only when the project enforces one dimension set: the two id sets must be equal, tested
		// by removing each from a copy of the other. E.g. project {1,2} and entry {2,3} leave {1}
		// and {3}, so a message is added; order and repeated ids make no difference.
		if (staffProject.getBoolean("unitystaffdimension")) {// 统一的编制维度
			// 比较编制项目编制维度f7字段和编制分录的使用组织员工编制维度
			Set<Long> staffDimensionIds = staffProject.getDynamicObjectCollection("staffdimension").stream()
					.map(dyn -> dyn.getLong("fbasedataid_id")).collect(Collectors.toSet());
			Set<Long> useOrgDimensionIds = orgDetail.getDynamicObjectCollection("bstaffdimension").stream()
					.map(dyn -> dyn.getLong("fbasedataid_id")).collect(Collectors.toSet());
			Set<Long> tempStaffDimensionIds = new HashSet<>(staffDimensionIds);
			Set<Long> tempUseOrgDimensionIds = new HashSet<>(useOrgDimensionIds);
			tempStaffDimensionIds.removeAll(useOrgDimensionIds);
			tempUseOrgDimensionIds.removeAll(staffDimensionIds);
			if (tempStaffDimensionIds.size() != 0 || tempUseOrgDimensionIds.size() != 0) {
				String message = ResManager.loadKDString("%s的编制维度需与控制规则保持一致", "StaffElasticCountValidator_0",
						"hrmp-haos-business", new Object[] { useOrg.getString("name") });
				result.add(new CalibratorBean(message, false));
			}
		}
	}

	/**
	 * 控编的弹性控编需要必填
	 * 
	 * @param useOrgDyn
	 * @param result
	 * @param positionCollection
	 * @param jobCollection
	 * @param laborCollection
	 */
	private void validateControlStrategySpring(DynamicObject useOrgDyn, List<CalibratorBean> result,
			DynamicObjectCollection positionCollection, DynamicObjectCollection jobCollection,
			DynamicObjectCollection laborCollection) {
		// 岗位多维
		validateEntryControlStrategy(useOrgDyn, result, "c", positionCollection);
		// 职位多维
		validateEntryControlStrategy(useOrgDyn, result, "d", jobCollection);
		// 用工多维
		validateEntryControlStrategy(useOrgDyn, result, "e", laborCollection);
	}

	/**
	 * Shared by all three sub-entry kinds: prefix c, d or e selects the field names, e.g.
	 * ccontrolstrategy, celasticcontrol and celasticcount for positions. Each offending row adds
	 * one message, and the row's name is read from the field formed by the prefix plus the key
	 * field StaffEntryHelperEnum gives for that prefix.
	 */
	private void validateEntryControlStrategy(DynamicObject useOrgDyn, List<CalibratorBean> result, String prefix,
			DynamicObjectCollection positionCollection) {
		for (DynamicObject positionDyn : positionCollection) {
			if ("3".equals(positionDyn.getString(prefix + "controlstrategy")) // 弹性控编
					&& (positionDyn.getInt(prefix + "elasticcontrol") == 0
							|| positionDyn.get(prefix + "elasticcount") == null)) {
				String keyField = StaffEntryHelperEnum.getKeyFieldByPrefix(prefix);
				// Locale.ROOT keeps String.format from applying locale rules while filling the
				// positional placeholders with organisation name, entry-kind label and row name.
				String message = String.format(Locale.ROOT,
						ResManager.loadKDString("[%1$s]下的%2$s[%3$s]的控编方式为弹性控编时，弹性方式、弹性额度不能为空",
								"StaffElasticCountValidator_16", "hrmp-haos-business", new Object[0]),
						useOrgDyn.getString("name"), StaffEntryHelperEnum.getKeyFieldLocaleByPrefix(prefix),
						positionDyn.getDynamicObject(prefix + keyField).getString("name"));
				result.add(new CalibratorBean(message, false));
			}
		}
	}

	/**
	 * 校验含下级年初编制数和编制具体分录中使用组织的年初编制数之和
	 * 
	 * @param result
	 * @param orgDetail
	 * @param staffCycleId
	 */
	private void validateStaffNumWithSub(List<CalibratorBean> result, DynamicObject orgDetail, Long staffCycleId) {
		// 含下级编制未录入时值为null，不校验
		DynamicProperty yearStaffNumProp = orgDetail.getDynamicObjectType().getProperty("byearstaffnumwithsub");
		// Reads the raw stored value so that a field never entered (null) skips the whole check
		// instead of acting as a limit.
		Object yearStaffNumValue = orgDetail.getDataStorage().getLocalValue(yearStaffNumProp);
		if (Objects.isNull(yearStaffNumValue)) {
			return;
		}
		int yearStaffNumWithSub = orgDetail.getInt("byearstaffnumwithsub");
		// Total already held by subordinate organisations; an empty value counts as 0.
		Integer staffNumWithSub = 0;
		Object staffNumWithSubObject = orgDetail.get("bstaffnumwithsub");
		if (Objects.nonNull(staffNumWithSubObject)) {
			staffNumWithSub = (Integer) staffNumWithSubObject;
		}
		int curStaff = 0;
		// Monthly cycle: this entry's own demand is its peak month, and an empty month falls back
		// to StaffEntryHelper.getDimMaxValue for that month's key. E.g. months holding 5, 8 and 6
		// give curStaff 8.
		if (STAFF_CYCLE_MONTH.equals(staffCycleId)) {
			for (int i = 1; i <= 12; i++) {
				Object monthStaffObject = orgDetail.get(BMONTHSTAFF + i);
				int monthStaff;
				if (Objects.isNull(monthStaffObject)) {
					monthStaff = StaffEntryHelper.getDimMaxValue(orgDetail, staffCycleId, "monthstaff" + i);
				} else {
					monthStaff = (Integer) monthStaffObject;
				}
				if (monthStaff > curStaff) {
					curStaff = monthStaff;
				}
			}
		} else {
			// Other cycles use the yearly count, or the dimension maximum when it is empty.
			Object yearStaffObject = orgDetail.get(BYEARSTAFF);
			if (Objects.nonNull(yearStaffObject)) {
				curStaff = orgDetail.getInt(BYEARSTAFF);
			} else {
				curStaff = StaffEntryHelper.getDimMaxValue(orgDetail, staffCycleId, "");
			}
		}
		// E.g. with-subordinates 20, subordinates 15 and own count 8: 23 > 20, so the message
		// reports 20 against 23; a sum equal to the limit passes.
		if (staffNumWithSub + curStaff > yearStaffNumWithSub) {
			String useOrgName = orgDetail.getString("buseorg.name");
			String message = ResManager.loadKDString("{0}含下级编制（{1}）不能小于下级组织编制数之和（{2}）",
					"StaffElasticCountValidator_2", "hrmp-haos-business",
					new Object[] { useOrgName, yearStaffNumWithSub, staffNumWithSub + curStaff });
			result.add(new CalibratorBean(message, false));
		}

	}

	/**
	 * 校验使用组织
	 * 
	 * @param result
	 * @param useOrgIds
	 * @param permResult
	 * @param useOrg
	 * @return
	 */
	private boolean validateUseOrg(List<CalibratorBean> result, Set<Long> useOrgIds, AuthorizedOrgResult permResult,
			DynamicObject useOrg) {
		// Checks run in this order and the first failure returns true, so an entry gets at most
		// one organisation message.
		if (useOrg == null) {
			String message = ResManager.loadKDString("使用组织不能为空", "StaffElasticCountValidator_3", "hrmp-haos-business",
					new Object[0]);
			result.add(new CalibratorBean(message, false));
			return true;
		}
		// Skipped when no permission result exists or the user holds all organisations.
		if (permResult != null && !permResult.isHasAllOrgPerm()
				&& !permResult.getHasPermOrgs().contains(useOrg.getLong("id"))) {
			String message = ResManager.loadKDString("使用组织%s不在用户权限范围内，请修改", "StaffElasticCountValidator_4",
					"hrmp-haos-business", new Object[] { useOrg.getString("name") });
			result.add(new CalibratorBean(message, false));
			return true;
		}
		// Set.add returns false for an id seen in an earlier entry, so the first entry passes and
		// later ones fail; ids rejected above for permission are never added.
		if (!useOrgIds.add(useOrg.getLong("id"))) {
			String message = ResManager.loadKDString("%s的组织在分录中已存在，请修改", "StaffElasticCountValidator_5",
					"hrmp-haos-business", new Object[] { useOrg.getString("name") });
			result.add(new CalibratorBean(message, false));
			return true;
		}
		// Only an enable value of "1" passes; null or any other value is treated as disabled.
		if (!"1".equals(useOrg.getString("enable"))) {
			String message = ResManager.loadKDString("%s的组织已停用，请修改", "StaffElasticCountValidator_6",
					"hrmp-haos-business", new Object[] { useOrg.getString("name") });
			result.add(new CalibratorBean(message, false));
			return true;
		}
		return false;
	}

	/**
	 * 校验编制多维分录中控制方式、弹性方式、弹性额度是否与控制规则一致
	 * 
	 * @param result
	 * @param orgDetail
	 * @param positionCollection
	 * @param jobCollection
	 * @param useOrg
	 * @param staffProject
	 */
	private void validateStrategyControlCount( // NOSONAR
			List<CalibratorBean> result, DynamicObject orgDetail, DynamicObjectCollection positionCollection,
			DynamicObjectCollection jobCollection, DynamicObject useOrg, DynamicObject staffProject) {

		// Applies only when the project enforces one control mode: the organisation entry and
		// every position and job row must match its strategy, elastic mode and quota exactly.
		// Strategy and mode are compared as strings, quota as int.
		if (staffProject.getBoolean("unitycontrolmode")) {
			if ((!HRStringUtils.equals(staffProject.getString("controlstrategy"), // 校验组织分录控制策略、弹性控编
					orgDetail.getString("bcontrolstrategy")))
					|| !HRStringUtils.equals(staffProject.getString("elasticcontrol"),
							orgDetail.getString("belasticcontrol"))
					|| staffProject.getInt("elasticcount") != orgDetail.getInt("belasticcount")) {
				String message = ResManager.loadKDString("%s的控编方式/弹性方式/弹性额度需与控制规则保持一致",
						"StaffElasticCountValidator_7", "hrmp-haos-business", new Object[] { useOrg.getString("name") });
				result.add(new CalibratorBean(message, false));
			}
			for (DynamicObject positionEntry : positionCollection) { // 校验岗位分录控制策略、弹性控编
				// A row without a position still gets a message, with an empty name.
				DynamicObject position = positionEntry.getDynamicObject("cdutyworkrole");
				if ((!HRStringUtils.equals(staffProject.getString("controlstrategy"),
						positionEntry.getString("ccontrolstrategy")))
						|| !HRStringUtils.equals(staffProject.getString("elasticcontrol"),
								positionEntry.getString("celasticcontrol"))
						|| staffProject.getInt("elasticcount") != positionEntry.getInt("celasticcount")) {
					String message = ResManager.loadKDString("岗位分录：%s的控编方式/弹性方式/弹性额度需与控制规则保持一致",
							"StaffElasticCountValidator_8", "hrmp-haos-business",
							new Object[] { position == null ? "" : position.getString("name") });
					result.add(new CalibratorBean(message, false));
				}
			}
			for (DynamicObject jobEntry : jobCollection) { // 校验职位分录控制策略、弹性控编
				// A row without a job still gets a message, with an empty name.
				DynamicObject job = jobEntry.getDynamicObject("djob");
				if ((!HRStringUtils.equals(staffProject.getString("controlstrategy"),
						jobEntry.getString("dcontrolstrategy")))
						|| !HRStringUtils.equals(staffProject.getString("elasticcontrol"),
								jobEntry.getString("delasticcontrol"))
						|| staffProject.getInt("elasticcount") != jobEntry.getInt("delasticcount")) {
					String message = ResManager.loadKDString("职位分录：%s的控编方式/弹性方式/弹性额度需与控制规则保持一致",
							"StaffElasticCountValidator_9", "hrmp-haos-business",
							new Object[] { job == null ? "" : job.getString("name") });
					result.add(new CalibratorBean(message, false));
				}
			}
		}

	}

	/**
	 * 校验按月多维编制控编中编制具体分录中使用组织的年/月初编制数应大于等于编制多维分录中的编制总数
	 * 
	 * @param targetObject
	 * @param result
	 * @param pMonthCountMap
	 * @param jMonthCountMap
	 * @param lMonthCountMap
	 * @param orgDetail
	 * @param positionCollection
	 * @param jobCollection
	 * @param laborCollection
	 */
	@SuppressWarnings("unchecked")
	private void validateCount(DynamicObject targetObject, List<CalibratorBean> result, Map pMonthCountMap,
			Map jMonthCountMap, Map lMonthCountMap, DynamicObject orgDetail,
			DynamicObjectCollection positionCollection, DynamicObjectCollection jobCollection,
			DynamicObjectCollection laborCollection) {

		boolean useOrgStaffNumNotNullFlagForC; // useOrgStaffNumNotNull 编制具体分录使用组织的年初编制数是否不为空
		boolean useOrgStaffNumNotNullFlagForD;
		boolean useOrgStaffNumNotNullFlagForE;

		DynamicObject staffCycle = targetObject.getDynamicObject("staffcycle");
		// Year cycle: each kind's yearly counts are summed over rows, skipping empty cells, and
		// compared with the organisation's yearly count; an empty organisation count skips all
		// three checks. E.g. organisation 10 with positions 4 and 7 sums to 11, which is an error;
		// 4 and 6 pass.
		if (staffCycle != null && "1020_S".equals(staffCycle.get("number"))) { // 编制周期为年时校验：当编制具体分录的年初编制数不为空时，编制数不能小于岗、职、工各自编制维度明细各个编制数之和
			int positionCount = positionCollection.stream().filter(position -> Objects.nonNull(position.get(CYEARSTAFF)))
					.mapToInt(position -> position.getInt(CYEARSTAFF)).sum();
			Object yearStaffObject = orgDetail.get(BYEARSTAFF);
			useOrgStaffNumNotNullFlagForC = Objects.nonNull(yearStaffObject)
					&& orgDetail.getInt(BYEARSTAFF) < positionCount;
			if (useOrgStaffNumNotNullFlagForC) {
				String message = ResManager.loadKDString("{0}在{1}年,岗位多维细分编制数不能大于组织编制数，请修改",
						"StaffElasticCountValidator_10", "hrmp-haos-business",
						new Object[] { orgDetail.getDynamicObject("buseorg").getString("name"),
								String.valueOf(HRDateTimeUtils.getYear(targetObject.getDate("year"))) });
				result.add(new CalibratorBean(message, false));
			}

			// Job rows are summed and compared against the same organisation yearly count.
			int jobCount = jobCollection.stream().filter(job -> Objects.nonNull(job.get(DYEARSTAFF)))
					.mapToInt(job -> job.getInt(DYEARSTAFF)).sum();
			useOrgStaffNumNotNullFlagForD = Objects.nonNull(yearStaffObject)
					&& orgDetail.getInt(BYEARSTAFF) < jobCount;
			if (useOrgStaffNumNotNullFlagForD) {
				String message = ResManager.loadKDString("{0}在{1}年,职位多维细分编制数不能大于组织编制数，请修改",
						"StaffElasticCountValidator_11", "hrmp-haos-business",
						new Object[] { orgDetail.getDynamicObject("buseorg").getString("name"),
								String.valueOf(HRDateTimeUtils.getYear(targetObject.getDate("year"))) });
				result.add(new CalibratorBean(message, false));
			}

			// Labour rows follow the same rule, each kind checked on its own rather than combined.
			int laborCount = laborCollection.stream().filter(labor -> Objects.nonNull(labor.get(EYEARSTAFF)))
					.mapToInt(labor -> labor.getInt(EYEARSTAFF)).sum();
			useOrgStaffNumNotNullFlagForE = Objects.nonNull(yearStaffObject)
					&& orgDetail.getInt(BYEARSTAFF) < laborCount;
			if (useOrgStaffNumNotNullFlagForE) {
				String message = ResManager.loadKDString("{0}在{1}年,用工关系类型多维细分编制数不能大于组织编制数，请修改",
						"StaffElasticCountValidator_12", "hrmp-haos-business",
						new Object[] { orgDetail.getDynamicObject("buseorg").getString("name"),
								String.valueOf(HRDateTimeUtils.getYear(targetObject.getDate("year"))) });
				result.add(new CalibratorBean(message, false));
			}

		} else if (staffCycle != null && "1010_S".equals(staffCycle.get("number"))) { // 编制周期为月时校验：当编制具体分录的月初编制数不为空时，月初编制数不能小于岗、职、工各自编制维度明细各个编制数之和
			// Drops totals from the previous entry, then the loop below seeds all twelve keys with
			// 0 so the Integer casts later never meet null.
			pMonthCountMap.clear();
			jMonthCountMap.clear();
			lMonthCountMap.clear();

			for (int i = 1; i <= 12; i++) { // 岗、职、工多维编制维度1-12月各个编制数之和初始化为0
				pMonthCountMap.put(CMONTHSTAFF + String.valueOf(i), 0);
				jMonthCountMap.put(DMONTHSTAFF + String.valueOf(i), 0);
				lMonthCountMap.put(EMONTHSTAFF + String.valueOf(i), 0);
			}
			// Adds each position row's month count into its month slot; an empty cell leaves that
			// slot's total unchanged.
			for (DynamicObject position : positionCollection) {
				for (int i = 1; i <= 12; i++) {
					String iStr = String.valueOf(i);
					Object monthStaffObject = position.get(CMONTHSTAFF + iStr);
					if (Objects.nonNull(monthStaffObject)) {
						pMonthCountMap.put(CMONTHSTAFF + iStr,
								(Integer) pMonthCountMap.get(CMONTHSTAFF + iStr) + position.getInt(CMONTHSTAFF + iStr));
					} else {
						pMonthCountMap.put(CMONTHSTAFF + iStr,
								pMonthCountMap.get(CMONTHSTAFF + iStr));
					}

				}
			}
			// Compared month by month: a month whose organisation count is empty is skipped, and
			// each failing month adds its own message, so one entry can add up to twelve.
			for (int i = 1; i <= 12; i++) {
				String iStr = String.valueOf(i);
				Object bMonthStaffObject = orgDetail.get(BMONTHSTAFF + iStr);
				Boolean useOrgMonthStaffNotNullFlag = Objects.nonNull(bMonthStaffObject)
						&& orgDetail.getInt(BMONTHSTAFF + iStr) < (Integer) pMonthCountMap.get(CMONTHSTAFF + iStr);
				if (useOrgMonthStaffNotNullFlag) {
					String message = ResManager.loadKDString("{0}在{1}月,岗位多维细分编制数不能大于组织编制数，请修改",
							"StaffElasticCountValidator_13", "hrmp-haos-business",
							new Object[] { orgDetail.getDynamicObject("buseorg").getString("name"), iStr });
					result.add(new CalibratorBean(message, false));
				}
			}

			// Job month totals are built the same way in their own map.
			for (DynamicObject job : jobCollection) {
				for (int i = 1; i <= 12; i++) {
					String iStr = String.valueOf(i);
					Object monthStaffObject = job.get(DMONTHSTAFF + iStr);
					if (Objects.nonNull(monthStaffObject)) {
						jMonthCountMap.put(DMONTHSTAFF + iStr,
								(Integer) jMonthCountMap.get(DMONTHSTAFF + iStr) + job.getInt(DMONTHSTAFF + iStr));
					} else {
						jMonthCountMap.put(DMONTHSTAFF + iStr, jMonthCountMap.get(DMONTHSTAFF + iStr));
					}
				}
			}

			// Same per-month comparison, now against job totals.
			for (int i = 1; i <= 12; i++) {
				String iStr = String.valueOf(i);
				Object bMonthStaffObject = orgDetail.get(BMONTHSTAFF + iStr);
				Boolean useOrgMonthStaffNotNullFlag = Objects.nonNull(bMonthStaffObject)
						&& orgDetail.getInt(BMONTHSTAFF + iStr) < (Integer) jMonthCountMap.get(DMONTHSTAFF + iStr);
				if (useOrgMonthStaffNotNullFlag) {
					String message = ResManager.loadKDString("{0}在{1}月,职位多维细分编制数不能大于组织编制数，请修改",
							"StaffElasticCountValidator_14", "hrmp-haos-business",
							new Object[] { orgDetail.getDynamicObject("buseorg").getString("name"), iStr });
					result.add(new CalibratorBean(message, false));
				}
			}

			// Labour month totals are built the same way in their own map.
			for (DynamicObject labor : laborCollection) {
				for (int i = 1; i <= 12; i++) {
					String iStr = String.valueOf(i);
					Object monthStaffObject = labor.get(EMONTHSTAFF + iStr);
					if (Objects.nonNull(monthStaffObject)) {
						lMonthCountMap.put(EMONTHSTAFF + iStr,
								(Integer) lMonthCountMap.get(EMONTHSTAFF + iStr) + labor.getInt(EMONTHSTAFF + iStr));
					} else {
						lMonthCountMap.put(EMONTHSTAFF + iStr, lMonthCountMap.get(EMONTHSTAFF + iStr));
					}
				}
			}

			// Same per-month comparison, now against labour totals.
			for (int i = 1; i <= 12; i++) {
				String iStr = String.valueOf(i);
				Object bMonthStaffObject = orgDetail.get(BMONTHSTAFF + iStr);
				Boolean useOrgMonthStaffNotNullFlag = Objects.nonNull(bMonthStaffObject)
						&& orgDetail.getInt(BMONTHSTAFF + iStr) < (Integer) lMonthCountMap.get(EMONTHSTAFF + iStr);
				if (useOrgMonthStaffNotNullFlag) {
					String message = ResManager.loadKDString("{0}在{1}月,用工关系类型多维细分编制数不能大于组织编制数，请修改",
							"StaffElasticCountValidator_15", "hrmp-haos-business",
							new Object[] { orgDetail.getDynamicObject("buseorg").getString("name"), iStr });
					result.add(new CalibratorBean(message, false));
				}
			}
		}
	}

}
