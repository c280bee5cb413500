/*
 * Drives a mobile admin-org picker that shows organizations one level at a time in a custom
 * drill-down control, with breadcrumbs, keyword search, paging and single or multi selection.
 * After the bill list binds, it loads the first level and echoes the parent page's current
 * selection, then pushes a ShowListVO to the control. Later front-end custom events (navigate,
 * search, nextPage, searchNextPage, confirm) each query the admin-org repository and push a
 * matching VO back through setCustomControl. State between requests is kept as string custom
 * params on the form show parameter: cached list filters, navigation org or org list and its mode,
 * breadcrumb bar, search text and two paging cursors. Handlers therefore end by caching that
 * parameter. setFilter must have cached the list filters before the drill-down, search and
 * structure queries run, because they rebuild their filters from that JSON.
 */
package kd.hr.haos.formplugin.web.adminorg.mob;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterBindDataEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.QFilterHelper;
import kd.hr.haos.business.domain.repository.adorg.HRAdOrgRepository;
import kd.hr.haos.business.domain.repository.adorg.HRAdminOrgStructRepository;
import kd.hr.haos.business.service.adminorg.bean.Pair;
import kd.hr.haos.business.service.adminorg.util.AdminOrgFilterCreationHelper;
import kd.hr.haos.business.util.HAOSDynamicObjectUtil;
import kd.hr.haos.common.constants.structproject.StructProjectConstants;
import kd.hr.haos.common.model.customap.AbstractCustomApVO;
import kd.hr.haos.common.model.customap.ResponseData;
import kd.hr.haos.common.model.customap.drilldownlist.OrgModel;
import kd.hr.haos.common.model.customap.drilldownlist.bo.ConfirmBO;
import kd.hr.haos.common.model.customap.drilldownlist.bo.NavigateBO;
import kd.hr.haos.common.model.customap.drilldownlist.bo.NavigationBar;
import kd.hr.haos.common.model.customap.drilldownlist.bo.NextPageBO;
import kd.hr.haos.common.model.customap.drilldownlist.bo.SearchBO;
import kd.hr.haos.common.model.customap.drilldownlist.vo.NavigateVO;
import kd.hr.haos.common.model.customap.drilldownlist.vo.NextPageVO;
import kd.hr.haos.common.model.customap.drilldownlist.vo.SearchVO;
import kd.hr.haos.common.model.customap.drilldownlist.vo.ShowListVO;
import kd.hr.haos.common.util.tree.FindSubTree;
import kd.hr.hbp.business.servicehelper.org.TreeTemplateHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseMobList;

/**
 * 下钻式手机端组织选择插件
 * 支持单选/多选
 * 支持搜索
 * 支持面包屑导航
 */
public class AdminOrgDrillDownMobListPlugin extends HRDataBaseMobList {

    //下钻式列表的控件key（自定义ap）
    private static final String CONTROL_KEY_DRILL_DOWN_LIST = "kdorgdrildownmoblistap";
    //列表控件（基础单据列表ap）
    private static final String CONTROL_KEY_BILL_LIST = "billlistap";

    //下钻时的导航组织
    private static final String CACHE_KEY_NAVIGATE_ORG = "nagivate_org";
    //第一次下钻时的导航组织列表
    private static final String CACHE_KEY_NAVIGATE_ORG_LIST = "nagivate_org_list";
    //代表当前导航组织是否通用根组织，0-不是，1-是
    private static final String CACHE_KEY_NAVIGATE_TYPE = "nagivate_type";

    //当前导航组织是通用根组织（1-是）
    private static final String CACHE_KEY_NAVIGATE_TYPE_COMMON_ROOT = "1";

    //当前导航组织不是通用根组织（0-不是）
    private static final String CACHE_KEY_NAVIGATE_TYPE_NO_COMMON_ROOT = "0";

    //导航条
    private static final String CACHE_KEY_NAVIGATION_BAR = "nagivation_bar";

    //输入框字符串
    private static final String CACHE_KEY_INPUT_STRING = "input_string";

    //下钻分页
    private static final String CACHE_KEY_PAGING_DRILL_DOWN = "paging1";

    //搜索分页
    private static final String CACHE_KEY_PAGING_SEARCH = "paging2";

    //查询条件列表
    private static final String CACHE_KEY_LIST_FILTER = "qfilter";

