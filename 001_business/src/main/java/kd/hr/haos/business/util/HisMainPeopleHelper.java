/*
 * Turns one appointment record map into a MainPersonModel for the manager timeline. Each key
 * constant names a map entry that is copied into the model. The two dates are converted from Date
 * or epoch milliseconds into JVM-default-zone LocalDateTime values. The end date is shifted back
 * one day, so the model holds the last day of the appointment.
 */
package kd.hr.haos.business.util;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Map;

import kd.hr.haos.common.model.MainPersonModel;

/**
 * 组织负责人任命记录（AdminOrgQueryServiceHelper.getPersonInfo 的结果）转为时间轴模型
 */
public class HisMainPeopleHelper {

    /** 人员姓名 */
    public static final String NAME = "name";
    /** 人员头像 */
    public static final String HEAD_SCULPTURE = "headsculpture";
    /** 岗位名称 */
    public static final String POSITION = "position";
    /** 标准岗位名称 */
    public static final String STD_POSITION = "stdposition";
    /** 任职类型id */
    public static final String POS_TYPE_ID = "postypeid";
    /** 任职类型名称 */
    public static final String POS_TYPE = "postype";
    /** 任命开始日期 */
    public static final String START_DATE = "startdate";
    /** 任命结束日期：任命结束后的第一天 */
    public static final String END_DATE = "enddate";

    private HisMainPeopleHelper() {
    }

    /**
     * 任命记录转为模型；记录的结束日期是任命结束后的第一天，减一天得到任命的最后一天。
     * 日期可以是 Date 或毫秒数，为空时模型中的日期也为空
     */
    public static MainPersonModel convertMinusEndDate(Map<String, Object> personInfo) {
        MainPersonModel model = new MainPersonModel();
        model.setPersonName((String) personInfo.get(NAME));
        model.setHeadSculpture((String) personInfo.get(HEAD_SCULPTURE));
        model.setPosName((String) personInfo.get(POSITION));
        model.setStdPosName((String) personInfo.get(STD_POSITION));
        Object posTypeId = personInfo.get(POS_TYPE_ID);
        // A missing postypeid becomes 0, which matches no PosTypeEnum id. A value that is not a
        // Number throws ClassCastException.
        model.setPosTypeId(posTypeId == null ? 0L : ((Number) posTypeId).longValue());
        model.setPosType((String) personInfo.get(POS_TYPE));
        model.setStartDate(toLocalDateTime(personInfo.get(START_DATE)));
        LocalDateTime endDate = toLocalDateTime(personInfo.get(END_DATE));
        // A record ending on the first day of a month gives a model ending on the last day of the
        // previous month. The time of day is kept; only the day moves.
        model.setEndDate(endDate == null ? null : endDate.minusDays(1));
        return model;
    }

    private static LocalDateTime toLocalDateTime(Object value) {
        if (value == null) {
            return null;
        }
        // Any value that is neither a Date nor a Number throws ClassCastException.
        Date date = value instanceof Date ? (Date) value : new Date(((Number) value).longValue());
        // Uses the JVM default zone, the same zone TimeConvertUtil treats as the user zone.
        return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }
}
