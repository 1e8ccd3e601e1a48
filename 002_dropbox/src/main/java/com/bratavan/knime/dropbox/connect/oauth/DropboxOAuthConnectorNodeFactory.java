/*
 * Factory for the OAuth variant, pairing the shared connector node model with the browser
 * authorization dialog; it offers no views.
 */
package com.bratavan.knime.dropbox.connect.oauth;

import com.bratavan.knime.dropbox.connect.DropboxConnectorNodeModel;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "Dropbox OAuth Connector" Node.
 * 
 */
@Deprecated
public class DropboxOAuthConnectorNodeFactory extends NodeFactory<DropboxConnectorNodeModel> {

    @Override
    public DropboxConnectorNodeModel createNodeModel() {
        // Same model as the access-token variant, so both read the token from the same setting
        // key.
        return new DropboxConnectorNodeModel();
    }

    @Override
    protected int getNrNodeViews() {
        // With zero views reported, createNodeView has no valid index.
        return 0;
    }

    @Override
    public NodeView<DropboxConnectorNodeModel> createNodeView(final int viewIndex, final DropboxConnectorNodeModel nodeModel) {
        // Throws for any index, since no view exists.
        throw new UnsupportedOperationException();
    }

    @Override
    protected boolean hasDialog() {
        return true;
    }

    @Override
    protected NodeDialogPane createNodeDialogPane() {
        // Each call makes a new dialog, but all of them share the static server and the
        // authorizing-dialog field.
        return new DropboxOAuthConnectorNodeDialog();
    }
}
