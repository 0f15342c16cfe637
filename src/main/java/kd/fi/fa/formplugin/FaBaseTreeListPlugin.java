/*
 * Base of the base data lists with a tree of orgs on the left: the tree holds every org under one
 * root, and the list shows the records created by the orgs under the focused node.
 */
package kd.fi.fa.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Subclasses name the entity. The plugin listens to its own tree's clicks, keeps the focused node
 * id in the page cache, and turns that id into a created-by-org filter on the list's queries.
 */
public abstract class FaBaseTreeListPlugin extends AbstractListPlugin implements TreeNodeClickListener {

    private static final String TREE = "treeview";
    private static final String ROOT = "0";
    private static final String ORG_FIELD = "createorg";
    /**
     * Page cache key that carries the focused node id from the tree click to the setFilter of the
     * refresh that follows.
     */
    private static final String CACHE_NODE = "focusnode";

    /** The base data entity the list shows. */
    public abstract String getBaseName();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.<TreeView>getControl(TREE).addTreeNodeClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The root gets the id "0" and no parent, and each org is added as its direct child, so
        // the tree is two levels deep whatever the org hierarchy.
        TreeNode root = new TreeNode("", ROOT, "全部组织");
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,name", null)) {
            root.addChild(new TreeNode(ROOT, org.getString("id"), org.getString("name")));
        }
        TreeView tree = getControl(TREE);
        tree.addNode(root);
        tree.focusNode(root);
        // Starting on the root means the first query filters by all orgs in the tree.
        getPageCache().put(CACHE_NODE, ROOT);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        // Refreshing makes the list query again, which runs setFilter with the node id just
        // cached.
        getPageCache().put(CACHE_NODE, String.valueOf(e.getNodeId()));
        ((IListView) getView()).refresh();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        TreeNode node = this.<TreeView>getControl(TREE).getRoot();
        // The cached id is looked up in the tree. With no tree, no cached id or an id the tree
        // lacks, the list stays unfiltered.
        node = node == null ? null : node.getTreeNode(getPageCache().get(CACHE_NODE));
        // Entities without a createorg property are not filtered at all, since the filter would
        // name a field they lack.
        if (node == null || EntityMetadataCache.getDataEntityType(getBaseName()).getProperty(ORG_FIELD) == null) {
            return;
        }
        List<Long> orgIds = new ArrayList<>();
        collectOrgIds(node, orgIds);
        e.getQFilters().add(new QFilter(ORG_FIELD, "in", orgIds));
    }

    private static void collectOrgIds(TreeNode node, List<Long> orgIds) {
        // The root's "0" is not an org and is left out, while every other node id must parse as a
        // long. Focusing the root collects every org id, and focusing an org collects only its own
        // id, because org nodes have no children here.
        if (!ROOT.equals(node.getId())) {
            orgIds.add(Long.valueOf(node.getId()));
        }
        node.getChildren().forEach(child -> collectOrgIds(child, orgIds));
    }
}
