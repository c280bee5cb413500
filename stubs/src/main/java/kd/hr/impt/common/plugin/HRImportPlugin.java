// Stand-in of the host platform's class, written from the project's callers.
package kd.hr.impt.common.plugin;

/**
 * A plug-in of the HR import, registered on an import's start page (metadata import.plugins=). The
 * host calls it in this order: afterLoadStartPage when the start page opens; then for a run
 * afterInitContext, afterParseBillData for each row of the file, beforeValidate, afterQueryRefBd for
 * each base data the rows name, beforeLoadEntity before it looks the rows up among the stored
 * records, afterConvertDynamicObjects, and beforeCallOperation for each group it submits.
 */
public interface HRImportPlugin {

    default void afterLoadStartPage(AfterLoadStartPageEventArgs args) {
    }

    default void afterInitContext(AfterInitContextArgs args) {
    }

    default void afterParseBillData(AfterParseBillDataEventArgs args) {
    }

    default void beforeValidate(BeforeValidateEventArgs args) {
    }

    default void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
    }

    default void beforeLoadEntity(BeforeLoadEntityEventArgs args) {
    }

    default void afterConvertDynamicObjects(AfterConvertDynamicObjectsEventArgs args) {
    }

    default void beforeCallOperation(BeforeCallOperationEventArgs args) {
    }
}
