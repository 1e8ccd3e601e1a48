/*
 * Factory pairing the shared connector node model with the text-field access token dialog; it
 * offers no views.
 */
package com.bratavan.knime.dropbox.connect.accesstoken;

import com.bratavan.knime.dropbox.connect.DropboxConnectorNodeModel;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "Dropbox Access Token Connector" Node.
 * 
 */
public class DropboxAccessTokenConnectorNodeFactory extends NodeFactory<DropboxConnectorNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public DropboxConnectorNodeModel createNodeModel() {
        // Each node instance gets its own model, so the token is held per node.
        return new DropboxConnectorNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getNrNodeViews() {
        // With zero views reported, the framework has no index to pass to createNodeView.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<DropboxConnectorNodeModel> createNodeView(final int viewIndex, final DropboxConnectorNodeModel nodeModel) {
        // Throws for any index, since no view exists.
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
        // A fresh dialog is created whenever the framework asks for one.
        return new DropboxAccessTokenConnectorNodeDialog();
    }
}
