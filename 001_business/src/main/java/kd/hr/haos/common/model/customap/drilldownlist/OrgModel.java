/*
 * Plain bean for one org row in the drill-down list, carried inside the navigation, paging, search
 * and full-list replies.
 */
package kd.hr.haos.common.model.customap.drilldownlist;

/**
 * 下钻式组织列表中的一个组织：id、名称、编码、所属公司名称 longName 及是否有下级 hasSub
 */
public class OrgModel {

    /**
     * A primitive long, so a row built with the no-argument constructor has id 0 until setId is
     * called.
     */
    private long id;

    private String name;

    private String number;

    private String longName;

    private boolean hasSub;

    public OrgModel() {
    }

    /**
     * Sets only the name and id; number and longName stay null and hasSub stays false.
     */
    public OrgModel(String name, long id) {
        this.name = name;
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLongName() {
        return longName;
    }

    public void setLongName(String longName) {
        this.longName = longName;
    }

    public boolean isHasSub() {
        return hasSub;
    }

    public void setHasSub(boolean hasSub) {
        this.hasSub = hasSub;
    }
}
