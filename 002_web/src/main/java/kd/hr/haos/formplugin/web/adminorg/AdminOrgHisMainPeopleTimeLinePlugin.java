/*
 * Builds a read-only timeline of the main responsible people appointed to one administrative
 * organization, using the org id passed in the show parameters. At load, it fetches the
 * appointment records and splits time into day ranges at every appointment start and end. It
 * attaches the people active in each range, merges ranges the model allows to combine and trims
 * them to the search date. It then emits nested panel metadata into the cardflex container. A
 * blank flag in the show parameters, written at load, decides in afterBindData whether the
 * timeline or the empty panel is shown. Generated control keys carry the range position and person
 * position, so onGetControl and click can rebuild the same model from the stored records and
 * reveal masked values for one person.
 */
package kd.hr.haos.formplugin.web.adminorg;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.hr.haos.business.servicehelper.AdminOrgQueryServiceHelper;
import kd.hr.haos.business.util.HisMainPeopleHelper;
import kd.hr.haos.business.util.TimeConvertUtil;
import kd.hr.haos.business.util.TimelineControlApUtil;
import kd.hr.haos.common.constants.PosTypeEnum;
import kd.hr.haos.common.model.DateRangeModel;
import kd.hr.haos.common.model.MainPersonModel;
import kd.hr.haos.common.util.OrgDateTimeUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * @Descriptiont：主负责人任命时间轴插件
 */
public class AdminOrgHisMainPeopleTimeLinePlugin extends HRDynamicFormBasePlugin {
    private static final Log LOGGER = LogFactory.getLog(AdminOrgHisMainPeopleTimeLinePlugin.class);
    /**
     * 控件key
     */
    private static final String BLANK_FLEX_KEY = "blankflex";
    /**
     * Designer container whose children are replaced by the generated timeline items in createAps.
     */
    private static final String TARGET_FLEX_KEY = "cardflex";
    /**
     * Custom parameter holding the blank flag; loadCustomControlMetas writes it and afterBindData
     * reads it.
     */
    private static final String BLANK_KEY = "blank_key";
    /**
     * Person entity used both for the privacy masking check and the click-view right check on the
     * name field.
     */
    public static final String HRPI_PERSON = "hrpi_person";
    private static final String HBPM_POSITIONHR = "hbpm_positionhr";
    private static final String HBPM_POSITIONTYPE = "hbpm_positiontype";

    /**
     *
     * 加载自定义控件
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        // Org id arrives as a String custom parameter under currentObjectPKId and is handed
        // unchanged to the query helper.
        String orgId = (String) formShowParameter.getCustomParam("currentObjectPKId");
        // 根据组织查询主任命记录
        List<Map<String, Object>> personResult = AdminOrgQueryServiceHelper.getPersonInfo(orgId);
        // The raw records are kept in the show parameters before the empty check, so click can
        // rebuild the view model later without querying again.
        formShowParameter.setCustomParam("person_result", personResult);
        // 无数据隐藏
        if (CollectionUtils.isEmpty(personResult)) {
            showNoDataView(formShowParameter);
            return;
        }
        // 查询日期
        Date searchDate = OrgDateTimeUtil.getSearchDate(formShowParameter);
        // Empty records and a non-empty record list that filters down to no ranges both end in the
        // blank view.
        List<DateRangeModel> viewModel = createViewModel(personResult, searchDate);
        if (CollectionUtils.isEmpty(viewModel)) {
            showNoDataView(formShowParameter);
            return;
        }
        // Metadata is added before the flag is set to false; both happen at load, ahead of
        // afterBindData reading the flag.
        createAps(e, viewModel);
        hideNoDataView(formShowParameter);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 基础功能：不展示数据
        ((BillList) this.getControl("billlistap")).getFilterParameter().getQFilters().add(new QFilter("1", "!=", 1));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The value is unboxed directly; loadCustomControlMetas sets it to true or false on each
        // of its return paths.
        boolean blank = (boolean) this.getView().getFormShowParameter().getCustomParam(BLANK_KEY);

        if (blank) {
            this.getView().setVisible(false, TARGET_FLEX_KEY);
            this.getView().setVisible(true, BLANK_FLEX_KEY);
        } else {
            this.getView().setVisible(true, TARGET_FLEX_KEY);
            this.getView().setVisible(false, BLANK_FLEX_KEY);
        }
    }

    private void createAps(LoadCustomControlMetasArgs e, List<DateRangeModel> viewModel) {
        // 创建视图容器
        FlexPanelAp myFlexFlexPanelAp = createMyFlexFlexPanelAp(viewModel);

        // Only the generated panel's items are copied under the id cardflex, so they become
        // children of the existing container rather than a new root panel.
        Map<String, Object> mapHeadMap = new HashMap<>();
        mapHeadMap.put("id", "cardflex");
        mapHeadMap.put("items", myFlexFlexPanelAp.createControl().get("items"));
        e.getItems().add(mapHeadMap);
    }

    /**
     * 不展示数据
     * @param formShowParameter formShowParameter
     */
    private void showNoDataView(FormShowParameter formShowParameter) {
        formShowParameter.setCustomParam(BLANK_KEY, true);
    }

