// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.business.application.impl.newhismodel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.standin.Store;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamListBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;

/**
 * The history model in its plainest form. The record whose id is the boid always holds the current
 * version. A new object gets boid = its id and is the current version. A changed object (its boid, or
 * else its id, is stored) first keeps the stored version as a historical copy (new id, same boid,
 * iscurrentversion false, bsled the day before the new bsed) unless the new version starts when the stored one
 * starts or before, then is saved over the boid record as the current version. Each call makes one change event id.
 */
public class HisModelController {
    private static final HisModelController INSTANCE = new HisModelController();

    public static HisModelController getInstance() {
        return INSTANCE;
    }

    public HisResponse<BatchVersionChangeRespData> hisVersionChange(HisVersionParamBo param) {
        return new HisResponse<>(new BatchVersionChangeRespData(ID.genLongId(),
                new ArrayList<>(Collections.singletonList(change(param)))));
    }

    public HisResponse<BatchVersionChangeRespData> batchHisVersionChange(HisVersionParamListBo params) {
        List<VersionChangeRespData> changes = new ArrayList<>();
        for (HisVersionParamBo param : params.getListHisVersionParamBo()) {
            changes.add(change(param));
        }
        return new HisResponse<>(new BatchVersionChangeRespData(ID.genLongId(), changes));
    }

    private VersionChangeRespData change(HisVersionParamBo param) {
        List<DynamicObject> written = new ArrayList<>();
        for (DynamicObject object : param.getHisDyns()) {
            long boid = object.getLong("boid") != 0L ? object.getLong("boid") : object.getLong("id");
            DynamicObject stored = boid == 0L ? null : Store.load(param.getEntityNumber(), boid);
            Date bsed = object.getDate("bsed");
            // a version that starts when the current one starts, or before, replaces it: none is kept that would end before it starts
            if (stored != null && (stored.getDate("bsed") == null || bsed == null || stored.getDate("bsed").before(bsed))) {
                DynamicObject history = stored.copy();
                history.set("id", ID.genLongId());
                history.set("boid", boid);
                history.set("iscurrentversion", false);
                history.set("bsled", dayBefore(object.getDate("bsed")));
                Store.save(history);
                written.add(history);
            }
            if (boid == 0L) {
                boid = ID.genLongId();
            }
            object.set("id", boid);
            object.set("boid", boid);
            object.set("iscurrentversion", true);
            // a saved version that names no data status is effective
            if (object.getString("datastatus") == null || object.getString("datastatus").isEmpty()) {
                object.set("datastatus", "1");
            }
            Store.save(object);
            written.add(object);
        }
        return new VersionChangeRespData(param.getEntityNumber(), written.toArray(new DynamicObject[0]));
    }

    private static Date dayBefore(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date == null ? new Date() : date);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return calendar.getTime();
    }
}
