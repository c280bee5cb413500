/*
 * Tests a check on the save of base data that refuses an import updating a record's control
 * strategy. The direct tests run operations on a scene record (haos_projchangescene, id 1030),
 * with the importtype variable set or left unset. The last test drives the same check through the
 * list's batch import start page for cooperation relation types. A refused row leaves its stored
 * record unchanged, while the other rows of the same operation are saved.
 */
package kd.hr.haos.opplugin.web.projectgroup.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.BatchImport;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

/** Base data of a business unit keeps its control strategy when an import updates it. */
class BaseDataBuOpTest {
    private static final String SCENE = "haos_projchangescene";

    @BeforeEach
    void setUp() {
        // Each test starts with the scene stored once with control strategy 5, the value the later
        // updates are compared against.
        Store.clear();
        DynamicObject scene = Store.newObject(SCENE);
        scene.set("id", 1030L);
        scene.set("name", "Enable");
        scene.set("ctrlstrategy", "5");
        Store.save(scene);
    }

    /**
     * Loads the stored scene, renames it and sets the given strategy before running the operation;
     * a null importType leaves the variable unset, as a plain save sends it.
     */
    private static OperationResult save(String operateKey, String importType, String ctrlStrategy) {
        DynamicObject scene = Store.load(SCENE, 1030L);
        scene.set("name", "Enable again");
        scene.set("ctrlstrategy", ctrlStrategy);
        OperateOption option = OperateOption.create();
        if (importType != null) {
            option.setVariableValue("importtype", importType);
        }
        return OperationServiceHelper.executeOperate(operateKey, SCENE, new DynamicObject[] {scene}, option);
    }

    @Test
    void importUpdateKeepingTheStrategyIsSaved() {
        // Strategy 5 equals the stored value, so the update import passes and the new name is
        // kept.
        OperationResult result = save("save", "override", "5");

        assertTrue(result.isSuccess());
        assertEquals("Enable again", Store.load(SCENE, 1030L).getString("name"));
    }

    /** A row changing the strategy is refused; the other rows of the import are saved. */
    @Test
    void importUpdateChangingTheStrategyIsRefused() {
        DynamicObject changed = Store.load(SCENE, 1030L);
        changed.set("ctrlstrategy", "1");
        // Record 1031 is a copy of 1030 stored under a new id, so the batch holds one update that
        // changes the strategy and one that does not.
        DynamicObject renamed = Store.load(SCENE, 1030L);
        renamed.set("id", 1031L);
        Store.save(renamed);
        renamed.set("name", "Renamed");
        OperateOption option = OperateOption.create();
        option.setVariableValue("importtype", "override");

        OperationResult result = OperationServiceHelper.executeOperate("save", SCENE, new DynamicObject[] {changed, renamed}, option);

        // Exactly one message comes back, for the changed row; stored 1030 keeps strategy 5 while
        // 1031 takes its new name.
        assertEquals(Collections.singletonList("控制策略不可修改"),
                result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList()));
        assertEquals("5", Store.load(SCENE, 1030L).getString("ctrlstrategy"));
        assertEquals("Renamed", Store.load(SCENE, 1031L).getString("name"));
    }

    /** Plain saves, new imports and other operations are not checked. */
    @Test
    void onlyImportUpdatesOfTheSaveAreChecked() {
        // Each of these three runs changes the strategy, yet none is refused: no import type,
        // import type new, and the disable operation with override.
        assertTrue(save("save", null, "1").isSuccess());
        assertTrue(save("save", "new", "2").isSuccess());
        assertTrue(save("disable", "override", "3").isSuccess());
        // The last run leaves its strategy 3 stored and the disable sets enable to 0.
        assertEquals("3", Store.load(SCENE, 1030L).getString("ctrlstrategy"));
        assertEquals("0", Store.load(SCENE, 1030L).getString("enable"));
    }

    /**
     * Reads a cooperation relation type by its number; get(0) throws if none is stored.
     */
    private static DynamicObject coopRelType(String number) {
        return Store.query("haos_teamcoopreltype", new QFilter[] {new QFilter("number", QCP.equals, number)}, null)
                .get(0);
    }

    /**
     * The user imports cooperation relation types from their list, choosing the update mode on the start page: the
     * row changing its control strategy is refused, the other row is saved.
     */
    @Test
    void anUpdateImportChosenOnTheStartPageRefusesTheChangedStrategy() {
        // Stores types T1 and T2, both with strategy 5, for the import to update by number.
        for (Object[] type : new Object[][] {{1010L, "T1", "Docking"}, {1020L, "T2", "Partner"}}) {
            DynamicObject stored = Store.newObject("haos_teamcoopreltype");
            stored.set("id", type[0]);
            stored.set("number", type[1]);
            stored.set("name", type[2]);
            stored.set("ctrlstrategy", "5");
            Store.save(stored);
        }
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_list");
        list.setBillFormId("haos_teamcoopreltype");
        FormView start = BatchImport.openStartPage(Host.open(list), "haos_teamcoopreltype");
        // radiofield1 picks the update mode, which the result reports as import type override.
        start.getModel().setValue("radiofield1", Boolean.TRUE);

        // Row 0 (T1) changes its strategy to 1; row 1 (T2) keeps 5 and only renames.
        BatchImport.Result result = BatchImport.run(start, List.of(
                new JSONObject(Map.of("number", "T1", "name", "Docking dept", "ctrlstrategy", "1")),
                new JSONObject(Map.of("number", "T2", "name", "Partner team", "ctrlstrategy", "5"))));

        assertEquals("override", result.importType);
        // The logger keys messages by row index, so only row 0 is refused; T1 keeps its old name
        // and strategy while T2 is renamed.
        assertEquals(Map.of(0, List.of("控制策略不可修改")), result.logger.getMessages());
        assertEquals("Docking", coopRelType("T1").getString("name"));
        assertEquals("5", coopRelType("T1").getString("ctrlstrategy"));
        assertEquals("Partner team", coopRelType("T2").getString("name"));
    }
}
