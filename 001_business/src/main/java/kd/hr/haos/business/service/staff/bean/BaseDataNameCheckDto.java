/*
 * Mutable holder filled through setters; only the number and the name can be read back, while the
 * id, default name and locale id have setters only.
 */
package kd.hr.haos.business.service.staff.bean;

/**
 * 基础资料名称唯一性检查中查到的一条已存在的名称：数据id、编码、默认名称及某一语言的名称
 */
public class BaseDataNameCheckDto {
    private Long id;
    private String number;
    private String defaultname;
    private String localeid;
    private String name;

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setDefaultname(String defaultname) {
        this.defaultname = defaultname;
    }

    public void setLocaleid(String localeid) {
        this.localeid = localeid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
