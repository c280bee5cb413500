/*
 * Runs the save and enable operations on staff projects and checks either success or the exact
 * refusal messages. setUp stores two languages and gives the fixture's project PROJECT an English
 * name. It also adds a disabled project SP02 named Old, so each test starts with one enabled and
 * one disabled holder of names. The name tests show that only enabled projects, and duplicates
 * within one batch, block a name. The unity tests show that a staffing plan referencing PROJECT
 * stops its switches from being turned on.
 */
package kd.hr.haos.opplugin.web.staff.validate;

import static kd.hr.haos.opplugin.web.staff.StaffOpsFixture.PROJECT;
import static kd.hr.haos.opplugin.web.staff.StaffOpsFixture.assertSuccess;
import static kd.hr.haos.opplugin.web.staff.StaffOpsFixture.messages;
import static kd.hr.haos.opplugin.web.staff.StaffOpsFixture.run;
import static kd.hr.haos.opplugin.web.staff.StaffOpsFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.InteService;
import kd.bos.standin.Store;
import kd.hr.haos.opplugin.web.staff.StaffOpsFixture;

/**
 * A staff project's names are unique per enabled language among enabled projects on save
 * (StaffCommonNameValidator) and on enable (StaffProjectEnableValidator); a referenced project keeps its unity
 * switches off (StaffProjectSaveValidator).
 */
class StaffProjectValidatorTest {
    private static final String PROJECT_ENTITY = "haos_staffproject";

    @BeforeEach
    void setUp() {
        StaffOpsFixture.setUp();
        // The stored language names are the ones the refusal messages quote, for example English
        // for en_US and 简体中文 for zh_CN.
        save(InteService.ENTITY, 1L, "number", "zh_CN", "name", "简体中文");
        save(InteService.ENTITY, 2L, "number", "en_US", "name", "English");
        // The enabled project "Rule" (English "Rule EN") and a disabled one.
        DynamicObject rule = Store.load(PROJECT_ENTITY, PROJECT);
        // A second name lets a clash be found in the English locale alone.
        rule.getLocaleString("name").setItem("en_US", "Rule EN");
        Store.save(rule);
        // Saved with enable "0", so its name Old must not count as taken;
        // aProjectWithFreeNamesIsSaved depends on this.
        Store.save(project("SP02", "Old", "0"));
    }

    /**
     * Builds an unsaved project; enable takes the text values "1" or "0" used throughout these
     * tests.
     */
    private static DynamicObject project(String number, String name, String enable) {
        DynamicObject project = Store.newObject(PROJECT_ENTITY);
        project.set("number", number);
        project.set("name", name);
        project.set("enable", enable);
        return project;
    }

    /** Names used only by a disabled project are free. */
    @Test
    void aProjectWithFreeNamesIsSaved() {
        DynamicObject project = project("SP03", "Old", "1");
        // Old EN is held by no project, so neither language clashes.
        project.getLocaleString("name").setItem("en_US", "Old EN");

        assertSuccess(run("save", PROJECT_ENTITY, project));

        // Reads the project back by the id the save left on the object, proving the English name
        // was stored.
        assertEquals("Old EN", Store.load(PROJECT_ENTITY, project.getLong("id")).getLocaleString("name").getItem("en_US"));
    }

    @Test
    void aNameOfAnEnabledProjectInAnyLanguageOrTwiceInTheBatchIsRefused() {
        DynamicObject project = project("SP03", "Plan", "1");
        // Plan is free in Chinese, so only the English clash is reported and the list holds one
        // message.
        project.getLocaleString("name").setItem("en_US", "Rule EN");
        assertEquals(Collections.singletonList("English语言环境下,Rule EN:名称已存在,请修改"),
                messages(run("save", PROJECT_ENTITY, project)));

        // Two new rows share Twin in one batch; save reports it once, while enable reports it once
        // per row.
        assertEquals(Collections.singletonList("简体中文语言环境下,Twin:名称已存在,请修改"),
                messages(run("save", PROJECT_ENTITY, project("SP04", "Twin", "1"), project("SP05", "Twin", "1"))));
    }

    @Test
    void aProjectWithAFreeNameIsEnabled() {
        // Stored disabled first, so that enable works on an existing record.
        DynamicObject project = Store.save(project("SP03", "Fresh", "0"));

        assertSuccess(run("enable", PROJECT_ENTITY, project));

        // Enable stores the flag as the text "1".
        assertEquals("1", Store.load(PROJECT_ENTITY, project.getLong("id")).getString("enable"));
    }

    @Test
    void enableRefusesTheNameOfAnEnabledProjectAndANameTwiceInTheBatch() {
        // SP03 repeats the name of the enabled project Rule, so enabling it is refused.
        assertEquals(Collections.singletonList("Rule:名称已存在,不能启用"),
                messages(run("enable", PROJECT_ENTITY, Store.save(project("SP03", "Rule", "0")))));
        // Each of the two Twin rows gets its own message, hence two equal entries.
        assertEquals(Arrays.asList("Twin:名称已存在,不能同时启用", "Twin:名称已存在,不能同时启用"), messages(run("enable",
                PROJECT_ENTITY, Store.save(project("SP04", "Twin", "0")), Store.save(project("SP05", "Twin", "0")))));
    }

    /** The unity switches of an unreferenced project may be turned on. */
    @Test
    void theUnitySwitchesOfAnUnreferencedProjectAreTurnedOn() {
        // Nothing references PROJECT here, so both switches may go on.
        DynamicObject rule = Store.load(PROJECT_ENTITY, PROJECT);
        rule.set("unitycontrolmode", Boolean.TRUE);
        rule.set("unitystaffdimension", Boolean.TRUE);

        assertSuccess(run("save", PROJECT_ENTITY, rule));

        assertEquals(Boolean.TRUE, Store.load(PROJECT_ENTITY, PROJECT).getBoolean("unitycontrolmode"));
    }

    /** Once a staffing plan uses the project, its unity switches may be turned off but not on. */
    @Test
    void theUnitySwitchesOfAReferencedProjectAreNotTurnedOn() {
        // Staff record 800 points at PROJECT through staffproject, which makes the project
        // referenced.
        save("haos_staff", 800L, "name", "Plan", "staffproject", PROJECT);
        DynamicObject rule = Store.load(PROJECT_ENTITY, PROJECT);
        rule.set("unitycontrolmode", Boolean.TRUE);
        rule.set("unitystaffdimension", Boolean.TRUE);

        // One message per switch, the control mode switch first.
        assertEquals(Arrays.asList("不允许修改统一控编方式按钮。", "不允许修改统一控编维度按钮。"),
                messages(run("save", PROJECT_ENTITY, rule)));

        // The switch is turned on directly through Store, outside the operation, so the following
        // save only turns off a switch that was on; that is allowed.
        DynamicObject stored = Store.load(PROJECT_ENTITY, PROJECT);
        stored.set("unitycontrolmode", Boolean.TRUE);
        Store.save(stored);
        stored.set("unitycontrolmode", Boolean.FALSE);
        assertSuccess(run("save", PROJECT_ENTITY, stored));
    }
}
