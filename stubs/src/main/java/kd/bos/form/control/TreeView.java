// Stand-in of the host platform: the tree control of a tree list; clicking a node focuses it and
// tells the node click listeners.
package kd.bos.form.control;

import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {

    private final List<TreeNodeClickListener> nodeClickListeners = listeners();
    private TreeNode root;
    private TreeNode focus;

    public TreeView(String key) {
        super(key);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        nodeClickListeners.add(listener);
    }

    public void addNode(TreeNode root) {
        this.root = root;
    }

    public TreeNode getRoot() {
        return root;
    }

    public void focusNode(TreeNode node) {
        this.focus = node;
    }

    public TreeNode getFocusNode() {
        return focus;
    }

    /** The user clicks the node with the id. */
    public void clickNode(String nodeId) {
        focus = root == null ? null : root.getTreeNode(nodeId);
        TreeNodeEvent e = new TreeNodeEvent(this, nodeId);
        nodeClickListeners.forEach(l -> l.treeNodeClick(e));
    }
}
