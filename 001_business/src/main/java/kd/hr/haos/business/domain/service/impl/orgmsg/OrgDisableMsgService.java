/*
 * Builds message-centre records for disabling an administrative organisation. setMsgParam extends
 * the base parameter map from ChangeMsgServiceImpl. It chooses a localized tag, a title with the
 * org name and an action id from the operation key. It finishes by writing the serialized map and
 * the texts, each cut to 255 characters, onto msg.
 */
package kd.hr.haos.business.domain.service.impl.orgmsg;

import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;

// 消息中心-行政组织停用
public class OrgDisableMsgService extends ChangeMsgServiceImpl {

  public OrgDisableMsgService(Lock orgMsgLock, String groupNumber) {
    super(orgMsgLock, groupNumber);
  }

  public OrgDisableMsgService() {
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
      // "C" keeps whatever aftervid the base map holds, while every other listed key overwrites
      // it.
      case "C":
        tag = ResManager.loadKDString("行政组织停用生效", "OrgDisableMsgService_0", "hrmp-haos-business");
        title = String.format(
            ResManager.loadKDString("行政组织【%s】停用已生效", "OrgDisableMsgService_1", "hrmp-haos-business"),
            org.getString("name"));
        actionId = 103114L;
        break;
      case "submit":
        // aftervid is replaced with the adminorg id before the map is serialized at the end, so
        // msgparams carries the new value. The caller receives the same modified map.
        params.put("aftervid", org.getString("adminorg.id"));
        tag = ResManager.loadKDString("行政组织停用提交", "OrgDisableMsgService_2", "hrmp-haos-business");
        title = String.format(
            ResManager.loadKDString("行政组织【%s】停用已被提交", "OrgDisableMsgService_3", "hrmp-haos-business"),
            org.getString("name"));
        actionId = 103124L;
        break;
      case "auditing":
        params.put("aftervid", org.getString("adminorg.id"));
        tag = ResManager.loadKDString("行政组织停用审批", "OrgDisableMsgService_4", "hrmp-haos-business");
        title = String.format(
            ResManager.loadKDString("行政组织【%s】停用已被审批", "OrgDisableMsgService_5", "hrmp-haos-business"),
            org.getString("name"));
        actionId = 103154L;
        break;
      case "unsubmit":
        params.put("aftervid", org.getString("adminorg.id"));
        tag = ResManager.loadKDString("行政组织停用撤销", "OrgDisableMsgService_6", "hrmp-haos-business");
        title = String.format(
            ResManager.loadKDString("行政组织【%s】停用已撤销", "OrgDisableMsgService_7", "hrmp-haos-business"),
            org.getString("name"));
        actionId = 103134L;
        break;
      // These three keys are all treated as a rejection and share one tag, title and action id.
      case "reject":
      case "wfrejecttosubmit":
      case "wfauditing":
        params.put("aftervid", org.getString("adminorg.id"));
        tag = ResManager.loadKDString("行政组织停用驳回", "OrgDisableMsgService_8", "hrmp-haos-business");
        title = String.format(
            ResManager.loadKDString("行政组织【%s】停用已驳回", "OrgDisableMsgService_9", "hrmp-haos-business"),
            org.getString("name"));
        actionId = 103144L;
        break;
      // Any other key still writes msg below, with an empty title and tag and action 0.
      default:
        break;
    }

    msg.set("msgparams", SerializationUtils.serializeToBase64(params));
    msg.set("action", actionId);
    msg.set("msgtitle", subString(title, 255));
    msg.set("msgtag", subString(tag, 255));
    // The description reuses the tag, not the title.
    msg.set("msgdesc", subString(tag, 255));

    return params;
  }
}
