// Stand-in for the host platform: the tree part of a tree list view.
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;

public interface ITreeListView {
    ITreeModel getTreeModel();
}
