/*
 * Publishes one change notification for each project team that gets history versions from a
 * version change. sendProTeamChgMsg takes the haos_projteambaseinfo entry of a batch history
 * response and keeps its non-current versions. It groups them by boid, reads each team's name by
 * boid, and passes the map built by buildChangePublishInfo to
 * HRProducerServiceHelper.publishAction. That map carries a truncated title, fixed sender and
 * action fields, and Base64-serialized parameters from buildProTeamChgMsgParam. Callers share one
 * instance from getInstance, so the id generator and cached empty record are shared as well.
 */
package kd.hr.haos.business.service.projectgroup.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.haos.business.domain.repository.prjorg.PRJOrgRepository;
import kd.hr.haos.business.util.IdCreator;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;

/**
 * @description 项目团队消息服务
 * 
 */
public class ProTeamMsgService {

    /** 消息标题最大长度 */
    private static int MAX_TITLE_LENGTH = 50;
    private final static Log LOGGER = LogFactory.getLog(ProTeamMsgService.class);
    /**
     * Supplies the msgNumber of every message built by this instance.
     */
    private final IdCreator idCreator = new IdCreator();
    private DynamicObject emptyPjt;

    /**
     * Holder idiom: INSTANCE is created when getInstance first touches this nested class.
     */
    private static class ProTeamMsgInstance {
        private static ProTeamMsgService INSTANCE = new ProTeamMsgService();
    }

    public static ProTeamMsgService getInstance() {
        return ProTeamMsgInstance.INSTANCE;
    }

    /**
     * @description 发送项目团队变更消息
     * @param hisResponse his返回结果
     * 
     */
    public void sendProTeamChgMsg(HisResponse<BatchVersionChangeRespData> hisResponse) {
        if (hisResponse == null) {
            return;
        }
        List<VersionChangeRespData> versionChangeRespDataList = hisResponse.getData().getVersionChangeRespDataList();
        // Only the first response entry for the project team entity is used. A response without
        // such an entry sends nothing.
        VersionChangeRespData versionChangeRespData = versionChangeRespDataList.stream()
                .filter(v -> v.getEntityNumber().equals("haos_projteambaseinfo")).findFirst().orElse(null);
        if (versionChangeRespData == null) {
            return;
        }
        // Versions flagged as not current are the history rows. If the change produced only a
        // current version, no message is sent.
        DynamicObject[] hisData = Arrays.stream(versionChangeRespData.getNewDynamicObjects())
                // 过滤出历史项目团队
                .filter(dyn -> !dyn.getBoolean("iscurrentversion")).toArray(DynamicObject[]::new);
        if (ObjectUtils.isEmpty(hisData)) {
            return;
        }
        LOGGER.info("ProjectGroupChangeOp.sendProTeamUpMsg is start,hisData.length={}", hisData.length);
        // key:项目团队BoId，value:项目团队的历史版本集合
        Map<Long, List<DynamicObject>> boVsPjtList =
                Arrays.stream(hisData).collect(Collectors.groupingBy(dy -> dy.getLong("boid")));
        // One query fetches the names for all boids at once, rather than one query per team.
        Map<Long, DynamicObject> idVsPjt = getIdVsPjtByQuery(hisData);
        LOGGER.info("ProjectGroupChangeOp.sendProTeamUpMsg is start,boVsPjtList.size={}", boVsPjtList.size());
        try {
            // The try surrounds the whole loop. An exception while publishing one team stops the
            // remaining teams and is only logged, not rethrown.
            boVsPjtList.forEach((bo, pjt) -> HRProducerServiceHelper
                    .publishAction(buildChangePublishInfo(bo, idVsPjt.getOrDefault(bo, getEmptyPjt()).getString("name"), pjt)));
        } catch (Exception exception) {
            LOGGER.error("ProjectGroupChangeOp.sendProTeamUpMsg sendProTeamChgMsg is Exception", exception);
        }

        LOGGER.info("ProjectGroupChangeOp.sendProTeamUpMsg is end");
    }

