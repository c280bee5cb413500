// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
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
 * form (openBill); rows() gives the records the list shows after its plug-ins' filters, column()
 * the values a column shows. The tree beside it is built from the records of the metadata's
 * tree=&lt;entity&gt; (parent field tree.parent=, default parent; caption field tree.text=, default name).
 */
public class ListView extends FormView implements IListView {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final BillList billList = new BillList();
    /** The data provider of the page read last (loadPage). */
    public ListDataProvider dataProvider;
    private ListSelectedRow focusRow;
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
            if (root == null) {
                root = buildTree();
            }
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
        // a click on the tree control (treeNodeClick) picks the node as the user does
        treeView.addTreeNodeClickListener(new kd.bos.form.control.events.TreeNodeClickListener() {
            @Override
            public void treeNodeClick(kd.bos.form.control.events.TreeNodeEvent event) {
                clickNode(event.getNodeId());
            }
        });
        billList.setKey("billlistap");
        billList.setView(this);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** The user selects these records (a selected row carries the record's number and name). */
    public void select(Object... pkIds) {
        selectedRows.clear();
        for (Object pkId : pkIds) {
            ListSelectedRow row = new ListSelectedRow(pkId);
            DynamicObject record = Store.load(super.getEntityId(), Long.parseLong(pkId.toString()));
            if (record != null) {
                row.setNumber(record.getString("number"));
                row.setName(record.getString("name"));
            }
            selectedRows.add(row);
            focus(row);
        }
    }

    /** The row that has the focus: the one selected last or whose link was clicked; null before. */
    public ListSelectedRow getFocusRow() {
        return focusRow;
    }

    /** The row that has the focus (as getFocusRow). */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return focusRow;
    }

    private void focus(ListSelectedRow row) {
        focusRow = row;
        billList.setFocusRowPkId(row.getPrimaryKeyValue());
    }