    /**
     * 可展示数据
     * @param formShowParameter formShowParameter
     */
    private void hideNoDataView(FormShowParameter formShowParameter) {
        formShowParameter.setCustomParam(BLANK_KEY, false);
    }

    /**
     * 过滤掉开始日期或结束日期为空、开始日期大于结束日期的任命记录后，生成时间轴视图模型
     *
     * @param personResult 任命记录
     * @param searchDate 查询日期
     */
    private List<DateRangeModel> createViewModel(List<Map<String, Object>> personResult, Date searchDate) {
        List<MainPersonModel> dateValidMainPersonModelList = personResult.stream()
                // 结束日期-1
                .map(HisMainPeopleHelper::convertMinusEndDate)
                // 任命日期不能为null，且开始日期大于结束日期的先过滤
                .filter(mainPersonModel -> {
                    // Records with a missing date are dropped, and so are records whose start is
                    // after the shifted end; a start equal to the end is kept as a one-day
                    // appointment.
                    return Objects.nonNull(mainPersonModel.getStartDate())
                            && Objects.nonNull(mainPersonModel.getEndDate())
                            && mainPersonModel.getStartDate().compareTo(mainPersonModel.getEndDate()) <= 0;
                })
                .collect(Collectors.toList());

        // 获取时间刻度
        List<DateRangeModel> dateRangeModelList = getDateRangeModels(dateValidMainPersonModelList);
        // Each person is added to every range their appointment overlaps, so one person can appear
        // in several consecutive ranges; both sides are compared as user-zone day starts.
        dateRangeModelList.forEach(dateRangeModel -> {
            dateValidMainPersonModelList.stream()
                    .filter(person -> dateRangeModel.isRangeJoint(TimeConvertUtil.toUserZonedDateTimeWithoutTime(person.getStartDate()),
                            TimeConvertUtil.toUserZonedDateTimeWithoutTime(person.getEndDate())))
                    .forEach(person -> dateRangeModel.getMainPersonModelList().add(person));
        });
        // Code after this point treats index 0 as the most recent range: the fill-to-today step
        // reads its end date, and the merge extends earlier entries backward.
        dateRangeModelList.sort(DateRangeModel.getDateComparator());

        // The merged list, not the sorted source list, is what the panels and the click handler
        // index by level.
        List<DateRangeModel> viewModel = combineDateRange(dateRangeModelList);
        // If even the latest range ended before today, a range from the day after it up to today
        // is put at index 0; it gets no people here, so it renders the no-person placeholder.
        Optional.of(viewModel)
                .filter(model -> !model.isEmpty())
                .map(model -> model.get(0).getEndDate())
                .filter(endDate -> endDate.isBefore(TimeConvertUtil.nowUserZonedDateTimeWithoutTime()))
                .ifPresent(
                        (endDate) -> viewModel.add(0,
                                // 前端展示补充现在日期
                                new DateRangeModel(endDate.plusDays(1), TimeConvertUtil.nowUserZonedDateTimeWithoutTime()))
                );
        // Trimming mutates this list in place, so the levels used for control keys are positions
        // after ranges are removed.
        getSearchDateBeforeModel(viewModel, searchDate);
        return viewModel;
    }

