/*
 * Creates one folder in Dropbox at a path taken directly from the node settings, using the client
 * carried by the incoming connector port. Execute makes a single create call, turns the returned
 * metadata into a one-row table through a shared mapper, and forwards the connector unchanged on
 * the second output so further Dropbox nodes can follow. Configure advertises the mapper's table
 * spec and the input spec without contacting Dropbox.
 */
package com.bratavan.knime.dropbox.createfolder;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CreateFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.bratavan.knime.dropbox.MetadataMapper;
import com.bratavan.knime.dropbox.port.DropboxConnectorPortObject;

import java.io.File;
import java.io.IOException;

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
 * This is the model implementation of DropboxCreateFolder.
 *
 */
@Deprecated
class DropboxCreateFolderNodeModel extends NodeModel {

    /**
     * The same mapper supplies the output table spec in configure and builds the row in execute,
     * so the columns and values stay aligned.
     */
    private static final MetadataMapper MAPPER = MetadataMapper.DEFAULT;

    /**
     * Settings key shared with the dialog, whose flow variable model binds to the same key.
     */
    static final String CFGKEY_PATH = "path";

    /**
     * Both the model and the dialog use this factory, so they read and write an identically keyed
     * setting. The default is an empty path.
     */
    static SettingsModelString createSettingsModelPath() {
        return new SettingsModelString(CFGKEY_PATH, "");
    }

    private final SettingsModelString settingsModelPath = createSettingsModelPath();

    /**
     * Constructor for the node model.
     */
    protected DropboxCreateFolderNodeModel() {
        // There is one connector input. Output 0 is the result table and output 1 is the
        // passed-through connector, matching the order of the arrays built in execute and
        // configure.
        super(new PortType[] { DropboxConnectorPortObject.TYPE }, new PortType[] {
                BufferedDataTable.TYPE, DropboxConnectorPortObject.TYPE });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PortObject[] execute(final PortObject[] inObjects, final ExecutionContext exec)
            throws Exception {
        DropboxConnectorPortObject connector = (DropboxConnectorPortObject) inObjects[0];
        DbxClientV2 client = connector.getSpec().getClient();

        // The path string is sent exactly as configured. If the Dropbox client throws, the
        // exception leaves execute and the node fails without producing output.
        CreateFolderResult result = client.files().createFolderV2(
                this.settingsModelPath.getStringValue());
        Metadata metadata = result.getMetadata();

        BufferedDataContainer container = exec.createDataContainer(MAPPER.getSpec());
        // Exactly one row is written, keyed with index 0.
        container.addRowToTable(new DefaultRow(RowKey.createRowKey(0L), MAPPER.map(metadata)));
        // The container must be closed before getTable is called on it.
        container.close();
        BufferedDataTable outTable = container.getTable();
        return new PortObject[] { outTable, connector };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PortObjectSpec[] configure(final PortObjectSpec[] inSpecs)
            throws InvalidSettingsException {
        // Passes the input spec through so downstream nodes can see the connector before this node
        // executes.
        return new PortObjectSpec[] { MAPPER.getSpec(), inSpecs[0] };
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
        this.settingsModelPath.saveSettingsTo(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        // Checks that the path key is present before loadValidatedSettingsFrom copies the value
        // in.
        this.settingsModelPath.validateSettings(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        this.settingsModelPath.loadSettingsFrom(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset() {
    }
}
