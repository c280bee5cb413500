// Stand-in of the project role application's service (hbpm), written from the project's callers.
package kd.bos.standin.hrmp.hbpm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

/**
 * Project roles are the current, enabled hbpm_positionhr records whose adminorg is the project team;
 * parent is a role's superior role, isleader marks an org's leader role. Each method answers a map
 * with "success" and "count" (the roles it changed).
 */
public class IProjectRoleService {
    private static final String ROLE = "hbpm_positionhr";

    /**
     * For each {projectId, newParentId}: the team's top roles (no superior role, or one outside the
     * team) get as superior the new parent org's leader role (the first by number), or none when it
     * has no leader role.
     */
    public static Map<String, Object> changeParentRole(List<Map<String, Long>> list) {
        int count = 0;
        for (Map<String, Long> change : list) {
            long projectId = change.get("projectId");
            DynamicObject newParentRole = leaderOf(change.get("newParentId"));
            for (DynamicObject role : roles(projectId)) {
                DynamicObject parent = role.getDynamicObject("parent");
                if (parent == null || parent.getLong("adminorg.id") != projectId) {
                    role.set("parent", newParentRole);
                    Store.save(role);
                    count++;
                }
            }
        }
        return answer(count);
    }

    /** Roles that hang on a version of a project team (its id) are moved to the team's current version (its boid). */
    public static Map<String, Object> changeProjectRoleOrg(List<DynamicObject> projectTeams) {
        int count = 0;
        for (DynamicObject team : projectTeams) {
            long boId = team.getLong("boid");
            if (team.getLong("id") == boId) {
                continue;
            }
            for (DynamicObject role : roles(team.getLong("id"))) {
                role.set("adminorg", boId);
                Store.save(role);
                count++;
            }
        }
        return answer(count);
    }

    private static DynamicObject leaderOf(Long orgId) {
        if (orgId == null) {
            return null;
        }
        return roles(orgId).stream().filter(role -> role.getBoolean("isleader"))
                .min(Comparator.comparing(role -> role.getString("number"))).orElse(null);
    }

    private static List<DynamicObject> roles(long orgId) {
        QFilter filter = new QFilter("adminorg.id", QCP.equals, orgId);
        filter.and("enable", QCP.equals, "1");
        filter.and("iscurrentversion", QCP.equals, "1");
        return new ArrayList<>(Store.query(ROLE, new QFilter[] {filter}, null));
    }

    private static Map<String, Object> answer(int count) {
        Map<String, Object> answer = new HashMap<>(4);
        answer.put("success", Boolean.TRUE);
        answer.put("count", count);
        return answer;
    }
}
