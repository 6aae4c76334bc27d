// Stand-in for the host platform: a form page that records what its plugin shows.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.mvc.SessionManager;

public class FormView implements IFormView {
    /** A notification: kind is "error", "tip" or "success". */
    public record Notice(String kind, String text) {
    }

    /** A confirmation box; callBackId is null when no callback was given. */
    public record Confirm(String text, MessageBoxOptions options, String callBackId) {
    }

    /** A client action sent through IClientViewProxy. */
    public record Action(String name, Object param) {
    }

    private final FormShowParameter showParameter;
    private final IFormView parent;
    private final Map<String, Control> controls = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, String> pageCache = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, Object> values = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, Boolean> visible = Collections.synchronizedMap(new HashMap<>());
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final List<Notice> notices = new CopyOnWriteArrayList<>();
    private final List<Confirm> confirms = new CopyOnWriteArrayList<>();
    private final List<FormShowParameter> shownForms = new CopyOnWriteArrayList<>();
    private final List<Action> actions = new CopyOnWriteArrayList<>();
    private final List<String> sentFormActions = new CopyOnWriteArrayList<>();
    private final IPageCache cache = new IPageCache() {
        @Override
        public String get(String key) {
            return pageCache.get(key);
        }

        @Override
        public void put(String key, String value) {
            pageCache.put(key, value);
        }
    };
    private final IDataModel model = new IDataModel() {
        @Override
        public Object getValue(String key) {
            return values.get(key);
        }

        @Override
        public void setValue(String key, Object value) {
            values.put(key, value);
        }
    };
    private final IClientViewProxy clientProxy = (name, param) -> actions.add(new Action(name, param));

    /** Opens a page for the parameter (a page id is given when it has none) and registers it in the session. */
    public FormView(FormShowParameter showParameter, IFormView parent) {
        this.showParameter = showParameter;
        this.parent = parent;
        if (showParameter.getPageId() == null) {
            showParameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        if (parent != null && showParameter.getParentPageId() == null) {
            showParameter.setParentPageId(parent.getPageId());
        }
        SessionManager.getCurrent().putView(showParameter.getPageId(), this);
    }

    public void addControl(Control control) {
        controls.put(control.getKey(), control);
    }

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public IPageCache getPageCache() {
        return cache;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) cache;
        }
        if (type == IClientViewProxy.class) {
            return (T) clientProxy;
        }
        // Any other service type gives null here, while the platform's view also serves its other
        // view services.
        return null;
    }

    @Override
    public IFormView getView(String pageId) {
        return SessionManager.getCurrent().getViewNoPlugin(pageId);
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    /**
     * Only the page id is recorded here, while the platform sends that view's pending actions to
     * the client.
     */
    @Override
    public void sendFormAction(IFormView view) {
        sentFormActions.add(view.getPageId());
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        new FormView(parameter, this);
        shownForms.add(parameter);
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        notices.add(new Notice("error", message));
    }

    @Override
    public void showTipNotification(String message) {
        notices.add(new Notice("tip", message));
    }

    /**
     * The duration is ignored here, while the platform shows the tip for that long.
     */
    @Override
    public void showTipNotification(String message, int duration) {
        showTipNotification(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notices.add(new Notice("success", message));
    }

    /**
     * The duration is ignored here too.
     */
    @Override
    public void showSuccessNotification(String message, int duration) {
        showSuccessNotification(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        confirms.add(new Confirm(message, options, null));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirms.add(new Confirm(message, options, listener == null ? null : listener.getCallBackId()));
    }

    @Override
    public void setVisible(Boolean isVisible, String... keys) {
        for (String key : keys) {
            visible.put(key, isVisible);
        }
    }

    /** Redraws the page: its lists reload. */
    @Override
    public void updateView() {
        List<Control> all;
        synchronized (controls) {
            all = new ArrayList<>(controls.values());
        }
        for (Control control : all) {
            if (control instanceof BillList) {
                ((BillList) control).refresh();
            }
        }
    }

    /**
     * Does nothing here, while the platform pushes the control's current state to the client.
     */
    @Override
    public void updateView(String key) {
    }

    /** Closes the page: it leaves the session. */
    public void close() {
        SessionManager.getCurrent().removeView(getPageId());
    }

    public List<String> getMessages() {
        return new ArrayList<>(messages);
    }

    public List<Notice> getNotices() {
        return new ArrayList<>(notices);
    }

    /** Texts of the notifications of one kind ("error", "tip", "success"). */
    public List<String> getNotices(String kind) {
        List<String> texts = new ArrayList<>();
        for (Notice notice : notices) {
            if (notice.kind().equals(kind)) {
                texts.add(notice.text());
            }
        }
        return texts;
    }

    public List<Confirm> getConfirms() {
        return new ArrayList<>(confirms);
    }

    public List<FormShowParameter> getShownForms() {
        return new ArrayList<>(shownForms);
    }

    public List<Action> getActions() {
        return new ArrayList<>(actions);
    }

    public List<String> getSentFormActions() {
        return new ArrayList<>(sentFormActions);
    }

    /** Visibility the plugin set for the key; null when it never set one. */
    public Boolean isVisible(String key) {
        return visible.get(key);
    }

    public Map<String, String> getPageCacheValues() {
        synchronized (pageCache) {
            return new HashMap<>(pageCache);
        }
    }
}
