/*
 * Builds the settings dialog for the node that creates a named folder inside a parent folder. It
 * shows a Dropbox folder chooser for the parent path and a text field for the new folder's name,
 * and each can be overridden by a flow variable under the model's keys. The default pane loads and
 * saves both settings models. On save, the parent path also goes through a shared path check. On
 * load, the chooser is given the connector spec from the first input port.
 */
package com.bratavan.knime.dropbox.createfolder2;

import com.bratavan.knime.dropbox.DialogComponentDbxPath;
import com.bratavan.knime.dropbox.DropboxPicker;
import com.bratavan.knime.dropbox.Utils;
import com.bratavan.knime.dropbox.port.AbstractDropboxConnectorPortObjectSpec;

import org.knime.core.node.FlowVariableModel;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.DefaultNodeSettingsPane;
import org.knime.core.node.defaultnodesettings.DialogComponentString;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.workflow.FlowVariable;

class DropboxCreateFolder2NodeDialog extends DefaultNodeSettingsPane {

    private final SettingsModelString settingsModelPath = DropboxCreateFolder2NodeModel
            .createSettingsModelPath();

    /**
     * Kept as a field because loadAdditionalSettingsFrom must hand it the connector spec after the
     * standard settings have loaded.
     */
    private final DialogComponentDbxPath pathChooser;

    DropboxCreateFolder2NodeDialog() {
        FlowVariableModel fvModel = this.createFlowVariableModel(
                DropboxCreateFolder2NodeModel.CFGKEY_PATH, FlowVariable.Type.STRING);

        this.pathChooser = new DialogComponentDbxPath(this.settingsModelPath,
                "Remote Parent Path", DropboxPicker.NodeType.FOLDER, fvModel);
        this.addDialogComponent(this.pathChooser);

        FlowVariableModel fvNameModel = this.createFlowVariableModel(
                DropboxCreateFolder2NodeModel.CFGKEY_NAME, FlowVariable.Type.STRING);
        // The name model is created here rather than kept in a field. The pane still saves and
        // loads it under the model's name key.
        this.addDialogComponent(new DialogComponentString(
                DropboxCreateFolder2NodeModel.createSettingsModelName(), "New Folder Name", true,
                30, fvNameModel));
    }

    @Override
    public void saveAdditionalSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
        super.saveAdditionalSettingsTo(settings);
        // Only the parent path is checked here; the name is checked for emptiness in the model's
        // configure.
        Utils.validateDropboxPath(this.settingsModelPath.getStringValue());
    }

    @Override
    public void loadAdditionalSettingsFrom(NodeSettingsRO settings, PortObjectSpec[] specs)
            throws NotConfigurableException {
        super.loadAdditionalSettingsFrom(settings, specs);

        // The cast relies on port 0 carrying a connector spec, which matches the model's single
        // connector input port.
        AbstractDropboxConnectorPortObjectSpec spec = ((AbstractDropboxConnectorPortObjectSpec) specs[0]);
        this.pathChooser.loadSettings(spec);
    }
}
