/*
 * Registers the search node by creating DropboxSearchNodeModel and DropboxSearchNodeDialog, and
 * declares no views.
 */
package com.bratavan.knime.dropbox.search;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "DropboxSearch" Node. Searching Files Dropbox
 * 
 */
public class DropboxSearchNodeFactory extends NodeFactory<DropboxSearchNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public DropboxSearchNodeModel createNodeModel() {
        return new DropboxSearchNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getNrNodeViews() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<DropboxSearchNodeModel> createNodeView(final int viewIndex, final DropboxSearchNodeModel nodeModel) {
        // getNrNodeViews returns 0, so any request for a view ends in
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean hasDialog() {
        // Returning true makes the framework build the pane through createNodeDialogPane.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected NodeDialogPane createNodeDialogPane() {
        return new DropboxSearchNodeDialog();
    }
}
