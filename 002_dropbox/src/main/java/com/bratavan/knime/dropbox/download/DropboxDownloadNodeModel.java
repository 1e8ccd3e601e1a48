/*
 * Downloads one remote file into a local directory through the download cache and outputs one row
 * describing it. The connector's client, the remote path and the target directory setting are
 * passed to the cache, which returns the local file and the remote metadata. The row holds the
 * mapped metadata columns followed by the absolute local path. The connector is passed through on
 * the second output.
 */
package com.bratavan.knime.dropbox.download;

import com.dropbox.core.v2.DbxClientV2;
import com.bratavan.knime.dropbox.MetadataMapper;
import com.bratavan.knime.dropbox.Utils;
import com.bratavan.knime.dropbox.port.DropboxConnectorPortObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataTableSpecCreator;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.StringCell;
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

class DropboxDownloadNodeModel extends NodeModel {

    private static final MetadataMapper MAPPER = MetadataMapper.DEFAULT;

    static final String CFGKEY_PATH = "path";
    /**
     * Must equal the flow variable name that the dialog registers for the target folder.
     */
    static final String CFGKEY_TARGET_DIRECTORY = "destinationDirectory";

    static SettingsModelString createSettingsModelPath() {
        return new SettingsModelString(CFGKEY_PATH, "");
    }

    static SettingsModelString createSettingsModelTargetDirectory() {
        // No default directory: the value is null until the dialog stores one.
        return new SettingsModelString(CFGKEY_TARGET_DIRECTORY, null);
    }

    private final SettingsModelString settingsModelPath = createSettingsModelPath();
    private final SettingsModelString settingsModelTargetDirectory = createSettingsModelTargetDirectory();

    protected DropboxDownloadNodeModel() {
        super(new PortType[]{DropboxConnectorPortObject.TYPE},
              new PortType[]{BufferedDataTable.TYPE, DropboxConnectorPortObject.TYPE});
    }

    @Override
    protected PortObject[] execute(PortObject[] inObjects, ExecutionContext exec) throws Exception {
        DropboxConnectorPortObject connector = (DropboxConnectorPortObject) inObjects[0];
        DbxClientV2 client = connector.getSpec().getClient();

        // Any remote, file or cancellation error propagates out of execute before the output table
        // is created.
        DropboxDownloadCache.CacheResult result = DropboxDownloadCache.getFromCacheOrDownload(
                client, settingsModelPath.getStringValue(), settingsModelTargetDirectory.getStringValue(), exec);

        // Same spec that configure reports, so downstream nodes see matching columns.
        BufferedDataContainer container = exec.createDataContainer(createSpec());

        List<DataCell> cells = new ArrayList<>();
        cells.addAll(MAPPER.map(result.meta));
        // Appended last to match the localFile column that createSpec adds after the mapper
        // columns.
        cells.add(Utils.createStringOrMissing(result.file.getAbsolutePath()));
        container.addRowToTable(new DefaultRow(RowKey.createRowKey(0L), cells));
        container.close();
        BufferedDataTable outTable = container.getTable();

        return new PortObject[]{outTable, connector};
    }

    /**
     * Mapper columns come first, then one string column named "localFile"; for example, if the
     * mapper yields five columns, localFile is the sixth.
     */
    private static DataTableSpec createSpec() {
        return new DataTableSpecCreator(MAPPER.getSpec())
                .addColumns(new DataColumnSpecCreator("localFile", StringCell.TYPE).createSpec())
                .createSpec();
    }

    @Override
    protected PortObjectSpec[] configure(PortObjectSpec[] inSpecs) throws InvalidSettingsException {
        // Built from fixed column definitions, so the spec is known before execution; the
        // connector spec passes through unchanged.
        return new PortObjectSpec[]{createSpec(), inSpecs[0]};
    }

    /**
     * The node keeps nothing internally; the downloaded file lives in the target directory and in
     * the shared cache.
     */
    @Override
    protected void loadInternals(File nodeInternDir, ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
    }

    @Override
    protected void saveInternals(File nodeInternDir, ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
    }

    @Override
    protected void saveSettingsTo(NodeSettingsWO settings) {
        // Both settings are saved, validated and loaded in the same order, each under its own key.
        settingsModelPath.saveSettingsTo(settings);
        settingsModelTargetDirectory.saveSettingsTo(settings);
    }

    @Override
    protected void validateSettings(NodeSettingsRO settings) throws InvalidSettingsException {
        settingsModelPath.validateSettings(settings);
        settingsModelTargetDirectory.validateSettings(settings);
    }

    @Override
    protected void loadValidatedSettingsFrom(NodeSettingsRO settings) throws InvalidSettingsException {
        settingsModelPath.loadSettingsFrom(settings);
        settingsModelTargetDirectory.loadSettingsFrom(settings);
    }

    @Override
    protected void reset() {
    }
}
