// Stand-in for the host platform: the model behind a list's left tree.
package kd.bos.entity.datamodel;

import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {
    TreeNode createRootNode();

    TreeNode getRoot();

    void setRoot(TreeNode root);

    void setCurrentNodeId(String nodeId);

    void refreshNode(String nodeId);
}
