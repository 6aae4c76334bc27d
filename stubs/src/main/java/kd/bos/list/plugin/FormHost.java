// Stand-in for the host platform: plays the form engine for one tree list page and its plugin.
package kd.bos.list.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListDataProvider;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Opens a tree list page (left tree "treeview", list "billlistap", filter panel "filtercontainerap",
 * combo "legalperson") inside a main page (tab "_submaintab_") and fires the plugin's events.
 */
public class FormHost {
    private static final String TREE = "treeview";
    private static final String LIST = "billlistap";
    private static final String FILTER = "filtercontainerap";
    public static final String MAIN_TAB = "_submaintab_";

    private final StandardTreeListPlugin plugin;
    private final FormView mainView;
    private final FormView view;
    private final String entityId;
    private final List<String> columns = new ArrayList<>();
    private final List<QFilter> listFilters = new ArrayList<>();
    private IListDataProvider dataProvider;

    private FormHost(StandardTreeListPlugin plugin, String entityId, String appId) {
        this.plugin = plugin;
        this.entityId = entityId;
        FormShowParameter main = new FormShowParameter();
        main.setFormId("bos_portal");
        mainView = new FormView(main, null);
        mainView.addControl(new Tab(MAIN_TAB));
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entityId);
        parameter.setAppId(appId);
        view = new FormView(parameter, mainView);
        view.addControl(new TreeView(TREE));
        view.addControl(new BillList(LIST));
        view.addControl(new FilterContainer(FILTER));
        view.addControl(new ComboEdit("legalperson"));
    }

    /**
     * Opens the list of the entity with the plugin: sets the view, fires createTreeListView,
     * registerListener, beforeCreateListColumns, beforeCreateListDataProvider, afterCreateNewData,
     * initTreeToolbar, initializeTree (then shows the tree model's root), afterBindData, and loads the list.
     */
    public static FormHost open(StandardTreeListPlugin plugin, String entityId, String appId, String... columnKeys) {
        FormHost host = new FormHost(plugin, entityId, appId);
        host.boot(columnKeys);
        return host;
    }

    private void boot(String... columnKeys) {
        EventObject e = new EventObject(view);
        plugin.setView(view);
        CreateTreeListViewEvent create = new CreateTreeListViewEvent();
        plugin.createTreeListView(create);
        plugin.treeListView = create.getView();
        plugin.registerListener(e);
        List<IListColumn> listColumns = new ArrayList<>();
        for (String key : columnKeys) {
            listColumns.add(() -> key);
        }
        plugin.beforeCreateListColumns(new BeforeCreateListColumnsArgs(listColumns));
        for (IListColumn column : listColumns) {
            columns.add(column.getListFieldKey());
        }
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs();
        plugin.beforeCreateListDataProvider(providerArgs);
        dataProvider = providerArgs.getListDataProvider();
        getBillList().setLoader(this::loadRows);
        plugin.afterCreateNewData(e);
        plugin.initTreeToolbar(e);
        plugin.initializeTree(e);
        ITreeModel treeModel = plugin.getTreeModel();
        if (treeModel != null && treeModel.getRoot() != null) {
            TreeNode root = treeModel.getRoot();
            treeModel.refreshNode(root.getId());
            getTreeView().updateNode(treeModel.getRoot());
        }
        plugin.afterBindData(e);
        getBillList().refresh();
    }

    /** The list's load: the plugin's setFilter, the data provider, then packageData per row. */
    private List<DynamicObject> loadRows() {
        List<QFilter> filters;
        synchronized (listFilters) {
            filters = new ArrayList<>(listFilters);
        }
        plugin.setFilter(new SetFilterEvent(filters));
        QFilter[] array = filters.toArray(new QFilter[0]);
        DynamicObject[] data = dataProvider != null ? dataProvider.getData(entityId, array)
                : BusinessDataServiceHelper.load(entityId, "id", array);
        List<DynamicObject> rows = new ArrayList<>();
        if (data != null) {
            for (DynamicObject row : data) {
                plugin.packageData(new PackageDataEvent(row));
                rows.add(row);
            }
        }
        return rows;
    }

    /** A toolbar item is clicked. */
    public void click(String itemKey) {
        plugin.itemClick(new ItemClickEvent(itemKey));
    }

    /** The user ticks exactly these tree nodes (none unticks all). */
    public void checkTreeNodes(String... nodeIds) {
        getTreeView().userCheck(Arrays.asList(nodeIds));
    }

    /** The user selects the list rows with these primary keys. */
    public void selectRows(Object... pks) {
        getBillList().select(pks);
    }

    /** The user answers the confirmation box: OK reports MessageBoxResult.Yes. */
    public void confirm(String callBackId, boolean ok) {
        plugin.confirmCallBack(new MessageBoxClosedEvent(callBackId, ok ? MessageBoxResult.Yes : MessageBoxResult.Cancel));
    }

    /** The form opened with this close callback is closed with the return data (e.g. ListSelectedRowCollection). */
    public void closeForm(String actionId, Object returnData) {
        List<FormShowParameter> shown = view.getShownForms();
        for (int i = shown.size() - 1; i >= 0; i--) {
            FormShowParameter p = shown.get(i);
            if (p.getCloseCallBack() != null && actionId.equals(p.getCloseCallBack().getActionId())) {
                FormView child = (FormView) view.getView(p.getPageId());
                if (child != null) {
                    child.close();
                }
                break;
            }
        }
        plugin.closedCallBack(new ClosedCallBackEvent(actionId, returnData));
    }

    /** The link of the list row with this primary key is clicked; true when the plugin cancelled the default. */
    public boolean clickHyperLink(Object pk) {
        HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(new ListSelectedRow(pk)));
        plugin.billListHyperLinkClick(args);
        return args.isCancel();
    }

    /** The operation is requested; true when the plugin lets it run. */
    public boolean doOperation(String operateKey) {
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(new FormOperate(operateKey));
        plugin.beforeDoOperation(args);
        return !args.isCancel();
    }

    /** The user runs the filter panel's search (e.g. key "fastfilter") with these list filters; the list reloads. */
    public void search(Map<String, Object> filterValues, QFilter... filters) {
        synchronized (listFilters) {
            listFilters.clear();
            listFilters.addAll(Arrays.asList(filters));
        }
        ((FilterContainer) view.getControl(FILTER)).search(filterValues);
        getBillList().refresh();
    }

    /** The user changes a field value; propertyChanged is fired. */
    public void changeValue(String key, Object value) {
        view.getModel().setValue(key, value);
        plugin.propertyChanged(new PropertyChangedArgs(key));
    }

    /** Waits until the condition holds (e.g. for work the plugin left on a pool thread); false on timeout. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    public FormView getView() {
        return view;
    }

    public FormView getMainView() {
        return mainView;
    }

    public TreeView getTreeView() {
        return view.getControl(TREE);
    }

    public BillList getBillList() {
        return view.getControl(LIST);
    }

    public ComboEdit getCombo(String key) {
        return view.getControl(key);
    }

    public List<String> getColumns() {
        return new ArrayList<>(columns);
    }

    /** Texts of the group nodes under the tree's root. */
    public List<String> treeTexts() {
        return getTreeView().getChildTexts();
    }

    public List<DynamicObject> listRows() {
        return getBillList().getRows();
    }
}
