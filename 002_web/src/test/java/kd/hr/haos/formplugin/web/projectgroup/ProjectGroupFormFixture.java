package kd.hr.haos.formplugin.web.projectgroup;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

/**
 * Data of the project team form and list tests: two business units, an admin org in each (as org detail and
 * as org team), a code rule for new teams, a user who may do everything and one who may work only in the
 * first business unit and admin org; the change scene, reason and operate that a disable picks; teams saved through
 * the team's own save operation.
 */
public final class ProjectGroupFormFixture {
    public static final String TEAM = "haos_projteambaseinfo";
    public static final String LIST = "haos_projteamlist";
    public static final long BU = 100L;
    public static final long OTHER_BU = 101L;
    public static final long ADMIN_ORG = 200L;
    public static final long OTHER_ADMIN_ORG = 300L;
    public static final long ADMIN = 1L;
    public static final long LIMITED = 2L;

    private ProjectGroupFormFixture() {
    }

    public static void setUp() {
        Store.clear();
        RequestContext.get().setCurrUserId(ADMIN);
        RequestContext.get().setOrgId(BU);
        save("bos_org", BU, "name", "BU");
        save("bos_org", OTHER_BU, "name", "Other BU");
        adminOrg(ADMIN_ORG, BU, "Sales");
        adminOrg(OTHER_ADMIN_ORG, OTHER_BU, "Plant");
        save("bos_coderule", 1L, "bizobject", "haos_projectgroupadd", "enable", "1", "prefix", "PT", "length", 3);
        save("perm_userorg", 1L, "user", ADMIN, "allorg", Boolean.TRUE);
        save("perm_userorg", 2L, "user", LIMITED, "org", BU, "entity", TEAM);
        save("perm_userorg", 3L, "user", LIMITED, "org", ADMIN_ORG, "entity", TEAM);
        save("haos_projchangescene", 1040L, "name", "Disable");
        save("haos_projchangereason", 1L, "name", "Project over");
        save("haos_projchangeoperate", 1040L, "name", "Disable");
    }

    private static void adminOrg(long id, long bu, String name) {
        save("haos_adminorgdetail", id, "name", name, "boid", id, "org", bu, "enable", "1", "iscurrentversion", Boolean.TRUE);
        save("haos_adminorgteam", id, "name", name, "boid", id, "otclassify", 1010L, "org", bu, "enable", "1",
                "iscurrentversion", Boolean.TRUE, "firstbsed", day("2020-01-01"));
    }

    /** Stores a record with the given id and field values (name, value, ...). */
    public static DynamicObject save(String entity, long id, Object... values) {
        DynamicObject object = Store.newObject(entity);
        object.set("id", id);
        for (int i = 0; i < values.length; i += 2) {
            object.set((String) values[i], values[i + 1]);
        }
        return Store.save(object);
    }

    public static Date day(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Saves a team through its save operation, under an admin org (a root team, with its project) or under a
     * team; started 2024-01-01. Gives back its id.
     */
    public static long team(String number, String project, long parentId) {
        DynamicObject team = Store.newObject(TEAM);
        team.set("number", number);
        team.set("name", "Team " + number);
        team.set("parentorg", parentId);
        if (Store.load("haos_adminorgdetail", parentId) != null) {
            team.set("belongadminorg", parentId);
            team.set("projectname", project);
        } else {
            team.set("parentprojectteam", parentId);
        }
        team.set("establishmentdate", day("2024-01-01"));
        team.set("startdate", day("2024-01-01"));
        OperationResult result = OperationServiceHelper.executeOperate("donothing_save", TEAM, new DynamicObject[] {team},
                OperateOption.create());
        assertTrue(result.isSuccess(), () -> String.valueOf(result.getAllErrorOrValidateInfo()));
        return team.getLong("id");
    }

    /** The current version of a team. */
    public static DynamicObject current(long boId) {
        QFilter filter = new QFilter("boid", QCP.equals, boId).and("iscurrentversion", QCP.equals, "1");
        return Store.query(TEAM, new QFilter[] {filter}, null).get(0);
    }

    /** Opens the project team list as the host does, with the filters the user set on it. */
    public static ListView openList(QFilter... filters) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(LIST);
        for (QFilter filter : filters) {
            parameter.getListFilterParameter().setFilter(filter);
        }
        return (ListView) Host.open(parameter);
    }

    public static List<Long> ids(List<DynamicObject> objects) {
        return objects.stream().map(object -> object.getLong("id")).collect(Collectors.toList());
    }
}
