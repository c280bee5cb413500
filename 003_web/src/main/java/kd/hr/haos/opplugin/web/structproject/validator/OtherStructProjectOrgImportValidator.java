/*
 * Validates imported administrative-organization detail rows for one structure project, adding
 * fatal error messages to rows instead of stopping at the first failure. validate first gathers
 * ids, parent ids and virtual-row numbers from every row. It then batches the lookups: existing
 * details, current structure membership in the project, org enable states, in-transit change bills
 * and the user's permitted org lists. One pass over the rows runs the checks against those
 * preloaded sets, and only the cycle check queries per row. The project object given to the
 * constructor supplies the id, root, virtual-org flag and permission context, and stored virtual
 * flags are written back onto rows.
 */
package kd.hr.haos.opplugin.web.structproject.validator;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.haos.business.servicehelper.SystemParamHelper;
import kd.hr.haos.business.util.HAOSPermUtils;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.haos.business.util.PatternUtil;
import kd.hr.haos.common.constants.MultiLangEnum;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.QueryEntityServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @desc 其他方案导入组织验证
 */
public class OtherStructProjectOrgImportValidator extends AbstractValidator {

    /**
     * Project being imported into; validate and its helpers read its id, rootorg,
     * isincludevirtualorg, org, creator, enable and name, so it must be non-null before validate
     * runs.
     */
    private DynamicObject structProjectDy;

    public OtherStructProjectOrgImportValidator(DynamicObject structProjectDy) {
        this.structProjectDy = structProjectDy;
    }

    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Holds the organization-system management orgs the user may use; it is consulted only for
        // virtual rows that name an org.
        HasPermOrgResult permOrg = OrgPermHelper.getHRPermOrg();
        long structProjectId = this.structProjectDy.getLong("id");
        long rootOrgId = this.structProjectDy.getLong("rootorg.id");
        boolean isIncludeVirtualOrg = this.structProjectDy.getBoolean("isincludevirtualorg");
        // An empty Optional means no restriction; a present list, even an empty one, limits the
        // row and parent permission checks below to its ids.
        Optional<List<Long>> structProjectPermOrgOpt = getPermOrgResultWithSub();

        // Permission list used for the admin org check on non-virtual rows, fetched with the fixed
        // project id 1010; here too an empty Optional means no restriction.
        Optional<List<Long>> adminOrgPermOrgOpt = getPermAdminOrg(1010L);

        // The sets are sized to the row count; duplicates across rows collapse, so each id or
        // number is queried once.
        Set<Long> pkIdSet = Sets.newHashSetWithExpectedSize(dataEntities.length);
        Set<Long> parentIdSet = Sets.newHashSetWithExpectedSize(dataEntities.length);
        Set<String> numberSet = Sets.newHashSetWithExpectedSize(dataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            pkIdSet.add(dataEntity.getLong("id"));
            parentIdSet.add(dataEntity.getLong("parentorg.id"));
            // Only virtual rows contribute numbers, because the in-transit bill check later
            // applies only to new virtual orgs.
            if (dataEntity.getBoolean("isvirtualorg")) {
                numberSet.add(dataEntity.getString("number"));
            }
        }

        // 查询编码所在的在途组织调整单据
        Map<String, String> inTransitBillMap = queryBillOrg(numberSet);
        // Fetches existing details for the imported ids; the filter keeps details with datastatus
        // 1 or flagged virtual, so any other detail counts as not existing.
        DynamicObject[] orgDetailResult = this.queryExistOrgId("isvirtualorg,org.id", pkIdSet);
        // Parent ids go through the same detail filter, so a parent must exist as a detail before
        // its structure membership is checked.
        DynamicObject[] parentIdsResult = this.queryExistOrgId("id", parentIdSet);
        Map<Long, Boolean> virtualOrgDbMap = Maps.newHashMapWithExpectedSize(orgDetailResult.length);
        // Maps each detail id to its stored virtual flag; the map's key set doubles as the set of
        // ids that already exist.
        Stream.of(orgDetailResult).forEach(org -> virtualOrgDbMap.put(org.getLong("id"), org.getBoolean("isvirtualorg")));
        Set<Long> existDbIds = virtualOrgDbMap.keySet();
        Set<Long> existDbParentIds = Stream.of(parentIdsResult).map(org -> org.getLong("id")).collect(Collectors.toSet());
        // Keeps the existing ids and parent ids that have a current-version structure row in this
        // project; an id can exist as a detail without being in this structure.
        Set<Long> existOrgTeamIds = queryExistOrgTeamId(structProjectId, existDbIds);
        Set<Long> existParentOrgTeamIds = queryExistOrgTeamId(structProjectId, existDbParentIds);

