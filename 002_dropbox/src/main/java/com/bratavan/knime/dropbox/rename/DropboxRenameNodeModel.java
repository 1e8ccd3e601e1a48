/*
 * Renames a Dropbox file or folder by moving it to a path in the same parent folder under the new
 * name, then emits the moved entry's metadata as a one-row table. The path and new name are held
 * in two settings models whose factory methods the dialog also calls, so both sides share the keys
 * "path" and "newName". configure checks both settings and publishes MetadataMapper.DEFAULT's spec
 * plus the unchanged connector spec. execute takes the client from the input connector, performs
 * the move, and returns the table together with the same connector object.
 */
package com.bratavan.knime.dropbox.rename;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.RelocationResult;
import com.bratavan.knime.dropbox.MetadataMapper;
import com.bratavan.knime.dropbox.Utils;
import com.bratavan.knime.dropbox.port.DropboxConnectorPortObject;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;

/**
 * This is the model implementation of DropboxRename. Renames a Remote File/Folder at Dropbox
 * 
 */
class DropboxRenameNodeModel extends NodeModel {
    
    /**
     * Fixed to the default column set; unlike the search node, there is no setting that switches
     * mappers.
     */
    private static final MetadataMapper MAPPER = MetadataMapper.DEFAULT;

    static final String CFGKEY_PATH = "path";
    static final String CFGKEY_NEW_NAME = "newName";
   
    /**
     * Create Settings Model for the Dropbox path
     */
    static SettingsModelString createSettingsModelPath() {
        return new SettingsModelString(CFGKEY_PATH, "");
    }
    
    /**
     * Create Settings Model for the new name
     */
    static SettingsModelString createSettingsModelNewName() {
        // Defaults to null, so an unconfigured node fails configure with the "Please enter the new
        // name." message.
        return new SettingsModelString(CFGKEY_NEW_NAME, null);
    }

    
    /** Path at Dropbox of the File/Folder to rename. */
    private final SettingsModelString settingsModelPath = createSettingsModelPath();
    /** New Name of File*/
    private final SettingsModelString settingsModelNewName = createSettingsModelNewName();


    /**
     * Constructor for the node model.
     */
    protected DropboxRenameNodeModel() {
        // One connector input; the outputs are the metadata table at index 0 and the
        // passed-through connector at index 1, matching the arrays built in configure and execute.
        super(new PortType[] {DropboxConnectorPortObject.TYPE}, //
        		new PortType[] {BufferedDataTable.TYPE, DropboxConnectorPortObject.TYPE});
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PortObject[] execute(final PortObject[] inObjects, final ExecutionContext exec) throws Exception {
		final DropboxConnectorPortObject connector = (DropboxConnectorPortObject)inObjects[0];
		DbxClientV2 client = connector.getSpec().getClient();

		// construct the path of the renamed file/folder
		Pattern regex = Pattern.compile("\\/[^\\/]*$");
		// The regex strips the last slash and everything after it, leaving the parent folder:
		// "/a/b/c.txt" becomes "/a/b", so with new name "d.txt" the target is "/a/b/d.txt"; a
		// top-level "/c.txt" leaves an empty parent and the target "/d.txt".
		Matcher matcher = regex.matcher(this.settingsModelPath.getStringValue());
		String parentPath = matcher.replaceAll("");
		String fullTargetPath = parentPath + "/" + this.settingsModelNewName.getStringValue();
				
		// rename by moving to the new path
		RelocationResult result = client.files().moveV2(this.settingsModelPath.getStringValue(), fullTargetPath);
		// The move happens server-side through moveV2; the returned metadata describes the entry
		// at its new path, and any API exception propagates out of execute.
		Metadata metadata = result.getMetadata();

		// return metadata table
		BufferedDataContainer container = exec.createDataContainer(MAPPER.getSpec());
        // Exactly one row, keyed from index 0, because exactly one entry is renamed.
        container.addRowToTable(new DefaultRow(RowKey.createRowKey(0L), MAPPER.map(metadata)));
	        
		// The container must be closed before getTable can return the finished table.
		container.close();
		BufferedDataTable outTable = container.getTable();
		return new PortObject[] {outTable, connector};
	}

    /**
     * {@inheritDoc}
     */
    @Override
    protected PortObjectSpec[] configure(final PortObjectSpec[] inSpecs) throws InvalidSettingsException {
    	// check if path is root
    	Utils.validateDropboxPathNotRoot(this.settingsModelPath.getStringValue());
        //check if new name is not empty
    	String newName = this.settingsModelNewName.getStringValue();
    	// Null is the default from createSettingsModelNewName, so both null and the empty string
    	// are rejected.
    	if (newName == null || newName.isEmpty()) {
    		throw new InvalidSettingsException("Please enter the new name.");
    	}

        // The table spec comes from the mapper without contacting Dropbox, and the input connector
        // spec is passed on unchanged.
        return new PortObjectSpec[] {MAPPER.getSpec(), inSpecs[0]};
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File nodeInternDir, final ExecutionMonitor exec)
            throws IOException, CanceledExecutionException {
    }
    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveInternals(final File nodeInternDir, final ExecutionMonitor exec)
            throws IOException, CanceledExecutionException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        // Both models are saved, validated and loaded in the same order with the same keys, so any
        // new setting must be added to all three methods.
        this.settingsModelPath.saveSettingsTo(settings);
        this.settingsModelNewName.saveSettingsTo(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        this.settingsModelPath.validateSettings(settings);
        this.settingsModelNewName.validateSettings(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        this.settingsModelPath.loadSettingsFrom(settings);
        this.settingsModelNewName.loadSettingsFrom(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset() {
    }
}