    /**
     * 只查询查询日期以前的数据
     * @param viewModel viewModel
     * @param searchDate searchDate
     */
    private void getSearchDateBeforeModel(List<DateRangeModel> viewModel, Date searchDate) {
        // 只查询查询日期以前的数据
        if (!CollectionUtils.isEmpty(viewModel)) {
            // An explicit iterator is needed because ranges are removed while the list is being
            // walked.
            Iterator<DateRangeModel> iterator = viewModel.iterator();
            while (iterator.hasNext()) {
                DateRangeModel dateRangeModel = iterator.next();
                // A range that starts after the search date (compared by day) is removed entirely.
                if (HRDateTimeUtils.dayBefore(searchDate, Date.from(dateRangeModel.getStartDate().toInstant()))) {
                    iterator.remove();
                } else if (HRDateTimeUtils.dayEquals(searchDate, Date.from(dateRangeModel.getStartDate().toInstant()))) {
                    // When the search date is the range's first day, the range shrinks to that
                    // single day.
                    dateRangeModel.setEndDate(dateRangeModel.getStartDate());
                } else if (HRDateTimeUtils.dayAfter(searchDate, Date.from(dateRangeModel.getStartDate().toInstant())) &&
                        HRDateTimeUtils.dayBefore(searchDate, Date.from(dateRangeModel.getEndDate().toInstant()))) {
                    // When the search date falls strictly inside the range, the end is cut to the
                    // search date, converted with the system time zone; ranges ending on or before
                    // the search date are left unchanged.
                    dateRangeModel.setEndDate(searchDate.toInstant().atZone(KDDateUtils.getSysTimeZone().toZoneId()));
                }
            }
        }
    }

    /**
     * 将可合并的相邻时间区间组合展示
     *
     * @param dateRangeModelList 已排序的时间区间
     */
    private List<DateRangeModel> combineDateRange(List<DateRangeModel> dateRangeModelList) {
        List<DateRangeModel> result = new ArrayList<>();
        // A null or empty input yields an empty list.
        if (dateRangeModelList != null && dateRangeModelList.size() != 0) {
            result.add(dateRangeModelList.get(0));
            for (int i = 1; i < dateRangeModelList.size(); i++) {
                // Comparing against the last merged entry, not the previous input, lets a run of
                // combinable ranges collapse into one.
                DateRangeModel epochLarger = result.get(result.size() - 1);
                DateRangeModel epochSmaller = dateRangeModelList.get(i);
                if (epochLarger.canCombine(epochSmaller)) {
                    // Merging moves the kept range's start back to the older range's start; for
                    // example, 2021-01-01..2021-12-31 absorbing 2020-07-01..2020-12-31 becomes
                    // 2020-07-01..2021-12-31.
                    epochLarger.setStartDate(epochSmaller.getStartDate());
                } else {
                    result.add(epochSmaller);
                }
            }
            return result;
        }
        return result;
    }

    private List<DateRangeModel> getDateRangeModels(List<MainPersonModel> dateValidMainPersonModelList) {
        // 所有日期
        List<LocalDateTime> allDate = dateValidMainPersonModelList.stream()
                .collect(
                        ArrayList::new,
                        (list, person) -> {
                            list.add(person.getStartDate());
                            list.add(person.getEndDate());
                        },
                        ArrayList::addAll
                );

        // 去重后按照时间大小排序
        List<LocalDateTime> distinctOrderedDateList = allDate.stream()
                .distinct()
                .sorted(LocalDateTime::compareTo)
                .collect(Collectors.toList());

        // 开始时间=结束时间
        List<DateRangeModel> dateRangeModelList = distinctOrderedDateList.stream()
                .map(localDateTime -> new DateRangeModel(TimeConvertUtil.toUserZonedDateTimeWithoutTime(localDateTime),
                        TimeConvertUtil.toUserZonedDateTimeWithoutTime(localDateTime)))
                // remove after now date
                .filter(rangeModel -> !rangeModel.getStartDate().isAfter(TimeConvertUtil.nowUserZonedDateTimeWithoutTime()))
                .collect(Collectors.toList());

        // 开始时间<结束时间
        IntStream.range(0, distinctOrderedDateList.size() - 1).forEach(
                i -> {
                    LocalDateTime newStart = distinctOrderedDateList.get(i).plusDays(1);
                    LocalDateTime newEnd = distinctOrderedDateList.get(i + 1).minusDays(1);
                    // Gaps whose first day is after the current time are skipped; this check uses
                    // LocalDateTime.now() rather than the user-zone day used for the one-day
                    // ranges.
                    if (!newStart.isAfter(newEnd) && !newStart.isAfter(LocalDateTime.now())) {
                        DateRangeModel dateRangeModel = new DateRangeModel(TimeConvertUtil.toUserZonedDateTimeWithoutTime(newStart),
                                TimeConvertUtil.toUserZonedDateTimeWithoutTime(newEnd));
                        dateRangeModelList.add(dateRangeModel);
                    }
                }
        );
        return dateRangeModelList;
    }

