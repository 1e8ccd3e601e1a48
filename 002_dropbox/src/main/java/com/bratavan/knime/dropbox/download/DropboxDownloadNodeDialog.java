/*
 * Builds the download node's dialog with a remote chooser limited to files and a local directory
 * chooser for the destination. Both are bound to settings models from the node model's factory
 * methods and registered with the pane, which saves and loads them. Each has a flow variable model
 * whose name matches the model's config key. Saving fails on an invalid remote path, and loading
 * passes the connector spec to the remote chooser.
 */
package com.bratavan.knime.dropbox.download;

import com.bratavan.knime.dropbox.DialogComponentDbxPath;
import com.bratavan.knime.dropbox.DropboxPicker;
import com.bratavan.knime.dropbox.Utils;
import com.bratavan.knime.dropbox.port.AbstractDropboxConnectorPortObjectSpec;

import javax.swing.JFileChooser;

import org.knime.core.node.FlowVariableModel;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.DefaultNodeSettingsPane;
import org.knime.core.node.defaultnodesettings.DialogComponentFileChooser;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.workflow.FlowVariable;

class DropboxDownloadNodeDialog extends DefaultNodeSettingsPane {

    /**
     * Key under which the directory chooser keeps its list of recently used folders.
     */
    private static final String HISTORY_ID = "com.bratavan.knime.dropbox.download.destinationDirectory";

    private final SettingsModelString settingsModelPath = DropboxDownloadNodeModel.createSettingsModelPath();
    private final DialogComponentDbxPath pathChooser;

    DropboxDownloadNodeDialog() {
        FlowVariableModel fvModelPath = createFlowVariableModel("path", FlowVariable.Type.STRING);
        // FILE restricts the pick to files, since the download casts the remote metadata to file
        // metadata.
        pathChooser = new DialogComponentDbxPath(settingsModelPath,
                                                 "Remote File Path", DropboxPicker.NodeType.FILE, fvModelPath);

        addDialogComponent(pathChooser);

        FlowVariableModel fvModelDestDir = createFlowVariableModel("destinationDirectory", FlowVariable.Type.STRING);
        // Not kept in a field because only the registered component reads and writes this model;
        // the true argument limits the chooser to directories.
        DialogComponentFileChooser fileChooser = new DialogComponentFileChooser(DropboxDownloadNodeModel.createSettingsModelTargetDirectory(),
                                                 HISTORY_ID, JFileChooser.OPEN_DIALOG, true, fvModelDestDir);
        fileChooser.setBorderTitle("Local Target Folder");
        addDialogComponent(fileChooser);
    }

    @Override
    public void saveAdditionalSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
        // The path model is shared with the registered chooser, so the check sees the value the
        // user just entered, and an exception here stops the save.
        super.saveAdditionalSettingsTo(settings);
        // fail during save!
        Utils.validateDropboxPath(settingsModelPath.getStringValue());
    }

    @Override
    public void loadAdditionalSettingsFrom(final NodeSettingsRO settings, final PortObjectSpec[] specs)
            throws NotConfigurableException { // NOSONAR can't change signature
        super.loadAdditionalSettingsFrom(settings, specs);

        // The first input is the connector port, so its spec is cast to the connector spec type
        // and handed to the remote path chooser.
        AbstractDropboxConnectorPortObjectSpec spec = (AbstractDropboxConnectorPortObjectSpec) specs[0];
        pathChooser.loadSettings(spec);
    }

}
