// Stand-in of the host platform's job dispatch: the schedule service that runs a background job and shows its progress.
package kd.bos.schedule.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

/**
 * Background jobs. The stand-in has no background: a dispatched job runs at once. Its view shows the
 * progress form (form id standin_taskprogress) with the close callback; the form closes when the job ends
 * and hands the callback {"taskinfo": the task's state as JSON}: ended, with data = the JSON of the map
 * the job gave plus success true, or success false and message when the job threw. Each job is kept in
 * the store (entity standin_task: name, params and data as JSON) for a run to read.
 */
public final class JobDispatcher {
    public static final String PROGRESS_FORM = "standin_taskprogress";
    public static final String TASK_ENTITY = "standin_task";

    private JobDispatcher() {
    }

    public static TaskInfo dispatch(String taskName, Map<String, Object> params,
            Function<Map<String, Object>, Map<String, Object>> job, IFormView view, CloseCallBack closeCallBack) {
        DynamicObject task = Store.newObject(TASK_ENTITY);
        task.set("name", taskName);
        task.set("params", JSONObject.toJSONString(params));
        Store.save(task);
        FormShowParameter progress = new FormShowParameter();
        progress.setFormId(PROGRESS_FORM);
        progress.setCloseCallBack(closeCallBack);
        if (view != null) {
            view.showForm(progress);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        try {
            Map<String, Object> result = job.apply(params);
            if (result != null) {
                data.putAll(result);
            }
            data.put("success", Boolean.TRUE);
        } catch (RuntimeException e) {
            data.put("success", Boolean.FALSE);
            data.put("message", e.getMessage());
        }
        TaskInfo info = new TaskInfo();
        info.setId(String.valueOf(task.getLong("id")));
        info.setTaskEnd(true);
        info.setData(JSONObject.toJSONString(data));
        task.set("data", info.getData());
        Store.save(task);
        FormView progressView = progress.getPageId() == null ? null : Host.page(progress.getPageId());
        if (progressView != null) {
            Map<String, Object> returnData = new LinkedHashMap<>();
            returnData.put("taskinfo", SerializationUtils.toJsonString(info));
            progressView.returnDataToParent(returnData);
            progressView.close();
        }
        return info;
    }
}
