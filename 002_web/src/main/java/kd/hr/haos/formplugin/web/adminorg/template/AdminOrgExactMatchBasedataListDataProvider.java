/*
 * Supplies one page of administrative organization rows and the total row count for a list, either
 * through the base provider with a sort code appended to the order, or through the
 * haos_adminsortcodequery entity, which returns the ordered primary keys of a page that are then
 * reloaded and put back in that order. List filters are copied, renamed to that entity's fields,
 * and limited to current versions or, in history mode, to versions effective on searchDate. After
 * each page, the row ids are used to fill caller-supplied maps with group, company, department,
 * structure, owning-company and parent rows. Mode, date, project, virtual-org flag and maps must
 * be set before getData runs.
 */
package kd.hr.haos.formplugin.web.adminorg.template;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.filter.SortType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRQueryEntityHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.constants.org.OrgTreeDynEnum;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRExactMatchBasedataListDataProvider;

/**
 * 行政组织大全列表数据器
 */
public class AdminOrgExactMatchBasedataListDataProvider extends HRExactMatchBasedataListDataProvider {
    private static final Log LOGGER = LogFactory.getLog(AdminOrgExactMatchBasedataListDataProvider.class);
    /**
     * Default key that getOrgDataInfoMap uses to match detail rows to organization ids; forms
     * keyed by the organization key use boid instead.
     */
    private static final String ADMIN_ORG_ID = "adminorg.id";
    /**
     * Filled by setGroupCompanyDepartmentData and setHisGroupCompanyDepartmentData after each
     * page, keyed by organization id (or boid in history mode); the caller reads it afterwards, so
     * it must not be null when getData runs.
     */
    private Map<Long, DynamicObject> orgGroupDataMap;
    /**
     * Each query* flag defaults to true and is passed to query(); when false, that lookup is
     * skipped and an empty map is merged in its place.
     */
    private boolean queryGroup = true;
    private Map<Long, DynamicObject> orgCompanyDataMap;
    private boolean queryCompany = true;
    private Map<Long, DynamicObject> departmentDataMap;
    private boolean queryDepartment = true;
    private Map<Long, DynamicObject> structDataMap;
    private boolean queryStruct = true;
    private Map<Long, DynamicObject> belongCompanyMap;
    /**
     * Receives the total matching row count under "list_count" from getSortedDynObjColl; it must
     * be set before that path runs.
     */
    private Map<String, Object> listInfoMap;
    private boolean queryBelongCompany = true;
    private Map<Long, DynamicObject> parentOrgMap;
    private boolean queryParent = true;
    /**
     * Chooses between current-version filters (false) and filters on versions effective on
     * searchDate (true) in every query this provider builds.
     */
    private boolean isHisTree = false;
    // 检索日期
    private Date searchDate;
    /**
     * Compared with AdminOrgConstants.ADMINORG_STRUCT to choose the sort-code path and order, and
     * used as the structproject value in structure filters.
     */
    private Long structProject;
    /**
     * Set to true by getSortedDynObjColl; after that, getQFilters takes the first
     * struct_parent_org filter out of the list it returns and keeps it in structParentQf.
     */
    private boolean deleteParentQf = false;
    /**
     * The struct_parent_org filter last taken out by getQFilters; getBillDataCount and
     * getSortedDynObjColl append it again to the lists they build, so their count and sort-view
     * queries still carry the parent condition.
     */
    private QFilter structParentQf;
    /**
     * In history mode, true sends getData down the plain base query with sort-code order when the
     * project is ADMINORG_STRUCT, as in current mode.
     */
    private boolean isHisCurDate;

    /**
     * Only the value "0" adds a condition on haos_adminorghr.isvirtualorg; any other value,
     * including null, adds no condition on that field.
     */
    private String isvirtualorg;

    public void setHisTree(boolean hisTree) {
        isHisTree = hisTree;
    }

    public void setHisCurDate(boolean hisCurDate) {
        isHisCurDate = hisCurDate;
    }

    public String getIsvirtualorg() {
        return isvirtualorg;
    }

    public void setIsvirtualorg(String isvirtualorg) {
        this.isvirtualorg = isvirtualorg;
    }

    public void setSearchDate(Date searchDate) {
        this.searchDate = searchDate;
    }

    /**
     * With this constructor the result maps and listInfoMap stay null until their setters are
     * called, and the putAll calls after a page need them set.
     */
    public AdminOrgExactMatchBasedataListDataProvider() {
    }

    /**
     * The maps are kept by reference, so entries added after each page are visible to the caller
     * that passed them in.
     */
    public AdminOrgExactMatchBasedataListDataProvider(Map<Long, DynamicObject> orgGroupDataMap,
                                                      Map<Long, DynamicObject> orgCompanyDataMap,
                                                      Map<Long, DynamicObject> departmentDataMap,
                                                      Map<Long, DynamicObject> structDataMap,
                                                      Map<Long, DynamicObject> belongCompanyMap,
                                                      Map<Long, DynamicObject> parentOrgMap,
                                                      boolean mapFlag,Long structProject,
                                                      Map<String, Object> listInfoMap) {
        this.orgGroupDataMap = orgGroupDataMap;
        this.orgCompanyDataMap = orgCompanyDataMap;
        this.departmentDataMap = departmentDataMap;
        this.structDataMap = structDataMap;
        this.belongCompanyMap = belongCompanyMap;
        this.parentOrgMap = parentOrgMap;
        this.structProject = structProject;
        this.listInfoMap = listInfoMap;
    }

