/*
 * Registers the single-path folder-creation node with the framework by pairing its model with its
 * settings dialog. It creates a fresh model on each call, declares no views and always offers a
 * dialog.
 */
package com.bratavan.knime.dropbox.createfolder;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "DropboxCreateFolder" Node.
 * 
 */
@Deprecated
public class DropboxCreateFolderNodeFactory extends NodeFactory<DropboxCreateFolderNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public DropboxCreateFolderNodeModel createNodeModel() {
        return new DropboxCreateFolderNodeModel();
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
    public NodeView<DropboxCreateFolderNodeModel> createNodeView(final int viewIndex,
            final DropboxCreateFolderNodeModel nodeModel) {
        // Not reached in normal use, because getNrNodeViews reports zero views and so no view
        // index is valid.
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
        return new DropboxCreateFolderNodeDialog();
    }
}
