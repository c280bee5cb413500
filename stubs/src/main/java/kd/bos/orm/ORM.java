// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.orm;

import kd.bos.id.ID;

/** Id generation for entities; every id comes from the stand-in's one sequence (kd.bos.id.ID). */
public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityNumber) {
        return ID.genLongId();
    }

    public long[] genLongIds(String entityNumber, int count) {
        return ID.genLongIds(count);
    }

    public String genStringId(String entityNumber) {
        return ID.genStringId();
    }

    public String[] genStringIds(String entityNumber, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = ID.genStringId();
        }
        return ids;
    }
}
