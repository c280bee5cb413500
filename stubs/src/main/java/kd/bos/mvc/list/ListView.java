// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListHyperLinkClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

/**
 * An open list of an entity's records, with a tree beside it. The host's part: the user selects
 * rows (select), picks a tree node (clickNode), clicks a row's link (clickLink) or opens a record's
 * form (openBill); rows() gives the records the list shows after its plug-ins' filters.
 */
public class ListView extends FormView implements IListView {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final TreeView treeView = new TreeView();
    private final ITreeModel treeModel = new ITreeModel() {
        private Object currentNodeId;
        private TreeNode root;

        @Override
        public Object getCurrentNodeId() {
            return currentNodeId;
        }

        @Override
        public void setCurrentNodeId(Object nodeId) {
            currentNodeId = nodeId;
        }

        @Override
        public TreeNode getRoot() {
            return root;
        }

        @Override
        public void setRoot(TreeNode node) {
            root = node;
        }
    };
    public int refreshCount;

    public ListView(FormShowParameter parameter) {
        super(parameter);
        treeView.setKey("treeview");
        treeView.setView(this);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** The user selects these records. */
    public void select(Object... pkIds) {
        selectedRows.clear();
        for (Object pkId : pkIds) {
            selectedRows.add(new ListSelectedRow(pkId));
        }
    }

    @Override
    public String getBillFormId() {
        return Store.metadata(parameter.getFormId()).getProperty("billform", getEntityId());
    }

    public ITreeListView getTreeListView() {
        return new ITreeListView() {
            @Override
            public ITreeModel getTreeModel() {
                return treeModel;
            }

            @Override
            public TreeView getTreeView() {
                return treeView;
            }
        };
    }

    /** The user picks a node of the tree. */
    public void clickNode(Object nodeId) {
        treeModel.setCurrentNodeId(nodeId);
        refresh();
    }

    private void fireList(java.util.function.Consumer<AbstractListPlugin> event) {
        fire(plugin -> {
            if (plugin instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) plugin);
            }
        });
    }

    /** The records the list shows: its show parameter's filters and those its plug-ins set. */
    public List<DynamicObject> rows() {
        SetFilterEvent event = new SetFilterEvent(this);
        if (parameter instanceof ListShowParameter) {
            event.getQFilters().addAll(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
        }
        fireList(plugin -> plugin.setFilter(event));
        List<QFilter> filters = new ArrayList<>(event.getQFilters());
        filters.addAll(event.getCustomQFilters());
        return Store.query(getEntityId(), filters.toArray(new QFilter[0]), event.getOrderBy());
    }

    @Override
    public void refresh() {
        refreshCount++;
    }

    /** The user clicks the link of a row's field: the plug-ins hear it, then the record's form opens. */
    public void clickLink(String fieldName, Object pkId) {
        ListHyperLinkClickEvent event = new ListHyperLinkClickEvent(this, fieldName, new ListSelectedRow(pkId));
        fireList(plugin -> plugin.hyperLinkClick(event));
        if (!event.isCancel()) {
            openBill(pkId, OperationStatus.VIEW);
        }
    }

    /** Opens the form of a record (or of a new one when pkId is null), as the list's new and edit do. */
    public void openBill(Object pkId, OperationStatus status) {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(getBillFormId());
        bill.setPkId(pkId);
        bill.setStatus(status);
        bill.setCustomParams(parameter.getCustomParams());
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(this, bill);
        fireList(plugin -> plugin.beforeShowBill(event));
        if (!event.isCancel()) {
            showForm(bill);
        }
    }

    @Override
    protected DynamicObject[] operationData() {
        List<DynamicObject> data = new ArrayList<>();
        for (ListSelectedRow row : selectedRows) {
            DynamicObject object = Store.load(getEntityId(), Long.parseLong(row.getPrimaryKeyValue().toString()));
            if (object != null) {
                data.add(object);
            }
        }
        return data.toArray(new DynamicObject[0]);
    }
}
