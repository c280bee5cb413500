package kd.hr.haos.formplugin.web.staff;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

/**
 * Data of the staff information form tests: a business unit with a root admin org A and its children B and C
 * (structure A, A!B, A!C), a position in A and in B (both of job J01), a second job, a labor relation type, the
 * position, job and labor relation type dimensions, the month and year cycles, a staff project on all three dimensions
 * and this year's rule config of the business unit (year cycle). The admin may do everything.
 */
public final class StaffMainFixture {
    public static final String STAFF = "haos_staff";
    public static final String EXT = "haos_staffext";
    public static final long ADMIN = 1L;
    public static final long LIMITED = 2L;
    public static final long BU = 100L;
    public static final long ORG_A = 200L;
    public static final long ORG_B = 201L;
    public static final long ORG_C = 202L;
    public static final long POS_A = 300L;
    public static final long POS_B = 301L;
    public static final long JOB = 400L;
    public static final long JOB_2 = 401L;
    public static final long LABOR = 410L;
    public static final long PROJECT = 500L;
    public static final long MONTH = 1010L;
    public static final long YEAR = 1020L;
    public static final long DIM_POSITION = 1010L;
    public static final long DIM_JOB = 1020L;
    public static final long DIM_LABOR = 1050L;

    private StaffMainFixture() {
    }

    public static void setUp() {
        Store.clear();
        RequestContext.get().setCurrUserId(ADMIN);
        RequestContext.get().setOrgId(BU);
        save("perm_userorg", 1L, "user", ADMIN, "allorg", Boolean.TRUE);
        save("bos_org", BU, "name", "HR");
        save("haos_staffcycle", MONTH, "name", "Month", "number", "1010_S");
        save("haos_staffcycle", YEAR, "name", "Year", "number", "1020_S");
        save("haos_staffdimension", DIM_POSITION, "name", "Position", "enable", "1");
        save("haos_staffdimension", DIM_JOB, "name", "Job", "enable", "1");
        save("haos_staffdimension", DIM_LABOR, "name", "Labor relation type", "enable", "1");
        adminOrg(ORG_A, 0L, "A", "Head office");
        adminOrg(ORG_B, ORG_A, "A!B", "Sales");
        adminOrg(ORG_C, ORG_A, "A!C", "Plant");
        save("hbjm_jobhr", JOB, "name", "Clerk", "number", "J01", "enable", "1");
        save("hbjm_jobhr", JOB_2, "name", "Driver", "number", "J02", "enable", "1");
        save("hbss_laborreltype", LABOR, "name", "Employee", "number", "L01", "enable", "1");
        position(POS_A, ORG_A, "Head");
        position(POS_B, ORG_B, "Seller");
        DynamicObject project = save("haos_staffproject", PROJECT, "name", "Rule", "enable", "1", "controlstrategy", "1");
        dimensions(project.getDynamicObjectCollection("staffdimension"), DIM_POSITION, DIM_JOB, DIM_LABOR);
        Store.save(project);
        save("haos_staffruleconfig", 600L, "org", BU, "year", thisYear(), "enable", "1", "staffcycle", YEAR,
                "staffproject", PROJECT);
    }

    private static void adminOrg(long id, long parentId, String structLongNumber, String name) {
        save("haos_adminorgdetail", id, "name", name, "number", structLongNumber.replace("!", ""), "boid", id, "org", BU,
                "enable", "1", "iscurrentversion", Boolean.TRUE, "parentorg", parentId == 0L ? null : parentId);
        save("haos_adminorgstruct", id + 1000L, "adminorg", id, "structproject", 1010L, "structlongnumber", structLongNumber);
    }

    private static void position(long id, long adminOrgId, String name) {
        save("hbpm_positionhr", id, "name", name, "enable", "1", "iscurrentversion", Boolean.TRUE, "adminorg", adminOrgId,
                "job", JOB);
    }

