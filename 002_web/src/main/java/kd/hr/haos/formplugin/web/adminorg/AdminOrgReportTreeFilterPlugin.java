/*
 * A popup with one checkbox for showing disabled organizations. It starts from the value the
 * parent page passed in. When the box changes, it writes the new value into the parent's custom
 * parameters, sends the parent's view update and closes.
 */
package kd.hr.haos.formplugin.web.adminorg;

import java.util.EventObject;
import java.util.Map;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 组织树过滤弹窗：是否显示已禁用组织，回传给父页面
 */
public class AdminOrgReportTreeFilterPlugin extends AbstractFormPlugin implements ClickListener {

    private static final String CHK_SHOW_DISABLE = "chkshowdisable";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        // 避免有修改脏数据，点击关闭按钮出现提示框
        event.setCancel(false);
        // With the data-change check off, the popup closes without a save prompt; the checkbox
        // value has already been handed to the parent.
        event.setCheckDataChange(false);
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addClickListeners(new String[] {CHK_SHOW_DISABLE});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        // 1.得到值改变的字段
        String propName = args.getProperty().getName();
        if (CHK_SHOW_DISABLE.equals(propName)) {
            IFormView parentView = getView().getParentView();
            // Without a parent view the change stays only in this popup, and the popup stays open.
            if (parentView == null) {
                return;
            }
            boolean isShowDisable = Boolean.parseBoolean(this.getModel().getValue(CHK_SHOW_DISABLE).toString());
            // 把值传给父页面
            Map<String, Object> customParamMap = parentView.getFormShowParameter().getCustomParams();
            customParamMap.put(CHK_SHOW_DISABLE, isShowDisable);
            getView().sendFormAction(parentView);
            this.getView().close();
        }
    }

    public void afterCreateNewData(EventObject eventObject) {
        // 从父页面取值
        boolean isShowDisable = false;
        // The parameter is read as a String; a missing or empty value leaves the box unchecked,
        // and any text other than "true" (case ignored) also gives false.
        String chkShowDisable = (String)getView().getFormShowParameter().getCustomParam(CHK_SHOW_DISABLE);
        if (!HRStringUtils.isEmpty(chkShowDisable)) {
            isShowDisable = Boolean.parseBoolean(chkShowDisable);
        }
        // 设置值
        getModel().setValue(CHK_SHOW_DISABLE, isShowDisable);
    }

}
