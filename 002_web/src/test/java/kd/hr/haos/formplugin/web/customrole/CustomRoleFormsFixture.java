package kd.hr.haos.formplugin.web.customrole;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

/**
 * Data of the custom role and member form tests: the structure project Teams (classification and number prefix "ab")
 * with the org teams HR (enabled, sort code 2) and Old (disabled, sort code 1), and the team Other of another project;
 * roles Lead and Clerk of HR, Guest of Other; role templates T1 and T2 of the classification, T3 of another; the form
 * name of the "ab" role forms; an employee (Li Lei, female, phone 139, description Full time) and an outside person
 * (Wang, OP01); the user 1 who may do everything and the user 2 who may do nothing.
 */
public final class CustomRoleFormsFixture {
    public static final long USER = 1L;
    public static final long LIMITED = 2L;
    public static final long CLASSIFY = 50L;
    public static final long PROJECT = 60L;
    public static final long HR = 70L;
    public static final long OLD = 71L;
    public static final long OTHER = 72L;
    public static final long LEAD = 80L;
    public static final long CLERK = 81L;
    public static final long GUEST = 82L;
    public static final long PERSON = 10L;
    public static final long DEPEMP = 20L;
    public static final long EMPLOYEE = 30L;
    public static final long OUTPERSON = 40L;
    public static final String ROLE = "haos_customorole";
    public static final String REL = "haos_cusempposorgrel";

    private CustomRoleFormsFixture() {
    }

    public static void setUp() {
        Store.clear();
        RequestContext.get().setCurrUserId(USER);
        save("perm_userorg", 1L, "user", USER, "allorg", Boolean.TRUE);
        save("hbss_numberprefix", CLASSIFY, "numberprefix", "ab");
        save("haos_customstructproject", PROJECT, "name", "Teams", "otclassify", CLASSIFY, "enable", "1");
        team(HR, "HR", "1", 2, PROJECT);
        team(OLD, "Old", "0", 1, PROJECT);
        team(OTHER, "Other", "1", 3, 61L);
        role(LEAD, "R01", "Lead", HR, 2);
        role(CLERK, "R02", "Clerk", HR, 1);
        role(GUEST, "R03", "Guest", OTHER, 1);
        save("haos_addhasrole", 90L, "number", "T1", "name", "Chair", "index", 1, "structtype", CLASSIFY,
                "iscurrentversion", Boolean.TRUE);
        save("haos_addhasrole", 91L, "number", "T2", "name", "Scribe", "index", 2, "structtype", CLASSIFY,
                "iscurrentversion", Boolean.TRUE);
        save("haos_addhasrole", 92L, "number", "T3", "name", "Driver", "index", 3, "structtype", 51L,
                "iscurrentversion", Boolean.TRUE);
        save("bos_formmeta", 5L, "number", "haos_customorole_ab", "name", "Roles AB");
        save("hrpi_person", PERSON, "name", "Li Lei");
        save("hrpi_depemp", DEPEMP, "employee", EMPLOYEE, "person", PERSON, "businessstatus", "1");
        save("hrpi_pernontsprop", 11L, "person", PERSON, "gender", 2L);
        save("hrpi_percontact", 12L, "person", PERSON, "phone", "139");
        save("hrpi_empentrel", 13L, "employee", EMPLOYEE, "description", "Full time");
        save("haos_outperson", OUTPERSON, "number", "OP01", "name", "Wang", "gender", "1", "phone", "111",
                "description", "Guest speaker", "enable", "1", "status", "C");
    }

    /** A current team of a project, with its structure row. */
    private static void team(long id, String name, String enable, int sortCode, long project) {
        save("haos_cusadminorgteam", id, "name", name, "number", "AB_" + id, "enable", enable, "sortcode", sortCode,
                "structproject", project, "boid", id, "iscurrentversion", Boolean.TRUE, "datastatus", "1");
        save("haos_customotstruct", id + 100L, "orgteam", id, "structproject", project, "otclassify",
                project == PROJECT ? CLASSIFY : 51L, "boid", id + 100L,
                "iscurrentversion", Boolean.TRUE, "datastatus", "1");
    }

    /** A current role of a team. */
    public static DynamicObject role(long id, String number, String name, long orgTeam, int index) {
        return save(ROLE, id, "number", number, "name", name, "orgteam", orgTeam, "index", index, "boid", id,
                "iscurrentversion", Boolean.TRUE, "datastatus", "1");
    }

    /** A current relation of a member (an employee's position record, or else an outside person) to a role. */
    public static DynamicObject relation(long id, Long depemp, Long outPerson, long role, long orgTeam, int index) {
        return save(REL, id, "name", depemp != null ? "Li Lei" : "Wang", "datasource", depemp != null, "depemp",
                depemp, "outperson", outPerson, "customorole", role, "orgteam", orgTeam, "index", index, "boid", id,
                "iscurrentversion", Boolean.TRUE, "datastatus", "1");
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

    /**
     * Opens the list of the "ab" forms (haos_customorole_ab, haos_cusempposorgrel_ab) as the structure project's tab
     * opens it.
     */
    public static ListView openList(String billFormPrefix) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormPrefix + "ab");
        parameter.setCustomParam("struct_project_ids", "[" + PROJECT + "]");
        parameter.setCustomParam("struct_project_classify_id", CLASSIFY);
        parameter.setCustomParam("numberprefix", "ab");
        return (ListView) Host.open(parameter);
    }

    public static List<Object> ids(List<DynamicObject> objects) {
        return objects.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }
}