    /**
     * 获取视图容器
     *
     * @param dateRangeModelList 时间区间
     */
    private FlexPanelAp createMyFlexFlexPanelAp(List<DateRangeModel> dateRangeModelList) {
        FlexPanelAp myFlexFlexPanelAp = TimelineControlApUtil.getMyFlexFlexPanelAp();
        List<FlexPanelAp> timeLineFlexPanelApList = new ArrayList<>(dateRangeModelList.size());

        // Masking flags are resolved once per build and passed down, rather than queried for each
        // person panel.
        boolean personnamePrivacy = PrivacyCenterServiceHelper.isDesensitizeField(
                HRPI_PERSON, "name", Lang.get().toString(), "LIST", null);
        boolean positionPrivacy = PrivacyCenterServiceHelper.isDesensitizeField(
                "hrpi_depemp", "position", Lang.get().toString(), "LIST", null);
        boolean positionTypePrivacy = PrivacyCenterServiceHelper.isDesensitizeField(
                "hrpi_depemp", "postype", Lang.get().toString(), "LIST", null);

        // Click-view rights decide whether the eye icon is offered and, later in click, which
        // masked values can be revealed.
        boolean nameClickView = AdminOrgQueryServiceHelper.checkClickView(HRPI_PERSON, "name");
        boolean positionClickView = AdminOrgQueryServiceHelper.checkClickView( HBPM_POSITIONHR, "name");
        boolean postypeClickView = AdminOrgQueryServiceHelper.checkClickView(HBPM_POSITIONTYPE, "name");

        for (int i = 0; i < dateRangeModelList.size(); i++) {
            // The list index becomes the level in control keys, matching viewModel.get(level) in
            // click.
            FlexPanelAp flexPanelAp = createTimelineFlexPanelAp(
                    dateRangeModelList.get(i), i, personnamePrivacy, positionPrivacy, positionTypePrivacy,
                    nameClickView, positionClickView, postypeClickView);
            timeLineFlexPanelApList.add(flexPanelAp);
        }

        // The last timeline panel gets separate treatment from modifyPeoplePanel; the size check
        // avoids indexing an empty list.
        if (timeLineFlexPanelApList.size() != 0) {
            TimelineControlApUtil.modifyPeoplePanel(timeLineFlexPanelApList.get(timeLineFlexPanelApList.size() - 1));
        }
        myFlexFlexPanelAp.getItems().addAll(timeLineFlexPanelApList);
        return myFlexFlexPanelAp;
    }

