/*
 * Registers the folder-target copy/move node with the framework. It creates a new
 * DropboxCopyMove2NodeModel on each call, declares no views, and supplies
 * DropboxCopyMove2NodeDialog as the dialog.
 */
package com.bratavan.knime.dropbox.copymove2;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

public class DropboxCopyMove2NodeFactory extends NodeFactory<DropboxCopyMove2NodeModel> {

	@Override
	public DropboxCopyMove2NodeModel createNodeModel() {
		return new DropboxCopyMove2NodeModel();
	}

	@Override
	protected int getNrNodeViews() {
		return 0;
	}

	@Override
	public NodeView<DropboxCopyMove2NodeModel> createNodeView(int viewIndex, DropboxCopyMove2NodeModel nodeModel) {
		// getNrNodeViews reports zero views, so no view index is valid and every call throws.
		throw new UnsupportedOperationException();
	}

	@Override
	protected boolean hasDialog() {
		return true;
	}

	@Override
	protected NodeDialogPane createNodeDialogPane() {
		return new DropboxCopyMove2NodeDialog();
	}

}
