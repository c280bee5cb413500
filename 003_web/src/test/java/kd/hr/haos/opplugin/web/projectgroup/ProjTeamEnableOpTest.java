/*
 * Checks the enable operation on a project team. A team saved through the fixture is first
 * disabled with an effective day of yesterday, and the published messages are then cleared.
 * enable_donothing runs on a copy freshly loaded from the Store. The assertions then read the
 * stored team, its org team record, its strategy row and the producer's published list.
 */
package kd.hr.haos.opplugin.web.projectgroup;

import static kd.hr.haos.opplugin.web.projectgroup.ProjectTeamFixture.ADMIN_ORG;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Store;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

class ProjTeamEnableOpTest {

    @BeforeEach
    void setUp() {
        // Each test starts from an emptied Store and producer log that hold only the business
        // unit, the admin org and the change bases, so the ids asserted below exist.
        ProjectTeamFixture.setUp();
    }

    /** The list enables a team disabled since yesterday; a new version of today, with its strategy and message. */
    @Test
    void enablesADisabledTeamFromToday() {
        DynamicObject team = ProjectTeamFixture.saveTeam("PT01", ADMIN_ORG, "2024-01-01");
        long id = team.getLong("id");
        // The effective day is one day (86,400,000 ms) before today, so enabling today falls on a
        // later day than the disable; reload passes a fresh copy from the Store.
        ProjectTeamFixture.run("disable_donothing", ProjectTeamFixture.disableOption(
                new Date(HRDateTimeUtils.getNowDate().getTime() - 86_400_000L)), ProjectTeamFixture.reload(team));
        // Drops the disable's message, so the count checked at the end holds only what the enable
        // published.
        HRProducerServiceHelper.clearPublished();

        OperationResult result = ProjectTeamFixture.run("enable_donothing", OperateOption.create(),
                ProjectTeamFixture.reload(team));

        assertTrue(result.isSuccess(), () -> ProjectTeamFixture.messages(result).toString());
        DynamicObject enabled = ProjectTeamFixture.load(id);
        assertEquals("1", enabled.getString("enable"));
        assertEquals(HRDateTimeUtils.getNowDate(), enabled.getDate("bsed"));
        // 1060 and 1040 are the change operate and change type records the fixture saves under the
        // name Enable.
        assertEquals(1060L, enabled.getLong("changeoperate.id"));
        assertEquals(1040L, enabled.getLong("changetype.id"));
        assertEquals("1", Store.load("haos_adminorgteam", id).getString("enable"));
        assertEquals("1", ProjectTeamFixture.query("haos_projstrategy", "projectteam", id).get(0).getString("enable"));
        assertEquals(1, HRProducerServiceHelper.published().size());
    }
}
