// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.form.impt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.standin.Operations;
import kd.bos.standin.Store;

/**
 * Saves the rows of an import through the operation (operation number) of the form's entity. The
 * import hands it its rows: per row the data entity (null when the row could not be converted) and
 * its convert result (null when it converted). The answer's data holds a map per row: "data" its
 * errors (OperateErrorInfo), "success" whether it was saved, "convertResult" its convert result. A
 * row that failed without an error of its own gets the operation's message, or when there is none the
 * error "ErrorOpFailInfos" saying that it was not saved and that no error came back. The answer
 * succeeds when every row did.
 */
public class ImportDataSaveNew extends AbstractOperateWebApi {
    private static final String ERROR_CODE = "ErrorOpFailInfos";
    private DynamicObject[] dataEntities = new DynamicObject[0];
    private Object[] convertResults = new Object[0];
    private OperateOption option = OperateOption.create();

    /** The import's rows: their data entities and convert results, index by index. */
    public void setRows(DynamicObject[] dataEntities, Object[] convertResults) {
        this.dataEntities = dataEntities;
        this.convertResults = convertResults;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    @Override
    public ApiResult execute() {
        DynamicObject[] toSave = Arrays.stream(dataEntities).filter(Objects::nonNull).toArray(DynamicObject[]::new);
        OperationResult result = toSave.length == 0 ? new OperationResult()
                : Operations.execute(Store.entityOf(getFormId()), getFormId(), getOperationNumber(), toSave, option);
        List<Map<String, Object>> rows = new ArrayList<>();
        boolean allSaved = true;
        for (int i = 0; i < dataEntities.length; i++) {
            List<OperateErrorInfo> errors = new ArrayList<>();
            boolean saved = false;
            if (dataEntities[i] == null) {
                errors.add(error(String.valueOf(convertResults[i]), null));
            } else {
                Object pk = dataEntities[i].getPkValue();
                for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                    if (Objects.equals(info.getPkValue(), pk)) {
                        errors.add(info instanceof OperateErrorInfo ? (OperateErrorInfo) info : error(info.getMessage(), null));
                    }
                }
                saved = errors.isEmpty() && result.getSuccessPkIds().contains(pk);
                if (!saved && errors.isEmpty()) {
                    errors.add(result.getMessage() != null ? error(result.getMessage(), null)
                            : error(ResManager.loadKDString("数据未保存成功, 并且没有返回错误信息, 请联系管理员排查业务插件。",
                                    "SaveDataEntityProcess_3", "bos-import"), ERROR_CODE));
                }
            }
            Map<String, Object> row = new HashMap<>();
            row.put("data", errors);
            row.put("success", saved);
            row.put("convertResult", convertResults[i]);
            rows.add(row);
            allSaved &= saved;
        }
        ApiResult apiResult = new ApiResult();
        apiResult.setData(rows);
        apiResult.setSuccess(allSaved);
        apiResult.setErrorCode(allSaved ? null : ERROR_CODE);
        return apiResult;
    }

    private static OperateErrorInfo error(String message, String code) {
        OperateErrorInfo error = new OperateErrorInfo(message, null);
        error.setErrorCode(code);
        return error;
    }
}
