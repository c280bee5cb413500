/*
 * Runs an import strategy's three steps in a fixed order on each handler call: init, then
 * validation with Excel display treatment, then assembly of the imported property values.
 */
package kd.hr.haos.business.service.staff.helper;

/**
 * 编制信息分录导入上下文：按导入策略依次初始化、校验、转换导入数据
 */
public class StaffEntryImportContext {
    private final IStaffEntryImportStrategy strategy;

    public StaffEntryImportContext(IStaffEntryImportStrategy strategy) {
        this.strategy = strategy;
    }

    /**
     * 执行导入策略：init、validAndTreatExcelDisplay、assembleImportPropValue
     */
    public void handler() {
        strategy.init();
        strategy.validAndTreatExcelDisplay();
        strategy.assembleImportPropValue();
    }
}
