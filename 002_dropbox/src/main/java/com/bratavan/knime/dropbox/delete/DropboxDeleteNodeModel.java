/*
 * Deletes one remote file or folder through the client held by the incoming connector, then
 * reports the deleted entry's metadata as a one-row table. The connector is passed through
 * unchanged on the second output so further nodes can be chained after it. The only setting is the
 * remote path, stored under the "path" key that the dialog also uses.
 */
package com.bratavan.knime.dropbox.delete;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DeleteResult;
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

class DropboxDeleteNodeModel extends NodeModel {

    private static final MetadataMapper MAPPER = MetadataMapper.DEFAULT;

    /**
     * Must match the flow variable name that the dialog registers for the path.
     */
    static final String CFGKEY_PATH = "path";

    static SettingsModelString createSettingsModelPath() {
        // The default is an empty path; the dialog rejects invalid paths when its settings are
        // saved.
        return new SettingsModelString(CFGKEY_PATH, "");
    }

    private final SettingsModelString settingsModelPath = createSettingsModelPath();

    protected DropboxDeleteNodeModel() {
        // One connector input; the outputs are the metadata table and the same connector.
        super(new PortType[]{DropboxConnectorPortObject.TYPE},
              new PortType[]{BufferedDataTable.TYPE, DropboxConnectorPortObject.TYPE});
    }

    @Override
    protected PortObject[] execute(PortObject[] inObjects, ExecutionContext exec) throws Exception {
        DropboxConnectorPortObject connector = (DropboxConnectorPortObject) inObjects[0];
        DbxClientV2 client = connector.getSpec().getClient();

        // The remote delete happens before any table is built, so a failure throws out of execute
        // with no output written.
        DeleteResult result = client.files().deleteV2(settingsModelPath.getStringValue());
        Metadata metadata = result.getMetadata();
        BufferedDataContainer container = exec.createDataContainer(MAPPER.getSpec());
        // Exactly one row, keyed by index 0, holding the mapped metadata cells in the mapper's
        // column order.
        container.addRowToTable(new DefaultRow(RowKey.createRowKey(0L), MAPPER.map(metadata)));
        container.close();
        BufferedDataTable outTable = container.getTable();

        return new PortObject[]{outTable, connector};
    }

    @Override
    protected PortObjectSpec[] configure(PortObjectSpec[] inSpecs) throws InvalidSettingsException {
        // The output specs are known without contacting the remote side: the mapper's fixed spec
        // plus the unchanged input connector spec.
        return new PortObjectSpec[]{MAPPER.getSpec(), inSpecs[0]};
    }

    /**
     * The node keeps no internal state, so there is nothing to load or save here.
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
        settingsModelPath.saveSettingsTo(settings);
    }

    @Override
    protected void validateSettings(NodeSettingsRO settings) throws InvalidSettingsException {
        settingsModelPath.validateSettings(settings);
    }

    @Override
    protected void loadValidatedSettingsFrom(NodeSettingsRO settings) throws InvalidSettingsException {
        settingsModelPath.loadSettingsFrom(settings);
    }

    @Override
    protected void reset() {
    }
}
