/*
 * Registers the parent-plus-name folder-creation node with the framework by pairing its model with
 * its settings dialog. It creates a fresh model on each call, declares no views and always offers
 * a dialog.
 */
package com.bratavan.knime.dropbox.createfolder2;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

public class DropboxCreateFolder2NodeFactory extends NodeFactory<DropboxCreateFolder2NodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public DropboxCreateFolder2NodeModel createNodeModel() {
        return new DropboxCreateFolder2NodeModel();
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
    public NodeView<DropboxCreateFolder2NodeModel> createNodeView(final int viewIndex,
            final DropboxCreateFolder2NodeModel nodeModel) {
        // Not reached in normal use, because getNrNodeViews reports zero views.
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean hasDialog() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected NodeDialogPane createNodeDialogPane() {
        return new DropboxCreateFolder2NodeDialog();
    }
}
