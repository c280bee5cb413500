package kd.hr.haos.business.service.adminorg;

/**
 * 行政组织及其附属信息的历史模型实体。附属信息的每行以 adminorg 指向所属行政组织（boid）：
 * 集团信息有集团愿景 groupvision、集团领导 groupleader、集团使命 groupmission；
 * 公司信息有公司类型 companytype、行业类别 industrytype；部门信息有部门类型 departmenttype；
 * 组织结构信息有结构项目 structproject、上级组织 parentorg、层级 level。
 */
public enum AdminOrgHisDynKey {

    /** 行政组织 */
    ADMIN_ORG_KEY("haos_adminorgdetail"),
    /** 行政组织的集团信息 */
    ADMIN_GROUP_KEY("haos_adminorggroup"),
    /** 行政组织的公司信息 */
    ADMIN_COMPANY_KEY("haos_adminorgcompany"),
    /** 行政组织的部门信息 */
    ADMIN_DEPARTMENT_KET("haos_adminorgdepart"),
    /** 行政组织的组织结构信息 */
    ADMIN_STRUCT_KEY("haos_adminorgstruct");

    private final String dynKey;

    AdminOrgHisDynKey(String dynKey) {
        this.dynKey = dynKey;
    }

    /**
     * 实体标识
     */
    public String getDynKey() {
        return dynKey;
    }
}
