package kd.hr.haos.formplugin.web.adminorg.mob;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.MobileListView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * Admin orgs of the mobile pickers: Group (100, the root), Sales (200) and Plant (201) below it, Depot (202) below
 * Plant; each the company of the orgs right below it. Every org is current in the admin org (haos_adminorgdetail),
 * the HR admin org (haos_adminorghr) and the admin org structure 1010 (level 1 for Group).
 */
final class AdminOrgMobFixture {
    static final long GROUP = 100L;
    static final long SALES = 200L;
    static final long PLANT = 201L;
    static final long DEPOT = 202L;
    static final Date FROM = date("2000-01-01");
    static final Date TO = date("2999-12-31");

    private AdminOrgMobFixture() {
    }

    static void setUp() {
        Store.clear();
        RequestContext.get().setCurrUserId(1L);
        save("haos_structproject", 1010L, "name", "Admin org structure");
        org(GROUP, "Group", "G", 0L, "G", 1);
        org(SALES, "Sales", "S", GROUP, "G!S", 2);
        org(PLANT, "Plant", "P", GROUP, "G!P", 2);
        org(DEPOT, "Depot", "D", PLANT, "G!P!D", 3);
    }

    /** An admin org (id = boid) with its HR admin org and its row in the admin org structure. */
    static void org(long id, String name, String number, long parent, String longNumber, int level) {
        Long parentId = parent == 0L ? null : parent;
        save("haos_adminorgdetail", id, "name", name, "number", number, "boid", id, "iscurrentversion", true,
                "datastatus", "1", "initstatus", "2", "enable", "1", "isvirtualorg", false, "parentorg", parentId,
                "belongcompany", parentId, "sortcode", number, "bsed", FROM, "bsled", TO);
        save("haos_adminorghr", id, "name", name, "number", number, "boid", id, "iscurrentversion", true,
                "datastatus", "1", "initstatus", "2", "isvirtualorg", false, "parent", parentId, "company", parentId,
                "index", (int) (id % 100), "sortcode", number, "bsed", FROM, "bsled", TO);
        save("haos_adminorgstruct", 0L, "adminorg", id, "parentorg", parentId, "structproject", 1010L,
                "structlongnumber", longNumber, "level", level, "isroot", parent == 0L, "iscurrentversion", true,
                "datastatus", "1", "initstatus", "2", "bsed", FROM);
    }

    static Date date(String text) {
        return HRDateTimeUtils.localDate2Date(LocalDate.parse(text));
    }

    /** Stores a record with the given id (a new one for 0) and field values (name, value, ...). */
    static DynamicObject save(String entity, long id, Object... values) {
        DynamicObject object = Store.newObject(entity);
        if (id != 0L) {
            object.set("id", id);
        }
        for (int i = 0; i < values.length; i += 2) {
            object.set((String) values[i], values[i + 1]);
        }
        return Store.save(object);
    }

    /** Opens a mobile list with the given custom parameters (name, value, ...). */
    static MobileListView open(String formId, Object... params) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return (MobileListView) Host.open(parameter);
    }

    static List<Object> ids(List<DynamicObject> rows) {
        return rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /** The values of one key of each map. */
    @SuppressWarnings("unchecked")
    static List<Object> each(Object maps, String key) {
        return ((List<Map<String, Object>>) maps).stream().map(map -> map.get(key)).collect(Collectors.toList());
    }
}
