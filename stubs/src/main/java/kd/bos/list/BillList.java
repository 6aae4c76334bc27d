// Stand-in for the host platform: the list control; keeps the rows shown and the user's selection.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private ListSelectedRowCollection selection = new ListSelectedRowCollection();
    private List<DynamicObject> rows = new ArrayList<>();
    private Supplier<List<DynamicObject>> loader;
    private int refreshCount;

    public BillList(String key) {
        super(key);
    }

    public synchronized ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selection);
        return copy;
    }

    public synchronized void clearSelection() {
        selection = new ListSelectedRowCollection();
    }

    /** Reloads the rows through the loader the host set. */
    public void refresh() {
        List<DynamicObject> loaded = loader == null ? null : loader.get();
        synchronized (this) {
            refreshCount++;
            if (loaded != null) {
                rows = loaded;
            }
        }
    }

    public synchronized void clearData() {
        rows = new ArrayList<>();
    }

    /** Host: the user selects the rows with these primary keys. */
    public synchronized void select(Object... pks) {
        selection = ListSelectedRowCollection.of(pks);
    }

    public synchronized void setLoader(Supplier<List<DynamicObject>> loader) {
        this.loader = loader;
    }

    public synchronized List<DynamicObject> getRows() {
        return new ArrayList<>(rows);
    }

    public synchronized int getRefreshCount() {
        return refreshCount;
    }
}
