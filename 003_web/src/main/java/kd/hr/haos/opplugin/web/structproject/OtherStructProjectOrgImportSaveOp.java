/*
 * Import save operation for the orgs of one non-admin structure project: the project id comes from
 * the app cache under a key built from the request id, the validators get the loaded project, and
 * after the transaction each imported row is compared with its current structure row to choose a
 * change type. Rows in the 1040 set are widened through OtherStructProjectOrgImportHelper, virtual
 * orgs are turned into haos_virtualorg objects, and OtherStructService saves it all under one
 * effect date. Every row id is later reported as a success key in onReturnOperation.
 */
package kd.hr.haos.opplugin.web.structproject;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.Assert;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.structproject.StructProjectRepository;
import kd.hr.haos.business.service.otherstruct.OtherStructService;
import kd.hr.haos.business.service.otherstruct.model.OtherStructEntity;
import kd.hr.haos.business.service.otherstruct.model.OtherStructVO;
import kd.hr.haos.opplugin.web.structproject.validator.OtherStructProjectOrgImportStartDateValidator;
import kd.hr.haos.opplugin.web.structproject.validator.OtherStructProjectOrgImportValidator;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * 导入保存
 */
public class OtherStructProjectOrgImportSaveOp extends HRDataBaseOp {

    private static final Log LOGGER = LogFactory.getLog(OtherStructProjectOrgImportSaveOp.class);

    /**
     * Loaded once in the constructor; the validators and endOperationTransaction all read it, so
     * they rely on the cache entry being present.
     */
    private DynamicObject structProjectDy;
    /**
     * True when the project's enable value is not "10"; it picks the date defaults, whether change
     * type 1030 can be produced, and the enable and delete flags sent to the service.
     */
    private Boolean enable;
    /**
     * Filled in endOperationTransaction with the id of every imported row, whether or not a change
     * was produced for it, and added to the success keys on return.
     */
    private List<Long> rowIds = new ArrayList<>();

