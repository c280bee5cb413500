/*
 * Base for one row to be written into a staff-information entry grid. Subclasses fix the column
 * list in addField and fill one row in addRow or addRowFromDyn, emitting values in the same order
 * as the columns. The base keeps the row's shared identity (entry name, key field, key id, row id,
 * bo id) and supplies the field prefix and the control-standard values that subclasses place in
 * their columns.
 */
package kd.hr.haos.business.service.staff.bean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.TableValueSetter;

/**
 * 编制分录行参数：一个对象对应分录中的一行。StaffEntryHelper.batchCreateNewEntryRow 先用第一个对象的
 * addField 声明列，再对每个对象调用 addRow（无动态对象时）或 addRowFromDyn（有动态对象时）写入一行的值。
 */
public abstract class StaffEntryParamBO {
    /** 分录标识，首字母为字段前缀，例如 bentryentity 的前缀为 b */
    private String entryName;
    /** 分录主字段，例如 buseorg、djob */
    private String keyFieldName;
    /** 主字段的值：组织分录为行政组织id，维度分录为维度基础资料id；为 0 的行不创建 */
    private long adminOrgId;
    /**
     * Set only by the DynamicObject constructor; it stays null when the row is built from a bare
     * id or through the no-argument constructor.
     */
    private DynamicObject adminOrgDyn;
    /** 分录行id */
    private long id;
    /** 行政组织boid */
    private long boId;
    /** 分录行数据来源（编制明细等），为 null 时按参数创建新行 */
    private DynamicObject dyn;
    /** 为 true 时保留分录中已有的行 */
    private boolean keepOriginalData;
    private StaffProjectBo staffProjectBo;
    /** 组织结构长编码 */
    private String structLongNumber;

    protected StaffEntryParamBO() {
    }

    protected StaffEntryParamBO(String entryName, String keyFieldName, long adminOrgId) {
        this.entryName = entryName;
        this.keyFieldName = keyFieldName;
        this.adminOrgId = adminOrgId;
    }

    protected StaffEntryParamBO(String entryName, String keyFieldName, DynamicObject adminOrgDyn) {
        // The id is read from adminOrgDyn before anything is stored, so a null adminOrgDyn throws
        // NullPointerException here rather than later.
        this(entryName, keyFieldName, adminOrgDyn.getLong("id"));
        this.adminOrgDyn = adminOrgDyn;
    }

    /**
     * 声明分录的列
     */
    public abstract void addField(TableValueSetter vs);

    /**
     * 按本对象的参数写入一行，列顺序与 addField 一致
     */
    public abstract void addRow(TableValueSetter vs);

    /**
     * 按本对象的参数及动态对象中的值写入一行，列顺序与 addField 一致
     */
    public abstract void addRowFromDyn(TableValueSetter vs);

    /** 分录字段前缀 */
    protected String prefix() {
        // Takes the first character of entryName, for example centryentity gives c; entryName must
        // be set and non-empty, otherwise substring throws.
        return entryName.substring(0, 1);
    }

    /** 管控标准中的值，未设置管控标准时为 null */
    protected Object[] projectValues() {
        // The array always has three slots in the order control strategy, elastic mode, elastic
        // count; UseOrgEntryParamBO reads them by index 0, 1 and 2, so the order must not change.
        if (staffProjectBo == null) {
            return new Object[] {null, null, null};
        }
        return new Object[] {staffProjectBo.getControlStrategy(), staffProjectBo.getElasticControl(),
                staffProjectBo.getElasticCount()};
    }

    public String getEntryName() {
        return entryName;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    public String getKeyFieldName() {
        return keyFieldName;
    }

    public void setKeyFieldName(String keyFieldName) {
        this.keyFieldName = keyFieldName;
    }

    public long getAdminOrgId() {
        return adminOrgId;
    }

    public void setAdminOrgId(long adminOrgId) {
        this.adminOrgId = adminOrgId;
    }

    public DynamicObject getAdminOrgDyn() {
        return adminOrgDyn;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getBoId() {
        return boId;
    }

    public void setBoId(long boId) {
        this.boId = boId;
    }

    public DynamicObject getDyn() {
        return dyn;
    }

    public void setDyn(DynamicObject dyn) {
        this.dyn = dyn;
    }

    public boolean isKeepOriginalData() {
        return keepOriginalData;
    }

    public void setKeepOriginalData(boolean keepOriginalData) {
        this.keepOriginalData = keepOriginalData;
    }

    public StaffProjectBo getStaffProjectBo() {
        return staffProjectBo;
    }

    public void setStaffProjectBo(StaffProjectBo staffProjectBo) {
        this.staffProjectBo = staffProjectBo;
    }

    public String getStructLongNumber() {
        return structLongNumber;
    }

    public void setStructLongNumber(String structLongNumber) {
        this.structLongNumber = structLongNumber;
    }
}
