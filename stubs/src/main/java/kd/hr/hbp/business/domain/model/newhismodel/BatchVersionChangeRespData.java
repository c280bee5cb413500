// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.List;

/** What a batch of version changes produced: the change event id and, per entity, the objects written. */
public class BatchVersionChangeRespData {
    private final Long eventId;
    private final List<VersionChangeRespData> versionChangeRespDataList;

    public BatchVersionChangeRespData(Long eventId, List<VersionChangeRespData> versionChangeRespDataList) {
        this.eventId = eventId;
        this.versionChangeRespDataList = versionChangeRespDataList;
    }

    public Long getEventId() {
        return eventId;
    }

    public List<VersionChangeRespData> getVersionChangeRespDataList() {
        return versionChangeRespDataList;
    }
}