    public OtherStructProjectOrgImportSaveOp() {
        IHRAppCache appCache = HRAppCache.get("haos");
        // The key is "structproject" followed by the current request id, so only an entry written
        // during the same request is found.
        String structProjectCache = appCache.get("structproject" + RequestContext.get().getRequestId(), String.class);
        if (HRStringUtils.isEmpty(structProjectCache)) {
            return;
        }
        long structProjectId = Long.parseLong(structProjectCache);
        DynamicObject[] structProjectDys =
                StructProjectRepository.getInstance().loadByIds(Collections.singleton(structProjectId));
        // Exactly one project must load for the cached id; the assertion message carries the count
        // that was found.
        Assert.isTrue(structProjectDys.length == 1, "structProjectDys find count" + structProjectDys.length);
        structProjectDy = structProjectDys[0];
        enable = !HRStringUtils.equals(structProjectDy.getString("enable"), "10");
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These fields are read later from the data entities: parentorg and enable by the change
        // type choice, and org and isvirtualorg by the virtual org conversion.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("isvirtualorg");
        fieldKeys.add("parentorg");
        fieldKeys.add("orgid");
        fieldKeys.add("enable");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Both validators receive the same project object, so they check the rows against the
        // project loaded in the constructor.
        e.addValidator(new OtherStructProjectOrgImportStartDateValidator(structProjectDy));
        e.addValidator(new OtherStructProjectOrgImportValidator(structProjectDy));
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        long structProjectId = structProjectDy.getLong("id");
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Long> orgIds = Stream.of(dataEntities).map(dataEntity -> dataEntity.getLong("id"))
                .collect(Collectors.toList());
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgstructure");

        // Only current-version structure rows of this project for the imported orgs are read;
        // their parent and enable values are the baseline each row is compared against.
        DynamicObject[] dbStructDys =
                serviceHelper.query("orgteam.id,parentorgteam.id,bsed,enable", new QFilter[]{
                        new QFilter("iscurrentversion", "=", "1"),
                        new QFilter("structproject", "=", structProjectId),
                        new QFilter("orgteam", "in", orgIds)});
        // Keyed by orgteam id; an org with no current row has no entry, and createOtherStructVO
        // treats that as a new node.
        Map<Long, DynamicObject> dbStructDyMap = Maps.newHashMapWithExpectedSize(dbStructDys.length);
        Stream.of(dbStructDys).forEach(dbStructDy -> dbStructDyMap.put(dbStructDy.getLong("orgteam.id"), dbStructDy));

        Date enablingDate = structProjectDy.getDate("effdt");
        List<OtherStructVO> otherStructVOs = Lists.newArrayListWithCapacity(dataEntities.length);
        Set<Long> disableOrgIds = Sets.newHashSetWithExpectedSize(dataEntities.length);
        // The effect date is computed before the loop fills empty bsed values, so it sees only the
        // dates given in the import.
        Date effectDate = getStartDate(enablingDate, dataEntities);
        for (DynamicObject sourceDataEntity : dataEntities) {
            // Fills an empty bsed in place on the row, so the dates the service later receives are
            // all set.
            setRootEstablishmentDate(sourceDataEntity, enablingDate);

            long orgId = sourceDataEntity.getLong("id");
            rowIds.add(orgId);
            DynamicObject dbStructDy = dbStructDyMap.get(orgId);
            // Rows with no change produce no VO and are skipped; the start date is set on the same
            // VO object that was already added to the list, so it appears in otherStructVOs too.
            createOtherStructVO(sourceDataEntity, dbStructDy).ifPresent(vo -> {

                // A 1040 row is not added directly; only its id is kept, and its VO is rebuilt
                // below from the expanded set.
                if (Objects.equals(vo.getChangeTypeId(), 1040L)) {
                    //禁用的子节点需要获取所有子节点然后一并禁用
                    disableOrgIds.add(orgId);
                } else {
                    otherStructVOs.add(vo);
                }

                vo.setStartDate(effectDate);

            });
        }

        // Each org id returned by the helper becomes a 1040 VO with parent 0L, including the
        // originally marked orgs if the query returns them.
        List<OtherStructVO> disableVOs = OtherStructProjectOrgImportHelper.getAllSubOrg(disableOrgIds,
                structProjectId, effectDate).stream().map(
                orgId -> new OtherStructVO(orgId, 1040L, 0L))
                .collect(Collectors.toList());
        otherStructVOs.addAll(disableVOs);

        LOGGER.info("param structProjectId|{}, effectDate|{}, enable|{}, otherStructVOs|{}", structProjectId,
                effectDate, enable, JSON.toJSONString(otherStructVOs));
        // Runs after the disable VOs are appended, but only 1010 and 1020 entries affect which org
        // a virtual row gets.
        List<DynamicObject> dyList = convertVirtualOrg(dataEntities, otherStructVOs);
        LOGGER.info("param dyList size|{} ,dyList values|{} ", dyList.size(), dyList);
        // Nothing is saved when no row changed and no row is a virtual org.
        if (CollectionUtils.isEmpty(otherStructVOs) && CollectionUtils.isEmpty(dyList)) {
            return;
        }
        OtherStructEntity otherStructEntity = new OtherStructEntity(otherStructVOs);
        otherStructEntity.setEffectDate(effectDate);
        otherStructEntity.setStructProjectId(structProjectId);
        // An enabled project sends enable "1" with no delete flag; otherwise enable "10" with the
        // delete flag set, while deleteAll is false in both cases.
        if (enable) {
            otherStructEntity.setEnable("1");
            otherStructEntity.setDeleteFlag(Boolean.FALSE);
        } else {
            otherStructEntity.setEnable("10");
            otherStructEntity.setDeleteFlag(Boolean.TRUE);
        }
        otherStructEntity.setDeleteAll(Boolean.FALSE);
        otherStructEntity.setDyList(dyList);

        OtherStructService otherStructService = new OtherStructService(otherStructEntity);
        otherStructService.saveOtherStruct();
    }

