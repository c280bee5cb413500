/*
 * Builds the control metadata for the manager appointment timeline. Each date segment gets a
 * timeline panel holding a date panel and a people panel, and the people panel holds one person
 * panel per manager. Controls tied to one person get keys ending in the segment and person index.
 * The two modify methods strip styles from the last segment and the last person so that no line or
 * spacing trails after them.
 */
package kd.hr.haos.business.util;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;

/**
 * 负责人任命时间轴的控件元数据。每段日期一个时间轴面板（日期面板 + 负责人面板），负责人面板中每人一个人员面板。
 * 同一人员的控件标识带“_段序号_人员序号”后缀：头像 pictureap_、姓名 personnamelabelap_、查看明文 eye_、
 * 岗位 positionname_、任职类型 postypeap_。
 */
public class TimelineControlApUtil {

    /**
     * Shared by getPeopleFlexPanelAp and modifyPeoplePanel; the removal finds the panel only by
     * this exact key.
     */
    private static final String PEOPLE_FLEX_KEY = "peopleflexpanelap";

    /** 负责人面板左侧的竖线，把各段日期连起来 */
    private static final String BORDER_LEFT = "border-left";

    /**
     * Style value for the vertical line; modifyPeoplePanel removes it on the last segment.
     */
    private static final String TIMELINE_LINE = "1px solid #D9D9D9";

    /** 人员面板之间的间距 */
    private static final String MARGIN_BOTTOM = "margin-bottom";

    /**
     * Bottom spacing applied to every person panel; modifyPersonPanel removes it from the last
     * one.
     */
    private static final String PERSON_SPACING = "12px";

    private TimelineControlApUtil() {
    }

    /**
     * 整个时间轴的容器
     */
    public static FlexPanelAp getMyFlexFlexPanelAp() {
        return flex("myflexpanelap");
    }

    /**
     * 一段日期的时间轴面板
     */
    public static FlexPanelAp getTimelineFlexPanelAp() {
        return flex("timelineflexpanelap");
    }

    /**
     * 日期面板：圆点及日期说明
     */
    public static FlexPanelAp getTimeFlexPanelAp() {
        return flex("timeflexpanelap");
    }

    public static VectorAp getCircleVectorAp() {
        return control(new VectorAp(), "circlevectorap");
    }

    public static LabelAp getTimeDescLabelAp() {
        return control(new LabelAp(), "timedesclabelap");
    }

    /**
     * 负责人面板，左侧有连接各段的竖线
     */
    public static FlexPanelAp getPeopleFlexPanelAp() {
        FlexPanelAp peopleFlex = flex(PEOPLE_FLEX_KEY);
        // The line is added to every people panel and is later removed only from the last segment.
        peopleFlex.getStyle().put(BORDER_LEFT, TIMELINE_LINE);
        return peopleFlex;
    }

    /**
     * 这段日期没有负责人时的占位面板
     */
    public static FlexPanelAp getNonPersonFlexPanelAp() {
        FlexPanelAp nonPersonFlex = flex("nonpersonflexpanelap");
        LabelAp label = control(new LabelAp(), "nonpersonlabelap");
        // The text is loaded through ResManager under this resource id in hrmp-haos-business, so
        // renaming the id loses its translations.
        label.setName(new LocaleString(
                ResManager.loadKDString("暂无负责人", "TimelineControlApUtil_0", "hrmp-haos-business")));
        nonPersonFlex.getItems().add(label);
        return nonPersonFlex;
    }

    /**
     * 一个负责人的人员面板，与下一个人员面板之间留有间距
     */
    public static FlexPanelAp getPersonFlexPanelAp() {
        FlexPanelAp personFlex = flex("personflexpanelap");
        personFlex.getStyle().put(MARGIN_BOTTOM, PERSON_SPACING);
        return personFlex;
    }

    public static ImageAp getHeadImageAp(int level, int index) {
        // Level 2 index 0 gives pictureap_2_0. Keys without a suffix, such as personflexpanelap,
        // repeat in every segment.
        return control(new ImageAp(), "pictureap" + suffix(level, index));
    }

    /**
     * 姓名、岗位所在的面板
     */
    public static FlexPanelAp getPersonInfoFlexPanelAp() {
        return flex("personinfoflexpanelap");
    }

    public static FlexPanelAp getNameAndEyeFlexPanelAp(int level, int index) {
        // The suffix keeps the name-and-eye panel distinct for each person.
        return flex("nameandeyeflexpanelap" + suffix(level, index));
    }

    public static LabelAp getPersonNameLabelAp(int level, int index) {
        return control(new LabelAp(), "personnamelabelap" + suffix(level, index));
    }

    /**
     * 查看脱敏信息明文的图标
     */
    public static VectorAp getEyeVectorAp(int level, int index) {
        // The per-person suffix lets the eye icon be traced back to its person.
        return control(new VectorAp(), "eye" + suffix(level, index));
    }

    public static FlexPanelAp getPositionInfoFlexPanelAp(int level, int index) {
        return flex("positioninfoflexpanelap" + suffix(level, index));
    }

    public static LabelAp getPositionNameLabelAp(int level, int index) {
        return control(new LabelAp(), "positionname" + suffix(level, index));
    }

    public static LabelAp getPosTypeLabelAp(int level, int index) {
        return control(new LabelAp(), "postypeap" + suffix(level, index));
    }

    public static FlexPanelAp getPersonInternalFlexAp() {
        // Carries no suffix, so the same key repeats for every person.
        return flex("personinternalflexap");
    }

    /**
     * 最后一段日期：负责人面板不再画连接下一段的竖线
     *
     * @param timelineFlexPanelAp 最后一段的时间轴面板
     */
    public static void modifyPeoplePanel(FlexPanelAp timelineFlexPanelAp) {
        // Only the direct children of the given panel are scanned, so the people panel must be
        // added straight into the timeline panel.
        for (ControlAp item : timelineFlexPanelAp.getItems()) {
            if (PEOPLE_FLEX_KEY.equals(item.getKey())) {
                item.getStyle().remove(BORDER_LEFT);
            }
        }
    }

    /**
     * 一段日期中的最后一个人员面板：后面不再留间距
     */
    public static void modifyPersonPanel(FlexPanelAp personFlexPanelAp) {
        // Called on the last person only; the other person panels keep their spacing.
        personFlexPanelAp.getStyle().remove(MARGIN_BOTTOM);
    }

    private static String suffix(int level, int index) {
        // Joins the segment and person indexes with underscores, e.g. 1 and 3 give "_1_3".
        return "_" + level + "_" + index;
    }

    private static FlexPanelAp flex(String key) {
        return control(new FlexPanelAp(), key);
    }

    /**
     * Returns the same instance typed as its subclass, so callers keep the ImageAp, LabelAp or
     * VectorAp methods.
     */
    private static <T extends ControlAp> T control(T controlAp, String key) {
        controlAp.setKey(key);
        return controlAp;
    }
}
