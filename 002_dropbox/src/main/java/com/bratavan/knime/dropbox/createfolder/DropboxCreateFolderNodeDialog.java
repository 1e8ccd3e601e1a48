/*
 * Builds the settings dialog for the single-path folder-creation node. It holds one text field
 * bound to a string settings model under the model's path key, and a flow variable can override
 * that field. When the dialog saves, it also passes the entered path to a shared path check.
 */
package com.bratavan.knime.dropbox.createfolder;

import com.bratavan.knime.dropbox.Utils;

import org.knime.core.node.FlowVariableModel;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.defaultnodesettings.DefaultNodeSettingsPane;
import org.knime.core.node.defaultnodesettings.DialogComponentString;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.workflow.FlowVariable;

@Deprecated
class DropboxCreateFolderNodeDialog extends DefaultNodeSettingsPane {

    private final SettingsModelString settingsModelPath = DropboxCreateFolderNodeModel
            .createSettingsModelPath();

    DropboxCreateFolderNodeDialog() {
        FlowVariableModel fvModel = this.createFlowVariableModel(
                DropboxCreateFolderNodeModel.CFGKEY_PATH, FlowVariable.Type.STRING);

        this.addDialogComponent(new DialogComponentString(this.settingsModelPath,
                "Remote path", true, 30, fvModel));
    }

    @Override
    public void saveAdditionalSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
        super.saveAdditionalSettingsTo(settings);
        // Runs after the superclass has written the field's value. Any exception the check throws
        // propagates out of the save, so the settings are not applied.
        Utils.validateDropboxPath(this.settingsModelPath.getStringValue());
    }
}
