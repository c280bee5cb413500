/*
 * Checks the cases where disable_donothing is refused, comparing the exact message list from the
 * fixture's messages with the expected text. Each test starts from a stored root team PT01
 * effective 2024-01-01. The disable runs on reloaded copies with options from disableOption.
 */
package kd.hr.haos.opplugin.web.projectgroup.validate;

import static kd.hr.haos.opplugin.web.projectgroup.ProjectTeamFixture.ADMIN_ORG;
import static kd.hr.haos.opplugin.web.projectgroup.ProjectTeamFixture.COOP_TYPE;
import static kd.hr.haos.opplugin.web.projectgroup.ProjectTeamFixture.day;
import static kd.hr.haos.opplugin.web.projectgroup.ProjectTeamFixture.disableOption;
import static kd.hr.haos.opplugin.web.projectgroup.ProjectTeamFixture.messages;
import static kd.hr.haos.opplugin.web.projectgroup.ProjectTeamFixture.reload;
import static kd.hr.haos.opplugin.web.projectgroup.ProjectTeamFixture.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;
import kd.hr.haos.opplugin.web.projectgroup.ProjectTeamFixture;

/** When the disable operation is refused (ProjTeamDisableValidator). */
class ProjTeamDisableValidatorTest {
    private DynamicObject team;

    @BeforeEach
    void setUp() {
        ProjectTeamFixture.setUp();
        team = ProjectTeamFixture.saveTeam("PT01", ADMIN_ORG, "2024-01-01");
    }

    @Test
    void teamWithActiveMembersIsRefused() {
        // A current employee relation with businessstatus 1 is stored first, then linked to the
        // team through adminorg and saved again.
        DynamicObject member = ProjectTeamFixture.save("hrpi_empposorgrel", 901L, "businessstatus", "1",
                "iscurrentversion", Boolean.TRUE);
        member.set("adminorg", team);
        Store.save(member);

        assertEquals(Collections.singletonList("存在在职人员，不能禁用"),
                messages(run("disable_donothing", disableOption(new Date()), reload(team))));
    }

    @Test
    void disabledTeamsAreRefused() {
        DynamicObject other = ProjectTeamFixture.saveTeam("PT02", ADMIN_ORG, "2024-01-01");
        // Only PT01 is disabled, effective today; PT02 stays enabled.
        ProjectTeamFixture.disable(team);

        assertEquals(Collections.singletonList("该项目团队已被禁用不能重复禁用"),
                messages(run("disable_donothing", disableOption(new Date()), reload(team))));
        // PT01 alone and PT01 together with the enabled PT02 each give one message, but the two
        // messages differ.
        assertEquals(Collections.singletonList("数据已为禁用状态"),
                messages(run("disable_donothing", disableOption(new Date()), reload(team, other))));
    }

    /** The day may not precede the team's start nor its latest cooperation relation. */
    @Test
    void effectiveDayBeforeTheStartOrTheLatestRelationIsRefused() {
        DynamicObject late = ProjectTeamFixture.saveTeam("PT02", ADMIN_ORG, "2024-01-01");
        DynamicObject row = late.getDynamicObjectCollection("entryentity").addNew();
        row.set("coopreltype", COOP_TYPE);
        row.set("cooporgteam", ADMIN_ORG);
        late.set("bsed", day("2024-03-01"));
        // PT02 gets a cooperation row effective 2024-03-01 through donothing_save_rel, so its
        // latest relation day is later than its start.
        assertTrue(run("donothing_save_rel", OperateOption.create(), late).isSuccess());

        // 2023-12-01 is before PT01's start of 2024-01-01, so PT01 is refused with its number and
        // that day in the message.
        assertEquals(Arrays.asList("PT01:生效日期不能早于当前生效日期:2024-01-01，请修改"),
                messages(run("disable_donothing", disableOption(day("2023-12-01")), reload(team))));
        // 2024-02-01 is after PT01's start but before PT02's relation of 2024-03-01, so only PT02
        // is reported.
        assertEquals(Arrays.asList("PT02:生效日期不能早于当前生效日期:2024-03-01，请修改"),
                messages(run("disable_donothing", disableOption(day("2024-02-01")), reload(team, late))));
    }
}
