/*
 * Handles the retry operation on the list of call logs for syncing organization changes to other
 * domains. Exactly one row must be selected. Its log is loaded, and a log already marked
 * successful is refused. Any other log is resubmitted through the sync utility, with the outcome
 * shown as a tip. Other operations pass through to the base handling only.
 */
package kd.hr.haos.formplugin.web.adminorg;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.mvc.list.ListView;
import kd.hr.haos.business.util.SynOrgChangeToOtherDomainUtil;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * Description:非自然人实体调用异动统一接口-调用日志插件
 */

public class SynOrgChangeLogListPlugin extends HRDataBaseList implements ClickListener {

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    AbstractOperate operate = (AbstractOperate)args.getSource();
    String operateKey = operate.getOperateKey();

    if ("retry".equals(operateKey)) {
        ListView listView = (ListView)this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        List<Long> idList =
                selectedRows.stream().map((org) -> {
            return (Long)org.getPrimaryKeyValue();
        }).collect(Collectors.toList());
        // Zero rows and several rows each get their own message, and nothing is retried.
        if(idList.size()==0){
            this.getView().showTipNotification(ResManager.loadKDString("未选择数据", "SynOrgChangeLogListPlugin_0", "hrmp-haos-formplugin", new Object[0]));
            return;
        }else if(idList.size()>1){
            this.getView().showTipNotification(ResManager.loadKDString("只能选择一条数据", "SynOrgChangeLogListPlugin_1", "hrmp-haos-formplugin", new Object[0]));
            return;
        }else{
            DynamicObject synOrgLogObj = SynOrgChangeToOtherDomainUtil.querySynOrgChangeLog(idList.get(0));
            // A synstatus of "1" marks a call that already succeeded, so this log is not run
            // again.
            if(synOrgLogObj.get("synstatus").equals("1")){
                this.getView().showTipNotification(ResManager.loadKDString("已执行成功，不可重复执行", "SynOrgChangeLogListPlugin_2", "hrmp-haos-formplugin", new Object[0]));
                return;
            }else{
                // Either outcome is reported as the service having been reached. A false result
                // adds that the execution result contains errors.
                boolean isSuccess = SynOrgChangeToOtherDomainUtil.retryByLog(synOrgLogObj);
                if(isSuccess){
                    this.getView().showTipNotification(ResManager.loadKDString("服务调取成功", "SynOrgChangeLogListPlugin_3", "hrmp-haos-formplugin", new Object[0]));
                    return;
                }else{
                    this.getView().showTipNotification(ResManager.loadKDString("服务调取成功，执行结果存在错误", "SynOrgChangeLogListPlugin_4", "hrmp-haos-formplugin", new Object[0]));
                    return;
                }
            }
        }


    }

  }

}
