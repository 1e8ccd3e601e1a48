/*
 * Builds the Dropbox OAuth connector node for KNIME: it creates the model, reports no views and
 * supplies the OAuth dialog for configuration.
 */
package com.bratavan.knime.dropbox.connect.oauth2;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "DropboxOAuthConnector2" Node.
 *
 */
public class DropboxOAuthConnector2NodeFactory extends
		NodeFactory<DropboxOAuthConnector2NodeModel> {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DropboxOAuthConnector2NodeModel createNodeModel() {
		return new DropboxOAuthConnector2NodeModel();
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
	public NodeView<DropboxOAuthConnector2NodeModel> createNodeView(final int viewIndex,
			final DropboxOAuthConnector2NodeModel nodeModel) {
		// Always throws, since getNrNodeViews reports zero views and no index is valid.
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
		return new DropboxOAuthConnector2NodeDialog();
	}

}
