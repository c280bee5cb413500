// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.business.util;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

/** The HR layer's admin org answers. */
public final class OrgServiceUtil {
    private OrgServiceUtil() {
    }

    /**
     * The root admin org: the boid of the current admin org (haos_adminorgdetail) without a parent
     * org, the lowest first; 0 when none.
     */
    public static long getAdminRootOrgId() {
        QFilter current = new QFilter("iscurrentversion", QCP.equals, "1");
        return Store.query("haos_adminorgdetail", new QFilter[] {current, QFilter.isNull("parentorg")}, "boid").stream()
                .map(org -> org.getLong("boid")).findFirst().orElse(0L);
    }
}