    /** Adds rows of the given dimensions to a staff dimension (multi-basedata) collection. */
    public static void dimensions(DynamicObjectCollection rows, long... dimensionIds) {
        for (long dimensionId : dimensionIds) {
            rows.addNew().set("fbasedataid", dimensionId);
        }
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

    /** The first day of this year, or of a year before it. */
    public static Date yearsAgo(int years) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR) - years;
        calendar.clear();
        calendar.set(year, Calendar.JANUARY, 1);
        return calendar.getTime();
    }

    public static Date thisYear() {
        return yearsAgo(0);
    }

    /** Opens the form for a new plan of the business unit, as the staff list's new does. */
    public static FormView openNew(String formId) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam("SELECT_ORG_ID", BU);
        return Host.open(parameter);
    }

    /** Opens a stored plan: read-only as the list's link does, or for a change (opentype 1) as its modify does. */
    public static FormView openStored(String formId, long staffId, OperationStatus status) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(staffId);
        parameter.setStatus(status);
        if (status == OperationStatus.EDIT) {
            parameter.setCustomParam("opentype", "1");
        }
        return Host.open(parameter);
    }

    /**
     * Stores a plan of the business unit with its effective details: use orgs A (year total with subordinates 20, year
     * count 4, position A 3, job J01 1 and labor relation type 2) and B (year count 5), as its save and enable left them.
     */
    public static long storedPlan(long staffId, Date year, long cycleId, String enable) {
        DynamicObject staff = save(STAFF, staffId, "name", "Plan", "number", "P01", "org", BU, "year", year,
                "staffcycle", cycleId, "staffproject", PROJECT, "staffcontrolstrategy", "1", "enable", enable);
        dimensions(staff.getDynamicObjectCollection("staffdimension"), DIM_POSITION, DIM_JOB, DIM_LABOR);
        Store.save(staff);
        useOrgDetail(staffId * 10 + 1, staffId, ORG_A, 0L, 4);
        useOrgDetail(staffId * 10 + 2, staffId, ORG_B, staffId * 10 + 1, 5);
        save("haos_dutyorgdetail", staffId * 10 + 3, "staff", staffId, "dutyorg", ORG_A, "staffcount", 20, "enable", "1",
                "datastatus", "1");
        save("haos_muldimendetail", staffId * 10 + 4, "staff", staffId, "useorg", ORG_A, "dutyworkrole", POS_A,
                "controlstrategy", "1", "yearstaff", 3, "enable", "1", "datastatus", "1", "sequence", 1);
        save("haos_muldimendetail", staffId * 10 + 6, "staff", staffId, "useorg", ORG_A, "job", JOB,
                "controlstrategy", "1", "yearstaff", 1, "enable", "1", "datastatus", "1", "sequence", 3);
        save("haos_muldimendetail", staffId * 10 + 5, "staff", staffId, "useorg", ORG_A, "laborreltype", LABOR,
                "controlstrategy", "1", "yearstaff", 2, "enable", "1", "datastatus", "1", "sequence", 2);
        return staffId;
    }

    private static void useOrgDetail(long id, long staffId, long orgId, long parentEntryId, int yearStaff) {
        DynamicObject detail = save("haos_useorgdetail", id, "staff", staffId, "useorg", orgId, "useorgbo", orgId,
                "enable", "1", "datastatus", "1", "sequence", (int) (id % 10), "pid", parentEntryId, "controlstrategy", "1",
                "yearstaff", yearStaff);
        dimensions(detail.getDynamicObjectCollection("staffdimension"), DIM_POSITION, DIM_JOB, DIM_LABOR);
        Store.save(detail);
    }

    /** The use org ids of the form's use-org rows, in order. */
    public static List<Long> useOrgs(FormView view) {
        return view.getModel().getEntryEntity("bentryentity").stream().map(row -> row.getLong("buseorg.id"))
                .collect(Collectors.toList());
    }

    /** The ids held by a key field of rows (such as cdutyworkrole of position rows), in order. */
    public static List<Long> ids(DynamicObjectCollection rows, String field) {
        return rows.stream().map(row -> row.getLong(field + ".id")).collect(Collectors.toList());
    }
}
