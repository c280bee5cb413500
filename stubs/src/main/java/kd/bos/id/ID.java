// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

/** Ids from one sequence for the whole process. */
public class ID {
    private static final AtomicLong SEQUENCE = new AtomicLong(100000L);

    public static long genLongId() {
        return SEQUENCE.incrementAndGet();
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId();
        }
        return ids;
    }

    public static String genStringId() {
        return String.valueOf(genLongId());
    }
}
