/*
 * Builds message-centre records for newly added administrative organisations. setMsgParam first
 * takes the base parameter map from ChangeMsgServiceImpl. By operation key it then picks a
 * localized tag, a title with the org name and an action id, and writes them onto msg along with
 * the serialized parameters. For every key other than "C", the message's adminorgbo is replaced by
 * the nearest ancestor outside the current batch of additions, which getParentBoId finds through
 * allAddBoIdMap.
 */
package kd.hr.haos.business.domain.service.impl.orgmsg;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.locks.Lock;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;

public class OrgAddMsgService extends ChangeMsgServiceImpl {

    /**
     * Organisations added in the same batch, keyed by boid. It is null when the no-argument
     * constructor is used, and then getParentBoId returns its argument unchanged.
     */
    private Map<Long, DynamicObject> allAddBoIdMap;

    public OrgAddMsgService(final Map<Long, DynamicObject> allAddBoIdMap, Lock orgMsgLock,
        String groupNumber) {
        super(orgMsgLock, groupNumber);
        this.allAddBoIdMap = allAddBoIdMap;
    }

    public OrgAddMsgService() {
        super(null,null);
    }

    @Override
    public Map<String, Object> setMsgParam(DynamicObject msg, DynamicObject org,
                                           List<Long> sceneSub, String operateKey) {
        // The base call runs first, and the map it returns is what gets serialized into msgparams
        // below.
        Map<String, Object> params = super.setMsgParam(msg, org, sceneSub, operateKey);

        String tag = "";
        String title = "";
        long actionId = 0L;

        // 根据不同操作设置消息标题，参数，和动作
        switch (operateKey) {
            case "C":
                tag = ResManager.loadKDString("行政组织新增生效", "OrgAddMsgService_0", "hrmp-haos-business");
                title = String.format(
                    ResManager.loadKDString("行政组织【%s】新增已生效", "OrgAddMsgService_1", "hrmp-haos-business"),
                    org.getString("name"));
                actionId = 103111L;
                break;
            case "submit":
                tag = ResManager.loadKDString("行政组织新增提交", "OrgAddMsgService_2", "hrmp-haos-business");
                title = String.format(
                    ResManager.loadKDString("行政组织【%s】新增已提交", "OrgAddMsgService_3", "hrmp-haos-business"),
                    org.getString("name"));
                actionId = 103121L;

                // The parent may itself be among this batch's additions, so the walk climbs to the
                // first ancestor not in allAddBoIdMap. This value is set after the base call, so
                // it is the one left on msg.
                msg.set("adminorgbo", getParentBoId(org.getLong("parentorg.boid")));
                break;
            case "auditing":
                tag = ResManager.loadKDString("行政组织新增审批", "OrgAddMsgService_4", "hrmp-haos-business");
                title = String.format(
                    ResManager.loadKDString("行政组织【%s】新增已被审批", "OrgAddMsgService_5", "hrmp-haos-business"),
                    org.getString("name"));
                actionId = 103151L;

                msg.set("adminorgbo", getParentBoId(org.getLong("parentorg.boid")));
                break;
            case "unsubmit":
                tag = ResManager.loadKDString("行政组织新增撤销", "OrgAddMsgService_6", "hrmp-haos-business");
                title = String.format(
                    ResManager.loadKDString("行政组织【%s】新增已撤销", "OrgAddMsgService_7", "hrmp-haos-business"),
                    org.getString("name"));
                actionId = 103131L;

                msg.set("adminorgbo", getParentBoId(org.getLong("parentorg.boid")));
                break;
            case "reject":
            case "wfrejecttosubmit":
            case "wfauditing":
                tag = ResManager.loadKDString("行政组织新增驳回", "OrgAddMsgService_8", "hrmp-haos-business");
                title = String.format(
                    ResManager.loadKDString("行政组织【%s】新增已被驳回", "OrgAddMsgService_9", "hrmp-haos-business"),
                    org.getString("name"));
                actionId = 103141L;

                msg.set("adminorgbo", getParentBoId(org.getLong("parentorg.boid")));
                break;
            // An unmatched key leaves tag and title empty and the action 0, but msg is still
            // written below.
            default:
                break;
        }

        msg.set("msgparams", SerializationUtils.serializeToBase64(params));
        msg.set("action", actionId);
        msg.set("msgtitle", subString(title, 255));
        msg.set("msgtag", subString(tag, 255));
        msg.set("msgdesc", subString(tag, 255));

        return params;
    }

    /**
     * 沿父组织向上查找，返回第一个不在本次新增数据中的父组织boid
     */
    private Long getParentBoId(Long parentBoId) {
        Queue<Long> queue = new LinkedList<>();
        queue.offer(parentBoId);
        while (!queue.isEmpty()) {
            Long boId = queue.poll();
            if (this.allAddBoIdMap == null || !this.allAddBoIdMap.containsKey(boId)) {
                return boId;
            }
            DynamicObject dynamicObject = this.allAddBoIdMap.get(boId);
            queue.offer(dynamicObject.getLong("parentorg.boid"));
        }
        throw new RuntimeException("can not find parentorg.boid in this data");
    }
}
