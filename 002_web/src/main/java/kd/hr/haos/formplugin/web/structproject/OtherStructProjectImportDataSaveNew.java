/*
 * Runs the standard import save and then post-processes its result rows. From each row's error
 * list it removes the generic "not saved and no error message" entry with code ErrorOpFailInfos at
 * Error level. A row whose list becomes empty and that has no convertResult is marked successful.
 * If no processed row still carries success=false, the whole ApiResult is marked successful with
 * error code "success".
 */
package kd.hr.haos.formplugin.web.structproject;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.impt.ImportDataSaveNew;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class OtherStructProjectImportDataSaveNew extends ImportDataSaveNew {
    private static final String ERROR_CODE = "ErrorOpFailInfos";
    private static final String SUCCESS_FLAG="success";
    private static final String CONVERT_RESULT="convertResult";
    @Override
    public ApiResult execute() {
        // 其他管理架构导入时, 保存失败但无错误信息会返回该提示导致导入失败;
        // 导入保存只要没有失败错误信息, 即标记为成功
        String errMsg = ResManager.loadKDString("数据未保存成功, 并且没有返回错误信息, 请联系管理员排查业务插件。","SaveDataEntityProcess_3","bos-import");
        ApiResult apiResult =super.execute();
        List<Map<String, Object>> apiResultData= (List)apiResult.getData();
        boolean isSuccess=true;
        for (Map<String,Object> data:apiResultData){
            List<OperateErrorInfo> operateErrorInfoDataList= (List<OperateErrorInfo>)data.get("data");
            // Rows without errors are skipped entirely, including the success check below, so they
            // never set isSuccess to false.
            if(CollectionUtils.isEmpty(operateErrorInfoDataList)){
                continue;
            }
            operateErrorInfoDataList.removeIf(operateErrorInfo -> {
                String message=operateErrorInfo.getMessage();
                String errorCode=operateErrorInfo.getErrorCode();
                ErrorLevel level=operateErrorInfo.getLevel();
                // An entry is removed only when message, error code and Error level all match; any
                // other error stays and keeps the row failed.
                return HRStringUtils.equals(message,errMsg)&&HRStringUtils.equals(errorCode,ERROR_CODE)&&level== ErrorLevel.Error;
            });
            Object convertResult=data.get(CONVERT_RESULT);
            // A non-null convertResult leaves the row's success flag as it was, even with no
            // errors left.
            if(operateErrorInfoDataList.isEmpty() && Objects.isNull(convertResult)){
                data.put(SUCCESS_FLAG,Boolean.TRUE);
            }
            if(Objects.equals(data.get(SUCCESS_FLAG),Boolean.FALSE)){
                isSuccess=false;
            }
        }
        // If any row stayed false, the result from super.execute() is returned unchanged.
        if(isSuccess){
            apiResult.setSuccess(true);
            apiResult.setErrorCode(SUCCESS_FLAG);
        }
        return apiResult;
    }

}
