/*
 * Builds the search node's pane: a folder chooser for the search scope, a query field, and a
 * checkbox that chooses whether results carry all metadata properties, each bound to settings
 * models created by DropboxSearchNodeModel. When the pane loads, the first input's connector spec
 * is handed to the folder chooser. On save, the path is passed to Utils.validateDropboxPath.
 */
package com.bratavan.knime.dropbox.search;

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
import org.knime.core.node.defaultnodesettings.DialogComponentString;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.workflow.FlowVariable;

/**
 * <code>NodeDialog</code> for the "DropboxSearch" Node.
 * Searching Files Dropbox
 * <p>
 */
class DropboxSearchNodeDialog extends DefaultNodeSettingsPane {

    /** Settings Model  Path */
    private final SettingsModelString settingsModelPath = DropboxSearchNodeModel.createSettingsModelPath();

	/**
	 * Held as a field so the query component uses this model; the checkbox's model, by contrast,
	 * is created inline in the constructor.
	 */
	private final SettingsModelString settingsModelQuery = DropboxSearchNodeModel.createSettingsModelQuery();
	
	/**
	 * A field because loadAdditionalSettingsFrom must give it the connector spec each time the
	 * dialog loads.
	 */
	private final DialogComponentDbxPath remotePathChooser;

    /**
     * New pane for configuring the node dialog.
     */
    DropboxSearchNodeDialog() {
    	// search path
        FlowVariableModel fvModelPath = createFlowVariableModel("path", FlowVariable.Type.STRING);
        // Passes NodeType.FOLDER, unlike the rename dialog's FILE_OR_FOLDER; the model uses this
        // value as the search path option.
        this.remotePathChooser = new DialogComponentDbxPath(settingsModelPath, //
        	"Remote Search Path", DropboxPicker.NodeType.FOLDER, fvModelPath);
        addDialogComponent(remotePathChooser);
        
    	// search query
    	FlowVariableModel fvModelQuery = createFlowVariableModel("query", FlowVariable.Type.STRING);
    	// The key "query" equals CFGKEY_QUERY, so a flow variable can set the query; an empty
    	// query is rejected by the model's configure.
    	DialogComponentString queryComponent = new DialogComponentString(settingsModelQuery, "Query", true, 30, fvModelQuery);
        addDialogComponent(queryComponent);
        // all properties 
      	DialogComponentBoolean propertiesComponent = new DialogComponentBoolean(DropboxSearchNodeModel.createSettingsModelAllProperties(), "Return All Properties");
      	// Its key "allProperties" is the flag getMapper reads to choose between MetadataMapper.ALL
      	// and MetadataMapper.DEFAULT.
      	addDialogComponent(propertiesComponent);
    }
    
    @Override
    public void saveAdditionalSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
    	super.saveAdditionalSettingsTo(settings);
    	// Only the path is checked here, and with validateDropboxPath rather than the rename
    	// dialog's root check.
    	Utils.validateDropboxPath(settingsModelPath.getStringValue());
    }
    
    @Override
    public void loadAdditionalSettingsFrom(NodeSettingsRO settings, PortObjectSpec[] specs) throws NotConfigurableException {
    	super.loadAdditionalSettingsFrom(settings, specs);
    	// Relies on the first port holding a Dropbox connector spec, matching the model's declared
    	// input type.
    	AbstractDropboxConnectorPortObjectSpec spec = (AbstractDropboxConnectorPortObjectSpec) specs[0];
    	this.remotePathChooser.loadSettings(spec);
    }
}
