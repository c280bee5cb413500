/*
 * Builds message-centre records for changes to an administrative organisation's information.
 * setMsgParam takes the base parameter map from ChangeMsgServiceImpl. By operation key it picks a
 * localized tag, a title carrying the org name and an action id. It then serializes the map into
 * msgparams and cuts title, tag and description to 255 characters.
 */
package kd.hr.haos.business.domain.service.impl.orgmsg;

import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;

// 消息中心-行政组织信息变更
public class OrgChangeMsgService extends ChangeMsgServiceImpl {

  public OrgChangeMsgService(Lock orgMsgLock, String groupNumber) {
    super(orgMsgLock, groupNumber);
  }

  public OrgChangeMsgService() {
    super(null, null);
  }

  @Override
  public Map<String, Object> setMsgParam(DynamicObject msg, DynamicObject org,
      List<Long> sceneSub, String operateKey) {
    Map<String, Object> params = super.setMsgParam(msg, org, sceneSub, operateKey);

    String tag = "";
    String title = "";
    long actionId = 0L;

    // 根据不同操作设置消息标题，参数，和动作
    switch (operateKey) {
      // Unlike the other keys, "C" leaves the aftervid from the base map as it is.
      case "C":
        tag = ResManager.loadKDString("行政组织信息变更生效", "OrgChangeMsgService_0", "hrmp-haos-business");
        title = String.format(
            ResManager.loadKDString("行政组织【%s】信息变更已生效", "OrgChangeMsgService_1", "hrmp-haos-business"),
            org.getString("name"));
        actionId = 103113L;
        break;
      case "submit":
        // The aftervid entry becomes the adminorg id. This put has to come before the
        // serialization below to reach msgparams, and the same changed map is also returned to the
        // caller.
        params.put("aftervid", org.getString("adminorg.id"));
        tag = ResManager.loadKDString("行政组织信息变更提交", "OrgChangeMsgService_2", "hrmp-haos-business");
        title = String.format(
            ResManager.loadKDString("行政组织【%s】信息变更已被提交", "OrgChangeMsgService_3", "hrmp-haos-business"),
            org.getString("name"));
        actionId = 103123L;
        break;
      case "auditing":
        params.put("aftervid", org.getString("adminorg.id"));
        tag = ResManager.loadKDString("行政组织信息变更审批", "OrgChangeMsgService_4", "hrmp-haos-business");
        title = String.format(
            ResManager.loadKDString("行政组织【%s】信息变更已被审批", "OrgChangeMsgService_5", "hrmp-haos-business"),
            org.getString("name"));
        actionId = 103153L;
        break;
      case "unsubmit":
        params.put("aftervid", org.getString("adminorg.id"));
        tag = ResManager.loadKDString("行政组织信息变更撤销", "OrgChangeMsgService_6", "hrmp-haos-business");
        title = String.format(
            ResManager.loadKDString("行政组织【%s】信息变更已撤销", "OrgChangeMsgService_7", "hrmp-haos-business"),
            org.getString("name"));
        actionId = 103133L;
        break;
      // These three keys share one tag, title and action id.
      case "reject":
      case "wfrejecttosubmit":
      case "wfauditing":
        params.put("aftervid", org.getString("adminorg.id"));
        tag = ResManager.loadKDString("行政组织信息变更驳回", "OrgChangeMsgService_8", "hrmp-haos-business");
        title = String.format(
            ResManager.loadKDString("行政组织【%s】信息变更已驳回", "OrgChangeMsgService_9", "hrmp-haos-business"),
            org.getString("name"));
        actionId = 103143L;
        break;
      // Any other key still writes msg below, with an empty title and tag and action 0.
      default:
        break;
    }

    msg.set("msgparams", SerializationUtils.serializeToBase64(params));
    msg.set("action", actionId);
    msg.set("msgtitle", subString(title, 255));
    msg.set("msgtag", subString(tag, 255));
    // The description repeats the tag text rather than the title.
    msg.set("msgdesc", subString(tag, 255));

    return params;
  }
}
