/*
 * Checks new role entries before the save. The entries are converted with the same
 * getCustRoleTargetData used after the save, and the number and org team values are collected from
 * the converted records. Two queries then read the enable flag of each current org team and the
 * current custom roles that match those numbers and org teams. An entry is rejected when its
 * number and org team already exist, when the pair repeats within the batch, or when its org team
 * is not enabled.
 */
package kd.hr.haos.opplugin.web.customrole;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.CommonRepository;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.haos.business.domain.repository.custroleemp.CustRoleEmpRepository;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 新增页面保存校验
 */
public class AddHasRoleValid extends HRDataBaseValidator {

	private static final String selProp = "number, name, orgteam.id";

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = getDataEntities();
		if (Objects.isNull(dataEntities) || dataEntities.length == 0) {
			return;
		}

		// The numbers and org team ids come from the converted records, while the loop below reads
		// them straight from the entities.
		List<DynamicObject> targetDys = CustRoleEmpRepository.getInstance()
				.getCustRoleTargetData(Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity)
						.toArray(DynamicObject[]::new));

		Set<String> nums = new HashSet<>(dataEntities.length);
		Set<Long> orgTeamIds = new HashSet<>(dataEntities.length);
		for (DynamicObject dy : targetDys) {
			nums.add(dy.getString("number"));
			orgTeamIds.add(dy.getLong("orgteam"));
		}
		// The two filters are ANDed separately, so the query can match a number from one entry
		// with an org team from another. The exact number|orgteam key below narrows each match
		// back to one pair.
		QFilter orgTeamFilter = new QFilter("orgteam", "in", orgTeamIds);
		QFilter numFilter = new QFilter("number", "in", nums);
		// 查询组织团队状态
		DynamicObject[] orgs = CommonRepository.queryDynamicObjects("haos_cusadminorgteam", "enable",
				new QFilter[] { new QFilter("id", "in", orgTeamIds).and(QFilterHelper.createValidHisCurrentDataFilter()) });
		// If the query returns null, the map stays null and the enable check below is skipped.
		Map<Long, String> orgStatusMap = null;
		if (orgs != null) {
			orgStatusMap = Stream.of(orgs)
					.collect(Collectors.toMap(val -> val.getLong("id"), val -> val.getString("enable")));
		}

		// 查询已存在的数据
		DynamicObject[] numOrgteamDys = CommonRepository.queryDynamicObjects("haos_customorole", "number, name, orgteam.id",
				new QFilter[] {
						numFilter.and(orgTeamFilter).and(QFilterHelper.createValidHisCurrentDataFilter()) });
		// The merge keeps the last row for a repeated number and org team instead of throwing from toMap.
		Map<String, DynamicObject> numDyMap = Arrays.stream(numOrgteamDys)
				.collect(Collectors.toMap(dy -> dy.getString("number") + "|" + dy.getLong("orgteam.id"), dy -> dy,
						(oldval, newVal) -> newVal));
		// Set.add returns false the second time a key appears. For example, with two entries keyed
		// "R01|100", the first passes this check and the second is flagged.
		Set<String> batchKeys = new HashSet<>(dataEntities.length);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject dy = dataEntity.getDataEntity();
			String number = dy.getString("number");
			String key = number + "|" + dy.getLong("orgteam");
			// 判断编码，组织团队是否重复
			if (numDyMap.get(key) != null || !batchKeys.add(key)) {
				String errorMsg = ResManager.loadKDString("存在编码、组织相同的数据，保存失败。", "AddHasRoleValid_0", "hrmp-haos-opplugin", new Object[0]);
				this.addErrorMessage(dataEntity, errorMsg);
			}

			// An org team missing from the current-data query gives null, and null is not "1", so
			// that entry is reported as a disabled org team.
			if (orgStatusMap != null && !"1".equals(orgStatusMap.get(dy.getLong("orgteam")))) {
				String errorMsg = ResManager.loadKDString("禁用组织不能添加新角色，保存失败。", "AddHasRoleValid_2", "hrmp-haos-opplugin", new Object[0]);
				this.addErrorMessage(dataEntity, errorMsg);
			}
		}
	}

}
