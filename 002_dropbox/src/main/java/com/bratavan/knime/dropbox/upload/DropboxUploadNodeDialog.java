/*
 * Defines the settings dialog for the Dropbox upload node. The General tab binds a local file
 * chooser and a Dropbox folder picker to the same setting keys the node model uses, and both
 * accept a string flow variable. The Advanced tab holds the chunk size and the all-properties
 * flag. The folder picker needs the connector spec from the input port when settings load, and its
 * path is checked every time settings are saved.
 */
package com.bratavan.knime.dropbox.upload;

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
import org.knime.core.node.defaultnodesettings.DialogComponentBoolean;
import org.knime.core.node.defaultnodesettings.DialogComponentFileChooser;
import org.knime.core.node.defaultnodesettings.DialogComponentNumber;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.workflow.FlowVariable;

/**
 * The remote path model is kept as a field, unlike the other models, because
 * saveAdditionalSettingsTo reads it back for validation.
 */
class DropboxUploadNodeDialog extends DefaultNodeSettingsPane {

    private static final String HISTORY_ID = "com.bratavan.knime.dropbox.upload.localFile";

    /**
     * Created by the model's factory method, so the key and default match what the node model
     * loads.
     */
    private final SettingsModelString settingsModelRemoteDirectoryPath = DropboxUploadNodeModel.createSettingsModelRemoteDirectoryPath();

    private final DialogComponentDbxPath targetPathChooser;

    DropboxUploadNodeDialog() {
        setDefaultTabTitle("General");
        FlowVariableModel fvModelLocalFile = createFlowVariableModel(DropboxUploadNodeModel.CFGKEY_LOCAL_FILE,
                FlowVariable.Type.STRING);
        DialogComponentFileChooser fileChooser = new DialogComponentFileChooser(DropboxUploadNodeModel.createSettingsModelLocalFile(),
                HISTORY_ID, JFileChooser.OPEN_DIALOG, false, fvModelLocalFile, new String[0]);
        fileChooser.setBorderTitle("Local Source File");
        addDialogComponent(fileChooser);

        FlowVariableModel fvModelPath = createFlowVariableModel(DropboxUploadNodeModel.CFGKEY_PATH,
                FlowVariable.Type.STRING);
        targetPathChooser = new DialogComponentDbxPath(settingsModelRemoteDirectoryPath,
                "Remote Target Folder",
                DropboxPicker.NodeType.FOLDER,
                fvModelPath);
        addDialogComponent(targetPathChooser);

        createNewTab("Advanced");
        // The step of 512 matches the model's minimum chunk size. The model keeps the value in
        // kilobytes.
        addDialogComponent(new DialogComponentNumber(DropboxUploadNodeModel.createSettingsModelChunkSize(), "Chunk Size (kB)", 512));
        addDialogComponent(new DialogComponentBoolean(DropboxUploadNodeModel.createSettingsModelAllProperties(), "Return All Properties"));
    }

    @Override
    public void saveAdditionalSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
        // Runs after the components have written their values, so the check sees the path the user
        // just entered. An InvalidSettingsException from it aborts the save.
        super.saveAdditionalSettingsTo(settings);
        Utils.validateDropboxPath(settingsModelRemoteDirectoryPath.getStringValue());
    }

    @Override
    public void loadAdditionalSettingsFrom(final NodeSettingsRO settings, final PortObjectSpec[] specs)
            throws NotConfigurableException {
        super.loadAdditionalSettingsFrom(settings, specs);
        // Input port 0 of the node model carries the Dropbox connector, so its spec is cast to the
        // connector spec type.
        AbstractDropboxConnectorPortObjectSpec spec = (AbstractDropboxConnectorPortObjectSpec) specs[0];
        // Passes the connector spec to the folder picker.
        targetPathChooser.loadSettings(spec);
    }
}