    /**
     * timelineFlexPanelAp
     * - timeFlexPanelAp
     * - - vectorap
     * - - labelap
     * - peopleFlexPanelAp
     * - - personFlexPanelAp x n
     *
     * @param dateRangeModel 时间区间
     * @param level 时间区间序号
     */
    private FlexPanelAp createTimelineFlexPanelAp(
            DateRangeModel dateRangeModel, int level, boolean personnamePrivacy, boolean positionPrivacy,
            boolean positionTypePrivacy, boolean nameClickView, boolean positionClickView, boolean postypeClickView) {
        // Each range's panel is a time header followed by a people column, as laid out in the
        // method's doc comment.
        FlexPanelAp timeFlexPanelAp = createTimeFlexPanelAp(dateRangeModel.getStartDate(),
                dateRangeModel.getEndDate());
        List<MainPersonModel> mainPersonModelList = dateRangeModel.getMainPersonModelList();
        List<FlexPanelAp> personInfoFlexPanelApList = new ArrayList<>(mainPersonModelList.size());
        // The person index i goes into control keys and matches
        // getMainPersonModelList().get(index) in click.
        for (int i = 0; i < mainPersonModelList.size(); i++) {
            FlexPanelAp personInfoFlexPanelAp = createPersonInfoFlexPanelAp(
                    mainPersonModelList.get(i), level, i, personnamePrivacy, positionPrivacy,
                    positionTypePrivacy, nameClickView, positionClickView, postypeClickView);
            personInfoFlexPanelApList.add(personInfoFlexPanelAp);
        }

        // 无负责人时展示占位面板
        Optional.of(personInfoFlexPanelApList)
                .filter(list -> list.size() == 0)
                .ifPresent(list -> list.add(TimelineControlApUtil.getNonPersonFlexPanelAp()));

        FlexPanelAp timelineFlexPanelAp = TimelineControlApUtil.getTimelineFlexPanelAp();
        FlexPanelAp peopleFlexPanelAp = TimelineControlApUtil.getPeopleFlexPanelAp();
        // After the placeholder step the list is never empty here, so the last entry, real or
        // placeholder, always goes through modifyPersonPanel.
        if (personInfoFlexPanelApList.size() != 0) {
            TimelineControlApUtil.modifyPersonPanel(personInfoFlexPanelApList.get(personInfoFlexPanelApList.size() - 1));
        }
        peopleFlexPanelAp.getItems().addAll(personInfoFlexPanelApList);

        timelineFlexPanelAp.getItems().add(timeFlexPanelAp);
        timelineFlexPanelAp.getItems().add(peopleFlexPanelAp);
        return timelineFlexPanelAp;
    }

    private FlexPanelAp createTimeFlexPanelAp(ZonedDateTime startDate, ZonedDateTime endDate) {

        FlexPanelAp timeFlexPanelAp = TimelineControlApUtil.getTimeFlexPanelAp();
        LabelAp timeDescLabelAp = TimelineControlApUtil.getTimeDescLabelAp();
        // The label text combines the date span and its length, built by getTimeMessage.
        String periodMessage = getTimeMessage(startDate, endDate);
        timeDescLabelAp.setName(new LocaleString(periodMessage));
        VectorAp circleVectorAp = TimelineControlApUtil.getCircleVectorAp();
        timeFlexPanelAp.getItems().add(circleVectorAp);
        timeFlexPanelAp.getItems().add(timeDescLabelAp);
        return timeFlexPanelAp;
    }

