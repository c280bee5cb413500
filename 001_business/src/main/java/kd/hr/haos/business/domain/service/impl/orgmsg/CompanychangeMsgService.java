/*
 * Fills a message-centre record when an administrative organisation's owning company changes, by
 * overriding the assembleMsgProp hook of ChangeMsgServiceImpl. It copies the effective date, the
 * modifier and the organisation ids from the org record onto msg. It builds a localized tag and a
 * title carrying the org name. It then stores the parameter map from getParams, serialized to
 * Base64, as msgparams.
 */
package kd.hr.haos.business.domain.service.impl.orgmsg;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;

// 消息中心-所属公司发生变化
public class CompanychangeMsgService extends ChangeMsgServiceImpl {

  public CompanychangeMsgService() {
    // Built without a lock or group number; both are passed as null.
    super(null, null);
  }

  @Override
  protected void assembleMsgProp(DynamicObject msg, DynamicObject org,
      List<Long> sceneSub, String auditStatus) {
    msg.set("effetdate", org.getDate("bsed"));

    msg.set("changeuser", HistoryEntityUtils.getDynamicObjectFieldId(org, "modifier"));
    msg.set("adminorg", org.getLong("afterbaseinfoid"));
    msg.set("adminorgbo", org.getString("adminorg.boid"));

    String tag = ResManager.loadKDString("所属公司变化", "CompanychangeMsgService_0", "hrmp-haos-business");
    String title = String.format(
        ResManager.loadKDString("行政组织【%s】所属公司变化",
            "CompanychangeMsgService_1", "hrmp-haos-business"),
        org.getString("name"));
    msg.set("action", 103117L);

    // Title, tag and description are cut to 255 characters by the inherited subString, and the
    // description reuses the tag text.
    msg.set("msgtitle", subString(title, 255));
    msg.set("msgtag", subString(tag, 255));
    msg.set("msgdesc", subString(tag, 255));

    msg.set("msgparams", SerializationUtils.serializeToBase64(getParams(org)));
  }

  /**
   * Gathers the before and after version ids, boid, number, name, parent boid, organisation type,
   * new company id and effective date of the organisation.
   */
  private Map<String, Object> getParams(DynamicObject org) {
    Map<String, Object> params = Maps.newHashMapWithExpectedSize(8);
    params.put("beforevid", org.getString("beforebaseinfoid"));
    params.put("aftervid", org.getString("afterbaseinfoid"));
    params.put("boid", org.getString("adminorg.boid"));
    params.put("number", org.getString("number"));
    params.put("name", org.getString("name"));
    params.put("parentorg", org.getString("parentorg.boid"));
    params.put("adminorgtype", org.getString("adminorgtype"));
    params.put("aftercompanyid", org.getString("aftercompanyid"));
    params.put("bsed", org.getDate("bsed"));

    return params;
  }

}
