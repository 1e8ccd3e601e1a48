/*
 * Registers the download node with the platform by creating its model and dialog; the node
 * declares a dialog and no views.
 */
package com.bratavan.knime.dropbox.download;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

public class DropboxDownloadNodeFactory extends NodeFactory<DropboxDownloadNodeModel> {

    @Override
    public DropboxDownloadNodeModel createNodeModel() {
        return new DropboxDownloadNodeModel();
    }

    @Override
    protected int getNrNodeViews() {
        return 0;
    }

    @Override
    public NodeView<DropboxDownloadNodeModel> createNodeView(final int viewIndex,
                                                             final DropboxDownloadNodeModel nodeModel) {
        // Only called for a view index, and the node reports zero views.
        throw new UnsupportedOperationException();
    }

    @Override
    protected boolean hasDialog() {
        return true;
    }

    @Override
    protected NodeDialogPane createNodeDialogPane() {
        return new DropboxDownloadNodeDialog();
    }
}
