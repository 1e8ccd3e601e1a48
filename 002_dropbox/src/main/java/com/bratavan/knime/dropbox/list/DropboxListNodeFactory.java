/*
 * Registers the folder-listing node with the KNIME framework by creating its model and its
 * settings dialog; the node has no views.
 */
package com.bratavan.knime.dropbox.list;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "DropboxList" Node.
 *
 */
public class DropboxListNodeFactory extends NodeFactory<DropboxListNodeModel> {

    @Override
    public DropboxListNodeModel createNodeModel() {
        return new DropboxListNodeModel();
    }

    @Override
    protected int getNrNodeViews() {
        // With zero views declared, the framework has no view index to request, so createNodeView
        // below is not expected to run.
        return 0;
    }

    @Override
    public NodeView<DropboxListNodeModel> createNodeView(final int viewIndex, final DropboxListNodeModel nodeModel) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected boolean hasDialog() {
        return true;
    }

    @Override
    protected NodeDialogPane createNodeDialogPane() {
        return new DropboxListNodeDialog();
    }

}
