/*
 * Plain mutable holder for one manager appointment, filled by HisMainPeopleHelper and grouped into
 * DateRangeModel segments.
 */
package kd.hr.haos.common.model;

import java.time.LocalDateTime;

/**
 * 组织负责人的一条任命记录：人员、岗位、任职类型及任命的开始、结束日期（均含当天）
 */
public class MainPersonModel {

    private String personName;

    /**
     * Stored as the raw headsculpture string from the record.
     */
    private String headSculpture;

    private String posName;

    /**
     * Name of the standard position, kept apart from the position name.
     */
    private String stdPosName;

    /**
     * 0 when the record had no type; otherwise an id such as the PosTypeEnum values 1010 to 1040.
     */
    private long posTypeId;

    private String posType;

    /**
     * Converted in the JVM default zone.
     */
    private LocalDateTime startDate;

    /**
     * Already the last day of the appointment, since convertMinusEndDate subtracts one day. Null
     * means the record had no end date.
     */
    private LocalDateTime endDate;

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public String getHeadSculpture() {
        return headSculpture;
    }

    public void setHeadSculpture(String headSculpture) {
        this.headSculpture = headSculpture;
    }

    public String getPosName() {
        return posName;
    }

    public void setPosName(String posName) {
        this.posName = posName;
    }

    public String getStdPosName() {
        return stdPosName;
    }

    public void setStdPosName(String stdPosName) {
        this.stdPosName = stdPosName;
    }

    public long getPosTypeId() {
        return posTypeId;
    }

    public void setPosTypeId(long posTypeId) {
        this.posTypeId = posTypeId;
    }

    public String getPosType() {
        return posType;
    }

    public void setPosType(String posType) {
        this.posType = posType;
    }

    public LocalDateTime getStartDate() {
        return startDate;
    }

    public void setStartDate(LocalDateTime startDate) {
        this.startDate = startDate;
    }

    public LocalDateTime getEndDate() {
        return endDate;
    }

    public void setEndDate(LocalDateTime endDate) {
        this.endDate = endDate;
    }
}
