/*
 * Checks the cases where enable_donothing is refused, by the exact message list. Each test starts
 * from a stored root team PT01.
 */
package kd.hr.haos.opplugin.web.projectgroup.validate;

import static kd.hr.haos.opplugin.web.projectgroup.ProjectTeamFixture.ADMIN_ORG;
import static kd.hr.haos.opplugin.web.projectgroup.ProjectTeamFixture.messages;
import static kd.hr.haos.opplugin.web.projectgroup.ProjectTeamFixture.reload;
import static kd.hr.haos.opplugin.web.projectgroup.ProjectTeamFixture.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.hr.haos.opplugin.web.projectgroup.ProjectTeamFixture;

/** When the enable operation is refused (ProjTeamEnableValidator). */
class ProjTeamEnableValidatorTest {
    private DynamicObject root;

    @BeforeEach
    void setUp() {
        ProjectTeamFixture.setUp();
        root = ProjectTeamFixture.saveTeam("PT01", ADMIN_ORG, "2024-01-01");
    }

    @Test
    void enabledTeamIsRefused() {
        // The root was just saved enabled, so enabling it again gives a single message.
        assertEquals(Collections.singletonList("数据已为已启用状态。"),
                messages(run("enable_donothing", OperateOption.create(), reload(root))));
    }

    /** A sub team under a disabled parent is refused alone, and passes when enabled with its parent. */
    @Test
    void subTeamOfADisabledParentNeedsItsParentEnabledFirstOrAlong() {
        DynamicObject sub = ProjectTeamFixture.saveTeam("PT02", root.getLong("id"), "2024-01-01");
        // Only the root is passed to the disable.
        ProjectTeamFixture.disable(root);

        OperationResult alone = run("enable_donothing", OperateOption.create(), reload(sub));
        // The second run sends the root and its sub team together, so the sub team's parent is
        // enabled in the same batch.
        OperationResult along = run("enable_donothing", OperateOption.create(), reload(root, sub));

        assertEquals(Collections.singletonList("PT02：该数据的上级项目团队是已禁用状态，请先启用上级项目团队。"), messages(alone));
        assertTrue(along.isSuccess(), () -> messages(along).toString());
        // The stored sub team ends enabled.
        assertEquals("1", ProjectTeamFixture.load(sub.getLong("id")).getString("enable"));
    }
}
