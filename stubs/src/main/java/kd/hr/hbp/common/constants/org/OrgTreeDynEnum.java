// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.common.constants.org;

/** The entities an org tree is built from. */
public enum OrgTreeDynEnum {
    /** An admin org's place in a structure project (parent, struct long number). */
    ADMIN_STRUCT("haos_adminorgstruct"),
    /** The admin org itself (versioned). */
    ADMIN_MAIN_ENTITY("haos_adminorgdetail"),
    /** The admin orgs' order in the tree (adminorg, sortcode). */
    ADMIN_SORT_CODE("haos_orgsortcode");

    private final String dynEntity;

    OrgTreeDynEnum(String dynEntity) {
        this.dynEntity = dynEntity;
    }

    public String getDynEntity() {
        return dynEntity;
    }
}
