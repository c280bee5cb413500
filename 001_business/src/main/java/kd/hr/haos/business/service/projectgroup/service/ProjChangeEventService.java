/*
 * Writes change-event rows for project-team changes, one waiting row per distinct business object.
 * Both entry points gather boids into an insertion-ordered set, so duplicates yield a single row.
 * They then share enqueue, which stamps every row of a call with the same event id and creation
 * time and saves the rows in one batch. The history-model entry reuses the event id of the version
 * change, while the direct entry generates a new one.
 */
package kd.hr.haos.business.service.projectgroup.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 项目团队变更事件入队：每个变更的业务对象（boid）一条待处理的事件记录（haos_projchangeevent：
 * eventid 事件id、entitynumber 实体编码、boid 业务对象、ischange 是否为已有数据的变更、createtime 入队时间、status 0 待处理）
 */
public class ProjChangeEventService {

    private static final String CHANGE_EVENT = "haos_projchangeevent";

    /** 事件状态：待处理 */
    private static final String STATUS_WAITING = "0";

    private ProjChangeEventService() {
    }

    /**
     * 按历史模型的变更结果入队：事件id取变更结果的事件id，业务对象取该实体变更写入的数据
     *
     * @param hisResponse 历史模型的变更结果
     * @param entityNumber 实体编码，只处理该实体的变更数据
     * @param isChange 是否为已有数据的变更，为空时视为否
     */
    public static void handleChangeEventHis(HisResponse<BatchVersionChangeRespData> hisResponse, String entityNumber,
            Boolean isChange) {
        // With no response or no data nothing was written, so no event is queued.
        if (hisResponse == null || hisResponse.getData() == null) {
            return;
        }
        Set<Long> boIds = new LinkedHashSet<>();
        for (VersionChangeRespData versionChangeRespData : hisResponse.getData().getVersionChangeRespDataList()) {
            // entityNumber must not be null, since equals is called on it; rows of other entities
            // in the same batch are ignored.
            if (entityNumber.equals(versionChangeRespData.getEntityNumber())) {
                for (DynamicObject dy : versionChangeRespData.getNewDynamicObjects()) {
                    boIds.add(dy.getLong("boid"));
                }
            }
        }
        // The event id comes from the batch response, so the queued rows can be matched to that
        // version change.
        enqueue(hisResponse.getData().getEventId(), entityNumber, boIds, Boolean.TRUE.equals(isChange));
    }

    /**
     * 不经历史模型的变更（如协作关系变更）入队：生成新的事件id，每个项目团队一条
     *
     * @param projectTeams 变更的项目团队
     */
    public static void handleChangeEvent(DynamicObject[] projectTeams) {
        Set<Long> boIds = new LinkedHashSet<>();
        for (DynamicObject projectTeam : projectTeams) {
            long boId = projectTeam.getLong("boid");
            // A zero boid falls back to the row id, so each team still yields an entry.
            boIds.add(boId != 0L ? boId : projectTeam.getLong("id"));
        }
        // Each call gets a fresh event id and the fixed project-team entity number, and every
        // event is marked as a change.
        enqueue(ID.genLongId(), "haos_projteambaseinfo", boIds, true);
    }

    private static void enqueue(Long eventId, String entityNumber, Set<Long> boIds, boolean isChange) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(CHANGE_EVENT);
        // The timestamp is taken once before the loop, so all rows of a call share the same
        // createtime.
        Date now = new Date();
        List<DynamicObject> events = new ArrayList<>(boIds.size());
        for (Long boId : boIds) {
            DynamicObject event = helper.generateEmptyDynamicObject();
            event.set("eventid", eventId);
            event.set("entitynumber", entityNumber);
            event.set("boid", boId);
            event.set("ischange", isChange);
            event.set("createtime", now);
            event.set("status", STATUS_WAITING);
            events.add(event);
        }
        // All rows of the call are written in one save.
        helper.save(events.toArray(new DynamicObject[0]));
    }
}
