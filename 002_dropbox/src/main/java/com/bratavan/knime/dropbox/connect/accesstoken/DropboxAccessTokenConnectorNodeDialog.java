/*
 * Dialog with a single text field that edits the node's access token under the key the node model
 * reads.
 */
package com.bratavan.knime.dropbox.connect.accesstoken;

import com.bratavan.knime.dropbox.connect.DropboxConnectorNodeModel;

import org.knime.core.node.defaultnodesettings.DefaultNodeSettingsPane;
import org.knime.core.node.defaultnodesettings.DialogComponentString;
import org.knime.core.node.defaultnodesettings.SettingsModelString;

/**
 * <code>NodeDialog</code> for the "Dropbox Access Token Connector" Node.
 * 
 */
class DropboxAccessTokenConnectorNodeDialog extends DefaultNodeSettingsPane {

    DropboxAccessTokenConnectorNodeDialog() {
        super();

        // A separate model instance with the same key; the default settings pane saves and loads
        // it, so the node model sees the value typed here.
        final SettingsModelString accessToken = DropboxConnectorNodeModel.createSettingsModelAccessToken();
        // The true flag makes the field refuse an empty string, and 30 sets its width in columns.
        addDialogComponent(new DialogComponentString(accessToken, "Access Token", true, 30));
    }
}
