/*
 * Provides the settings dialog for the folder-listing node, with a Dropbox path chooser and a
 * checkbox that switches between the default and the full set of metadata columns. Both widgets
 * use settings models made by the node model's factory methods, so their keys match the ones the
 * model reads. When the dialog opens, the connector spec from the first input port is passed to
 * the path chooser. On save, the chosen path is checked after the base class has written the
 * settings.
 */
package com.bratavan.knime.dropbox.list;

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
import org.knime.core.node.defaultnodesettings.DialogComponentBoolean;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.workflow.FlowVariable;

class DropboxListNodeDialog extends DefaultNodeSettingsPane {

    /**
     * Kept as a field, unlike the checkbox's model, because the save hook below reads its current
     * value for validation.
     */
    private final SettingsModelString settingsModelPath = DropboxListNodeModel.createSettingsModelPath();

    private final DialogComponentDbxPath pathChooser;

    DropboxListNodeDialog() {
        // Keyed "path" to match the model's path key, so a string flow variable can override the
        // remote path.
        final FlowVariableModel fvModel = createFlowVariableModel("path", FlowVariable.Type.STRING);
        pathChooser = new DialogComponentDbxPath(
                this.settingsModelPath, "Remote Path", DropboxPicker.NodeType.FOLDER, fvModel);
        this.addDialogComponent(pathChooser);

        this.addDialogComponent(new DialogComponentBoolean(
                DropboxListNodeModel.createSettingsModelAllProperties(), "Return All Properties"));
    }

    @Override
    public void saveAdditionalSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
        super.saveAdditionalSettingsTo(settings);
        // Runs after the settings are written; any InvalidSettingsException from the path check
        // propagates out of this save.
        Utils.validateDropboxPath(settingsModelPath.getStringValue());
    }

    @Override
    public void loadAdditionalSettingsFrom(final NodeSettingsRO settings, final PortObjectSpec[] specs)
            throws NotConfigurableException {
        super.loadAdditionalSettingsFrom(settings, specs);
        // Assumes the first input port carries a Dropbox connector spec; the cast fails on any
        // other spec type.
        final AbstractDropboxConnectorPortObjectSpec spec = (AbstractDropboxConnectorPortObjectSpec) specs[0];
        pathChooser.loadSettings(spec);
    }

}
