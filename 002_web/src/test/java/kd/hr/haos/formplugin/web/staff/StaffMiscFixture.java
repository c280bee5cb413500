package kd.hr.haos.formplugin.web.staff;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

/**
 * Data of the rule config, parameter console, staff case, staff project and remaining staff tests: two business
 * units, admin orgs Sales and Plant of the first (Sales the parent of Plant), the user 1 who may do everything.
 */
public final class StaffMiscFixture {
    public static final long USER = 1L;
    public static final long BU = 100L;
    public static final long OTHER_BU = 101L;
    public static final long SALES = 200L;
    public static final long PLANT = 201L;

    private StaffMiscFixture() {
    }

    public static void setUp() {
        Store.clear();
        RequestContext.get().setCurrUserId(USER);
        RequestContext.get().setOrgId(BU);
        save("perm_userorg", 1L, "user", USER, "allorg", Boolean.TRUE);
        save("bos_user", USER, "name", "Ann");
        save("bos_org", BU, "name", "HR");
        save("bos_org", OTHER_BU, "name", "Plant BU");
        save("haos_adminorgdetail", SALES, "name", "Sales", "number", "S", "boid", SALES, "org", BU, "enable", "1",
                "iscurrentversion", Boolean.TRUE);
        save("haos_adminorgdetail", PLANT, "name", "Plant", "number", "P", "boid", PLANT, "org", BU, "enable", "1",
                "iscurrentversion", Boolean.TRUE, "parentorg", SALES);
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

    /** January 1 of this year plus the given years. */
    public static Date year(int plus) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(calendar.get(Calendar.YEAR) + plus, Calendar.JANUARY, 1, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** Opens the form of a stored record in the given status. */
    public static FormView open(String formId, long pkId, OperationStatus status) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        parameter.setStatus(status);
        return Host.open(parameter);
    }

    /**
     * Person data: person 10 (P001) whose full-time position record 20 is in force at Sales, and person 11 (P002)
     * with none.
     */
    public static void persons() {
        save("hrpi_person", 10L, "number", "P001");
        save("hrpi_person", 11L, "number", "P002");
        save("hbss_postype", 40L, "number", "1010_S");
        save("hrpi_depemp", 20L, "person", 10L);
        save("hrpi_empposorgrel", 30L, "person", 10L, "depemp", 20L, "postype", 40L, "company", SALES,
                "businessstatus", "1");
    }

    /** Opens the org parameter console on an org (0 for none). */
    public static FormView console(long orgId) {
        FormView console = Host.open("homs_parameterconsole");
        if (orgId != 0L) {
            console.changeValue("orgfield", orgId);
        }
        return console;
    }

    /** Opens the staffing system data (a new one, or the stored one) as the console's parameter tab. */
    public static FormView sysData(FormView console, Long pkId) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("haos_staffsysdata");
        parameter.setPkId(pkId);
        parameter.setStatus(OperationStatus.EDIT);
        console.showForm(parameter);
        console.getPageCache().put("TabParaSettings_PageId", parameter.getPageId());
        return console.lastShownView();
    }

    public static List<Long> ids(List<DynamicObject> objects) {
        return objects.stream().map(object -> object.getLong("id")).collect(Collectors.toList());
    }
}