        // A mutable set is used so the imported org ids can be added in the next loop.
        Set<Long> orgIdSet = Stream.of(orgDetailResult).map(org -> org.getLong("org.id")).collect(Collectors.toCollection(HashSet::new));
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject importOrgDy = extendedDataEntity.getDataEntity().getDynamicObject("org");
            if (Objects.nonNull(importOrgDy)) {
                orgIdSet.add(importOrgDy.getLong("id"));
            }
        }
        HRBaseServiceHelper orgHelper = new HRBaseServiceHelper("bos_org");
        // Enable states come from bos_org using the org ids found on the existing details and on
        // the imported rows. They are looked up later by the org on the imported row.
        DynamicObject[] orgEnableResult = orgHelper.queryOriginalArray("id,enable", new QFilter[]{new QFilter("id", "in", orgIdSet)});
        // Enable values are kept as strings; the virtual-row check below treats "0" as disabled.
        Map<Long, String> orgEnableMap = Maps.newHashMapWithExpectedSize(orgEnableResult.length);
        Stream.of(orgEnableResult).forEach(orgEnable -> orgEnableMap.put(orgEnable.getLong("id"), orgEnable.getString("enable")));

        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            long orgId = dataEntity.getLong("id");
            // Existence here means the detail query found the id; membership in this project's
            // structure is tracked separately by orgTeamIdExist.
            boolean orgIdExist = existDbIds.contains(orgId);
            boolean orgTeamIdExist = existOrgTeamIds.contains(orgId);
            boolean isVirtualOrg = dataEntity.getBoolean("isvirtualorg");
            // A virtual row whose id was not found is treated as a request to create a new virtual
            // org.
            boolean isNewVirtualOrg = !orgIdExist && isVirtualOrg;

            DynamicObject parentOrgDy = dataEntity.getDynamicObject("parentorg");
            String inputNumber = dataEntity.getString("number");
            // 一般校验
            if (!isVirtualOrg) {
                // Non-virtual rows must carry an admin org number; the parent and permission
                // checks run only when one is given.
                if (HRStringUtils.isEmpty(inputNumber)) {
                    // 非虚拟组织，行政组织编码必填
                    String errorMsg = ResManager.loadKDString("有必填项未填写：行政组织编码。", "OtherStructOrgImportValidator_0", "hrmp-haos-opplugin", new Object[]{});
                    addFatalErrorMessage(extendedDataEntity, errorMsg);
                } else {
                    // 行政组织编码不为空，已存在的行政组织结构上级允许为空，新增的行政组织结构上级必填。
                    if ((!existOrgTeamIds.contains(orgId)) && HRObjectUtils.isEmpty(parentOrgDy)) {
                        // The parent is required only for rows not already in this project's
                        // structure; an existing structure row may leave it empty.
                        String errorMsg = ResManager.loadKDString("有必填项未填写：上级组织。", "OtherStructOrgImportValidator_18", "hrmp-haos-opplugin", new Object[]{});
                        addFatalErrorMessage(extendedDataEntity, errorMsg);
                    }

                    // 行政组织不在用户权限范围内
                    if (adminOrgPermOrgOpt.isPresent() && !adminOrgPermOrgOpt.get().contains(orgId)) {
                        // Checks the row's id against the admin org permission list, but the
                        // message shows the imported number.
                        String errorMsg = String.format(Locale.ROOT,
                                ResManager.loadKDString("%s不在用户权限范围内，请修改。", "OtherStructOrgImportValidator_19", "hrmp-haos-opplugin", new Object[]{}), inputNumber);
                        addFatalErrorMessage(extendedDataEntity, errorMsg);
                    }
                }


            }
            // 分支处理：是否虚拟组织
            if (!isIncludeVirtualOrg) {
                // 不含虚拟组织分支处理
                if (!orgIdExist) {
                // 行政组织不存在
                    String errorMsg = ResManager.loadKDString("行政组织不存在，请修改。", "OtherStructOrgImportValidator_10", "hrmp-haos-opplugin", new Object[]{});
                    // When the project excludes virtual orgs, every row must already exist,
                    // whatever its isvirtualorg value.
                    addFatalErrorMessage(extendedDataEntity, errorMsg);
                }
            } else {
                // 包含虚拟组织分支处理
                // 处理新增虚拟组织有必填问题
                if (isNewVirtualOrg) {
                    // The number, name and parent are checked independently, so a new virtual row
                    // missing all three gets three messages; the variable named number holds the
                    // name.
                    if (HRStringUtils.isEmpty(inputNumber)) {
                        String errorMsg = ResManager.loadKDString("如果您需要新增虚拟组织，请填写：行政组织编码。", "OtherStructOrgImportValidator_1", "hrmp-haos-opplugin", new Object[]{});
                        addFatalErrorMessage(extendedDataEntity, errorMsg);
                    }
                    String number = dataEntity.getString("name");
                    if (HRStringUtils.isEmpty(number)) {
                        String errorMsg = ResManager.loadKDString("如果您需要新增虚拟组织，请填写：行政组织名称。", "OtherStructOrgImportValidator_2", "hrmp-haos-opplugin", new Object[]{});
                        addFatalErrorMessage(extendedDataEntity, errorMsg);
                    }
                    if (HRObjectUtils.isEmpty(parentOrgDy)) {
                        String errorMsg = ResManager.loadKDString("如果您需要新增虚拟组织，请填写：上级组织。", "OtherStructOrgImportValidator_17", "hrmp-haos-opplugin", new Object[]{});
                        addFatalErrorMessage(extendedDataEntity, errorMsg);
                    }
                }

                // 行政组织不存在，且未勾选虚拟组织
                if (!orgIdExist && !isVirtualOrg && HRStringUtils.isNotEmpty(inputNumber)) {
                    // 行政组织不存在，若您需新增虚拟组织，则需填写[是否虚拟组织]为是
                    String errorMsg = ResManager.loadKDString("行政组织不存在，若您需新增虚拟组织，则需填写[是否虚拟组织]为是。", "OtherStructOrgImportValidator_4", "hrmp-haos-opplugin", new Object[]{});
                    // Applies to a non-virtual row with a number that was not found; an empty
                    // number was already reported by the required-field check.
                    addFatalErrorMessage(extendedDataEntity, errorMsg);
                }
                // 虚拟组织编码已存在，但不在当前组织结构方案中
                if (isVirtualOrg && orgIdExist && !orgTeamIdExist && HRStringUtils.isNotEmpty(inputNumber)) {
                    // 有相同行政组织编码存在，请修改。
                    String errorMsg = ResManager.loadKDString("有相同行政组织编码存在，请修改。", "OtherStructOrgImportValidator_5", "hrmp-haos-opplugin", new Object[]{});
                    // A virtual id that exists but is outside this project's structure is reported
                    // as a duplicate number.
                    addFatalErrorMessage(extendedDataEntity, errorMsg);
                }

                // 新增虚拟组织的编码已存在于在途组织调整单据中
                String inTransitBillNo = inTransitBillMap.get(inputNumber);
                // The bill map holds only numbers of virtual rows, which is enough because only
                // new virtual orgs are checked; a match blocks the number and names the bill.
                if (isNewVirtualOrg && Objects.nonNull(inTransitBillNo) && HRStringUtils.isNotEmpty(inputNumber)) {
                    String errMsg = String.format(Locale.ROOT, ResManager.loadKDString("组织编码已存在在途组织调整单据[%s]中，请修改。", "OtherStructOrgImportValidator_6", "hrmp-haos-opplugin", new Object[]{}), inTransitBillNo);
                    addFatalErrorMessage(extendedDataEntity, errMsg);
                }

                // 导入虚拟组织的部分校验
                if (isVirtualOrg) {
                    // 名称校验：名称不允许有特殊的分隔符（!_\）
                    ILocaleString nameLocaleString = dataEntity.getLocaleString("name");
                    // Runs once per language value, so a name rejected in two languages yields two
                    // messages; the GLang entry is exempt.
                    nameLocaleString.forEach((code, nameSet) -> {
                        if (PatternUtil.valideName(nameSet) && !HRStringUtils.equals(code,"GLang")) {
                            String errorMsg = String.format(Locale.ROOT, ResManager.loadKDString("行政组织%s名称不允许有特殊的分隔符（!_\\），请修改。","OtherStructOrgImportValidator_7","hrmp-haos-opplugin", new Object[] {}),MultiLangEnum.getName(code));
                            addFatalErrorMessage(extendedDataEntity, errorMsg);
                        }
                    });
                    //组织体系管理组织权限校验
                    DynamicObject orgDy = dataEntity.getDynamicObject("org");
                    if (Objects.nonNull(orgDy)) {
                        // The permission failure is tested first and the disabled check sits in
                        // the else, so one row gets at most one of the two messages; with all-org
                        // permission and enable "0", only the disabled message is added.
                        if (!permOrg.hasAllOrgPerm() && !permOrg.getHasPermOrgs().contains(orgDy.getLong("id"))) {
                            // 您无权限在组织体系管理组织%s下新增组织。
                            String errorMsg = String.format(Locale.ROOT, ResManager.loadKDString("您无权限在组织体系管理组织%s下新增组织。", "OtherStructOrgImportValidator_8", "hrmp-haos-opplugin", new Object[]{}), orgDy.getString("name"));
                            addFatalErrorMessage(extendedDataEntity, errorMsg);
                        } else if (HRStringUtils.equals(orgEnableMap.get(orgDy.getLong("id")), "0")) {
                            // 组织体系管理组织被禁用。
                            String errorMsg = ResManager.loadKDString("组织体系管理组织被禁用。", "OtherStructOrgImportValidator_9", "hrmp-haos-opplugin", new Object[]{});
                            addFatalErrorMessage(extendedDataEntity, errorMsg);
                        }
                    }
                }
            }

            // 处理虚拟组织字段覆盖
            if (orgIdExist) {
                Boolean isVirtualOrgDb = virtualOrgDbMap.get(orgId);
                if (Objects.nonNull(isVirtualOrgDb)) {
                    // Making an existing non-virtual org virtual is refused; otherwise the stored
                    // flag replaces the imported one, so a row imported as non-virtual for a
                    // stored virtual org ends up virtual. This runs after the checks above, which
                    // used the imported flag.
                    if (!isVirtualOrgDb && isVirtualOrg) {
                        String errorMsg = ResManager.loadKDString("不能将已有行政组织设置为虚拟组织。", "OtherStructOrgImportValidator_11", "hrmp-haos-opplugin", new Object[]{});
                        addFatalErrorMessage(extendedDataEntity, errorMsg);
                    } else {
                        // 将数据库中的覆盖到导入的实体中
                        dataEntity.set("isvirtualorg", isVirtualOrgDb);
                    }
                }

            }

            // 根组织是否调整上级
            if (Objects.equals(rootOrgId, orgId) && Objects.nonNull(parentOrgDy)) {
                // The project's root org may appear in the file only without a parent.
                String errorMsg = ResManager.loadKDString("根组织不允许调整上级。", "OtherStructOrgImportValidator_12", "hrmp-haos-opplugin", new Object[]{});
                addFatalErrorMessage(extendedDataEntity, errorMsg);
            }

            // 若存在组织结构，是否无权限维护对应行政组织。
            if (existOrgTeamIds.contains(orgId) && structProjectPermOrgOpt.isPresent() && !structProjectPermOrgOpt.get().contains(orgId)) {
                // Applies only to rows already in this structure; for a project with enable "10"
                // the list is present but empty, so every such row fails here.
                String errorMsg = String.format(Locale.ROOT, ResManager.loadKDString("您无权限维护%1$s架构的行政组织%2$s，请修改。", "OtherStructOrgImportValidator_13", "hrmp-haos-opplugin", new Object[]{}), structProjectDy.getString("name"), inputNumber);
                addFatalErrorMessage(extendedDataEntity, errorMsg);
            }

            // 判断parentOrg是否存在行政组织结构中
            if (Objects.nonNull(parentOrgDy) && (!existParentOrgTeamIds.contains(parentOrgDy.getLong("id")))) {
                // 拼接组织结果视图：编码+名称
                List<String> fields = Lists.newArrayListWithCapacity(2);
                // Reached when the parent is not in this project's current structure; a parent
                // that is only another row of this import is not found, since the lookup uses
                // stored data.
                fields.add(parentOrgDy.getString("number"));
                fields.add(parentOrgDy.getString("name"));
                // Example: number "P01" and name "Sales" give "P01/Sales"; an empty name leaves
                // "P01".
                String joinFields = fields.stream().filter(HRStringUtils::isNotEmpty).collect(Collectors.joining("/"));
                String errorMsg = String.format(Locale.ROOT, ResManager.loadKDString("上级组织[%s]不存在，请修改。", "OtherStructOrgImportValidator_14", "hrmp-haos-opplugin", new Object[]{}), joinFields);
                addFatalErrorMessage(extendedDataEntity, errorMsg);
            }

            //若上级行政组织存在但是是行政组织结构是无权限的
            if (Objects.nonNull(parentOrgDy) && existDbParentIds.contains(parentOrgDy.getLong("id")) && structProjectPermOrgOpt.isPresent() && !structProjectPermOrgOpt.get().contains(parentOrgDy.getLong("id"))) {
                // 上级组织不在用户权限范围内，请修改。
                String errorMsg = ResManager.loadKDString("上级组织不在用户权限范围内，请修改。", "OtherStructOrgImportValidator_15", "hrmp-haos-opplugin", new Object[]{});
                // Only parents found by the detail query reach this check, so a parent that does
                // not exist gets the not-exist message instead of this one.
                addFatalErrorMessage(extendedDataEntity, errorMsg);
            }

            // 是否自己或者自己的下级组织设置成了自己的上级组织
            if (isCircle(dataEntity, parentOrgDy)) {
                // 不能设置自己或自己的下级组织为上级组织，请修改。
                String errorMsg = ResManager.loadKDString("不能设置自己或自己的下级组织为上级组织，请修改。", "OtherStructOrgImportValidator_16", "hrmp-haos-opplugin", new Object[]{});
                addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
        }
    }

    /**
     * Maps an org number to the bill number of a change bill whose status is B or D and whose
     * entry uses change scene 1010 or 1030; an empty input returns an empty map without querying.
     */
    private Map<String, String> queryBillOrg(Set<String> numbers) {
        Map<String, String> result = Maps.newLinkedHashMapWithExpectedSize(16);
        if (numbers.isEmpty()) {
            return result;
        }
        // 每个编码一个占位符
        String placeholders = String.join(",", Collections.nCopies(numbers.size(), "?"));
        String sql = "select  o.fbillno,e.fnumber  from  t_homs_orgchgbill o join t_homs_orgchgbillentry e on o.fid = e.fid where o.fbillstatus in('B','D')  and e.fchangesceneid in(1010,1030) and e.fnumber in(" + placeholders + ")";
        try (DataSet dataSet = DB.queryDataSet("queryBillOrg", DBRoute.of("hr"), sql, numbers.toArray())) {
            // If one number appears in several bills, put keeps the last row read, so only that
            // bill is reported; try-with-resources closes the DataSet.
            dataSet.forEach(row -> result.put(row.getString("fnumber"), row.getString("fbillno")));
        }
        return result;
    }


    /**
     * 获取有权限的组织Id列表，如果无限制，返回空的Optional
     */
    private Optional<List<Long>> getPermOrgResultWithSub() {
        // The creator of the project is unrestricted when the system parameter for the project's
        // org grants creators permission.
        long userId = RequestContext.get().getCurrUserId();
        long structProjectOrgId = this.structProjectDy.getLong("org.id");
        long structProjectId = this.structProjectDy.getLong("id");
        long structProjectCreatorId = this.structProjectDy.getLong("creator.id");
        boolean creatorHasPermission = SystemParamHelper.getCreatorHasPermission(structProjectOrgId);
        if (creatorHasPermission && Objects.equals(userId, structProjectCreatorId)) {
            return Optional.empty();
        }
        String structProjectEnable = this.structProjectDy.getString("enable");
        // A project with enable "10" gets a present but empty list, so every permission check
        // against it fails; any other project falls through to the permission service.
        if (HRStringUtils.equals(structProjectEnable, "10")) {
            return Optional.of(new ArrayList<>());
        }
        return getPermAdminOrg(structProjectId);
    }

    /**
     * Calls getUserAdminOrgs on the hrcs IHRCSBizDataPermissionService for the current user,
     * against the resolved entity number of haos_structorgdetail, filtering boid with the
     * project's custom parameter map. All-org permission yields an empty Optional, and so does a
     * null org list, which callers treat the same as unrestricted.
     */
    private Optional<List<Long>> getPermAdminOrg( long structProjectId) {
        long userId = RequestContext.get().getCurrUserId();
        String permEntityId = "haos_structorgdetail";
        permEntityId = QueryEntityServiceHelper.getDataEntityNumber(permEntityId);
        String propKey = "boid";
        Map<String, Object> map = HAOSPermUtils.getStructProjectCustomInParam(propKey, structProjectId);
        AuthorizedOrgResult result = (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService("hrcs",
                "IHRCSBizDataPermissionService",
                "getUserAdminOrgs",
                new Object[]{userId, "217WYC/L9U7E", permEntityId,
                        "47150e89000000ac", propKey, map});
        if (result.isHasAllOrgPerm()) {
            return Optional.empty();
        }
        return Optional.ofNullable(result.getHasPermOrgs());
    }

    /**
     * 判断是否组织循环
     */
    private boolean isCircle(DynamicObject orgDy, DynamicObject parentOrgDy) {
        // Null rows and rows without a parent are never cycles.
        if(Objects.isNull(orgDy) || Objects.isNull(parentOrgDy)){
            return false;
        };
        long orgId = orgDy.getLong("id");
        long parentOrgId = parentOrgDy.getLong("id");
        if (Objects.equals(orgId, parentOrgId)) {
            return true;
        }
        //组织本身是否已是当前方案中已存在的组织
        DynamicObject result = getParentOrgDy(orgId);
        if (Objects.isNull(result)) {
            return false;
        }
        //组织没有改变过父级
        if (result.getLong("parentorgteam.id") == parentOrgId) {
            return false;
        }
        // Keeping the stored parent was ruled out above. The loop climbs from the requested parent
        // through stored parentorgteam links, one query per level. It returns false at a missing
        // structure row or a parent id of 0 and true on reaching the org itself. Example: root R,
        // A under R, B under A; importing A with parent B finds A's stored parent R differs from
        // B, then B's parent is A, so it returns true.
        do {
            //查询编号为parentorgId的组织的上级组织
            DynamicObject circleResult = getParentOrgDy(parentOrgId);
            if (Objects.isNull(circleResult)) {
                return false;
            }
            parentOrgId = circleResult.getLong("parentorgteam.id");
            if (parentOrgId == 0) {
                return false;
            }
        } while (orgId != parentOrgId);
        return true;
    }

    /**
     * Selects only parentorgteam.id from the org's current-version structure row in this project;
     * callers treat a null result as the org not being in the structure.
     */
    private DynamicObject getParentOrgDy(long orgId) {
        HRBaseServiceHelper structHelper = new HRBaseServiceHelper("haos_adminorgstructure");
        DynamicObject result = structHelper.queryOne("parentorgteam.id", new QFilter[]{
                new QFilter("iscurrentversion", "=", "1"),
                new QFilter("structproject", "=", this.structProjectDy.getLong("id")),
                new QFilter("orgteam", "=", orgId)
        });
        return result;
    }

    /**
     * Keeps the ids that have a current-version structure row in the given project, dropping rows
     * whose orgteam reference is null.
     */
    private Set<Long> queryExistOrgTeamId(long structProjectId, Set<Long> orgTeamIds) {
        HRBaseServiceHelper structHelper = new HRBaseServiceHelper("haos_adminorgstructure");
        DynamicObject[] structOrgResult = structHelper.query("orgteam.id", new QFilter[]{
                new QFilter("iscurrentversion", "=", "1"),
                new QFilter("structproject", "=", structProjectId),
                new QFilter("orgteam", "in", orgTeamIds)
        });
        return Stream.of(structOrgResult).map(structDy -> structDy.getDynamicObject("orgteam")).filter(Objects::nonNull).map(structDy -> structDy.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 校验时，查询已存在的行政组织详情
     */
    private DynamicObject[] queryExistOrgId(String selectProperties, Set<Long> pkIdSet) {
        // The datastatus or virtual condition is grouped inside the and, so the id filter always
        // applies; a virtual detail with another datastatus still counts as existing.
        HRBaseServiceHelper orgDetailHelper = new HRBaseServiceHelper("haos_structorgdetail");
        QFilter filter = new QFilter("id", "in", pkIdSet).and(
                new QFilter("datastatus", "=", "1")
                        .or(new QFilter("isvirtualorg", "=", Boolean.TRUE)));

        DynamicObject[] orgDetailResult = orgDetailHelper.query(selectProperties, new QFilter[]{
                filter
        });
        return orgDetailResult;
    }
}
