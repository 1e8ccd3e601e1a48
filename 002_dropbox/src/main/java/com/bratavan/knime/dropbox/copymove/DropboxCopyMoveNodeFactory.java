/*
 * Registers the deprecated copy/move node with the framework. It creates a new
 * DropboxCopyMoveNodeModel on each call, declares no views, and supplies DropboxCopyMoveNodeDialog
 * as the dialog.
 */
package com.bratavan.knime.dropbox.copymove;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

@Deprecated
public class DropboxCopyMoveNodeFactory extends NodeFactory<DropboxCopyMoveNodeModel> {

	@Override
	public DropboxCopyMoveNodeModel createNodeModel() {
		return new DropboxCopyMoveNodeModel();
	}

	@Override
	protected int getNrNodeViews() {
		return 0;
	}

	@Override
	public NodeView<DropboxCopyMoveNodeModel> createNodeView(int viewIndex, DropboxCopyMoveNodeModel nodeModel) {
		// getNrNodeViews reports zero views, so no view index is valid and every call throws.
		throw new UnsupportedOperationException();
	}

	@Override
	protected boolean hasDialog() {
		return true;
	}

	@Override
	protected NodeDialogPane createNodeDialogPane() {
		return new DropboxCopyMoveNodeDialog();
	}

}
