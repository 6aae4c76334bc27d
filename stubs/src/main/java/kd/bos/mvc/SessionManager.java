// Stand-in for the host platform: the open pages of the current session.
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class SessionManager {
    /**
     * One instance serves the whole process here, while the platform's getCurrent gives the
     * manager of the current session.
     */
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public boolean existView(String pageId) {
        return pageId != null && views.containsKey(pageId);
    }

    public IFormView getViewNoPlugin(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    public FormShowParameter getFormShowParameter(String pageId) {
        IFormView view = getViewNoPlugin(pageId);
        return view == null ? null : view.getFormShowParameter();
    }

    /** Host: a page was opened or closed. */
    public void putView(String pageId, IFormView view) {
        views.put(pageId, view);
    }

    public void removeView(String pageId) {
        if (pageId != null) {
            views.remove(pageId);
        }
    }
}
