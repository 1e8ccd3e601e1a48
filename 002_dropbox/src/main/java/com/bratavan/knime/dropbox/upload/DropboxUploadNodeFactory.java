/*
 * Registers the Dropbox upload node by creating its model and settings dialog. The node has no
 * views.
 */
package com.bratavan.knime.dropbox.upload;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the Dropbox upload node.
 * Uploads a local file to a folder in Dropbox.
 */
public class DropboxUploadNodeFactory extends NodeFactory<DropboxUploadNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public DropboxUploadNodeModel createNodeModel() {
        return new DropboxUploadNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getNrNodeViews() {
        // No views are offered, so the framework never calls createNodeView.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<DropboxUploadNodeModel> createNodeView(final int viewIndex, final DropboxUploadNodeModel nodeModel) {
        // Not reachable while getNrNodeViews returns 0.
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
        return new DropboxUploadNodeDialog();
    }

}
