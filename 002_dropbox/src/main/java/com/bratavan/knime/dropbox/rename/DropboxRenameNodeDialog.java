/*
 * Builds the configuration pane for the rename node: a Dropbox path chooser and a new-name text
 * field, each bound to settings models made by DropboxRenameNodeModel's factory methods, so the
 * dialog and the model read and write the same keys. When the pane loads, the connector spec from
 * the first input port is handed to the path chooser. When it saves, the chosen path goes through
 * Utils.validateDropboxPathNotRoot after the standard components are saved.
 */
package com.bratavan.knime.dropbox.rename;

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

/**
 * <code>NodeDialog</code> for the "DropboxRename" Node.
 * Renames a Remote File/Folder at Dropbox
 * <p>
 */
class DropboxRenameNodeDialog extends DefaultNodeSettingsPane {

    /** Path at Dropbox of the File/Folder to rename. */
    private final SettingsModelString settingsModelPath = DropboxRenameNodeModel.createSettingsModelPath();
    /** New name. */
    private final SettingsModelString settingsModelNewName = DropboxRenameNodeModel.createSettingsModelNewName();
    
    /**
     * Kept as a field, unlike the name component, because loadAdditionalSettingsFrom must give it
     * the connector spec each time the dialog loads.
     */
    private final DialogComponentDbxPath pathChooser;

    /**
     * New pane for configuring the node dialog.
     */
    DropboxRenameNodeDialog() {
        
        // The key "path" equals DropboxRenameNodeModel.CFGKEY_PATH, so a string flow variable sets
        // the same setting the chooser edits.
        FlowVariableModel fvPathModel = createFlowVariableModel("path", FlowVariable.Type.STRING);
        pathChooser = new DialogComponentDbxPath(settingsModelPath, //
        	"File/Folder Path", //
        	DropboxPicker.NodeType.FILE_OR_FOLDER, fvPathModel);
        addDialogComponent(pathChooser);
        
        // The key "newName" equals CFGKEY_NEW_NAME; an empty or null name is rejected by the
        // model's configure, not by this field.
        FlowVariableModel fvNewNameModel = createFlowVariableModel("newName", FlowVariable.Type.STRING);
        addDialogComponent(new DialogComponentString(settingsModelNewName, "New Name", true, 30, fvNewNameModel));
    }
    
    @Override
    public void saveAdditionalSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
    	// The standard components are saved first; any exception from the root check then
    	// propagates out of this method.
    	super.saveAdditionalSettingsTo(settings);
    	// check if path is root
    	Utils.validateDropboxPathNotRoot(settingsModelPath.getStringValue());
    }
    
    @Override
    public void loadAdditionalSettingsFrom(NodeSettingsRO settings, PortObjectSpec[] specs) throws NotConfigurableException {
    	super.loadAdditionalSettingsFrom(settings, specs);
    	// The cast relies on the first input port carrying a Dropbox connector spec, as the
    	// model's constructor declares.
    	AbstractDropboxConnectorPortObjectSpec spec = (AbstractDropboxConnectorPortObjectSpec) specs[0];
    	this.pathChooser.loadSettings(spec);
    }
}
