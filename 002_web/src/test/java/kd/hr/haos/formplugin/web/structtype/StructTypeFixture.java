package kd.hr.haos.formplugin.web.structtype;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

/**
 * Data of the structure type form tests: the enabled structure type Region (RG01, number prefix RG) with its
 * custom structure projects North (enabled, holding the enabled org team Team N) and South (not yet enabled),
 * with its team type, org classification and menu item of the same id; the disabled type Line (LN01); a user
 * who may do everything.
 */
public final class StructTypeFixture {
    public static final String TYPE = "haos_otherstructtype";
    public static final long BU = 100L;
    public static final long REGION = 301L;
    public static final long LINE = 302L;
    public static final long NORTH = 401L;
    public static final long SOUTH = 402L;
    public static final long USER = 9L;

    private StructTypeFixture() {
    }

    public static void setUp() {
        Store.clear();
        RequestContext.get().setCurrUserId(USER);
        save("perm_userorg", 1L, "user", USER, "allorg", Boolean.TRUE);
        save("bos_org", BU, "name", "BU", "enable", "1");
        save("bos_org", 101L, "name", "BU 2", "enable", "1");
        save("haos_customstructproject", NORTH, "number", "CP01", "name", "North", "org", BU, "enable", "1",
                "effdt", day("2024-01-01"), "description", "Northern teams", "otclassify", REGION);
        save("haos_customstructproject", SOUTH, "number", "CP02", "name", "South", "org", BU, "enable", "10",
                "effdt", day("2024-06-01"), "otclassify", REGION);
        save("haos_cusadminorgteam", 501L, "number", "RG_N01", "name", "Team N", "enable", "1", "boid", 501L,
                "iscurrentversion", Boolean.TRUE, "datastatus", "1", "structproject", NORTH);
        save("haos_customotstruct", 601L, "orgteam", 501L, "structproject", NORTH, "structlongnumber", "N01",
                "iscurrentversion", Boolean.TRUE, "datastatus", "1", "enable", "1");
        DynamicObject region = save(TYPE, REGION, "number", "RG01", "name", "Region", "enable", "1");
        region.getDynamicObjectCollection("entryentity").addNew().set("structproject", NORTH);
        region.getDynamicObjectCollection("entryentity").addNew().set("structproject", SOUTH);
        Store.save(region);
        save(TYPE, LINE, "number", "LN01", "name", "Line", "enable", "0");
        save("hbss_numberprefix", REGION, "name", "Region", "numberprefix", "RG");
        save("hbss_teamtype", REGION, "number", "RG", "name", "Region");
        save("haos_otclassify", REGION, "number", "RG", "name", "Region");
        save("bos_appmenu", REGION, "name", "Region");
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

    /** The name of a stored record. */
    public static String name(String entity, long id) {
        return Store.load(entity, id).getString("name");
    }
}