    private FlexPanelAp createPersonInfoFlexPanelAp(
            MainPersonModel mainPersonModel, int level, int index, boolean personnamePrivacy,
            boolean positionPrivacy, boolean positionTypePrivacy, boolean nameClickView,
            boolean positionClickView, boolean postypeClickView) {

        FlexPanelAp personPanelAp = TimelineControlApUtil.getPersonFlexPanelAp();

        // head image
        ImageAp headImageAp = TimelineControlApUtil.getHeadImageAp(level, index);
        // A head image is set only for a non-empty stored picture value, converted to a full URL;
        // otherwise the image keeps what getHeadImageAp gave it.
        Optional.ofNullable(mainPersonModel.getHeadSculpture())
                .filter(str -> !StringUtils.isEmpty(str))
                .map(HRImageUrlUtil::getImageFullUrl).ifPresent(headImageAp::setImageKey);

        // name info flexpanel
        FlexPanelAp personInfoFlexPanelAp = TimelineControlApUtil.getPersonInfoFlexPanelAp();

        // name info flexpanel - name and eye flexpanel
        FlexPanelAp nameAndEyeFlexPanelAp = TimelineControlApUtil.getNameAndEyeFlexPanelAp(level, index);

        // name info flexpanel - name and eye flexpanel - personnamelabelap_<level>_<index>
        LabelAp personNameLabelAp = TimelineControlApUtil.getPersonNameLabelAp(level, index);
        String personName = mainPersonModel.getPersonName();
        // With masking on, the label starts out showing the masked name; the real name can appear
        // only after a click on the eye icon.
        if (personnamePrivacy) {
            personName = (String) PrivacyCenterServiceHelper.getDesensitizeValue(
                    HRPI_PERSON, "name", Lang.get().toString(), "LIST", null, personName);
        }
        personNameLabelAp.setName(new LocaleString(personName));

        // name info flexpanel - name and eye flexpanel - eye_<level>_<index>
        VectorAp eyeVectorAp = TimelineControlApUtil.getEyeVectorAp(level, index);

        // name info flexpanel - position info flexpanel
        FlexPanelAp positionInfoFlexPanelAp = TimelineControlApUtil.getPositionInfoFlexPanelAp(level, index);

        // name info flexpanel - position info flexpanel - positionname_<level>_<index>
        LabelAp positionNameLabelAp = TimelineControlApUtil.getPositionNameLabelAp(level, index);
        // Position text is the position name, falling back to the standard position name.
        String positionName = getPositionName(mainPersonModel);
        if (positionPrivacy) {
            positionName = (String) PrivacyCenterServiceHelper.getDesensitizeValue(
                    "hrpi_depemp", "position",
                    Lang.get().toString(), "LIST", null, positionName);
        }
        positionNameLabelAp.setName(new LocaleString(positionName));

        LabelAp posTypeLabelAp = TimelineControlApUtil.getPosTypeLabelAp(level, index);
        // An id with no matching enum entry is shown with the OTHER entry's name.
        String posType = getLocaleNameById(mainPersonModel.getPosTypeId());
        if (positionTypePrivacy) {
            posType = (String) PrivacyCenterServiceHelper.getDesensitizeValue(
                    "hrpi_depemp", "postype",
                    Lang.get().toString(), "LIST", null, posType);
        }
        posTypeLabelAp.setName(new LocaleString(posType));

        // person internal flexpanel
        FlexPanelAp personInternalFlexAp = TimelineControlApUtil.getPersonInternalFlexAp();

        // aggregate children
        personPanelAp.getItems().add(headImageAp);
        personPanelAp.getItems().add(personInfoFlexPanelAp);
        nameAndEyeFlexPanelAp.getItems().add(personNameLabelAp);
        // The eye icon appears only when at least one field is masked and the user has at least
        // one click-view right, so clicking it can reveal something.
        if ((personnamePrivacy || positionPrivacy || positionTypePrivacy)
                && (nameClickView || positionClickView || postypeClickView)) {
            nameAndEyeFlexPanelAp.getItems().add(eyeVectorAp);
        }
        personInfoFlexPanelAp.getItems().add(nameAndEyeFlexPanelAp);
        personInfoFlexPanelAp.getItems().add(positionInfoFlexPanelAp);
        positionInfoFlexPanelAp.getItems().add(positionNameLabelAp);

        personPanelAp.getItems().add(personInternalFlexAp);
        // 岗位类型存在时展示
        if(mainPersonModel.getPosTypeId() != 0L){
            positionInfoFlexPanelAp.getItems().add(posTypeLabelAp);
        }

        return personPanelAp;
    }

    private String getPositionName(MainPersonModel mainPersonModel) {
        String posName = "";
        // Position name wins when non-empty; otherwise the standard position name; when both are
        // empty the result is the empty string.
        if (HRStringUtils.isNotEmpty(mainPersonModel.getPosName())) {
            posName = mainPersonModel.getPosName();
        }else if(HRStringUtils.isNotEmpty(mainPersonModel.getStdPosName())) {
            posName = mainPersonModel.getStdPosName();
        }
        return posName;
    }

    private String getTimeMessage(ZonedDateTime startDate, ZonedDateTime endDate) {
        String start = TimeConvertUtil.toDateString(startDate);
        // A range reaching today or later counts as current; its end is shown as the localized "so
        // far" text.
        boolean isLatest = !endDate.isBefore(TimeConvertUtil.nowUserZonedDateTimeWithoutTime());
        String end =  isLatest ? ResManager.loadKDString("至今", "AdminOrgHisMainPeopleTimeLinePlugin_0", "hrmp-haos-formplugin", new Object[0]) : TimeConvertUtil.toDateString(endDate);
        // One day is added to the end because both ends are inclusive; for example,
        // 2020-01-01..2020-12-31 gives Period.between(2020-01-01, 2021-01-01) = 1 year, 0 months,
        // 0 days. A current range is counted up to today.
        Period period = Period.between(startDate.toLocalDate(),
                isLatest ? LocalDate.now().plusDays(1) : endDate.toLocalDate().plusDays(1));
        String periodMessage = OrgDateTimeUtil.setYmd(period.getYears(), period.getMonths(), period.getDays());
        StringBuilder stringBuilder = new StringBuilder();
        // A current range is joined with a space, a closed range with " ~ ", and the length
        // follows in parentheses.
        return stringBuilder.append(start)
                .append(isLatest ? " " : " ~ ")
                .append(end)
                .append(" (")
                .append(periodMessage)
                .append(")")
                .toString();
    }

