/*
 * Registers the delete node with the platform by creating its node model and dialog; the node has
 * a dialog and no views.
 */
package com.bratavan.knime.dropbox.delete;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

public class DropboxDeleteNodeFactory extends NodeFactory<DropboxDeleteNodeModel> {

    @Override
    public DropboxDeleteNodeModel createNodeModel() {
        return new DropboxDeleteNodeModel();
    }

    @Override
    protected int getNrNodeViews() {
        return 0;
    }

    @Override
    public NodeView<DropboxDeleteNodeModel> createNodeView(final int viewIndex,
                                                           final DropboxDeleteNodeModel nodeModel) {
        // Not reached in normal use, since the view count reported above is zero.
        throw new UnsupportedOperationException();
    }

    @Override
    protected boolean hasDialog() {
        return true;
    }

    @Override
    protected NodeDialogPane createNodeDialogPane() {
        return new DropboxDeleteNodeDialog();
    }
}
