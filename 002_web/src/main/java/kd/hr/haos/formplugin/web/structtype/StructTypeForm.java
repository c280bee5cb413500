/*
 * Drives the edit form of a structure type, whose entry grid lists its structure projects. On
 * opening, any status other than add-new becomes view-only, and the "modify" operation later
 * switches it to edit. Before binding, each row's read-only display fields are filled from its
 * linked project. While editing, the form blocks changes that the projects' state forbids. These
 * are deleting every row, deleting or disabling a project that still has enabled org teams, and
 * changing the org or effective date of a project whose stored enable value is not "10". A
 * page-cache flag stops the reverting setValue from re-running the org and date check. The org F7
 * list is limited to organizations the user has HR permission on.
 */
package kd.hr.haos.formplugin.web.structtype;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.haos.business.util.StructTypeHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class StructTypeForm extends HRDataBaseEdit implements BeforeF7SelectListener {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Existing records always open read-only, so editing needs the "modify" operation handled
        // in afterDoOperation.
        if (!e.getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
            e.getFormShowParameter().setStatus(OperationStatus.VIEW);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Passing true makes sure the entry collection is loaded before the row fields are copied.
        for (DynamicObject dynamicObject : this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity")) {
            dynamicObject.set("struct_number", dynamicObject.get("structproject.number"));
            dynamicObject.set("struct_org", dynamicObject.get("structproject.org"));
            dynamicObject.set("struct_name", dynamicObject.get("structproject.name"));
            dynamicObject.set("struct_effectdate", dynamicObject.get("structproject.effdt"));
            String status = dynamicObject.getString("structproject.enable");
            // An enable value of "10" is shown as "0"; any other value is copied unchanged, so "1"
            // stays "1".
            if ("10".equals(status)) {
                status = "0";
            }
            dynamicObject.set("struct_enable", status);
            dynamicObject.set("struct_description", dynamicObject.get("structproject.description"));
        }
        // The copies above are for display only, so the model is marked unchanged and they do not
        // count as user edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if (afterDoOperationEventArgs.getOperationResult() != null && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            String operateKey = afterDoOperationEventArgs.getOperateKey();
            // A successful save or edit returns the form to view mode and, when a parent exists,
            // refreshes this view and pushes the result to the parent.
            if (HRStringUtils.equals("save", operateKey) || HRStringUtils.equals("edit", operateKey)) {
                this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
                if (this.getView().getParentView() != null) {
                    this.getView().updateView();
                    this.getView().sendFormAction(this.getView().getParentView());
                }
            } else if (HRStringUtils.equals("modify", operateKey)) {
                // "modify" unlocks the form, and only the entry grid is redrawn so its cells
                // become editable under the new status.
                this.getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
                this.getView().updateView("entryentity");
            }
        }
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Both the toolbar item clicks and the org F7 filter depend on these registrations being
        // done when the form starts.
        this.addItemClickListeners(new String[]{"advcontoolbarap"});
        BasedataEdit orgEdit = this.getView().getControl("struct_org");
        orgEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Row deletion is checked only in edit mode; in view mode the grid cannot be changed
        // anyway.
        if ("tb_del".equals(evt.getItemKey()) &&
                OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())) {
            EntryGrid grid = this.getControl("entryentity");
            DynamicObject[] dys = grid.getEntryData().getDataEntitys();
            //输入行
            if (dys != null && dys.length > 0) {
                int[] selectRows = grid.getSelectRows();
                // Cancels when every row is selected, keeping at least one project. For example,
                // with 3 rows, selecting 3 gives 4 > 3 and cancels, while selecting 2 gives 3 > 3,
                // which is false and allowed.
                if (selectRows.length + 1 > dys.length) {
                    String errorMsg = ResManager.loadKDString("删除失败，要求至少有一个架构方案。", "StructTypeForm_0", "hrmp-haos-formplugin", new Object[0]);
                    this.getView().showTipNotification(errorMsg);
                    evt.setCancel(true);
                } else {
                    List<Integer> rowList = new ArrayList<>(selectRows.length);
                    for (int rowIndex : selectRows) {
                        DynamicObject projectDy = dys[rowIndex].getDynamicObject("structproject");
                        // Rows without a saved project, such as new unsaved rows, have nothing to
                        // check and can be deleted.
                        if (projectDy == null || projectDy.getLong("id") <= 0) {
                            continue;
                        }
                        if (StructTypeHelper.isExistEnableOrgTeam(projectDy.getLong("id"))) {
                            rowList.add(rowIndex);
                        }
                    }
                    // A single selected project that still has enabled org teams cancels the whole
                    // delete, not just that row.
                    if (rowList.size() > 0 && !CollectionUtils.isEmpty(rowList)) {
                        int[] rowArray = new int[rowList.size()];
                        for (int index = 0; index < rowList.size(); index++) {
                            rowArray[index] = rowList.get(index);
                        }
                        String errorMsg = ResManager.loadKDString("删除失败，架构方案下有启用的组织。", "StructTypeForm_2", "hrmp-haos-formplugin", new Object[0]);
                        this.getView().showTipNotification(errorMsg);
                        evt.setCancel(true);
                    }
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String key = args.getProperty().getName();
        // Only a change in edit mode whose new value is Boolean false, meaning enabled to
        // disabled, is checked here.
        if ("struct_enable".equals(key) && OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())
                //由启用变成停用
                && Boolean.FALSE.equals(args.getChangeSet()[0].getNewValue())) {
            //查询是否存在启用的组织
            DynamicObject project = args.getChangeSet()[0].getDataEntity().getDynamicObject("structproject");
            if (project != null && StructTypeHelper.isExistEnableOrgTeam(project.getLong("id"))) {
                String errorMsg = ResManager.loadKDString("停用失败，架构方案下有启用的组织。", "StructTypeForm_1", "hrmp-haos-formplugin", new Object[0]);
                this.getView().showTipNotification(errorMsg);
                // The reset to "1" is made inside init mode, so it is applied without being
                // treated as a new user change.
                this.getModel().beginInit();
                this.getModel().setValue("struct_enable", "1");
                this.getModel().endInit();
            }
        } else if (OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())
                && ("struct_org".equals(key)
                || "struct_effectdate".equals(key))) {
            DynamicObject project = args.getChangeSet()[0].getDataEntity().getDynamicObject("structproject");

            // Projects whose stored enable value is "10" may still change org and date; all others
            // are reverted.
            if (project != null && !"10".equals(project.getString("enable"))) {
                ChangeData changeData = args.getChangeSet()[0];
                // Putting back the old value calls propertyChanged again for the same field; the
                // flag makes that second call clear itself and return, so the tip shows once and
                // no loop occurs.
                if ("key".equals(this.getView().getPageCache().get("key"))) {
                    this.getView().getPageCache().remove("key");
                    return;
                } else {
                    this.getView().getPageCache().put("key", "key");
                    String errorMsg;
                    if ("struct_org".equals(key)) {
                        errorMsg = ResManager.loadKDString("已启用的架构方案不能修改“组织体系管理组织”。", "StructTypeForm_3", "hrmp-haos-formplugin", new Object[0]);
                        // The old value is restored on the row that changed, taken from the same
                        // change record.
                        this.getModel().setValue("struct_org", changeData.getOldValue(), changeData.getRowIndex());
                    } else {
                        errorMsg = ResManager.loadKDString("已启用的架构方案不能修改“生效日期”。", "StructTypeForm_4", "hrmp-haos-formplugin", new Object[0]);
                        this.getModel().setValue("struct_effectdate", changeData.getOldValue(), changeData.getRowIndex());
                    }
                    this.getView().showTipNotification(errorMsg);
                }
            }
        }
    }

    /**
     * F7预置数据
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String f7Name = beforeF7SelectEvent.getProperty().getName();
        if ("struct_org".equals(f7Name)) {
            // Permission is read against the structure type entity; with all-org permission no
            // filter is added and every organization is listed.
            HasPermOrgResult hrPermOrg = OrgPermHelper.getHRPermOrg("haos_otherstructtype");
            if (!hrPermOrg.hasAllOrgPerm()) {
                QFilter qFilter = new QFilter("id", QCP.in, hrPermOrg.getHasPermOrgs());
                beforeF7SelectEvent.addCustomQFilter(qFilter);
            }
        }
    }
}
