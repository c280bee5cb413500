/*
 * Checks the retry operation on the org-change sync log list, which calls the logged service again
 * and records its answer. Setup stores three logs: 1 failed (synstatus "0", retried once), 2 done
 * ("1"), and 3 failed, whose service answers without success. retry selects the given ids, invokes
 * the operation and returns the tips shown.
 */
package kd.hr.haos.formplugin.web.adminorg;

import static kd.hr.haos.formplugin.web.adminorg.AdminOrgDetailFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

/** Retrying a logged call that passed an admin org change on to another application. */
class SynOrgChangeLogListPluginTest {
    /**
     * Opened fresh for each test, after the logs are saved, so it sees all three.
     */
    private ListView list;

    @BeforeEach
    void setUp() {
        AdminOrgDetailFixture.setUp();
        // a failed call of the project roles' change of parent (its answer holds success), one done, one whose
        // service answers no success
        save("haos_synorgchangelog", 1L, "synstatus", "0", "appnumber", "hbpm", "servicename", "IProjectRoleService",
                "methodname", "changeParentRole", "params", "[[{\"projectId\":5000000001,\"newParentId\":5000000002}]]",
                "retrycount", 1);
        save("haos_synorgchangelog", 2L, "synstatus", "1", "appnumber", "hbpm", "servicename", "IProjectRoleService",
                "methodname", "changeParentRole", "params", "[[]]", "retrycount", 0);
        save("haos_synorgchangelog", 3L, "synstatus", "0", "appnumber", "hrcs", "servicename", "IHRCSPromptService",
                "methodname", "queryPromptForString", "params", "[\"haos_adminorgdetail\",\"name\"]", "retrycount", 0);
        list = (ListView) Host.open("haos_synorgchangeloglist");
    }

    /**
     * Shown tips pile up across calls, so the refusal test clears them between retries.
     */
    private List<String> retry(Object... ids) {
        list.select(ids);
        list.invokeOperation("retry");
        return list.shown("tip");
    }

    @Test
    void retryCallsTheServiceAgainAndLogsTheAnswer() {
        // A successful retry of log 1 sets synstatus to "1" and raises retrycount from 1 to 2. It
        // stores an answer that holds "success":true.
        assertEquals(List.of("服务调取成功"), retry(1L));

        DynamicObject log = Store.load("haos_synorgchangelog", 1L);
        assertEquals("1", log.getString("synstatus"));
        assertEquals(2, log.getInt("retrycount"));
        assertTrue(log.getString("result").contains("\"success\":true"), log.getString("result"));
    }

    @Test
    void retryRefusesAnythingButOneFailedLog() {
        // Refusals come in this order: nothing selected, more than one log, and a log already done
        // (its retrycount stays 0). Log 3 is still called, but its answer reports an error and its
        // status stays "0".
        assertEquals(List.of("未选择数据"), retry());
        list.shown.clear();
        assertEquals(List.of("只能选择一条数据"), retry(1L, 3L));
        list.shown.clear();
        assertEquals(List.of("已执行成功，不可重复执行"), retry(2L));
        assertEquals(0, Store.load("haos_synorgchangelog", 2L).getInt("retrycount"));
        list.shown.clear();
        assertEquals(List.of("服务调取成功，执行结果存在错误"), retry(3L));
        assertEquals("0", Store.load("haos_synorgchangelog", 3L).getString("synstatus"));
    }
}