    /**
     * @description 查询项目团队数据
     * @param hisData 项目团队his数据
     * @return java.util.Map<java.lang.Long,kd.bos.dataentity.entity.DynamicObject>
     * 
     */
    private Map<Long, DynamicObject> getIdVsPjtByQuery(DynamicObject[] hisData) {
        // The boid set is passed as primary keys of the original records, so the result is keyed
        // by id, which matches boid.
        DynamicObject[] pjts = PRJOrgRepository.getInstance().queryOriginalByPks("id, name",
                Arrays.stream(hisData).map(dy -> dy.getLong("boid")).collect(Collectors.toSet()));
        // Collectors.toMap throws IllegalStateException if two rows share an id.
        return Arrays.stream(pjts).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
    }

    /**
     * @description 组装变更消息的公共消息体
     * @param currentPjtName 标题对应的项目团队名称
     * @param sameBoPjtList 当前变更的同一项目团队的历史集合
     * @return java.util.Map<java.lang.String, java.lang.Object>
     * 
     */
    private Map<String, Object> buildChangePublishInfo(long bo, String currentPjtName, List<DynamicObject> sameBoPjtList) {
        // msgTag为“项目团队变更”
        String msgTag = ResManager.loadKDString("项目团队变更", "ProTeamMsgService_0", "hrmp-haos-business", new Object[0]);

        StringBuilder msgTitle = new StringBuilder();
        String title = String.format(ResManager.loadKDString("项目团队【%1$s】变更已生效", "ProTeamMsgService_1", "hrmp-haos-business", new Object[0]),
                currentPjtName);
        // Example: a formatted title of 60 characters keeps only its first 50, which can cut off
        // the closing text around the name.
        if (title.length() > MAX_TITLE_LENGTH) {
            title = title.substring(0, MAX_TITLE_LENGTH);
        }
        msgTitle.append(title);

        Map<String, Object> actionInfo = new HashMap<>();
        // Each message gets a fresh number from the shared generator.
        actionInfo.put("msgNumber", String.valueOf(idCreator.getId()));
        // 消息发送人，传1
        actionInfo.put("senderId", 1L);
        // 消息发送时间，传当前时间
        actionInfo.put("sendTime", new Date());
        // 流程的actionId
        actionInfo.put("actionId", 1032102L);
        // 流程对应的msgPubNo
        actionInfo.put("msgPubNo", "MP20221230001024");
        // 构建消息参数信息
        actionInfo.put("params", SerializationUtils.serializeToBase64(buildProTeamChgMsgParam(bo,sameBoPjtList)));
        // 消息标题
        actionInfo.put("msgTitle", msgTitle.toString());
        // 消息描述
        actionInfo.put("msgDesc", ResManager.loadKDString("项目团队变更通知", "ProTeamMsgService_2", "hrmp-haos-business", new Object[0]));
        actionInfo.put("msgTag", msgTag);
        LOGGER.info("ProTeamMsgService.actionInfo,project.team.name={},actionInfo={}", currentPjtName,
                SerializationUtils.toJsonString(actionInfo));
        return actionInfo;
    }

    /**
     * @description 组装项目团队变更消息的消息参数
     * @param sameBoPjtList 当前变更的同一项目团队的历史集合
     * @return java.util.Map<java.lang.String, java.lang.Object>
     * 
     */
    private Map<String, Object> buildProTeamChgMsgParam(long bo, List<DynamicObject> sameBoPjtList) {
        // Parameter payload: the team's boId plus a dataList holding one entry per history version
        // of that team.
        Map<String, Object> msg = new HashMap<>();
        // 添加业务主键信息
        msg.put("boId", bo);
        List<Map<String, Object>> list = new ArrayList<>();
        msg.put("dataList", list);
        // Example: versions 101 and 102 of one team give dataList [{id:101},{id:102}], in the
        // order the versions were grouped.
        sameBoPjtList.forEach(pjt -> {
            Map<String, Object> map = new HashMap<>();
            map.put("id", pjt.getLong("id"));
            list.add(map);
        });
        LOGGER.info("ProTeamMsgService.buildProTeamChgMsgParam,msg={}", msg);
        return msg;
    }

    /**
     * Built once through genEmptyDy and reused, so its name field serves as the default name for
     * every missing team.
     */
    private DynamicObject getEmptyPjt() {
        if (emptyPjt == null) {
            emptyPjt = PRJOrgRepository.getInstance().genEmptyDy();
        }
        return emptyPjt;
    }
}
