package kd.hr.haos.business.service.staff.helper;

/**
 * 编制信息分录导入策略：按顺序调用 init、validAndTreatExcelDisplay、assembleImportPropValue
 */
public interface IStaffEntryImportStrategy {

    /**
     * 读取页面及基础资料数据，供校验和赋值使用
     */
    void init();

    /**
     * 校验导入行，不合法的行不导入并在导入结果中显示错误信息
     */
    void validAndTreatExcelDisplay();

    /**
     * 将导入行中按编码或名称填写的基础资料转换为对应数据
     */
    void assembleImportPropValue();
}
