/*
 * Customizes the structure-type list. Three columns are removed before the list is built. The
 * "chgname" toolbar item is handled before it runs: it needs exactly one selected row and the
 * rename permission. It opens the rename dialog as a modal, with the row's key as "pkid", only
 * when the type's enable value is "1" or no record is found for that key.
 */
package kd.hr.haos.formplugin.web.structtype;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;
import kd.bos.mvc.list.ListView;
import kd.hr.haos.business.StructProjectPermUitl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class StructTypeListPlugin extends HRDataBaseList implements ItemClickListener {

	/**
	 * Reads only the "enable" field, to decide whether a selected type may be renamed.
	 */
	private static final HRBaseServiceHelper STRUCTTYPE_HELPER = new HRBaseServiceHelper("haos_otherstructtype");

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		List<IListColumn> listColumns = args.getListColumns();
		// Columns are removed by field key before the list is created, so they never appear
		// whatever the list layout defines.
		listColumns.removeIf(val -> {
			String key = val.getListFieldKey();
			return "index".equals(key) || "issyspreset".equals(key) || "viewlogap".equals(key);
		});
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		// The selected-row checks need the list view; in any other view the item is not
		// intercepted.
		if (this.getView() instanceof ListView) {
			ListView listView = (ListView) this.getView();
			ListSelectedRowCollection rows = listView.getSelectedRows();
			String key = evt.getItemKey();
			if ("chgname".equals(key)) {
				if (rows.size() == 0) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "StructTypeListPlugin_0", "hrmp-haos-formplugin", new Object[0]));
					evt.setCancel(true);
					return;
				}
				if (rows.size() > 1) {
					this.getView().showTipNotification(ResManager.loadKDString("只能选中一行数据进行操作。", "StructTypeListPlugin_3", "hrmp-haos-formplugin", new Object[0]));
					evt.setCancel(true);
					return;
				}
				// This permission is checked here and again in the dialog's own beforeDoOperation.
				if(!StructProjectPermUitl.checkSturctTypeCngName()){
					this.getView().showErrorNotification(ResManager.loadKDString("无“架构类型”的“变更名称”权限，请联系管理员。", "StructTypeListPlugin_5", "hrmp-haos-formplugin", new Object[0]));
					evt.setCancel(true);
					return;
				}
				ListSelectedRow row = rows.get(0);
				Object primaryKeyValue = row.getPrimaryKeyValue();
				DynamicObject typeDy = STRUCTTYPE_HELPER.queryOne("enable", primaryKeyValue);
				// A missing record also opens the dialog, while any enable value other than "1"
				// cancels with a tip.
				if (typeDy == null || "1".equals(typeDy.get("enable"))) {
					FormShowParameter showParameter = new FormShowParameter();
					showParameter.setFormId("haos_structnamechg");
					showParameter.setCustomParam("pkid", primaryKeyValue);
					showParameter.getOpenStyle().setShowType(ShowType.Modal);
					showParameter.setCaption(ResManager.loadKDString("变更名称", "StructTypeListPlugin_1", "hrmp-haos-formplugin", new Object[0]));
					this.getView().showForm(showParameter);
				} else {
					ListSelectedRow listSelectedRow = listView.getCurrentSelectedRowInfo();
					// The tip names the current selected row by its number joined directly to its
					// name, with no separator.
					this.getView().showTipNotification(String.format(ResManager.loadKDString("%s：只有可用状态才能变更名称", "StructTypeListPlugin_4", "hrmp-haos-formplugin", new Object[0]), listSelectedRow.getNumber() + listSelectedRow.getName()));
					evt.setCancel(true);
				}
			}
		}
	}

}