    @Override
    public String getBillFormId() {
        if (parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null) {
            // a list opened for the form of its records ("haos_customorole_ab") opens that form
            return ((ListShowParameter) parameter).getBillFormId();
        }
        // a number that is both a form and the list of its records (listplugins=) opens its records in that form
        return Store.metadata(parameter.getFormId()).containsKey("listplugins") ? parameter.getFormId()
                : Store.metadata(parameter.getFormId()).getProperty("billform", super.getEntityId());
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

            @Override
            public void focusRootNode() {
                TreeNode root = treeModel.getRoot();
                treeModel.setCurrentNodeId(root == null ? null : root.getId());
            }

            @Override
            public void refresh() {
                rebuildTree();
            }

            @Override
            public void refreshTreeView() {
                rebuildTree();
            }
        };
    }

    /** How often the tree was built anew (ITreeListView refresh, refreshTreeView). */
    public int treeRefreshCount;

    /** Builds the tree anew: its tree plug-ins build it (initializeTree), else it is read again from the tree entity. */
    private void rebuildTree() {
        treeRefreshCount++;
        treeModel.setRoot(null);
        java.util.EventObject event = new java.util.EventObject(this);
        fire(plugin -> {
            if (plugin instanceof kd.bos.list.plugin.AbstractTreeListPlugin) {
                ((kd.bos.list.plugin.AbstractTreeListPlugin) plugin).initializeTree(event);
            }
        });
    }

    /**
     * The user expands a node of a tree that a tree plug-in builds: the plug-ins load its children
     * (refreshNode). Gives the children they loaded.
     */
    public List<TreeNode> expandNode(Object nodeId) {
        kd.bos.form.control.events.RefreshNodeEvent event = new kd.bos.form.control.events.RefreshNodeEvent(this, nodeId);
        fire(plugin -> {
            if (plugin instanceof kd.bos.list.plugin.AbstractTreeListPlugin) {
                ((kd.bos.list.plugin.AbstractTreeListPlugin) plugin).refreshNode(event);
            }
        });
        return event.getChildNodes();
    }

    /**
     * The user searches the tree beside the list for a text (searchText) or picks one of the search
     * box's matches (its record id, searchId): the tree plug-ins give the matching nodes; the first
     * becomes the current node, which the list then shows. Gives the nodes.
     */
    public List<TreeNode> searchTree(String searchText, Long searchId) {
        List<TreeNode> found = new ArrayList<>();
        fire(plugin -> {
            if (plugin instanceof kd.bos.list.plugin.AbstractTreeListPlugin) {
                kd.bos.list.plugin.AbstractTreeListPlugin tree = (kd.bos.list.plugin.AbstractTreeListPlugin) plugin;
                found.addAll(searchId != null ? tree.searchNodesById(searchId) : tree.searchNodes(searchText));
            }
        });
        if (!found.isEmpty()) {
            treeModel.setCurrentNodeId(found.get(0).getId());
        }
        return found;
    }

    /**
     * The user picks a node of the tree (or a plug-in clicks it on the tree control): the tree plug-ins
     * hear the click (treeNodeClick), then the list reads the node's rows.
     */
    public void clickNode(Object nodeId) {
        treeModel.setCurrentNodeId(nodeId);
        TreeNode root = treeModel.getRoot();
        TreeNode node = root == null || nodeId == null ? null : root.getTreeNode(String.valueOf(nodeId));
        kd.bos.form.control.events.TreeNodeEvent event = new kd.bos.form.control.events.TreeNodeEvent(treeView,
                node == null ? null : node.getParentid(), nodeId);
        fire(plugin -> {
            if (plugin instanceof kd.bos.list.plugin.AbstractTreeListPlugin) {
                ((kd.bos.list.plugin.AbstractTreeListPlugin) plugin).treeNodeClick(event);
            }
        });
        refresh();
    }

    private void fireList(java.util.function.Consumer<AbstractListPlugin> event) {
        fire(plugin -> {
            if (plugin instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) plugin);
            }
        });
    }

    /**
     * The host creates the list's columns: one per field of the metadata's listcolumns= (in order), then
     * one operation column per key of opcolumns=;
     * the plug-ins hear of them (beforeCreateListColumns) and may remove, change or replace them.
     * Gives the columns the list shows.
     */
    public List<IListColumn> listColumns() {
        List<IListColumn> columns = new ArrayList<>();
        for (String field : Store.metadata(parameter.getFormId()).getProperty("listcolumns", "").split(",")) {
            if (!field.trim().isEmpty()) {
                columns.add(new ListColumn(field.trim()));
            }
        }
        // the operation columns (links that run operations on the row): the metadata's opcolumns=
        for (String key : Store.metadata(parameter.getFormId()).getProperty("opcolumns", "").split(",")) {
            if (!key.trim().isEmpty()) {
                columns.add(new kd.bos.list.ListOperationColumn(key.trim()));
            }
        }
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this, columns);
        fireList(plugin -> plugin.beforeCreateListColumns(args));
        return args.getListColumns();
    }

    /** The records the list shows: its show parameter's filters and those its plug-ins set. */
    public List<DynamicObject> rows() {
        QueryBuilder query = query();
        return Store.query(query.getEntityName(), query.getFilters(), query.getOrderBys());
    }

    /**
     * The list's query: its entity, its show parameter's filters and those (and the order) its plug-ins set. The list's
     * own filter comes first: of history-model data (an entity with iscurrentversion), the current versions only,
     * unless the opener or the plug-ins choose the versions themselves (a filter on iscurrentversion).
     */
    private QueryBuilder query() {
        SetFilterEvent event = new SetFilterEvent(this);
        QFilter current = new QFilter("iscurrentversion", kd.bos.orm.query.QCP.equals, "1");
        if (Store.type(super.getEntityId()).getProperty("iscurrentversion") != null) {
            event.getQFilters().add(current);
        }
        if (parameter instanceof ListShowParameter) {
            event.getQFilters().addAll(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
            event.setOrderBy(((ListShowParameter) parameter).getListFilterParameter().getOrderBy());
        }
        fireList(plugin -> plugin.setFilter(event));
        List<QFilter> filters = new ArrayList<>(event.getQFilters());
        filters.addAll(event.getCustomQFilters());
        if (filters.stream().anyMatch(filter -> filter != current && filter != null && namesVersion(filter))) {
            filters.remove(current);
        }
        filters.addAll(event.getDataPermQFilters());
        return new QueryBuilder(super.getEntityId(), filters.toArray(new QFilter[0]), event.getOrderBy());
    }

    private static boolean namesVersion(QFilter filter) {
        return "iscurrentversion".equals(filter.getProperty())
                || filter.getNests(true).stream().anyMatch(nest -> "iscurrentversion".equals(nest.getProperty()));
    }

    /**
     * The host reads a page of the list: the plug-ins may give a data provider of their own
     * (beforeCreateListDataProvider; else a plain one), which reads the page by the list's query; then
     * the plug-ins hear of the page (beforePackageData). The provider stays in dataProvider.
     */
    public DynamicObjectCollection loadPage(int start, int limit) {
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        fireList(plugin -> plugin.beforeCreateListDataProvider(args));
        dataProvider = args.getListDataProvider() != null ? args.getListDataProvider() : new ListDataProvider();
        dataProvider.setQueryBuilder(query());
        DynamicObjectCollection page = dataProvider.getData(start, limit);
        BeforePackageDataEvent event = new BeforePackageDataEvent(this, page);
        fireList(plugin -> plugin.beforePackageData(event));
        return page;
    }

    /**
     * The list sets up its filter container: one common filter column per field of the metadata's
     * filters= (a field of a bos_org record defaults to the current org); the plug-ins hear it
     * (filterContainerInit) and may change the columns.
     */
    public List<FilterColumn> filterContainer() {
        List<FilterColumn> columns = new ArrayList<>();
        for (String field : Store.metadata(parameter.getFormId()).getProperty("filters", "").split(",")) {
            if (!field.trim().isEmpty()) {
                boolean org = "bos_org".equals(filterEntity(field.trim()));
                columns.add(new kd.bos.filter.CommonFilterColumn(field.trim(), org ? RequestContext.get().getOrgId() : null));
            }
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(columns);
        fireList(plugin -> plugin.filterContainerInit(args));
        return columns;
    }

    /** The entity that the list form answers for: its metadata's listentity= (a list entity of its own), else that of its records. */
    @Override
    public String getEntityId() {
        return Store.metadata(parameter.getFormId()).getProperty("listentity", super.getEntityId());
    }

    @Override
    public Object getFocusRowPkId() {
        return focusRow == null ? null : focusRow.getPrimaryKeyValue();
    }

    @Override
    public void refresh() {
        // the list's rows are read again; its tree keeps its root
        refreshCount++;
    }

    /**
     * The tree of the metadata's tree entity: a record whose parent is not among them is a top node;
     * one top node is the root, several hang below a root of id "root". Null without a tree entity.
     */
    private TreeNode buildTree() {
        Properties metadata = Store.metadata(parameter.getFormId());
        String entity = metadata.getProperty("tree");
        if (entity == null) {
            return null;
        }
        String parentField = metadata.getProperty("tree.parent", "parent");
        String textField = metadata.getProperty("tree.text", "name");
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        for (DynamicObject record : Store.query(entity, null, "id")) {
            long parentId = record.getLong(parentField);
            String id = String.valueOf(record.getPkValue());
            nodes.put(id, new TreeNode(parentId == 0L ? null : String.valueOf(parentId), id, record.getString(textField), record));
        }
        List<TreeNode> tops = new ArrayList<>();
        for (TreeNode node : nodes.values()) {
            TreeNode parent = node.getParentid() == null ? null : nodes.get(node.getParentid());
            if (parent != null) {
                parent.addChild(node);
            } else {
                tops.add(node);
            }
        }
        if (tops.size() == 1) {
            return tops.get(0);
        }
        TreeNode root = new TreeNode(null, "root", "");
        root.addChildren(tops);
        tops.forEach(top -> top.setParentid("root"));
        return root;
    }

    /**
     * What a column of the list shows, by record id: each row's value of the field ("parentorg.name"),
     * as the plug-ins format it on being told of the cell (packageData).
     */
    public Map<Object, Object> column(String fieldKey) {
        return column(fieldKey, rows());
    }

    /** What a column shows for these rows (a page that loadPage read), by record id. */
    public Map<Object, Object> column(String fieldKey, List<DynamicObject> rows) {
        AbstractColumnDesc column = newColumn(fieldKey);
        Map<Object, Object> cells = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            Object value = row.get(fieldKey);
            PackageDataEvent event = new PackageDataEvent(column, row,
                    value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value);
            fireList(plugin -> plugin.packageData(event));
            cells.put(row.getPkValue(), event.getFormatValue());
        }
        return cells;
    }

    /** The column of a field: the class the list's metadata names (columns.&lt;field&gt;=class), else a plain one. */
    private AbstractColumnDesc newColumn(String fieldKey) {
        String type = Store.metadata(parameter.getFormId()).getProperty("columns." + fieldKey);
        if (type == null) {
            return new AbstractColumnDesc(fieldKey, fieldKey) {
            };
        }
        try {
            return (AbstractColumnDesc) Class.forName(type.trim()).getConstructor(String.class, String.class)
                    .newInstance(fieldKey, fieldKey);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The entity whose records a filter field ("belongadminorg.name") selects: its basedata target, else the list's. */
    private String filterEntity(String fieldName) {
        String field = fieldName.contains(".") ? fieldName.substring(0, fieldName.indexOf('.')) : fieldName;
        DynamicProperty property = Store.type(super.getEntityId()).getProperty(field);
        return property != null && property.getTarget() != null ? property.getTarget() : super.getEntityId();
    }

    /**
     * The user opens the selection list (F7) of a field of the filter container: the plug-ins hear
     * it; the records it offers (of the plug-ins' customHREntityNumber parameter, else the field's
     * entity) after their filters.
     */
    public List<DynamicObject> filterF7(String fieldName) {
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(this, fieldName);
        fireList(plugin -> plugin.filterContainerBeforeF7Select(event));
        Object custom = event.getCustomParams().get("customHREntityNumber");
        String entity = custom != null ? custom.toString() : filterEntity(fieldName);
        return Store.query(entity, event.getCustomQFilters().toArray(new QFilter[0]), null);
    }

    /**
     * The list sets up the filter column of a field: the plug-ins hear it (filterColumnSetFilter);
     * the records it offers to filter by, after their filters and their data permission filter.
     */
    public List<DynamicObject> filterColumn(String fieldName) {
        SetFilterEvent event = new SetFilterEvent(this, fieldName);
        fireList(plugin -> plugin.filterColumnSetFilter(event));
        List<QFilter> filters = new ArrayList<>(event.getQFilters());
        filters.addAll(event.getCustomQFilters());
        filters.add(event.getSpecialDataPermQFilter());
        return Store.query(filterEntity(fieldName), filters.toArray(new QFilter[0]), null);
    }

    /**
     * The user clicks the link of a row's field, which takes the focus: the plug-ins hear it
     * (billListHyperLinkClick, then hyperLinkClick; either may cancel), then the record's form opens.
     */
    public void clickLink(String fieldName, Object pkId) {
        ListSelectedRow row = new ListSelectedRow(pkId);
        focus(row);
        List<Object> ids = new ArrayList<>();
        rows().forEach(record -> ids.add(record.getPkValue()));
        HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(billList, fieldName, ids.indexOf(pkId), row));
        fireList(plugin -> plugin.billListHyperLinkClick(args));
        if (args.isCancel()) {
            return;
        }
        ListHyperLinkClickEvent event = new ListHyperLinkClickEvent(this, fieldName, new ListSelectedRow(pkId));
        fireList(plugin -> plugin.hyperLinkClick(event));
        if (!event.isCancel()) {
            openBill(pkId, OperationStatus.VIEW);
        }
    }

    /**
     * Opens the form of a record (or of a new one when pkId is null), as the list's new and edit do, with a base
     * show parameter, which is also a bill's.
     */
    public void openBill(Object pkId, OperationStatus status) {
        BillShowParameter bill = new BaseShowParameter();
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
            DynamicObject object = Store.load(super.getEntityId(), Long.parseLong(row.getPrimaryKeyValue().toString()));
            if (object != null) {
                data.add(object);
            }
        }
        return data.toArray(new DynamicObject[0]);
    }
}