    /**
     * Only an empty bsed is replaced: with today's date truncated to midnight when the project is
     * enabled, otherwise with the project's effdt.
     */
    private void setRootEstablishmentDate(DynamicObject sourceDataEntity, Date rootEstablishmentDate) {
        if (HRObjectUtils.isEmpty(sourceDataEntity.getDate("bsed"))) {
            if (enable) {
                sourceDataEntity.set("bsed", HRDateTimeUtils.truncateDate(new Date()));
            } else {
                sourceDataEntity.set("bsed", rootEstablishmentDate);
            }
        }
    }

    /**
     * Empty bsed values are dropped and the rest made distinct; for example, two rows with the
     * same date and one empty row give exactly that date.
     */
    private Date getStartDate(Date rootEstablishmentDate, DynamicObject[] dataEntities) {
        Date[] bseds = Stream.of(dataEntities).map(dataEntity -> dataEntity.getDate("bsed"))
                .filter(Objects::nonNull)
                .distinct().toArray(Date[]::new);
        if (bseds.length == 1) {
            return bseds[0];
        }
        // When rows carry two or more different dates, or none at all, the fallback is today
        // truncated for an enabled project and the project's effdt otherwise.
        if (enable) {
            return HRDateTimeUtils.truncateDate(new Date());
        }
        return rootEstablishmentDate;
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        // A null success key list is left as it is; otherwise every imported row id is appended,
        // even rows that produced no change.
        Optional.ofNullable(e.getOperationResult().getSuccessPkIds()).ifPresent(pkIds -> pkIds.addAll(rowIds));
    }

    /**
     * Picks at most one change type per row: 1010 for an org with no current row, 1040 for an
     * existing non-root org without a parent, 1020 for a parent change, 1030 for an enable
     * difference in an enabled project; the checks run in that order.
     */
    private Optional<OtherStructVO> createOtherStructVO(DynamicObject sourceDataEntity,
                                                        DynamicObject dbStructDy) {
        DynamicObject sourceDataParentOrgDy = sourceDataEntity.getDynamicObject("parentorg");
        long sourceDataOrgId = sourceDataEntity.getLong("id");
        // No current row and no parent gives no change, since there is no parent to attach the org
        // to.
        if (HRObjectUtils.isEmpty(dbStructDy)) {
            if (HRObjectUtils.isEmpty(sourceDataParentOrgDy)) {
                return Optional.empty();
            }
            long sourceDataParentId = sourceDataParentOrgDy.getLong("id");
            return Optional.of(new OtherStructVO(sourceDataOrgId, 1010L,
                    sourceDataParentId));
        }
        // The project's root org is allowed to have no parent, so only other orgs without a parent
        // get the 1040 change with parent 0L.
        if (HRObjectUtils.isEmpty(sourceDataParentOrgDy)) {
            long rootOrgId = structProjectDy.getLong("rootorg.id");
            if (Objects.equals(sourceDataOrgId, rootOrgId)) {
                return Optional.empty();
            }
            return Optional.of(new OtherStructVO(sourceDataOrgId, 1040L,
                    0L));
        }

        long sourceDataParentId = sourceDataParentOrgDy.getLong("id");
        long dbStructParentId = dbStructDy.getLong("parentorgteam.id");
        // A parent change wins over an enable difference: a row whose parent and enable both
        // differ yields only 1020.
        if (!Objects.equals(sourceDataParentId, dbStructParentId)) {
            return Optional.of(new OtherStructVO(sourceDataOrgId, 1020L,
                    sourceDataParentId));
        }

        String sourceEnable = sourceDataEntity.getString("enable");
        String dbEnable = dbStructDy.getString("enable");
        // Enable differences are ignored when the project is not enabled, so in that state an
        // unmoved row never yields 1030.
        if (!HRStringUtils.equals(sourceEnable, dbEnable) && enable) {
            return Optional.of(new OtherStructVO(sourceDataOrgId,
                    1030L, sourceDataParentId));
        }
        return Optional.empty();
    }

