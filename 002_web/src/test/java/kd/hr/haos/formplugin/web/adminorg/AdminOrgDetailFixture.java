package kd.hr.haos.formplugin.web.adminorg;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

/**
 * Data of the admin org detail tests: Sales (S) with Dept A (S!A) below it and Team B (S!A!B) below that, in
 * the admin org structure 1010 and the finance view 2000 (Team B directly under Sales there), the company ACME;
 * each org a current record (id = boid) and a version valid from 2020-01-01. The user 1 may do everything.
 */
final class AdminOrgDetailFixture {
    static final long USER = 1L;
    static final long BU = 100L;
    static final long SALES = 500L;
    static final long DEPT = 510L;
    static final long TEAM = 520L;
    static final long COMPANY = 600L;
    static final long ADMIN_STRUCT = 1010L;
    static final long FINANCE = 2000L;
    static final long ANN = 10L;
    static final long BOB = 11L;
    static final long MANAGER = 30L;
    static final long PRIMARY = 1010L;
    static final long PART_TIME = 1020L;

    private AdminOrgDetailFixture() {
    }

    static void setUp() {
        Store.clear();
        RequestContext.get().setCurrUserId(USER);
        save("perm_userorg", 1L, "user", USER, "allorg", Boolean.TRUE);
        save("bos_org", BU, "name", "HR");
        org(COMPANY, "ACME", "C", 0L);
        org(SALES, "Sales", "S", 0L);
        org(DEPT, "Dept A", "A", SALES);
        org(TEAM, "Team B", "B", DEPT);
        save("haos_structproject", ADMIN_STRUCT, "name", "Admin structure", "number", "01", "syncorg", Boolean.TRUE,
                "enable", "1", "rootorg", SALES);
        save("haos_structproject", FINANCE, "name", "Finance view", "number", "02", "syncorg", Boolean.TRUE,
                "enable", "1", "rootorg", SALES, "isincludevirtualorg", Boolean.TRUE);
        struct(ADMIN_STRUCT, SALES, 0L, "S");
        struct(ADMIN_STRUCT, DEPT, SALES, "S!A");
        struct(ADMIN_STRUCT, TEAM, DEPT, "S!A!B");
        struct(FINANCE, SALES, 0L, "S");
        struct(FINANCE, TEAM, SALES, "S!B");
        save("hrpi_person", ANN, "name", "Ann", "number", "P001", "headsculpture", "ann.png");
        save("hrpi_person", BOB, "name", "Bob", "number", "P002");
        save("hbpm_positionhr", MANAGER, "name", "Manager");
        save("hbss_postype", PRIMARY, "name", "主任职");
        save("hbss_postype", PART_TIME, "name", "兼职");
    }

    /** An admin org: its current record (id = boid) and its version valid from 2020-01-01 (id + 1). */
    static void org(long id, String name, String structNumber, long parent) {
        save("haos_adminorgdetail", id, "name", name, "number", structNumber, "structnumber", structNumber, "boid", id,
                "enable", "1", "iscurrentversion", Boolean.TRUE, "org", BU, "parentorg", parent == 0L ? null : parent);
        save("haos_adminorgdetail", id + 1, "name", name, "number", structNumber, "structnumber", structNumber,
                "boid", id, "enable", "1", "iscurrentversion", Boolean.FALSE, "datastatus", "1", "org", BU,
                "bsed", date("2020-01-01"), "bsled", date("2999-12-31"), "establishmentdate", date("2020-01-01"),
                "belongcompany", COMPANY, "parentorg", parent == 0L ? null : parent);
    }

    /** The current row of an org in a structure project, valid from 2020-01-01. */
    static DynamicObject struct(long project, long org, long parent, String longNumber) {
        return save("haos_adminorgstruct", project * 1000 + org, "structproject", project, "adminorg", org,
                "parentorg", parent == 0L ? null : parent, "structlongnumber", longNumber, "bsed", date("2020-01-01"),
                "iscurrentversion", Boolean.TRUE, "datastatus", "1", "enable", "1", "firstbsed", date("2020-01-01"));
    }

    /** An appointment of a person as a leader of an org, from start to the day before end (null: open). */
    static void charge(long id, long person, long org, long postype, String start, String end) {
        save("hrpi_empposorgrel", id, "person", person, "adminorg", org, "position", MANAGER, "postype", postype,
                "ischarge", Boolean.TRUE, "iscurrentversion", Boolean.TRUE, "startdate", date(start),
                "enddate", end == null ? null : date(end));
    }

    /** Stores a record with the given id and field values (name, value, ...). */
    static DynamicObject save(String entity, long id, Object... values) {
        DynamicObject object = Store.newObject(entity);
        object.set("id", id);
        for (int i = 0; i < values.length; i += 2) {
            object.set((String) values[i], values[i + 1]);
        }
        return Store.save(object);
    }

    static Date date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Opens a form with custom parameters (name, value, ...), as a child of parent when it is given. */
    static FormView open(FormView parent, FormShowParameter parameter, Object... params) {
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        if (parent == null) {
            return Host.open(parameter);
        }
        parent.showForm(parameter);
        return parent.lastShownView();
    }

    /** A form with no plug-ins that opens the tested one, as the admin org detail page does. */
    static FormView page() {
        return Host.open("haos_orgdetailpage");
    }
}
