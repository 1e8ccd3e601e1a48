/*
 * Creates one Dropbox folder, named by the settings, inside a configured parent folder, using the
 * client carried by the incoming connector port. Configure rejects an empty name and otherwise
 * advertises the mapper's table spec plus the unchanged connector spec. Execute joins the parent
 * and the name, makes a single create call, and emits the returned metadata as a one-row table.
 * Both settings are saved, validated and loaded together, path first and then name.
 */
package com.bratavan.knime.dropbox.createfolder2;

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
 * This is the model implementation of DropboxCreateFolder2.
 *
 */
class DropboxCreateFolder2NodeModel extends NodeModel {

    /**
     * The same mapper drives the spec in configure and the row in execute, keeping the columns and
     * values aligned.
     */
    private static final MetadataMapper MAPPER = MetadataMapper.DEFAULT;

    static final String CFGKEY_PATH = "path";

    static SettingsModelString createSettingsModelPath() {
        return new SettingsModelString(CFGKEY_PATH, "");
    }

    /**
     * Key shared with the dialog's name field and its flow variable.
     */
    public static final String CFGKEY_NAME = "name";

    /**
     * The empty default is rejected by configure, so a new node stays unconfigured until a name is
     * entered.
     */
    static SettingsModelString createSettingsModelName() {
        return new SettingsModelString(CFGKEY_NAME, "");
    }

    private final SettingsModelString settingsModelPath = createSettingsModelPath();

    private final SettingsModelString settingsModelName = createSettingsModelName();

    /**
     * Constructor for the node model.
     */
    protected DropboxCreateFolder2NodeModel() {
        // Output 0 is the result table and output 1 is the passed-through connector; the arrays in
        // execute and configure follow this order.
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

        // the new folder is created inside the configured parent path
        String fullPath = this.settingsModelPath.getStringValue() + "/"
                + this.settingsModelName.getStringValue();
        // The separator is always inserted. For example, parent "/reports" with name "archive"
        // gives "/reports/archive", and an empty parent with the same name gives "/archive".
        CreateFolderResult result = client.files().createFolderV2(fullPath);
        Metadata metadata = result.getMetadata();

        BufferedDataContainer container = exec.createDataContainer(MAPPER.getSpec());
        // Exactly one row, keyed with index 0, holds the mapped metadata of the created folder.
        container.addRowToTable(new DefaultRow(RowKey.createRowKey(0L), MAPPER.map(metadata)));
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
        // Only the name is checked here; an empty parent path passes and leads to a path directly
        // under the root.
        if (this.settingsModelName.getStringValue().isEmpty()) {
            throw new InvalidSettingsException("Please enter a name for the directory to create.");
        }
        // The connector spec is passed through unchanged for the second output.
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
        this.settingsModelName.saveSettingsTo(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        this.settingsModelPath.validateSettings(settings);
        // Both keys must be present before loadValidatedSettingsFrom runs, so incomplete settings
        // fail here before any value is changed.
        this.settingsModelName.validateSettings(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        this.settingsModelPath.loadSettingsFrom(settings);
        this.settingsModelName.loadSettingsFrom(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset() {
    }
}
