package kd.bos.license.formplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.list.ITreeListView;

/**
 * Tree list view of the user license group list: its tree model has a fixed root ("全部")
 * and the bought license groups below it, each shown as "name(used/total)".
 */
public class UserLicenseGroupListView implements ITreeListView {
    private final ITreeModel treeModel = new GroupTreeModel();

    @Override
    public ITreeModel getTreeModel() {
        return treeModel;
    }

    private static class GroupTreeModel implements ITreeModel {
        private TreeNode root;

        @Override
        public TreeNode createRootNode() {
            TreeNode node = new TreeNode("", UserLicenseGroupListPlugin.ROOT_NODE_ID,
                    ResManager.loadKDString("全部", "UserLicenseGroupListView_0", "bos-license-formplugin"), true);
            node.setLongNumber(UserLicenseGroupListPlugin.ROOT_NODE_ID);
            return node;
        }

        @Override
        public TreeNode getRoot() {
            return root;
        }

        @Override
        public void setRoot(TreeNode root) {
            this.root = root;
        }

        @Override
        public void setCurrentNodeId(String nodeId) {
            // The tree control keeps the selection.
        }

        /** Reloads the group nodes when the root is refreshed. */
        @Override
        public void refreshNode(String nodeId) {
            if (root == null || !root.getId().equals(nodeId)) {
                return;
            }
            root.getChildren().clear();
            root.addChildren(new UserLiscenseListModel(null, null).getTreeNodeChildNodes(root.getId(), root.getLongNumber()));
        }
    }
}