    /**
     * The fast branch runs when not in history mode (or in history mode with isHisCurDate) and the
     * project is ADMINORG_STRUCT; it keeps the list's own order and adds sortcode as a tiebreak,
     * e.g. "number desc" becomes "number desc, sortcode asc", and an empty order becomes "
     * sortcode asc". Every other case goes through the sort-code query entity. Either way the page
     * is stored in the query result before it is returned.
     */
    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection sortedDynamicObjectColl;
        if ((!isHisTree || isHisCurDate)&& AdminOrgConstants.ADMINORG_STRUCT.equals(structProject)) {
            String orderBy = super.getOrderByExpr();
            String orderByExpr;
            if (HRStringUtils.isEmpty(orderBy)) {
                orderByExpr = " sortcode asc";
            } else {
                orderByExpr = orderBy + ", sortcode asc";
            }
            super.setOrderByExpr(orderByExpr);
            sortedDynamicObjectColl = super.getData(start, limit);
            // This branch always fills the maps with the current-version lookups, even in history
            // mode with isHisCurDate set.
            setGroupCompanyDepartmentData(sortedDynamicObjectColl);
        } else {
            sortedDynamicObjectColl = getSortedDynObjColl(start, limit);
        }
        // 设置结果集
        this.getQueryResult().setCollection(sortedDynamicObjectColl);
        return sortedDynamicObjectColl;
    }

    /**
     * For projects other than ADMINORG_STRUCT, counts with the same structure filters that
     * getSortedDynObjColl uses, so the count matches the rows that path pages through; for
     * ADMINORG_STRUCT the base provider's count is returned.
     */
    @Override
    public int getBillDataCount() {
        if (!AdminOrgConstants.ADMINORG_STRUCT.equals(structProject)){
            int resultCount;
            List<QFilter> listDataFilterList = super.getQFilters();
            if (this.structParentQf != null) {
                // Appending the held parent filter here puts it back into the count after
                // getQFilters has taken it out.
                listDataFilterList.add(this.structParentQf);
            }
            List<QFilter> listDataFilterListCopy = getStructFilterList(listDataFilterList);

            if ("0".equals(isvirtualorg)){
                listDataFilterListCopy.add(new QFilter("haos_adminorghr.isvirtualorg", "=", isvirtualorg));
            }

            QueryEntityType queryEntityType = (QueryEntityType) EntityMetadataCache.getDataEntityType("haos_adminsortcodequery");
            // An empty order string is passed because only the number of keys matters; a null
            // result counts as 0.
            List<Object> objects = HRQueryEntityHelper.getInstance().queryAllPkByKSql(queryEntityType, listDataFilterListCopy.toArray(new QFilter[0]), "");
            resultCount = objects != null ? objects.size() : 0;
            return resultCount;
        }else {
            return super.getBillDataCount();
        }
    }

    /**
     * Before deleteParentQf is set, this returns the base filters unchanged.
     */
    @Override
    public List<QFilter> getQFilters() {
        List<QFilter> qFilters = super.getQFilters();
        // deleteParentQf为true表示已经取了一次qFilters，为避免影响参数过滤条件，去除struct_parent_org的查询条件
        if (deleteParentQf) {
            // 只移除第一个上级组织条件
            for (int i = 0; i < qFilters.size(); i++) {
                QFilter qFilter = qFilters.get(i);
                if (qFilter != null && qFilter.getProperty().startsWith("struct_parent_org")) {
                    qFilters.remove(i);
                    this.structParentQf = qFilter;
                    return qFilters;
                }
            }
        }
        return qFilters;
    }

    /**
     * 获取排序后的动态对象集合
     * @param start
     * 跳过条数
     * @param limit
     * 查询条数
     * @return
     */
    private DynamicObjectCollection getSortedDynObjColl(int start,int limit) {
        List<QFilter> listDataFilterList = super.getQFilters();
        if (this.structParentQf != null) {
            listDataFilterList.add(this.structParentQf);
        }
        List<QFilter> listDataFilterListCopy;
        // For ADMINORG_STRUCT both the sort-code filters and the structure filters apply, because
        // the query entity joins both; other projects use only the structure filters.
        if (AdminOrgConstants.ADMINORG_STRUCT.equals(structProject)){
            // 排序码过滤条件
            listDataFilterListCopy = getSortCodeFilterList(listDataFilterList);
            // 仍需要设置行政组织结构信息过滤条件
            List<QFilter> structFilter = getStructFilterList(listDataFilterList);
            listDataFilterListCopy.addAll(structFilter);
        }else {
            // 行政组织结构过滤条件
            listDataFilterListCopy = getStructFilterList(listDataFilterList);
        }

        if ("0".equals(isvirtualorg)){
            listDataFilterListCopy.add(new QFilter("haos_adminorghr.isvirtualorg", "=", isvirtualorg));
        }

        // 根据排序视图检索行政组织
        List<Object> orgObjIdList = getQueryMainEntityObjId(start, limit, listDataFilterListCopy);
        // 获取满足的条件的主实体个数
        QueryEntityType queryEntityType = (QueryEntityType) EntityMetadataCache.getDataEntityType("haos_adminsortcodequery");
        // Same filters as the page query but with no order and no paging, so the size is the total
        // match count shown by the list.
        List<Object> objects = HRQueryEntityHelper.getInstance().queryAllPkByKSql(queryEntityType, listDataFilterListCopy.toArray(new QFilter[0]), "");
        // 设置满足条件的总行数
        listInfoMap.put("list_count",objects != null ? objects.size() : 0);
        // From here on, getQFilters takes the parent-organization filter out of the list it
        // returns.
        this.deleteParentQf = true;
        DynamicObjectCollection resultColl;
        // A null id list makes the base provider load the page itself, with the original filters
        // and "number asc" order, so the result is not in sort-view order.
        if (orgObjIdList == null) {
            // 无视图排序数据
            super.setQFilters(listDataFilterList);
            super.setOrderByExpr("number asc");
            resultColl = super.getData(start, limit);
        } else {
            // Primary keys may come back as any object type, so each is converted through its
            // string form; null keys are dropped.
            List<Long> orgIdList = orgObjIdList.stream().filter(Objects::nonNull).map(orgObjId -> Long.parseLong(orgObjId.toString())).collect(Collectors.toList());
            resultColl = sortDynObjColl(limit, orgIdList);
        }
        // History mode fills the maps by boid, together with the owning-company and parent maps;
        // otherwise only the four id-keyed maps are filled.
        if (isHisTree){
            setHisGroupCompanyDepartmentData(resultColl);
        }else {
            setGroupCompanyDepartmentData(resultColl);
        }
        return resultColl;
    }

    /**
     * 获取查询主实体对象标识集合（排序视图数据）
     * @param start
     * 跳过条数
     * @param limit
     * 查询条数
     * @param listDataFilterListCopy
     * 筛选条件
     * @return
     * 主实体对象标识集合
     */
    private List<Object> getQueryMainEntityObjId(int start, int limit, List<QFilter> listDataFilterListCopy) {
        // 获取排序视图的orderBy
        String orderByExpr = getSortCodeOrderByExpr();
        Map<String, List<QFilter>> relationMap = getSortCodeRelationMap();
        // 获取符合过滤条件和排序条件的行政组织
        QueryEntityType queryEntityType = (QueryEntityType) EntityMetadataCache.getDataEntityType("haos_adminsortcodequery");
        return HRQueryEntityHelper.getInstance().queryAllPkByKSql(queryEntityType, listDataFilterListCopy.toArray(new QFilter[0]), orderByExpr,
                start, limit, relationMap);
    }

    /**
     * 获取关联属性Map（排序视图使用）
     * @return
     * 关联属性Map
     */
    private Map<String, List<QFilter>> getSortCodeRelationMap() {
        Map<String, List<QFilter>> relationMap = new HashMap<>();
        List<QFilter> qFilterList = new ArrayList<>();
        if (this.isHisTree) {
            QFilter currentVersionFilter = new QFilter("haos_orgsortcode.iscurrentversion", "=", '0');
            QFilter dataStatusFilter = new QFilter("haos_orgsortcode.datastatus", "in",
                    new String[] {EnumHisDataVersionStatus.EFFECTING.getStatus(), EnumHisDataVersionStatus.INVALIDED.getStatus()});
            QFilter bsedFilter = new QFilter("haos_orgsortcode.bsed", "<=", searchDate);
            QFilter bsledFilter = new QFilter("haos_orgsortcode.bsled", ">=", searchDate);
            qFilterList.add(currentVersionFilter);
            qFilterList.add(dataStatusFilter);
            qFilterList.add(bsedFilter);
            qFilterList.add(bsledFilter);
        }else {
            QFilter currentVersionFilter = new QFilter("haos_orgsortcode.iscurrentversion", "=", '1');
            qFilterList.add(currentVersionFilter);
        }
        relationMap.put("haos_orgsortcode", qFilterList);
        return relationMap;
    }

    /**
     * Reloads full rows for ids already put in page order by the key query, then rebuilds the
     * collection in that order, because the id-in query does not keep it.
     */
    private DynamicObjectCollection sortDynObjColl(int limit, List<Long> orgIdList) {
        // A null or empty id list returns the base provider's result for a zero limit instead of
        // running an id filter.
        if (orgIdList == null || orgIdList.isEmpty()){
            return super.getData(0,0);
        }
        QFilter idFilter = new QFilter("id", "in", orgIdList);
        List<QFilter> filterList = new ArrayList<>();
        filterList.add(idFilter);
        // 根据过滤条件查询原有行政组织集合
        super.setQFilters(filterList);
        DynamicObjectCollection queryDynColl = super.getData(0, limit);
        // 根据查询的结果对集合进行二次排序
        DynamicObjectCollection resultColl = new DynamicObjectCollection(queryDynColl.getDynamicObjectType(), queryDynColl.getParent());
        // Rows are keyed by id for lookup; two rows with the same id would make Collectors.toMap
        // throw IllegalStateException.
        Map<Long, DynamicObject> idDynMap = queryDynColl.stream().collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn));
        for (Long sortedId : orgIdList) {
            DynamicObject sortedDynObj = idDynMap.get(sortedId);
            // Ids with no loaded row are logged and skipped, so the result can be shorter than
            // orgIdList.
            if (sortedDynObj == null) {
                LOGGER.info("AdminOrgExactMatchBasedataListDataProvider.sortDynObjColl,sortedId={}", sortedId);
                continue;
            }
            resultColl.add(sortedDynObj);
        }
        return resultColl;
    }

    /**
     * 根据过滤条件生成行政组织排序视图模型主实体过滤条件
     * @param listDataFilterList
     * 过滤条件
     * @return
     * 对应属性修正后的排序视图模型主实体对应的过滤条件属性
     */
    private List<QFilter> getSortCodeFilterList(List<QFilter> listDataFilterList) {
        List<QFilter> listDataFilterListCopy = new ArrayList<>(listDataFilterList.size());
        for (QFilter listDataFilter : listDataFilterList) {
            listDataFilterListCopy.add(listDataFilter.copy());
        }
        mapFilterListProperty(listDataFilterListCopy);
        // In history mode, sort-code rows must be effective on searchDate and also match the
        // listed datastatus, initstatus and iscurrentversion values.
        if (isHisTree) {
            QFilter filterBSED = new QFilter("haos_orgsortcode.bsed", "<=", searchDate);
            QFilter filterBSLED = new QFilter("haos_orgsortcode.bsled", ">=", searchDate);
            QFilter dataStatusFilter = new QFilter("haos_orgsortcode.datastatus",
                    "in", Arrays.asList("1", "2"));
            QFilter sortCodeCurrentVersionFilter = new QFilter("haos_orgsortcode.iscurrentversion",
                    "=", '0');
            QFilter initStatusFilter = new QFilter("haos_orgsortcode.initstatus", "=", "2");
            listDataFilterListCopy.add(filterBSED);
            listDataFilterListCopy.add(filterBSLED);
            listDataFilterListCopy.add(dataStatusFilter);
            listDataFilterListCopy.add(initStatusFilter);
            listDataFilterListCopy.add(sortCodeCurrentVersionFilter);
        }
        return listDataFilterListCopy;
    }

    /**
     * 根据过滤条件生成行政组织结构主实体过滤条件
     * @param listDataFilterList
     * 过滤条件
     * @return
     * 对应属性修正后的行政组织结构主实体对应的过滤条件属性
     */
    private List<QFilter> getStructFilterList(List<QFilter> listDataFilterList) {
        QFilter structFilter = new QFilter("haos_adminorgstruct.structproject", "=", structProject);
        List<QFilter> listDataFilterListCopy = new ArrayList<>(listDataFilterList.size());
        for (QFilter listDataFilter : listDataFilterList) {
            listDataFilterListCopy.add(listDataFilter.copy());
        }
        mapFilterListProperty(listDataFilterListCopy);
        QFilter structCurrentVersionFilter;
        if (isHisTree) {
            QFilter filterBSED = new QFilter("haos_adminorgstruct.bsed", "<=", searchDate);
            QFilter filterBSLED = new QFilter("haos_adminorgstruct.bsled", ">=", searchDate);
            QFilter dataStatusFilter = new QFilter("haos_adminorgstruct.datastatus",
                    "in", Arrays.asList("1", "2"));
            structCurrentVersionFilter = new QFilter("haos_adminorgstruct.iscurrentversion",
                    "=", '0');
            QFilter initStatusFilter = new QFilter("haos_adminorgstruct.initstatus", "=", "2");
            QFilter enableFilter = new QFilter("haos_adminorgstruct.enable", "in", new String[] {"1", "10"});
            listDataFilterListCopy.add(filterBSED);
            listDataFilterListCopy.add(filterBSLED);
            listDataFilterListCopy.add(dataStatusFilter);
            listDataFilterListCopy.add(initStatusFilter);
            listDataFilterListCopy.add(enableFilter);
        }else {
            structCurrentVersionFilter = new QFilter("haos_adminorgstruct.iscurrentversion",
                    "=", '1');
            // Outside history mode, the enable condition is joined into the current-version filter
            // with and(), so both are added as one filter below.
            structCurrentVersionFilter.and(new QFilter("haos_adminorgstruct.enable", "in", new String[] {"1", "10"}));
        }
        listDataFilterListCopy.add(structCurrentVersionFilter);
        listDataFilterListCopy.add(structFilter);
        return listDataFilterListCopy;
    }

    /**
     * 获取排序视图主实体使用的orderBy
     * @return
     * 排序视图主实体对应的排序属性，并且排序视图中默认升序
     */
    private String getSortCodeOrderByExpr() {
        String orderBy = super.getOrderByExpr();
        String orderByExpr;
        if (HRStringUtils.isEmpty(orderBy)) {
            if (AdminOrgConstants.ADMINORG_STRUCT.equals(structProject)) {
                orderByExpr = "haos_orgsortcode.sortcode asc";
            }else {
                orderByExpr = "haos_adminorgstruct.structlongnumber asc,number asc";
            }
        }else {
            if (AdminOrgConstants.ADMINORG_STRUCT.equals(structProject)) {
                orderByExpr = orderBy + ",haos_orgsortcode.sortcode asc";
            }else {
                orderByExpr = orderBy + ",haos_adminorgstruct.structlongnumber asc,number asc";
            }
        }
        return orderByExpr;
    }

    /**
     * Adds a non-sortable boid column from the organization main entity, so loaded rows carry the
     * boid that setHisGroupCompanyDepartmentData reads.
     */
    @Override
    public List<ListField> getListFields() {
        List<ListField> listFields = super.getListFields();
        ListField listField = new ListField();
        listField.setSortType(SortType.NotOrder);
        listField.setKey("boid");
        listField.setListFieldKey("boid");
        listField.setFieldName("boid");
        listField.setEntityName(OrgTreeDynEnum.ADMIN_MAIN_ENTITY.getDynEntity());
        IDataEntityProperty boIdPro = EntityMetadataCache.getDataEntityType(OrgTreeDynEnum.ADMIN_MAIN_ENTITY.getDynEntity()).getProperties().get("boid");
        listField.setSrcFieldProp(boIdPro);
        listFields.add(listField);
        return listFields;
    }

    /**
     * 排序视图主实体对应的过滤条件属性与普通的行政组织主实体不同，需要拿出来特别处理
     * @param listDataFilterList
     * 过滤条件
     */
    private void mapFilterListProperty(List<QFilter> listDataFilterList) {
        if (listDataFilterList == null || listDataFilterList.isEmpty()) {
            return;
        }
        for (QFilter qFilter : listDataFilterList) {
            String[] propertyArr = qFilter.getProperty().split("\\.");
            // If the split gives an empty array, the whole property string is looked up instead.
            if (HRArrayUtils.isEmpty(propertyArr)) {
                String property = qFilter.getProperty();
                String mapField = getMapField(property);
                if (mapField != null) {
                    qFilter.__setProperty(mapField);
                }
            }else {
                String propertyName = propertyArr[0];
                String mapField = getMapField(propertyName);
                if (mapField != null) {
                    propertyArr[0] = mapField;
                    qFilter.__setProperty(String.join(".", propertyArr));
                }
            }
            // Nested filters (getNests(true)) get the same first-segment rename, so conditions
            // joined with and/or are renamed too.
            List<QFilter.QFilterNest> nests = qFilter.getNests(true);
            for (QFilter.QFilterNest nest : nests) {
                String nestPropertyName = nest.getFilter().getProperty();
                String[] nestPropertyArr = nestPropertyName.split("\\.");
                if (HRArrayUtils.isEmpty(nestPropertyArr)) {
                    String mapField = getMapField(nestPropertyName);
                    if (mapField != null) {
                        nest.getFilter().__setProperty(mapField);
                    }
                }else {
                    String propertyName = nestPropertyArr[0];
                    String mapField = getMapField(propertyName);
                    if (mapField != null) {
                        nestPropertyArr[0] = mapField;
                        nest.getFilter().__setProperty(String.join(".", nestPropertyArr));
                    }
                }
            }
        }
    }

    /**
     * 返回排序视图使用的属性名称
     * @param propertyName
     * 普通的行政组织属性
     * @return
     * 排序模型视图使用的属性
     */
    private String getMapField(String propertyName) {
        Map<String, String> fieldMap = new HashMap<>(8);
        fieldMap.put("adminorgtype", "orgtype");
        fieldMap.put("parentorg", "parent");
        fieldMap.put("belongcompany", "company");
        fieldMap.put("detailaddress", "businessaddress");
        fieldMap.put("struct_parent_org", "haos_adminorgstruct.parentorg");
        return fieldMap.get(propertyName);
    }

    /**
     * Looks up the group, company, department and structure details for the page's row ids and
     * merges them into the caller's maps; an empty page makes no queries.
     */
    private void setGroupCompanyDepartmentData(DynamicObjectCollection adminOrgDynObjColl) {
        if (adminOrgDynObjColl.isEmpty()) {
            return;
        }
        List<Long> adminOrgIdList = adminOrgDynObjColl.stream().map(dynObj -> dynObj.getLong("id")).collect(Collectors.toList());
        orgGroupDataMap.putAll(getOrgVsGroupMap(adminOrgIdList));
        orgCompanyDataMap.putAll(getOrgVsCompanyMap(adminOrgIdList));
        departmentDataMap.putAll(getOrgVsDepartmentMap(adminOrgIdList));
        structDataMap.putAll(getOrgVsStructMap(adminOrgIdList));
    }

    /**
     * 根据单据标识列表获取单据标识与单据的对应明细Map
     * @param rowIds
     * 单据标识列表
     * @param formId
     * 动态实体标识
     * @param fieldNames
     * 动态实体对应的属性名称
     * @param infoQf
     * 附加过滤条件
     * @return
     * 单据标识与单据的对应明细Map
     */
    private Map<Long, DynamicObject> getOrgDataInfoMap(List<Long> rowIds, String formId, String fieldNames, QFilter infoQf) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(formId);
        QFilter qFilter = new QFilter(ADMIN_ORG_ID, "in", rowIds);
        // Rows of the organization form itself are matched by boid rather than by adminorg.id.
        if (HRStringUtils.equals(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey(),formId)) {
            qFilter = new QFilter("boid", "in", rowIds);
        }
        if (!isHisTree) {
            QFilter currentVersionFilter = new QFilter("iscurrentversion", "=", "1");
            DynamicObject[] dynObjArr = helper.queryOriginalArray(fieldNames, new QFilter[] {qFilter, currentVersionFilter,infoQf});
            if (HRArrayUtils.isEmpty(dynObjArr)) {
                return Maps.newHashMap();
            }
            // In this branch no merge function is given, so two rows with the same key make
            // Collectors.toMap throw IllegalStateException; the history branch below keeps the
            // first row instead.
            if (formId.equals("haos_adminorgdetail")){
                return Arrays.stream(dynObjArr).collect(Collectors.toMap(dynObj -> dynObj.getLong("id"), dynObj -> dynObj));
            }else {
                return Arrays.stream(dynObjArr).collect(Collectors.toMap(dynObj -> dynObj.getLong("adminorg.id"), dynObj -> dynObj));
            }
        }else {
            QFilter dataStatusFilter = new QFilter("datastatus", "in", Arrays.asList("1", "2"));
            QFilter bsedFilter = new QFilter("bsed", "<=", searchDate);
            QFilter bsledFilter = new QFilter("bsled", ">=", searchDate);
            QFilter isCurrentVersionFilter = new QFilter("iscurrentversion", "=", '0');
            QFilter initStatusFilter = new QFilter("initstatus", "=", "2");
            DynamicObject[] dynObjArr = helper.queryOriginalArray(fieldNames, new QFilter[] {qFilter, dataStatusFilter, bsedFilter, bsledFilter, isCurrentVersionFilter, initStatusFilter,infoQf});
            if (HRArrayUtils.isEmpty(dynObjArr)) {
                return Maps.newHashMap();
            }
            if (HRStringUtils.equals(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey(),formId)) {
                return Arrays.stream(dynObjArr).collect(Collectors.toMap(dynObj -> dynObj.getLong("boid"), dynObj -> dynObj,(k1,k2)->k1));
            }else {
                return Arrays.stream(dynObjArr).collect(Collectors.toMap(dynObj -> dynObj.getLong("adminorg.id"), dynObj -> dynObj,(k1,k2)->k1));
            }
        }
    }

    /**
     * Called for history-mode pages: keys every lookup by the rows' boid and also fills the
     * owning-company map and the parent-organization map.
     */
    public void setHisGroupCompanyDepartmentData(DynamicObjectCollection coll) {
        if (coll.isEmpty()) {
            return;
        }
        List<Long> adminOrgBoIdList = coll.stream().map(dynObj -> dynObj.getLong("boid")).collect(Collectors.toList());
        // The parent id comes from parentorg when the row has that property and from parent
        // otherwise, so both row layouts are covered.
        List<Long> parentOrgBoIdList = coll.stream().map(dynObj -> dynObj.containsProperty("parentorg") ? dynObj.getLong("parentorg.id") : dynObj.getLong("parent.id")).collect(Collectors.toList());
        orgGroupDataMap.putAll(getOrgVsGroupMap(adminOrgBoIdList));
        orgCompanyDataMap.putAll(getOrgVsCompanyMap(adminOrgBoIdList));
        departmentDataMap.putAll(getOrgVsDepartmentMap(adminOrgBoIdList));
        structDataMap.putAll(getOrgVsStructMap(adminOrgBoIdList));
        belongCompanyMap.putAll(getOrgVsBelongComapnyMap(adminOrgBoIdList));
        parentOrgMap.putAll(getOrgVsParentMap(parentOrgBoIdList));
    }

    /**
     * Each of these lookups is wrapped in query() so its flag can skip it; callers that need no
     * extra condition pass new QFilter("1","=",1) as the extra filter.
     */
    private Map<Long, DynamicObject> getOrgVsGroupMap(List<Long> adminOrgBoIdList) {
        return query(
                () -> getOrgDataInfoMap(adminOrgBoIdList, AdminOrgHisDynKey.ADMIN_GROUP_KEY.getDynKey(),
                        "adminorg.id,groupvision,groupleader,groupmission",new QFilter("1","=",1)),
                isQueryGroup());
    }

    private Map<Long, DynamicObject> getOrgVsCompanyMap(List<Long> adminOrgBoIdList) {
        return query(
                () -> getOrgDataInfoMap(adminOrgBoIdList, AdminOrgHisDynKey.ADMIN_COMPANY_KEY.getDynKey(),
                        "adminorg.id,companytype.name,industrytype.name",new QFilter("1","=",1)),
                isQueryCompany());
    }

    private Map<Long, DynamicObject> getOrgVsDepartmentMap(List<Long> adminOrgBoIdList) {
        return query(
                () -> getOrgDataInfoMap(adminOrgBoIdList, AdminOrgHisDynKey.ADMIN_DEPARTMENT_KET.getDynKey(),
                        "adminorg.id,departmenttype.name",new QFilter("1","=",1)),
                isQueryDepartment());
    }

    /**
     * Loads structure rows for the current structProject, then replaces each row's parentorg.name
     * with the name from a second lookup of the parent organizations. For example, a row for
     * organization 100 whose parentorg.id is 7 gets the name of the row keyed 7 in the parent map.
     * Rows with no match keep their name.
     */
    private Map<Long, DynamicObject> getOrgVsStructMap(List<Long> adminOrgBoIdList) {
        Map<Long, DynamicObject> structMap = query(
                () -> getOrgDataInfoMap(adminOrgBoIdList, AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey(),
                        "adminorg.id,level,parentorg.id,parentorg.name",new QFilter("structproject","=", structProject)),
                isQueryStruct());
        Set<Map.Entry<Long, DynamicObject>> entrySet = structMap.entrySet();
        Iterator<Map.Entry<Long, DynamicObject>> iterator = entrySet.iterator();
        List<Long> parentOrgIds = new ArrayList<>(structMap.size());
        while (iterator.hasNext()){
            Map.Entry<Long, DynamicObject> next = iterator.next();
            DynamicObject structDy = next.getValue();
            // Rows whose parentorg.id is 0 have no parent to look up and are skipped in both
            // passes.
            if (structDy != null && structDy.getLong("parentorg.id") != 0L){
                parentOrgIds.add(structDy.getLong("parentorg.id"));
            }
        }
        // The second query runs only when at least one parent id was collected; a disabled parent
        // lookup returns an empty map, and the names stay unchanged.
        if (parentOrgIds.size() > 0){
            Map<Long, DynamicObject> orgVsParentMap = getOrgVsParentMap(parentOrgIds);
            Iterator<Map.Entry<Long, DynamicObject>> iterator2 = entrySet.iterator();
            while (iterator2.hasNext()){
                Map.Entry<Long, DynamicObject> next = iterator2.next();
                DynamicObject structDy = next.getValue();
                if (structDy != null && structDy.getLong("parentorg.id") != 0L){
                    long parentOrgId = structDy.getLong("parentorg.id");
                    DynamicObject parentDy = orgVsParentMap.get(parentOrgId);
                    if (parentDy != null){
                        structDy.set("parentorg.name",parentDy.getString("name"));
                    }
                }
            }
        }
        return structMap;
    }

    /**
     * Maps each organization boid to the row of its owning company as of searchDate; the lookup is
     * skipped when queryBelongCompany is false.
     */
    private Map<Long, DynamicObject> getOrgVsBelongComapnyMap(List<Long> adminOrgBoIdList) {
        return query(
                () -> getbelongcompanyDataInfoMap(adminOrgBoIdList, AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey(),
                        "id,name,boid"),
                isQueryBelongCompany());
    }


    /**
     * Loads organization rows (id, boid, name) for the given ids; used both for the parent map and
     * for renaming structure rows.
     */
    private Map<Long, DynamicObject> getOrgVsParentMap(List<Long> adminOrgBoIdList) {
        return query(
                () -> getOrgDataInfoMap(adminOrgBoIdList, AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey(),
                        "id,boid,name",new QFilter("1","=",1)),
                isQueryParent());
    }

    /**
     * The supplier runs only when isQuery is true, so a disabled lookup makes no database query
     * and returns a new empty map.
     */
    private Map<Long, DynamicObject> query(Supplier<Map<Long, DynamicObject>> querySupplier, boolean isQuery) {
        return isQuery ? querySupplier.get() : new HashMap<>();
    }

    /**
     * Works in two steps: it first reads each organization's belongcompany on searchDate, then
     * loads those company rows by boid with the same date and status filters. For example,
     * organization 100 with belongcompany.id 5 maps to company row 5, if that row is found.
     * Organizations whose company row is missing are left out.
     */
    private Map<Long, DynamicObject> getbelongcompanyDataInfoMap(List<Long> rowIds, String formId, String fieldNames) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(formId);
        QFilter qFilter = new QFilter("boid", "in", rowIds);
        HRBaseServiceHelper orghelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());

        QFilter dataStatusFilter = new QFilter("datastatus", "in", Arrays.asList("1", "2"));
        QFilter bsedFilter = new QFilter("bsed", "<=", searchDate);
        QFilter bsledFilter = new QFilter("bsled", ">=", searchDate);
        QFilter isCurrentVersionFilter = new QFilter("iscurrentversion", "=", '0');
        QFilter initStatusFilter = new QFilter("initstatus", "=", "2");
        // 获取检索日期下行政组织的所属公司
        DynamicObject[] belongcompanies = orghelper.query("belongcompany,boid", new QFilter[] {qFilter, dataStatusFilter, bsedFilter, bsledFilter, isCurrentVersionFilter, initStatusFilter});
        if (belongcompanies.length == 0) {
            return Maps.newHashMap();
        }
        // Outside history mode the result is empty, even when organization rows were found.
        if (!isHisTree) {
            return Maps.newHashMap();
        }
        List<Long> belongcompanyIds = new ArrayList<>(belongcompanies.length);
        Arrays.stream(belongcompanies).forEach(dynamicObject -> belongcompanyIds.add(dynamicObject.getLong("belongcompany.id")));
        QFilter belongcompanyQf = new QFilter("boid", "in", belongcompanyIds);
        // 获取对应的单据数据
        DynamicObject[] dynObjArr = helper.queryOriginalArray(fieldNames, new QFilter[] {belongcompanyQf, dataStatusFilter, bsedFilter, bsledFilter, isCurrentVersionFilter, initStatusFilter});
        if (HRArrayUtils.isEmpty(dynObjArr)) {
            return Maps.newHashMap();
        }
        // Company rows are keyed by boid, so they can be matched with the belongcompany.id values
        // read in the first step.
        Map<Long, DynamicObject> belongcompanyMap = Arrays.stream(dynObjArr).collect(Collectors.toMap(dynObj -> dynObj.getLong("boid"), dynObj -> dynObj));
        Map<Long, DynamicObject> orgBelongcompanyMap = new HashMap<>(belongcompanies.length);
        for (DynamicObject org : belongcompanies) {
            long belongcompanyId = org.getLong("belongcompany.id");
            if (belongcompanyMap.containsKey(belongcompanyId)) {
                orgBelongcompanyMap.put(org.getLong("boid"), belongcompanyMap.get(belongcompanyId));
            }
        }
        return orgBelongcompanyMap;
    }

    /**
     * The getters return the same map instances that the page methods fill, not snapshots.
     */
    public Map<Long, DynamicObject> getOrgGroupDataMap() {
        return orgGroupDataMap;
    }

    public void setOrgGroupDataMap(Map<Long, DynamicObject> orgGroupDataMap) {
        this.orgGroupDataMap = orgGroupDataMap;
    }

    public Map<Long, DynamicObject> getOrgCompanyDataMap() {
        return orgCompanyDataMap;
    }

    public void setOrgCompanyDataMap(Map<Long, DynamicObject> orgCompanyDataMap) {
        this.orgCompanyDataMap = orgCompanyDataMap;
    }

    public Map<Long, DynamicObject> getDepartmentDataMap() {
        return departmentDataMap;
    }

    public void setDepartmentDataMap(Map<Long, DynamicObject> departmentDataMap) {
        this.departmentDataMap = departmentDataMap;
    }

    public Map<Long, DynamicObject> getStructDataMap() {
        return structDataMap;
    }

    public void setStructDataMap(Map<Long, DynamicObject> structDataMap) {
        this.structDataMap = structDataMap;
    }

    public Map<Long, DynamicObject> getBelongCompanyMap() {
        return belongCompanyMap;
    }

    public void setBelongCompanyMap(Map<Long, DynamicObject> belongCompanyMap) {
        this.belongCompanyMap = belongCompanyMap;
    }

    public Map<Long, DynamicObject> getParentOrgMap() {
        return parentOrgMap;
    }

    public void setParentOrgMap(Map<Long, DynamicObject> parentOrgMap) {
        this.parentOrgMap = parentOrgMap;
    }

    /**
     * These flags are read at each page load, so changing them between getData calls changes which
     * lookups run next.
     */
    public boolean isQueryGroup() {
        return queryGroup;
    }

    public void setQueryGroup(boolean queryGroup) {
        this.queryGroup = queryGroup;
    }

    public boolean isQueryCompany() {
        return queryCompany;
    }

    public void setQueryCompany(boolean queryCompany) {
        this.queryCompany = queryCompany;
    }

    public boolean isQueryDepartment() {
        return queryDepartment;
    }

    public void setQueryDepartment(boolean queryDepartment) {
        this.queryDepartment = queryDepartment;
    }

    public boolean isQueryStruct() {
        return queryStruct;
    }

    public void setQueryStruct(boolean queryStruct) {
        this.queryStruct = queryStruct;
    }

    public boolean isQueryBelongCompany() {
        return queryBelongCompany;
    }

    public void setQueryBelongCompany(boolean queryBelongCompany) {
        this.queryBelongCompany = queryBelongCompany;
    }

    public boolean isQueryParent() {
        return queryParent;
    }

    public void setQueryParent(boolean queryParent) {
        this.queryParent = queryParent;
    }

    /**
     * Must be set before a sort-code page load, because getSortedDynObjColl writes "list_count"
     * into it.
     */
    public void setListInfoMap(Map<String, Object> listInfoMap) {
        this.listInfoMap = listInfoMap;
    }

    /**
     * Changing the project switches between the sort-code path and the structure-only path for the
     * next getData and getBillDataCount calls.
     */
    public void setStructProject(Long structProject) {
        this.structProject = structProject;
    }
}
