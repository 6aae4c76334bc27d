// Stand-in for the host platform: a tree control; keeps its nodes and ticks, fires tick events.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;

public class TreeView extends Control {
    private TreeNode root;
    private final Map<String, TreeNode> checked = new LinkedHashMap<>();
    private final List<TreeNodeCheckListener> listeners = new ArrayList<>();

    public TreeView(String key) {
        super(key);
    }

    public synchronized TreeState getTreeState() {
        List<Map<String, Object>> nodes = new ArrayList<>(checked.size());
        for (TreeNode node : checked.values()) {
            TreeNode shown = find(node.getId());
            TreeNode source = shown != null ? shown : node;
            Map<String, Object> map = new HashMap<>(4);
            map.put("id", source.getId());
            map.put("text", source.getText());
            map.put("parentid", source.getParentid());
            nodes.add(map);
        }
        return new TreeState(nodes);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        listeners.add(listener);
    }

    public synchronized void addNode(TreeNode node) {
        TreeNode parent = root == null ? null : find(node.getParentid());
        if (parent == null) {
            root = node;
        } else {
            parent.getChildren().add(node);
        }
    }

    /** Replaces the node with the same id (the root when it is the root), else adds it. */
    public synchronized void updateNode(TreeNode node) {
        if (root == null || root.getId().equals(node.getId())) {
            root = node;
            return;
        }
        TreeNode old = find(node.getId());
        TreeNode parent = old == null ? find(node.getParentid()) : find(old.getParentid());
        if (parent == null) {
            parent = root;
        }
        List<TreeNode> children = parent.getChildren();
        int i = old == null ? -1 : children.indexOf(old);
        if (i >= 0) {
            if (node.getChildren().isEmpty()) {
                node.addChildren(old.getChildren());
            }
            children.set(i, node);
        } else {
            children.add(node);
        }
    }

    public synchronized void deleteAllNodes() {
        root = null;
        checked.clear();
    }

    public void expand(String nodeId) {
    }

    public synchronized void checkNode(TreeNode node) {
        checked.put(node.getId(), node);
    }

    public synchronized void checkNodes(List<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            checkNode(node);
        }
    }

    public synchronized void uncheckNode(String nodeId) {
        checked.remove(nodeId);
    }

    public synchronized void uncheckNodes(List<String> nodeIds) {
        for (String id : nodeIds) {
            checked.remove(id);
        }
    }

    /** The user ticks exactly these nodes; the tick listeners are told. */
    public void userCheck(List<String> nodeIds) {
        synchronized (this) {
            checked.clear();
            for (String id : nodeIds) {
                TreeNode node = find(id);
                checked.put(id, node != null ? node : new TreeNode(null, id, ""));
            }
        }
        TreeNodeCheckEvent e = new TreeNodeCheckEvent();
        for (TreeNodeCheckListener listener : listeners) {
            listener.treeNodeCheck(e);
        }
    }

    public synchronized List<String> getCheckedIds() {
        return new ArrayList<>(checked.keySet());
    }

    /** Texts of the nodes under the root, in order. */
    public synchronized List<String> getChildTexts() {
        List<String> texts = new ArrayList<>();
        if (root != null) {
            for (TreeNode child : root.getChildren()) {
                texts.add(child.getText());
            }
        }
        return texts;
    }

    private TreeNode find(String id) {
        return root == null || id == null ? null : root.getTreeNode(id);
    }
}
