// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.util.Calendar;
import java.util.Date;

/** Effective dates of the HR layer's history model. */
public class HisEffDateCommonService {
    private static final HisEffDateCommonService INSTANCE = new HisEffDateCommonService();

    public static HisEffDateCommonService getInstance() {
        return INSTANCE;
    }

    /**
     * The end date of a version that has no end: 2999-12-31 (the start of that day).
     *
     * @param date not read by the stand-in (callers pass null)
     */
    public Date getDate2999(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2999, Calendar.DECEMBER, 31);
        return calendar.getTime();
    }
}
