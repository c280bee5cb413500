// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Operations;

/** Runs an operation of an entity on data entities, as a form's operation runs it. */
public class OperationServiceHelper {
    public static OperationResult executeOperate(String operateKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        return Operations.execute(entityNumber, entityNumber, operateKey, dataEntities, option);
    }
}
