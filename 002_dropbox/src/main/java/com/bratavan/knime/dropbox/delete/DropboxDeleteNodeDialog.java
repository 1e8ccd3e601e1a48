/*
 * Builds the delete node's settings dialog. It holds one remote-path chooser bound to a settings
 * model from the node model's factory method, so both sides read and write the same "path" key.
 * Saving rejects an invalid path, and loading hands the incoming connector spec to the chooser.
 */
package com.bratavan.knime.dropbox.delete;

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
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.workflow.FlowVariable;

class DropboxDeleteNodeDialog extends DefaultNodeSettingsPane {

    /**
     * Created by the model's factory so the key and default value always match what the node model
     * loads.
     */
    private final SettingsModelString settingsModelPath = DropboxDeleteNodeModel.createSettingsModelPath();
    private final DialogComponentDbxPath pathChooser;

    DropboxDeleteNodeDialog() {
        // The flow variable name must stay equal to the model's path config key, so that a
        // variable can override that setting.
        FlowVariableModel fvModel = createFlowVariableModel("path", FlowVariable.Type.STRING);
        pathChooser = new DialogComponentDbxPath(settingsModelPath,
                "Remote Path", DropboxPicker.NodeType.FILE_OR_FOLDER, fvModel);

        addDialogComponent(pathChooser);
    }

    @Override
    public void saveAdditionalSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
        // Super saves the registered chooser first. The check afterwards reads the same shared
        // model, and any exception it throws stops the settings from being applied.
        super.saveAdditionalSettingsTo(settings);
        // fail on save if path is invalid!
        Utils.validateDropboxPath(settingsModelPath.getStringValue());
    }

    @Override
    public void loadAdditionalSettingsFrom(NodeSettingsRO settings, PortObjectSpec[] specs)
            throws NotConfigurableException { // NOSONAR can't change signature
        super.loadAdditionalSettingsFrom(settings, specs);

        // The first input is the connector port, so its spec is cast to the connector spec type
        // and given to the remote path chooser.
        AbstractDropboxConnectorPortObjectSpec spec = (AbstractDropboxConnectorPortObjectSpec) specs[0];
        pathChooser.loadSettings(spec);
    }

}
