/*
 * Registers the rename node by creating DropboxRenameNodeModel for execution and
 * DropboxRenameNodeDialog for configuration, and declares no views.
 */
package com.bratavan.knime.dropbox.rename;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "DropboxRename" Node. Renames a Remote File/Folder at Dropbox
 * 
 */
public class DropboxRenameNodeFactory extends NodeFactory<DropboxRenameNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public DropboxRenameNodeModel createNodeModel() {
        return new DropboxRenameNodeModel();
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
    public NodeView<DropboxRenameNodeModel> createNodeView(final int viewIndex, final DropboxRenameNodeModel nodeModel) {
        // getNrNodeViews returns 0, so any view index requested here ends in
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
        return new DropboxRenameNodeDialog();
    }
}
