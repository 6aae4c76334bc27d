// Stand-in for the host platform: lets a plugin plug in its own tree list view.
package kd.bos.list.events;

import kd.bos.list.ITreeListView;

public class CreateTreeListViewEvent {
    private ITreeListView view;

    public ITreeListView getView() {
        return view;
    }

    public void setView(ITreeListView view) {
        this.view = view;
    }
}
