/*
 * Carries a staffing plan's control settings and dimension rows to the entry builders. The three
 * control values are stored as untyped objects exactly as given, and both unity flags stay false
 * until their setters are called.
 */
package kd.hr.haos.business.service.staff.bean;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 编制方案及管控标准信息：控编方式、弹性方式、弹性额度和编制维度
 */
public class StaffProjectBo {
    /**
     * Compared elsewhere with String.equals, for example against ELASTIC_CONTROL in
     * UseOrgEntryParamBO, so a value that is not a String never matches there.
     */
    private Object controlStrategy;
    private Object elasticControl;
    private Object elasticCount;
    private DynamicObjectCollection staffDimensions;
    private boolean unityStaffDimension;
    private boolean unityControlMode;

    /**
     * With this constructor the three control values stay null, so projectValues in
     * StaffEntryParamBO yields nulls for them.
     */
    public StaffProjectBo(DynamicObjectCollection staffDimensions) {
        this.staffDimensions = staffDimensions;
    }

    public StaffProjectBo(Object controlStrategy, Object elasticControl, Object elasticCount) {
        this.controlStrategy = controlStrategy;
        this.elasticControl = elasticControl;
        this.elasticCount = elasticCount;
    }

    public StaffProjectBo(Object controlStrategy, Object elasticControl, Object elasticCount,
            DynamicObjectCollection staffDimensions) {
        this(controlStrategy, elasticControl, elasticCount);
        this.staffDimensions = staffDimensions;
    }

    public Object getControlStrategy() {
        return controlStrategy;
    }

    public Object getElasticControl() {
        return elasticControl;
    }

    public Object getElasticCount() {
        return elasticCount;
    }

    /** 编制维度分录（多选基础资料行，维度在 fbasedataid 中），可能为 null */
    public DynamicObjectCollection getStaffDimensions() {
        return staffDimensions;
    }

    /** 编制维度id集合；没有维度时为空集合 */
    public Set<Long> getStaffDimensionIds() {
        if (staffDimensions == null) {
            return Collections.emptySet();
        }
        // Collecting into a Set means duplicate rows for the same dimension collapse to one id,
        // and row order is lost.
        return staffDimensions.stream().map(dyn -> dyn.getLong("fbasedataid.id")).collect(Collectors.toSet());
    }

    public boolean isUnityStaffDimension() {
        return unityStaffDimension;
    }

    public void setUnityStaffDimension(boolean unityStaffDimension) {
        this.unityStaffDimension = unityStaffDimension;
    }

    public boolean isUnityControlMode() {
        return unityControlMode;
    }

    public void setUnityControlMode(boolean unityControlMode) {
        this.unityControlMode = unityControlMode;
    }
}