    /**
     * 获取岗位类型枚举项名称
     *
     * @param id 岗位类型id
     * @return String
     */
    private String getLocaleNameById(long id) {
        // Linear search over the enum values, with OTHER as the fallback for any unknown id.
        return Arrays.stream(PosTypeEnum.values())
                .filter(posTypeEnum -> posTypeEnum.getId() == id)
                .findAny()
                .orElse(PosTypeEnum.OTHER)
                .getLocaleName();
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        // The generated keys exist only in metadata added at load, so runtime controls are built
        // here; the eye vector gets this plugin as its click listener, which routes clicks to
        // click.
        if (key.startsWith("eye_")) {
            Vector vector = new Vector();
            vector.setKey(key);
            vector.setView(this.getView());
            vector.addClickListener(this);
            e.setControl(vector);
        } else if (key.startsWith("personnamelabelap_")
                || key.startsWith("positionname_")
                || key.startsWith("postypeap_")) {
            // Label controls let click rewrite the name, position and position type text of one
            // person.
            Label label = new Label();
            label.setKey(key);
            label.setView(this.getView());
            e.setControl(label);
        } else if (key.startsWith("pictureap_")) {
            // Keys starting with pictureap_ get an Image control bound to the current view.
            Image image = new Image();
            image.setKey(key);
            image.setView(this.getView());
            e.setControl(image);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Only eye icons are handled; other clicks fall through after the base handler.
        if (key.startsWith("eye_")) {
            // The key has the form eye_<level>_<index>. Level and index are read from the parts
            // between the underscores, so they may have any number of digits.
            String levelStr = key.split("_")[1];
            Integer level = Integer.valueOf(levelStr);
            String indexStr = key.split("_")[2];
            Integer index = Integer.valueOf(indexStr);
            // Removing the "eye_" prefix leaves "<level>_<index>", which is appended to the label
            // prefixes to address the same person's labels.
            String levelAndIndex = key.substring(4);
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // These are the records stored at load; the timeline is rebuilt from them with the
            // same search date, so level and index map to the same person as when the panels were
            // built.
            List<Map<String, Object>> personResult = (List<Map<String, Object>>) formShowParameter.getCustomParam("person_result");
            if (!CollectionUtils.isEmpty(personResult)) {
                Date searchDate = OrgDateTimeUtil.getSearchDate(formShowParameter);
                List<DateRangeModel> viewModel = createViewModel(personResult, searchDate);
                // Level selects the range and index selects the person within it, mirroring the
                // loops in createMyFlexFlexPanelAp and createTimelineFlexPanelAp.
                MainPersonModel mainPersonModel = viewModel.get(level)
                        .getMainPersonModelList().get(index);
                if (mainPersonModel != null) {
                    boolean nameClickView = AdminOrgQueryServiceHelper.checkClickView(HRPI_PERSON, "name");
                    boolean positionClickView = AdminOrgQueryServiceHelper.checkClickView(HBPM_POSITIONHR, "name");
                    boolean postypeClickView = AdminOrgQueryServiceHelper.checkClickView(HBPM_POSITIONTYPE, "name");
                    // Each field is revealed only when its own click-view right holds; the
                    // unmasked name is written directly from the model.
                    if (nameClickView) {
                        Label personname = (Label) this.getView().getControl("personnamelabelap_" + levelAndIndex);
                        personname.setText(mainPersonModel.getPersonName());
                    }
                    Label position = (Label) this.getView().getControl("positionname_" + levelAndIndex);
                    if (positionClickView) {
                        position.setText(getPositionName(mainPersonModel));
                    }
                    Label postype = (Label) this.getView().getControl("postypeap_" + levelAndIndex);
                    if (postype != null && postypeClickView) {
                        // Position type text comes from the model's own value here, not from the
                        // enum lookup used when the label was built.
                        postype.setText(mainPersonModel.getPosType());
                    }
                    // The eye icon is hidden after one use, since the labels now hold the revealed
                    // text.
                    this.getView().setVisible(Boolean.FALSE, key);
                }
            }
        }
    }
}
