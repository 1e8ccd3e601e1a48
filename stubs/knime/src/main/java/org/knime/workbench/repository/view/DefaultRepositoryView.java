package org.knime.workbench.repository.view;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.part.ViewPart;
import org.knime.core.node.extension.NodeSpecCollectionProvider;
import org.knime.workbench.repository.model.Category;
import org.knime.workbench.repository.model.NodeTemplate;

/**
 * Stand-in for KNIME's node repository view: the nodes of the node repository in a tree of their category paths,
 * a category named as org.knime.workbench.repository.categories declares it (else by its level id). Selecting
 * entries tells the page their NodeTemplate or Category.
 */
public class DefaultRepositoryView extends ViewPart {

    private Tree tree;

    @Override
    public void createPartControl(final Composite parent) {
        // Only a bare tree is built here, while KNIME's node repository view also has a search
        // field that filters the nodes.
        tree = new Tree(parent, SWT.BORDER | SWT.MULTI);
        final Map<String, String> names = new HashMap<>();
        for (final IConfigurationElement element : Platform.getExtensionRegistry()
            .getConfigurationElementsFor("org.knime.workbench.repository.categories")) {
            // Only the path, level-id and name attributes are read; KNIME also orders categories
            // by their "after" attribute, which this stub ignores.
            names.put((element.getAttribute("path") + "/").replaceAll("/+$", "/") + element.getAttribute("level-id"),
                element.getAttribute("name"));
        }
        final Map<String, TreeItem> categories = new HashMap<>();
        NodeSpecCollectionProvider.getInstance().getActiveNodes().forEach((factory, spec) -> {
            TreeItem item = null;
            String path = "";
            for (final String level : spec.metadata().categoryPath().split("/")) {
                if (!level.isEmpty()) {
                    final TreeItem above = item;
                    final Category category = new Category(level, names.getOrDefault(path + "/" + level, level),
                        above == null ? new Category("/", "Node Repository", null) : (Category)above.getData());
                    path += "/" + level;
                    item = categories.computeIfAbsent(path, p -> entry(above, category.getName(), category));
                }
            }
            entry(item, spec.metadata().nodeName(), new NodeTemplate(factory, spec.metadata().nodeName()));
        });
        tree.addListener(SWT.Selection, e -> ((WorkbenchWindow)getViewSite().getPage()).fireSelection(this,
            new StructuredSelection(Arrays.stream(tree.getSelection()).map(TreeItem::getData).toArray())));
    }

    private TreeItem entry(final TreeItem parent, final String text, final Object data) {
        final TreeItem item = parent == null ? new TreeItem(tree, SWT.NONE) : new TreeItem(parent, SWT.NONE);
        item.setText(text);
        item.setData(data);
        return item;
    }

    @Override
    public void setFocus() {
        tree.setFocus();
    }
}