    private List<DynamicObject> convertVirtualOrg(DynamicObject[] sourceDataEntities,
                                                  List<OtherStructVO> otherStructVOs) {

        // Ids of rows that got a 1010 or 1020 change, meaning rows attached to a new or different
        // parent.
        Set<Long> defaultOrgIds =
                otherStructVOs.stream().filter(vo -> Lists.newArrayList(1010L,
                        1020L).contains(vo.getChangeTypeId())).map(OtherStructVO::getOrgId).collect(Collectors.toSet());

        DynamicObjectType dynamicObjectType = EntityMetadataCache.getDataEntityType("haos_virtualorg");
        // Only rows whose isvirtualorg flag is true are converted; all other rows contribute
        // nothing to the list.
        List<DynamicObject> virtualOrgs = Stream.of(sourceDataEntities)
                .filter(dataEntity -> dataEntity.getBoolean("isvirtualorg"))
                .collect(Collectors.toList());


        Set<Long> orgIds = virtualOrgs.stream()
                .map(virtualOrg -> virtualOrg.getLong("id"))
                .collect(Collectors.toSet());
        Set<Long> parentIds = virtualOrgs.stream()
                .map(virtualOrg -> virtualOrg.getDynamicObject("parentorg"))
                .filter(Objects::nonNull)
                .map(parent -> parent.getLong("id"))
                .collect(Collectors.toSet());
        // Two lookups into haos_structorgdetail: one by the virtual rows' own ids and one by their
        // parent ids, each mapping an id to its org value.
        Map<Long, DynamicObject> originalOrgDyMap = getOriginalOrgMap(orgIds);
        Map<Long, DynamicObject> parentOrgDyMap = getOriginalOrgMap(parentIds);

        List<DynamicObject> dyList = Lists.newArrayListWithExpectedSize(virtualOrgs.size());
        // Each virtual row gets a new haos_virtualorg object carrying its id, number, name and
        // description, plus an org chosen below.
        for (DynamicObject sourceDataEntity : virtualOrgs) {
            DynamicObject virtualOrgDy = new DynamicObject(dynamicObjectType);
            virtualOrgDy.set("orgid", sourceDataEntity.get("id"));
            virtualOrgDy.set("number", sourceDataEntity.get("number"));
            virtualOrgDy.set("name", sourceDataEntity.get("name"));
            virtualOrgDy.set("description", sourceDataEntity.get("description"));
            long orgId = sourceDataEntity.getLong("id");
            DynamicObject originalOrgDy = originalOrgDyMap.get(orgId);
            DynamicObject sourceDataOrg = sourceDataEntity.getDynamicObject("org");
            // An org given explicitly on the row always wins over any derived value.
            if (Objects.isNull(sourceDataOrg)) {
                // For a row with a new or changed parent, the org comes from the parent's
                // structorgdetail record; for example, a virtual row moved under parent P gets the
                // org stored on P's record, and a row with no parent gets no org.
                if (defaultOrgIds.contains(orgId)) {
                    Optional.ofNullable(sourceDataEntity.getDynamicObject("parentorg"))
                            .map(dy -> dy.getLong("id"))
                            .ifPresent(parentId -> virtualOrgDy.set("org", parentOrgDyMap.get(parentId)));
                } else {
                    // An unchanged virtual row keeps the org stored on its own structorgdetail
                    // record, or null when that record is not found.
                    virtualOrgDy.set("org", originalOrgDy);
                }

            } else {
                virtualOrgDy.set("org", sourceDataOrg);
            }

            dyList.add(virtualOrgDy);
        }
        return dyList;
    }

    /**
     * Queries haos_structorgdetail by id and maps each record's id to its org reference.
     */
    private Map<Long, DynamicObject> getOriginalOrgMap(Set<Long> orgIds) {
        HRBaseServiceHelper orgDetailHelper = new HRBaseServiceHelper("haos_structorgdetail");
        DynamicObject[] originalOrgDy =
                orgDetailHelper.query("org", new QFilter[]{new QFilter("id", "in", orgIds)});
        Map<Long, DynamicObject> originalOrgMap = Maps.newHashMapWithExpectedSize(originalOrgDy.length);
        for (DynamicObject originalOrg : originalOrgDy) {
            originalOrgMap.put(originalOrg.getLong("id"), originalOrg.getDynamicObject("org"));
        }
        return originalOrgMap;
    }


}
