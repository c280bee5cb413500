/*
 * Tests the org message services against the Store. Each test saves admin org records, builds a
 * change record from one of them, calls sendMsg on one service with an operation code, and then
 * checks the returned or saved message and what HRProducerServiceHelper recorded as published.
 * setUp clears the Store and the published list before each test, so every count starts from zero.
 */
package kd.hr.haos.business.domain.service.impl.orgmsg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.standin.Store;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;

class OrgMsgServiceTest {
    /**
     * Helper for the admin org detail entity, used to create and reload the org records.
     */
    private final HRBaseServiceHelper orgHelper = new HRBaseServiceHelper("haos_adminorgdetail");

    @BeforeEach
    void setUp() {
        // Both must be cleared: one test expects exactly one publish and another expects none.
        Store.clear();
        HRProducerServiceHelper.clearPublished();
    }

    /**
     * Saves twice: the first save assigns the id, which is copied into boid and stored by the
     * second save, so boid equals id for each org made here.
     */
    private DynamicObject org(String number, DynamicObject parent) {
        DynamicObject org = orgHelper.generateEmptyDynamicObject();
        org.set("number", number);
        org.set("name", "Org " + number);
        org.set("parentorg", parent);
        orgHelper.saveOne(org);
        org.set("boid", org.getLong("id"));
        orgHelper.saveOne(org);
        return org;
    }

    /** An org-change record as the change events give it: the org, its versions and its parent. */
    private DynamicObject change(DynamicObject org) {
        DynamicObject change = Store.newObject("haos_adminorgchange");
        change.set("adminorg", org);
        // The parent is copied from the org itself, so the change points at the parent the org was
        // saved with.
        change.set("parentorg", org.getDynamicObject("parentorg"));
        change.set("name", org.getString("name"));
        change.set("number", org.getString("number"));
        change.set("bsed", new Date());
        // Fixed values let the tests check changeuser 7 and beforevid "11"; the after version is
        // the org's own id.
        change.set("modifier", 7L);
        change.set("beforebaseinfoid", 11L);
        change.set("afterbaseinfoid", org.getLong("id"));
        return change;
    }

    private static Map<String, Object> params(DynamicObject msg) {
        // msgparams holds a Base64-serialized map; this decodes it for checks on keys such as
        // scenesub, aftervid and beforevid.
        return SerializationUtils.deSerializeFromBase64(msg.getString("msgparams"));
    }

    @Test
    void orgAddMessageIsSavedPublishedAndBoundToTheNearestExistingParent() {
        DynamicObject a = org("A", null);
        DynamicObject b = org("B", a);
        DynamicObject c = org("C", b);
        // Only B and C are in the batch. The test expects adminorgbo to be A's boid, the first
        // ancestor of C that is outside the batch.
        Map<Long, DynamicObject> batch = new HashMap<>();
        batch.put(b.getLong("boid"), b);
        batch.put(c.getLong("boid"), c);

        // G1 is expected back as msgPubNo on the published message, and the scene list as scenesub
        // in the params.
        List<DynamicObject> msgs = new OrgAddMsgService(batch, new ReentrantLock(), "G1")
                .sendMsg(Collections.singletonList(change(c)), Collections.singletonList(5L), "submit");

        // Reloads from the Store to prove the message was saved, not just returned.
        DynamicObject saved = new HRBaseServiceHelper("haos_adminorgmsg").loadSingle(msgs.get(0).getPkValue());
        assertEquals(103121L, saved.getLong("action"));
        assertEquals(a.getLong("boid"), saved.getLong("adminorgbo"));
        assertEquals("行政组织【Org C】新增已提交", saved.getString("msgtitle"));
        assertEquals(7L, saved.getLong("changeuser"));
        assertEquals(Collections.singletonList(5L), params(saved).get("scenesub"));
        Map<String, Object> published = HRProducerServiceHelper.published().get(0);
        assertEquals(103121L, published.get("actionId"));
        assertEquals("G1", published.get("msgPubNo"));
    }

    @Test
    void operationWithoutActionSendsNothing() {
        DynamicObject a = org("A", null);
        // With operation code save and no scene list, the test expects no message, no publish and
        // no saved row.
        List<DynamicObject> msgs = new OrgAddMsgService().sendMsg(Collections.singletonList(change(a)), null, "save");
        assertTrue(msgs.isEmpty());
        assertTrue(HRProducerServiceHelper.published().isEmpty());
        assertEquals(0, new HRBaseServiceHelper("haos_adminorgmsg").count(null));
    }

    @Test
    void orgChangeMessageOnSubmitPointsAtTheChangedVersion() {
        DynamicObject a = org("A", null);
        DynamicObject msg = new OrgChangeMsgService().sendMsg(Collections.singletonList(change(a)), null, "submit").get(0);
        assertEquals(103123L, msg.getLong("action"));
        assertEquals("行政组织【Org A】信息变更已被提交", msg.getString("msgtitle"));
        // Compared as text: aftervid must equal the org id read through getString.
        assertEquals(a.getString("id"), params(msg).get("aftervid"));
    }

    @Test
    void orgDisableMessageOnEffect() {
        DynamicObject a = org("A", null);
        // Operation code C on the disable service is expected to give action 103114 and a
        // beforevid taken from beforebaseinfoid 11.
        DynamicObject msg = new OrgDisableMsgService().sendMsg(Collections.singletonList(change(a)), null, "C").get(0);
        assertEquals(103114L, msg.getLong("action"));
        assertEquals("行政组织停用生效", msg.getString("msgtag"));
        assertEquals("11", params(msg).get("beforevid"));
    }

    @Test
    void companyChangeMessageCarriesTheAfterVersion() {
        DynamicObject a = org("A", null);
        // adminorg is expected to equal the org's id, which the change record carries as
        // afterbaseinfoid.
        DynamicObject msg = new CompanychangeMsgService().sendMsg(Collections.singletonList(change(a)), null, "C").get(0);
        assertEquals(103117L, msg.getLong("action"));
        assertEquals(a.getLong("id"), msg.getLong("adminorg"));
        assertEquals("行政组织【Org A】所属公司变化", msg.getString("msgtitle"));
        // One change record leads to exactly one publish.
        assertEquals(1, HRProducerServiceHelper.published().size());
    }
}