    // 是否第一次进入页面（第一次进入页面要初始化数据，后续要更新数据）
    private static final String CACHE_KEY_FIRST_IN = "is_first_in";
    // 组件控件更新类型，update代表局部更新
    private String eventStatus;
    // 组件控件更新事件名称
    private String eventName;

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Hooks the bill list's after-bind event so the drill-down control is filled once the
        // underlying list has bound its data.
        BillList billList = this.getControl(CONTROL_KEY_BILL_LIST);
        billList.addAfterBindDataListener(this::afterBindData4BillList);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = this.getControl(CONTROL_KEY_BILL_LIST);
        billList.addAfterBindDataListener(this::afterBindData4BillList);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // isFirstIn reads a page-cache flag, so the breadcrumb and drill-down cursor are reset
        // only on the first bind; later binds keep the state already stored in custom params.
        if (isFirstIn()) { // 只执行一次，初始化数据
            initNavigateBar();
            initPaging4DrillDown();
            // showlist and init tag the first response to the control as a full list rendering;
            // customEvent later switches the status to update.
            this.eventStatus = "showlist";
            this.eventName = "init";
            // The custom params written above live on the show parameter, so it is cached to keep
            // them for the following events.
            this.getView().cacheFormShowParameter();
            markAlreadyIn();
        }
    }

    private void afterBindData4BillList(AfterBindDataEvent afterBindDataEvent) {
        // Each list bind rebuilds the first drill-down level and the selection echo. The show
        // parameter is cached afterwards because that rebuild rewrites the navigation org or org
        // list and the mode params.
        initListData();
        this.getView().cacheFormShowParameter();
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new AdminOrgDDMobListProvider());
    }

    public void setFilter(SetFilterEvent e) {
        // Restricts the list to current valid history versions whose initialization is finished;
        // the two filters go into the event's own list as well as into the cached copy below.
        e.getQFilters().add(QFilterHelper.createValidHisCurrentDataFilter());
        e.getQFilters().add(QFilterHelper.createInitFinishedFilter());
        List<QFilter> qFilterList = new ArrayList<>();
        qFilterList.addAll(e.getQFilters());
        qFilterList.addAll(e.getDataPermQFilters());
        // The cached set merges the list filters with data-permission filters and drops null
        // entries, since each entry is serialized with toSerializedString when cached.
        qFilterList.removeIf(Objects::isNull);
        // Later queries start from this cached copy via getListDataQFilterList, so drill-down,
        // search and child checks honour the same filters and permissions as the list.
        cacheListFilterList(qFilterList);
    }

    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        // An event without a name is ignored and leaves eventName and eventStatus unchanged.
        if (eventName == null) {
            return;
        }
        this.eventName = eventName;
        // From here on every response is tagged update, the partial-update status, instead of the
        // showlist used on first bind.
        this.eventStatus = "update";
        switch (eventName) {
            case "navigate": {
                NavigateBO navigateBO = SerializationUtils.fromJsonString(e.getEventArgs(), NavigateBO.class);
                // 当导航组织为默认组织的时候，设置init=true, 进行初始化下钻式列表
                if (HRStringUtils.equals(navigateBO.getOrgId(), String.valueOf(getDefaultNavigateOrg().getId()))) {
                    // The default breadcrumb entry has id -1, so tapping it sets init and navigate
                    // rebuilds the first level instead of looking for children of -1.
                    navigateBO.setInit(true);
                }
                navigate(navigateBO);
                break;
            }
            case "search": {
                SearchBO searchBO = SerializationUtils.fromJsonString(e.getEventArgs(), SearchBO.class);
                search(searchBO);
                break;
            }
            case "nextPage": {
                // Paging events carry no arguments; the type alone chooses which cached cursor and
                // which query nextPage uses.
                NextPageBO nextPageBO = new NextPageBO();
                nextPageBO.setType("drillDown");
                nextPage(nextPageBO);
                break;
            }
            case "searchNextPage": {
                NextPageBO searchNextPage = new NextPageBO();
                searchNextPage.setType("search");
                nextPage(searchNextPage);
                break;
            }
            case "confirm": {
                List<?> selectedIdList = SerializationUtils.fromJsonStringToList(e.getEventArgs(), String.class);
                // The front end sends ids as a JSON string list; they are parsed to longs and
                // collected into a set, so duplicate ids collapse to one and a non-numeric id
                // throws NumberFormatException.
                Set<Long> selectedIdSet = selectedIdList.stream().map(obj -> Long.parseLong(obj.toString())).collect(Collectors.toSet());
                ConfirmBO confirmBO = new ConfirmBO();
                confirmBO.setSelectedOrg(selectedIdSet);
                confirm(confirmBO);
                break;
            }
            default:
                break;
        }
        // Every named event, handled or not, ends here, persisting whatever custom params the
        // handler changed.
        this.getView().cacheFormShowParameter();
    }

    /**
     * 初始化列表数据
     */
    private void initListData() {
        // Loading the first level also resets the cached navigation org or org list and the
        // navigation mode.
        List<OrgModel> org = getFirstInDrillDownData();
        DynamicObject[] selectedOrgDy = getSelectedOrg();
        // Only id and name are read to echo the parent's current selection; the count sent is the
        // size of this list.
        List<OrgModel> selectedOrg = Arrays.stream(selectedOrgDy).map(dy -> new OrgModel(dy.getString("name"), dy.getLong("id"))).collect(Collectors.toList());
        packageLongName(org);

        ShowListVO showListVO = new ShowListVO();
        showListVO.setMultiSelect(this.isMultiSelect());
        showListVO.setSelectedCount(selectedOrg.size());
        showListVO.setSelectedOrg(selectedOrg);
        showListVO.setOrg(org);
        // The breadcrumb comes from the custom param that initNavigateBar fills with the default
        // -1 entry on first bind.
        showListVO.setNavigationBar(getNavigateBar().getOrg());
        setCustomControl(showListVO);
    }

    /**
     * 翻页
     *
     * @param nextPageBO 类型，分为查询框的翻页和下钻时的翻页
     */
    private void nextPage(NextPageBO nextPageBO) {
        // customEvent passes only search or drillDown, so one of the two branches assigns
        // adminOrgs.
        DynamicObject[] adminOrgs = null;
        // 查询数据
        switch (nextPageBO.getType()) {
            case "search":
                // The cursor advances before the query runs, so the first searchNextPage after a
                // search fetches with start 1 rather than 0.
                updatePaging4Search();
                adminOrgs = querySearchNextPage();
                break;
            case "drillDown":
                updatePaging4DrillDown();
                adminOrgs = queryDrillDownNextPage();
                break;
            default:
        }
        List<OrgModel> orgModelList = Arrays.stream(adminOrgs).map(dy -> {
            OrgModel orgModel = new OrgModel();
            orgModel.setId(dy.getLong("id"));
            orgModel.setName(dy.getString("name"));
            orgModel.setNumber(dy.getString("number"));
            return orgModel;
        }).collect(Collectors.toList());
        // Only drill-down rows get hasSub; search rows keep the OrgModel default.
        if ("drillDown".equals(nextPageBO.getType())) { // 特别的，下钻才需要判断是否包含子级
            Map<Long, Boolean> orgVsHasSub = queryHasSub(orgModelList.stream().map(OrgModel::getId).collect(Collectors.toList()));
            // queryHasSub has keys only for orgs with children, so getOrDefault marks every other
            // row false.
            orgModelList.forEach(orgModel -> orgModel.setHasSub(orgVsHasSub.getOrDefault(orgModel.getId(), false)));
        }
        // Each result set also gets the company name as longName through one extra query.
        packageLongName(orgModelList);
        NextPageVO nextPageVO = new NextPageVO();
        nextPageVO.setOrg(orgModelList);
        setCustomControl(nextPageVO);
    }

    /**
     * 点击当前页数据及面包屑，获取组织下级数据
     *
     * @param navigateBO
     */
    private void navigate(NavigateBO navigateBO) {
        // Each navigation starts a fresh drill-down page, so the cursor returns to 0 with the bill
        // list's page size.
        initPaging4DrillDown();
        List<OrgModel> orgModelList;
        if (navigateBO.isInit()) { // 代表点击了默认导航组织，初始化下钻式列表
            // Rebuilding the first level re-caches the navigation org or org list and mode, and
            // the breadcrumb is then reset to its single default entry.
            orgModelList = getFirstInDrillDownData();
            initNavigateBar();
        } else {
            // 缓存导航组织，再查询其下级
            cacheNavigateOrg(navigateBO.getOrgId());
            // cacheNavigateOrg switches the mode to 1, so this query loads the direct children of
            // the chosen org instead of the first-level list.
            DynamicObject[] nextPageData = queryDrillDownNextPage();
            orgModelList = packageDrillDownModel(nextPageData);
            // 更新导航条，根据导航组织判断导航条的更新
            NavigationBar navigateBar = this.getNavigateBar();
            // Trims or extends the breadcrumb: with bar [-1, A, B, C], navigating to A gives [-1,
            // A], while navigating to an unseen D gives [-1, A, B, C, D].
            updateNavigationBar(navigateBO, navigateBar);
        }

        packageLongName(orgModelList);
        // Re-read from custom params so both branches send the bar exactly as it was just cached.
        NavigationBar navigateBar = getNavigateBar();
        NavigateVO navigateVO = new NavigateVO();
        navigateVO.setNavigationBar(navigateBar.getOrg());
        navigateVO.setOrg(orgModelList);
        // 展示组织列表
        setCustomControl(navigateVO);
    }

    /**
     * 搜索
     *
     * @param searchBO
     */
    private void search(SearchBO searchBO) {
        // A new search resets the search cursor to 0 and stores the text, so searchNextPage
        // repeats the same query for later pages.
        initPaging4Search();
        cacheInputString(searchBO.getInputStr());
        DynamicObject[] adminOrgs = querySearchData();
        List<OrgModel> orgModelList = Arrays.stream(adminOrgs).map(dy -> {
            OrgModel orgModel = new OrgModel();
            orgModel.setId(dy.getLong("id"));
            orgModel.setName(dy.getString("name"));
            orgModel.setNumber(dy.getString("number"));
            return orgModel;
        }).collect(Collectors.toList());
        packageLongName(orgModelList);
        SearchVO searchVO = new SearchVO();
        searchVO.setOrg(orgModelList);
        // 这里要绑定键盘输入时的请求码和返回的请求码是配对的，否则会出现回显结果错乱
        searchVO.setRequestNumber(searchBO.getRequestNumber());
        setCustomControl(searchVO);
    }

    /**
     * 确认选择，将选中的组织返回父页面，未选中时设置清空标记
     *
     * @param confirmBO
     */
    private void confirm(ConfirmBO confirmBO) {
        // 设置选中的组织
        ListSelectedRowCollection listSelectedRows = confirmBO.getSelectedOrg().stream().map(id -> new ListSelectedRow(id, true))
                .collect(Collectors.toCollection(ListSelectedRowCollection::new));
        // An empty selection is still returned to the parent, but marked with the clear flag.
        if (listSelectedRows.size() == 0) {
            listSelectedRows.setClearFlag(true);
        }
        getView().returnDataToParent(listSelectedRows);
        getView().close();
    }

    /**
     * 获取第一次下钻式列表的数据
     * 第一层级只有一个组织时，以通用根组织为导航组织；否则以第一层级的组织列表为导航组织
     *
     * @return
     */
    private List<OrgModel> getFirstInDrillDownData() {
        List<QFilter> structFilterList = createStructFilterList();
        structFilterList.add(StructProjectConstants.ORG_STRUCT_FILTER.get());
        // Structure rows are read with the list filters rebased onto adminorg plus the
        // org-structure filter.
        DynamicObject[] structDys = HRAdminOrgStructRepository.getInstance().queryOriginal("id, adminorg.id, parentorg.id, structlongnumber, isroot", QFilterHelper.convert2Array(structFilterList));
        Map<Long, Long> orgVsParentOrg = Arrays.stream(structDys).collect(Collectors.toMap(struct -> struct.getLong("adminorg.id"), struct -> struct.getLong("parentorg.id")));
        // Both maps are keyed by adminorg.id; Collectors.toMap throws IllegalStateException if two
        // structure rows share an admin org, so one row per org is required.
        Map<Long, DynamicObject> orgVsStruct = Arrays.stream(structDys).collect(Collectors.toMap(struct -> struct.getLong("adminorg.id"), struct -> struct));
        FindSubTree<DynamicObject> dynamicObjectFindSubTree = new FindSubTree<>(orgVsParentOrg, orgVsStruct);
        // FindSubTree gets the child-to-parent and org-to-row maps; its levelFirstLevel result is
        // treated as the top level of the visible tree.
        List<DynamicObject> firstLevelStructList = dynamicObjectFindSubTree.levelFirstLevel();
        // One top row: drill down from the common root, whose children form the first page. Two or
        // more, say three, top rows: those three orgs themselves form the first page.
        if (firstLevelStructList.size() == 1) { // 代表第一层级只有一个根组织。
            CommonRootResult commonRootResult = queryCommonRoot();
            DynamicObject commonRoot = commonRootResult.commonRoot;
            OrgModel rootOrgModel = new OrgModel(commonRoot.getString("name"), commonRoot.getLong("id"));
            // 设置下一次查询导航id
            cacheNavigateOrg(commonRoot.getString("id"));
            DynamicObject[] nextPageOrg = queryDrillDownNextPage();
            List<OrgModel> org = packageDrillDownModel(nextPageOrg);
            if (commonRootResult.permission) { // 有通用根组织的权限才显示根节点
                // The root is inserted at index 0, after the page was fetched, only when
                // queryCommonRoot found it among the permitted structure rows.
                org.add(0, rootOrgModel);
            }
            return org;
        } else {
            List<Long> adminOrgList = firstLevelStructList.stream().map(struct -> struct.getLong("adminorg.id")).collect(Collectors.toList());
            // 设置下一次查询导航id
            cacheNavigateOrgList(adminOrgList);
            DynamicObject[] nextPageOrg = queryDrillDownNextPage();
            return packageDrillDownModel(nextPageOrg);
        }
    }

    /**
     * 查找根组织
     * 当全组织只有一个顶级组织节点的情况下，才查找通用根组织，以通用根组织作为顶级节点。
     *
     * @return
     */
    private CommonRootResult queryCommonRoot() {
        List<QFilter> structFilterList = createStructFilterList();
        structFilterList.add(StructProjectConstants.ORG_STRUCT_FILTER.get());
        // Uses the same filters as getFirstInDrillDownData, so the root is looked up among the
        // same structure rows.
        DynamicObject[] structDys = HRAdminOrgStructRepository.getInstance().queryOriginal("id, adminorg.id, structlongnumber", QFilterHelper.convert2Array(structFilterList));
        String parentOrgStructLongNumber = TreeTemplateHelper.getParentOrgStructLongNumberByOrgArray(structDys);
        // TreeTemplateHelper derives a long number from the rows; the root is a row carrying
        // exactly that structlongnumber, and findAny takes one if several match.
        Optional<DynamicObject> rootStructOpt = Arrays.stream(structDys).filter(structDy -> HRStringUtils.equals(structDy.getString("structlongnumber"), parentOrgStructLongNumber)).findAny();
        CommonRootResult commonRootResult = null;
        if (rootStructOpt.isPresent()) {
            DynamicObject commonRootStruct = rootStructOpt.get();
            // The root's name is read from the admin-org entity by primary key, since the
            // structure query read only ids and long numbers.
            DynamicObject commonRoot = HRAdOrgRepository.getInstance().queryOriginalOneByPk("id, name", commonRootStruct.getLong("adminorg.id"));
            commonRootResult = new CommonRootResult();
            commonRootResult.commonRoot = commonRoot;
            // 判断是否有通用根组织的权限，即通用根组织是否在查询到的结构中
            commonRootResult.permission = Arrays.stream(structDys).anyMatch(structDy -> structDy.getLong("adminorg.id") == commonRoot.getLong("id"));
        } else { // 不存在通用根组织，使用默认的，隐藏根组织
            commonRootResult = new CommonRootResult();
            DynamicObject adOrgDy = HRAdOrgRepository.getInstance().genEmptyDy(Arrays.asList("id", "name"));
            // Without a matching row, an empty admin-org object with id -1 is returned as the root
            // with permission false, so getFirstInDrillDownData does not show it.
            adOrgDy.set("id", -1);
            commonRootResult.commonRoot = adOrgDy;
            commonRootResult.permission = false;
        }

        return commonRootResult;
    }

    /**
     * 按自定义参数 query_level 添加结构级次的过滤条件
     *
     * @param structFilterList
     */
    private void addLevelFilter4QueryStruct(List<QFilter> structFilterList) {
        Object levelCustomParam = this.getView().getFormShowParameter().getCustomParam("query_level");
        if (levelCustomParam != null) {
            // query_level comes from the caller's show parameter; for example 3 adds level <= 3 on
            // structure rows, and a non-numeric value makes parseInt throw.
            int level = Integer.parseInt(levelCustomParam.toString());
            structFilterList.add(new QFilter("level", "<=", level));
        }
    }

    /**
     * 将数据封装成下钻的模型
     *
     * @param nextPageData
     * @return
     */
    private List<OrgModel> packageDrillDownModel(DynamicObject[] nextPageData) {
        // Rows keep their query order and carry name, id and number; the check below marks which
        // of them have children.
        List<OrgModel> orgModelList = Arrays.stream(nextPageData).map(dy -> {
            OrgModel orgModel = new OrgModel(dy.getString("name"), dy.getLong("id"));
            orgModel.setNumber(dy.getString("number"));
            return orgModel;
        }).collect(Collectors.toList());
        // One extra query checks children for the whole page at once; ids missing from the result
        // default to no children.
        Map<Long, Boolean> orgVsHasSub = queryHasSub(Arrays.stream(nextPageData).map(dy -> dy.getLong("id")).collect(Collectors.toList()));
        orgModelList.forEach(orgModel -> orgModel.setHasSub(orgVsHasSub.getOrDefault(orgModel.getId(), false)));
        return orgModelList;
    }

    /**
     * 创建通过行政组织过滤条件创建的结构过滤条件
     *
     * @return
     */
    private List<QFilter> createStructFilterList() {
        List<QFilter> listDataQFilterList = getListDataQFilterList();
        // Each cached admin-org filter is rewritten onto the adminorg. path, e.g. a filter on
        // number becomes one on adminorg.number, so it applies to structure rows.
        List<QFilter> qFilters = listDataQFilterList.stream()
                .map(filter -> QFilterHelper.createConvertedFieldFilter(filter, oldField -> "adminorg." + oldField))
                .collect(Collectors.toList());
        // Structure rows then get their own current-version and init-finished filters, plus the
        // level limit when query_level is set.
        qFilters.add(QFilterHelper.createValidHisCurrentDataFilter());
        qFilters.add(QFilterHelper.createInitFinishedFilter());
        addLevelFilter4QueryStruct(qFilters);
        return qFilters;
    }

    /**
     * 初始化选择组织的导航条
     */
    private void initNavigateBar() {
        NavigationBar navigationBar = new NavigationBar();
        navigationBar.setOrg(new ArrayList<>());
        // The breadcrumb always starts with the default entry (id -1, localized label);
        // customEvent relies on that id to detect a return to the start.
        navigationBar.getOrg().add(getDefaultNavigateOrg());
        cacheNavigateBar(navigationBar);
    }

    /**
     * 获取父页面中已选择的组织，用于回显
     */
    private DynamicObject[] getSelectedOrg() {
        // The parent is found by the parent page id; with no parent view there is nothing to echo
        // and an empty array is returned.
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if (parentView == null) {
            return new DynamicObject[0];
        }
        DynamicObject parentDataEntity = parentView.getModel().getDataEntity();
        // The close callback's control key names the parent field whose value is echoed as the
        // current selection.
        String controlKey = this.getView().getFormShowParameter().getCloseCallBack().getControlKey();

        if (parentDataEntity == null || controlKey == null) {
            return new DynamicObject[0];
        }

        // 如果实体对象中不包含控件key,返回空
        if (!parentDataEntity.getDynamicObjectType().getProperties().containsKey(controlKey)) {
            return new DynamicObject[0];
        }

        List<Long> selectedOrg;
        // Multi-select reads the parent's base-data collection and takes each entry's
        // fbasedataid_id; single-select reads one base-data object and takes its id via
        // smartGetId.
        if (this.isMultiSelect()) {
            // 多选
            DynamicObjectCollection targetMultiBaseData = parentDataEntity.getDynamicObjectCollection(controlKey);
            if (CollectionUtils.isEmpty(targetMultiBaseData)) {
                selectedOrg = Collections.emptyList();
            } else {
                selectedOrg = targetMultiBaseData.stream().map(dyn -> dyn.getLong("fbasedataid_id")).collect(Collectors.toList());
            }
        } else {
            // 单选
            DynamicObject targetBaseData = parentDataEntity.getDynamicObject(controlKey);
            if (targetBaseData == null) {
                selectedOrg = Collections.emptyList();
            } else {
                selectedOrg = Collections.singletonList(HAOSDynamicObjectUtil.smartGetId(targetBaseData));
            }
        }
        // Ids are re-read from the admin-org entity, so the echoed names come from the org records
        // rather than from the parent's field.
        return HRAdOrgRepository.getInstance().queryOriginalByPks("id, name", selectedOrg);
    }

    /**
     * 默认导航对象
     *
     * @return
     */
    private OrgModel getDefaultNavigateOrg() {
        OrgModel orgModel = new OrgModel();
        // customEvent compares incoming navigation ids with this -1 to decide whether to rebuild
        // the first level.
        orgModel.setId(-1L);
        orgModel.setName(ResManager.loadKDString("选择组织", "AdminOrgDrillDownMobListPlugin_1", "hrmp-haos-formplugin", new Object[0]));
        return orgModel;
    }

    /**
     * 更新导航条
     *
     * @param navigateBO
     * @param navigateBar
     */
    private void updateNavigationBar(NavigateBO navigateBO, NavigationBar navigateBar) {
        // 初始化导航条
        if (navigateBO.isInit()) {
            navigateBar.setOrg(Collections.singletonList(getDefaultNavigateOrg()));
        } else {
            // orgId must be numeric here; parseLong throws NumberFormatException otherwise.
            long navigateOrgId = Long.parseLong(navigateBO.getOrgId());
            List<OrgModel> navigateBarOrgList = navigateBar.getOrg();
            Optional<Long> barHasNavigateIdOpt = navigateBarOrgList.stream()
                    .map(OrgModel::getId)
                    .filter(id -> id == navigateOrgId).findAny();
            // If the org is already a crumb, entries are popped from the end until it is last,
            // e.g. [-1, A, B, C] navigated to A leaves [-1, A]; the isEmpty check bounds the loop.
            if (barHasNavigateIdOpt.isPresent()) { // 当前导航已在导航条看到，将后面导航剔除
                while (!navigateBarOrgList.isEmpty()
                        && navigateBarOrgList.get(navigateBarOrgList.size() - 1).getId() != navigateOrgId) {
                    navigateBarOrgList.remove(navigateBarOrgList.size() - 1);
                }
            } else {
                // Otherwise the org is appended with its name fetched by primary key, making it
                // the deepest crumb.
                OrgModel navigateOrgModel = new OrgModel();
                navigateOrgModel.setId(navigateOrgId);
                navigateOrgModel.setName(queryOrgNameByOrgPk(navigateOrgId));
                navigateBarOrgList.add(navigateOrgModel);
            }
        }
        // The bar was deserialized from custom params, so the edited list only takes effect once
        // written back here.
        cacheNavigateBar(navigateBar);
    }

    /**
     * 查询有下级的组织，key 为组织id，有下级时 val 为true
     *
     * @param orgIdList
     * @return
     */
    private Map<Long, Boolean> queryHasSub(List<Long> orgIdList) {
        // Children are checked under the same list, permission and level filters, so an org whose
        // children are all filtered out shows as having none.
        List<QFilter> listDataQFilterList = getQFilterList4queryMasterData();
        DynamicObject[] adminOrgs = HRAdOrgRepository.getInstance()
                .queryOriginalAdminOrgByParent("id, parent.id", orgIdList, listDataQFilterList);
        // Groups child rows by parent id and reduces each group to true, e.g. children under
        // parents 10, 10 and 12 give {10=true, 12=true}; childless parents get no key.
        return Arrays.stream(adminOrgs).collect(Collectors.groupingBy(org -> org.getLong("parent.id"), Collectors.mapping(dy -> true, Collectors.reducing(true, (b, b2) -> true))));
    }

    /**
     * 查询搜索数据
     *
     * @return
     */
    private DynamicObject[] querySearchData() {
        String inputString = getInputString();
        Pair<Integer, Integer> paging = getPaging4Search();
        // 数据权限，排除无权限的
        List<QFilter> listDataQFilterList = getQFilterList4queryMasterData();
        // The repository matches the stored text against name or number, orders by sort code and
        // pages with the search cursor pair.
        return HRAdOrgRepository.getInstance().loadQueryEntityByNameOrNumberOrderBySortCode("id, name, number", inputString, listDataQFilterList, paging.getKey(), paging.getValue());
    }


    /**
     * 查询分页数据
     *
     * @return
     */
    private DynamicObject[] queryDrillDownNextPage() {
        // 根据type判断是否是第一次下钻分页
        if ("1".equals(getNavigateType())) {
            // Mode 1: a single navigation org, so its direct children are loaded one level down,
            // ordered by index and paged by the drill-down cursor.
            long navigateOrg = getNavigateOrg();
            // 数据权限，排除无权限的
            List<QFilter> listDataQFilterList = getQFilterList4queryMasterData();
            Pair<Integer, Integer> startVsLimit = getPaging4DrillDown();
            return HRAdOrgRepository.getInstance().loadAdminOrgByOneLevel("id, name, number", navigateOrg, listDataQFilterList, "index", startVsLimit.getKey(), startVsLimit.getValue());
        } else {
            // Any other mode, including an unset one, pages through the cached first-level org
            // list.
            List<Long> navigateOrgList = getNavigateOrgList();
            return queryFirstLevelNextPage(navigateOrgList);
        }
    }

    /**
     * 查询下钻时，第一次下钻的分页数据。
     *
     * @param adminOrgList
     * @return
     */
    private DynamicObject[] queryFirstLevelNextPage(List<Long> adminOrgList) {
        Pair<Integer, Integer> startVsLimit = getPaging4DrillDown();
        List<QFilter> listDataQFilterList = new ArrayList<>();
        // boid in the list selects the listed orgs themselves rather than their children, so this
        // page is the first level; the master-data filters still apply.
        QFilter boFilter = new QFilter("boid", "in", adminOrgList);
        listDataQFilterList.add(boFilter);

        listDataQFilterList.addAll(getQFilterList4queryMasterData());
        return HRAdOrgRepository.getInstance().loadAdminOrg("id, name, number", listDataQFilterList, "index", startVsLimit.getKey(), startVsLimit.getValue());
    }

    /**
     * 查询下一页搜索
     *
     * @return
     */
    private DynamicObject[] querySearchNextPage() {
        String inputString = getInputString();
        Pair<Integer, Integer> startVsLimit = getPaging4Search();
        // 数据权限，排除无权限的
        List<QFilter> listDataQFilterList = getQFilterList4queryMasterData();
        // Same query as querySearchData, but with the cursor already advanced by
        // updatePaging4Search.
        return HRAdOrgRepository.getInstance().loadQueryEntityByNameOrNumberOrderBySortCode("id, name, number", inputString, listDataQFilterList, startVsLimit.getKey(), startVsLimit.getValue());
    }

    /**
     * 查询行政组织主数据专用的过滤条件
     *
     * @return
     */
    private List<QFilter> getQFilterList4queryMasterData() {
        // getListDataQFilterList builds a new list on each call, so adding the level filter never
        // alters the cached JSON.
        List<QFilter> listDataQFilterList = getListDataQFilterList();
        listDataQFilterList.add(createAdminOrgFilterByLevel());
        return listDataQFilterList;
    }


    /**
     * 根据行政组织的级次，查找组织主数据，实现过滤
     *
     * @return
     */
    private QFilter createAdminOrgFilterByLevel() {
        Object levelCustomParam = this.getView().getFormShowParameter().getCustomParam("query_level");
        if (levelCustomParam != null) {
            int level = Integer.parseInt(levelCustomParam.toString());
            return AdminOrgFilterCreationHelper.convertLevelFilter(level);
        }
        // Without query_level a 1=1 filter is returned, so callers can always add exactly one
        // filter; with it, AdminOrgFilterCreationHelper turns the level into a master-data filter.
        return QFilterHelper.create1Equals1Filter();
    }


    /**
     * 根据组织PK查询组织名称
     *
     * @param id
     * @return
     */
    private String queryOrgNameByOrgPk(long id) {
        // Reads only the name by primary key; used to label a newly appended crumb.
        DynamicObject org = HRAdOrgRepository.getInstance().queryOriginalOneByPk("name", id);
        return org.getString("name");
    }

    /**
     * 查询公司名称，并设置进OrgModel
     *
     * @param orgModelList
     */
    private void packageLongName(List<OrgModel> orgModelList) {
        List<Long> idSet = orgModelList.stream().map(OrgModel::getId).collect(Collectors.toList());
        DynamicObject[] adOrgDys = HRAdOrgRepository.getInstance().queryOriginalByPks("id, company.name", idSet);
        // One query fetches company names for all ids; null names become empty strings, and on
        // duplicate ids the first value is kept instead of toMap throwing.
        Map<Long, String> idVsCompanyName = Arrays.stream(adOrgDys).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> {
            String name = dy.getString("company.name");
            return name == null ? "" : name;
        }, (v, v2) -> v));
        for (OrgModel orgModel : orgModelList) {
            // Ids absent from the query result get an empty longName.
            orgModel.setLongName(idVsCompanyName.getOrDefault(orgModel.getId(), ""));
        }
    }


    /// 缓存字段设置与读取

    /**
     * 缓存查询条件列表
     *
     * @param qFilterList
     */
    private void cacheListFilterList(List<QFilter> qFilterList) {
        // Filters are stored as a JSON array of QFilter serialized strings; getListDataQFilterList
        // reverses this.
        this.getView().getFormShowParameter().setCustomParam(CACHE_KEY_LIST_FILTER, SerializationUtils.toJsonString(qFilterList.stream().map(QFilter::toSerializedString).collect(Collectors.toList())));
    }

    /**
     * 获取缓存的查询条件列表
     *
     * @return
     */
    private List<QFilter> getListDataQFilterList() {
        List<?> objList = SerializationUtils.fromJsonStringToList((String) this.getView().getFormShowParameter().getCustomParam(CACHE_KEY_LIST_FILTER), String.class);
        // New QFilter objects are rebuilt from the JSON on each call, so callers get an
        // independent list; setFilter must already have stored the param.
        return objList.stream().map(obj -> QFilter.fromSerializedString(obj.toString())).collect(Collectors.toList());
    }

    /**
     * 获取导航条
     *
     * @return
     */
    private NavigationBar getNavigateBar() {
        // Deserialized afresh on each call; changes to the returned bar persist only after
        // cacheNavigateBar.
        return SerializationUtils.fromJsonString((String) this.getView().getFormShowParameter().getCustomParam(CACHE_KEY_NAVIGATION_BAR), NavigationBar.class);
    }


    /**
     * 设置NavigateBar
     *
     * @param navigateBar
     */
    private void cacheNavigateBar(NavigationBar navigateBar) {
        this.getView().getFormShowParameter().setCustomParam(CACHE_KEY_NAVIGATION_BAR, SerializationUtils.toJsonString(navigateBar));
    }

    /**
     * 获取导航的组织id
     *
     * @return
     */
    private long getNavigateOrg() {
        // The id is stored as a string and parsed back to long; it is set only through
        // cacheNavigateOrg.
        return Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam(CACHE_KEY_NAVIGATE_ORG));
    }

    /**
     * 缓存导航的组织id
     *
     * @param orgId
     */
    private void cacheNavigateOrg(String orgId) {
        // Setting one navigation org always switches the mode to 1, which queryDrillDownNextPage
        // uses to load that org's children.
        this.getView().getFormShowParameter().setCustomParam(CACHE_KEY_NAVIGATE_ORG, orgId);
        // 记录当前不是第一次下钻的分页
        cacheNavigateType(CACHE_KEY_NAVIGATE_TYPE_COMMON_ROOT);
    }

    /**
     * 缓存第一次下钻的导航组织列表
     *
     * @param orgList
     */
    private void cacheNavigateOrgList(List<Long> orgList) {
        // Mode 0 makes queryDrillDownNextPage page through these org ids themselves.
        this.getView().getFormShowParameter().setCustomParam(CACHE_KEY_NAVIGATE_ORG_LIST, SerializationUtils.toJsonString(orgList));
        // 记录当前是第一次下钻的分页
        cacheNavigateType(CACHE_KEY_NAVIGATE_TYPE_NO_COMMON_ROOT);
    }

    /**
     * 读取第一次下钻的导航组织列表
     *
     * @return
     */
    private List<Long> getNavigateOrgList() {
        String orgListJson = (String) this.getView().getFormShowParameter().getCustomParam(CACHE_KEY_NAVIGATE_ORG_LIST);
        return SerializationUtils.fromJsonStringToList(orgListJson, Long.class);
    }

    /**
     * 缓存当前导航分页模式
     *
     * @param type
     */
    private void cacheNavigateType(String type) {
        this.getView().getFormShowParameter().setCustomParam(CACHE_KEY_NAVIGATE_TYPE, type);
    }

    /**
     * 获取当前导航组织的分页模式
     *
     * @return
     */
    private String getNavigateType() {
        // Returns "1" or "0" once a navigation org or list has been cached, and null before that.
        return (String) this.getView().getFormShowParameter().getCustomParam(CACHE_KEY_NAVIGATE_TYPE);
    }

    /**
     * 缓存输入框字符串
     *
     * @param inputString
     */
    private void cacheInputString(String inputString) {
        // Kept so searchNextPage repeats the query with the same text.
        this.getView().getFormShowParameter().setCustomParam(CACHE_KEY_INPUT_STRING, inputString);
    }

    /**
     * 获取输入框字符串
     *
     * @return
     */
    private String getInputString() {
        return (String) this.getView().getFormShowParameter().getCustomParam(CACHE_KEY_INPUT_STRING);
    }

    /**
     * 初始化分页
     */
    private void initPaging4DrillDown() {
        // Paging restarts at 0 with the bill list's page row count as the limit.
        cachePagingParam4DrillDown(0, ((BillList) this.getControl(CONTROL_KEY_BILL_LIST)).getPageRow());
    }

    /**
     * 更新下钻分页，页数+1
     */
    private void updatePaging4DrillDown() {
        Pair<Integer, Integer> paging = getPaging4DrillDown();
        // Only the first number grows by one, e.g. 0_20 becomes 1_20; the limit is kept.
        cachePagingParam4DrillDown(paging.getKey() + 1, paging.getValue());
    }

    /**
     * 缓存下钻分页信息
     *
     * @param start 起始位置
     * @param limit 页面大小
     */
    private void cachePagingParam4DrillDown(int start, int limit) {
        // Stored as start_limit text, which getPaging4DrillDown splits on the underscore.
        this.getView().getFormShowParameter().setCustomParam(CACHE_KEY_PAGING_DRILL_DOWN, String.format("%s_%s", start, limit));
    }

    /**
     * 获取下钻分页信息
     * key为起始位置，val为页面大小
     *
     * @return
     */
    private Pair<Integer, Integer> getPaging4DrillDown() {
        String paging = (String) this.getView().getFormShowParameter().getCustomParam(CACHE_KEY_PAGING_DRILL_DOWN);
        String[] split = paging.split("_");
        // The param must have been set by initPaging4DrillDown first, because the string is split
        // without a check.
        return new Pair<>(Integer.valueOf(split[0]), Integer.valueOf(split[1]));
    }

    /**
     * 初始化分页
     */
    private void initPaging4Search() {
        // Same format as drill-down paging but under its own key, so searching leaves the
        // drill-down cursor untouched.
        cachePagingParam4Search(0, ((BillList) this.getControl(CONTROL_KEY_BILL_LIST)).getPageRow());
    }

    /**
     * 更新搜索分页，页数+1
     */
    private void updatePaging4Search() {
        Pair<Integer, Integer> paging = getPaging4Search();
        // Advances only the search cursor's first number, keeping its limit.
        cachePagingParam4Search(paging.getKey() + 1, paging.getValue());
    }

    /**
     * 缓存搜索分页信息
     *
     * @param start 起始位置
     * @param limit 页面大小
     */
    private void cachePagingParam4Search(int start, int limit) {
        this.getView().getFormShowParameter().setCustomParam(CACHE_KEY_PAGING_SEARCH, String.format("%s_%s", start, limit));
    }

    /**
     * 获取搜索分页信息
     * key为起始位置，val为页面大小
     *
     * @return
     */
    private Pair<Integer, Integer> getPaging4Search() {
        String paging = (String) this.getView().getFormShowParameter().getCustomParam(CACHE_KEY_PAGING_SEARCH);
        String[] split = paging.split("_");
        return new Pair<>(Integer.valueOf(split[0]), Integer.valueOf(split[1]));
    }


    /**
     * 给自定义组件添加数据
     *
     * @param customApVO
     */
    private void setCustomControl(AbstractCustomApVO customApVO) {
        // The VO is wrapped in a success response tagged with the current eventName and
        // eventStatus, turned into a map and set as the custom control's data; every result
        // reaches the front end this way.
        ResponseData<? extends AbstractCustomApVO> responseData = ResponseData.success(customApVO);
        responseData.setEventName(this.eventName);
        responseData.setEventStatus(this.eventStatus);
        CustomControl customcontrol = this.getView().getControl(CONTROL_KEY_DRILL_DOWN_LIST);
        Map<String, Object> data = responseData.toMap();
        customcontrol.setData(data);
    }


    /**
     * 是否多选
     *
     * @return
     */
    private boolean isMultiSelect() {
        // Casts the show parameter to ListShowParameter, so the form must be opened as a list.
        return ((ListShowParameter) this.getView().getFormShowParameter()).isMultiSelect();
    }

    private boolean isFirstIn() {
        // A missing cache entry parses as false, so the page counts as first entered until
        // markAlreadyIn stores true.
        return !Boolean.parseBoolean(this.getPageCache().get(CACHE_KEY_FIRST_IN));
    }

    private void markAlreadyIn() {
        this.getPageCache().put(CACHE_KEY_FIRST_IN, Boolean.TRUE.toString());
    }

    /**
     * Pairs the common root org with whether it lies among the permitted structure rows; filled
     * only by queryCommonRoot.
     */
    private static class CommonRootResult {
        DynamicObject commonRoot;
        boolean permission;
    }

}
