/*
 * Turns each organization change record into one haos_adminorgmsg message, then saves and
 * publishes the messages that have an action. sendMsg sets the group number and operate key, then
 * calls assembleMsgProp. assembleMsgProp fills the date, user and organization fields and finishes
 * by calling setMsgParam, which serializes the parameter map into msgparams. The base class never
 * sets action, so only subclass overrides that set it let a message through. The save and the
 * per-message publish run together under the optional shared lock.
 */
package kd.hr.haos.business.domain.service.impl.orgmsg;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;

/**
 * 消息中心-行政组织变动消息的公共部分：每条组织变动记录生成一条消息（haos_adminorgmsg），保存后发布。
 *
 * <p>组织变动记录的字段：name、number、bsed、modifier（变更人）、adminorg（行政组织，含 id、boid）、
 * beforebaseinfoid / afterbaseinfoid（变更前后的版本 id）、parentorg（上级组织，含 boid）、adminorgtype。
 * 子类在 setMsgParam 或 assembleMsgProp 中填写标题、标签、描述、动作和消息参数。
 */
public class ChangeMsgServiceImpl {

    /** 消息实体 */
    public static final String MSG_ENTITY = "haos_adminorgmsg";

    /** 同一批次的多个消息服务共用的锁，保存和发布时持有；为 null 时不加锁 */
    private final Lock orgMsgLock;

    /** 消息分组编号，写入每条消息并作为发布的消息编号；可为 null */
    private final String groupNumber;

    /**
     * Helper on the message entity, used both to create empty messages and to save them.
     */
    private final HRBaseServiceHelper msgHelper = new HRBaseServiceHelper(MSG_ENTITY);

    /**
     * Both values are stored as given and none is created here. Services built with the same Lock
     * instance have their saves and publishes run one at a time.
     */
    public ChangeMsgServiceImpl(Lock orgMsgLock, String groupNumber) {
        this.orgMsgLock = orgMsgLock;
        this.groupNumber = groupNumber;
    }

    /**
     * 为每条组织变动记录生成消息，保存并发布。操作没有对应动作（action 为 0）的消息不保存也不发布。
     *
     * @param orgs       组织变动记录
     * @param sceneSub   订阅的变动场景 id，写入消息参数
     * @param operateKey 操作：C（生效）、submit、auditing、unsubmit、reject、wfrejecttosubmit、wfauditing
     * @return 保存的消息
     */
    public List<DynamicObject> sendMsg(List<DynamicObject> orgs, List<Long> sceneSub, String operateKey) {
        // Capacity matches the input; skipped messages leave the list shorter.
        List<DynamicObject> msgs = new ArrayList<>(orgs.size());
        for (DynamicObject org : orgs) {
            DynamicObject msg = msgHelper.generateEmptyDynamicObject();
            msg.set("groupnumber", groupNumber);
            msg.set("operatekey", operateKey);
            assembleMsgProp(msg, org, sceneSub, operateKey);
            // action is read only after the hooks have run. If no override sets it, it stays 0 and
            // every message is dropped.
            if (msg.getLong("action") != 0L) {
                msgs.add(msg);
            }
        }
        // Returning here skips the lock and the save when nothing qualifies; an empty orgs list
        // also ends here.
        if (msgs.isEmpty()) {
            return msgs;
        }
        // The lock is taken only after all messages are built, so assembling them never holds it.
        if (orgMsgLock != null) {
            orgMsgLock.lock();
        }
        try {
            // Saving comes before publishing in the same block. If the save throws, nothing is
            // published, and the finally block still releases the lock.
            msgHelper.save(msgs.toArray(new DynamicObject[0]));
            msgs.forEach(msg -> HRProducerServiceHelper.publishAction(buildPublishInfo(msg)));
        } finally {
            if (orgMsgLock != null) {
                orgMsgLock.unlock();
            }
        }
        return msgs;
    }

    /**
     * 填写消息的公共字段（生效日期、变更人、行政组织），再由 setMsgParam 填写参数和文本
     */
    protected void assembleMsgProp(DynamicObject msg, DynamicObject org, List<Long> sceneSub, String auditStatus) {
        // The change record's bsed becomes the message's effective date.
        msg.set("effetdate", org.getDate("bsed"));
        msg.set("changeuser", HistoryEntityUtils.getDynamicObjectFieldId(org, "modifier"));
        long afterVid = org.getLong("afterbaseinfoid");
        // Uses the post-change version id when it is set, otherwise the organization's own id.
        // Example: afterbaseinfoid 0 and adminorg.id 500 give adminorg 500.
        msg.set("adminorg", afterVid != 0L ? afterVid : org.getLong("adminorg.id"));
        msg.set("adminorgbo", org.getLong("adminorg.boid"));
        // Called last, so overrides of setMsgParam see the common fields already filled in.
        setMsgParam(msg, org, sceneSub, auditStatus);
    }

    /**
     * 消息参数（序列化后写入 msgparams）：beforevid、aftervid、boid、number、name、parentorg、adminorgtype
     * 为字符串，bsed 为日期，scenesub 为订阅的场景 id
     */
    public Map<String, Object> setMsgParam(DynamicObject msg, DynamicObject org, List<Long> sceneSub,
            String operateKey) {
        // Capacity 16 holds the nine entries without resizing, since 16 × 0.75 = 12.
        Map<String, Object> params = new HashMap<>(16);
        params.put("beforevid", org.getString("beforebaseinfoid"));
        params.put("aftervid", org.getString("afterbaseinfoid"));
        params.put("boid", org.getString("adminorg.boid"));
        params.put("number", org.getString("number"));
        params.put("name", org.getString("name"));
        params.put("parentorg", org.getString("parentorg.boid"));
        params.put("adminorgtype", org.getString("adminorgtype"));
        params.put("bsed", org.getDate("bsed"));
        // The list is copied, so later changes to the caller's list do not reach the map. null
        // becomes an empty list, so the key is always present.
        params.put("scenesub", sceneSub == null ? new ArrayList<Long>() : new ArrayList<>(sceneSub));
        // Entries added to the returned map after this line are not in msgparams unless it is
        // serialized again.
        msg.set("msgparams", SerializationUtils.serializeToBase64(params));
        return params;
    }

    /**
     * 截取前 maxLength 个字符；null 原样返回
     */
    protected String subString(String text, int maxLength) {
        // Example: "abcdef" with maxLength 4 gives "abcd"; "abc" with 4 comes back as it is.
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, maxLength);
    }

    private Map<String, Object> buildPublishInfo(DynamicObject msg) {
        Map<String, Object> actionInfo = new HashMap<>(16);
        // The message id is read after the save, and its text form becomes the published message
        // number.
        actionInfo.put("msgNumber", String.valueOf(msg.getLong("id")));
        long sender = msg.getLong("changeuser");
        // Example: changeuser 0, as when the change record has no modifier, makes the sender the
        // current request user.
        actionInfo.put("senderId", sender != 0L ? sender : RequestContext.get().getCurrUserId());
        actionInfo.put("sendTime", new Date());
        actionInfo.put("actionId", msg.getLong("action"));
        // The publish number reuses groupNumber and is null when groupNumber is.
        actionInfo.put("msgPubNo", groupNumber);
        actionInfo.put("params", msg.getString("msgparams"));
        actionInfo.put("msgTitle", msg.getString("msgtitle"));
        actionInfo.put("msgDesc", msg.getString("msgdesc"));
        actionInfo.put("msgTag", msg.getString("msgtag"));
        return actionInfo;
    }
}
