// Stand-in for the host platform: a tab container; records the tab made active.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Tab extends Control {
    private String activeTabId;

    public Tab(String key) {
        super(key);
    }

    public void activeTab(String tabId) {
        this.activeTabId = tabId;
    }

    public String getActiveTabId() {
        return activeTabId;
    }
}
