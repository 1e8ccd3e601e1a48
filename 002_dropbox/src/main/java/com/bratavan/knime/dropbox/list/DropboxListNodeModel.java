/*
 * Lists the entries of one Dropbox folder into a KNIME table, one row per entry. It takes a
 * Dropbox connection on its single input port. The first page comes from listFolder, and further
 * pages come from listFolderContinue until the result reports no more. Each entry is turned into
 * cells by a metadata mapper chosen by the "all properties" flag. The same mapper supplies the
 * table spec in configure, so configure and execute agree on columns. The connection object is
 * passed through unchanged on the second output.
 */
package com.bratavan.knime.dropbox.list;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;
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
import org.knime.core.node.defaultnodesettings.SettingsModelBoolean;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;

/**
 * This is the model implementation of DropboxList. List files inside a DROPBOX folder.
 */
class DropboxListNodeModel extends NodeModel {

    /* CONFIG KEYS */

    static final String CFGKEY_PATH = "path";
    /**
     * Private, while CFGKEY_PATH is package-visible; the dialog reaches this setting only through
     * the factory method below.
     */
    private static final String CFGKEY_ALL_PROPERTIES = "allProperties";

    /* CONFIG MODELS */

    static SettingsModelString createSettingsModelPath() {
        // Defaults to an empty path, which is what listFolder receives if the user never sets one.
        return new SettingsModelString(CFGKEY_PATH, "");
    }

    static SettingsModelBoolean createSettingsModelAllProperties() {
        // Defaults to false, so the default mapper is used unless the box is ticked.
        return new SettingsModelBoolean(CFGKEY_ALL_PROPERTIES, false);
    }

    /**
     * These instances hold the node's live settings; the dialog creates separate instances with
     * the same keys, and values move between them through the save and load methods below.
     */
    private final SettingsModelString settingsModelPath = createSettingsModelPath();

    private final SettingsModelBoolean settingsModelAllProperties = createSettingsModelAllProperties();

    protected DropboxListNodeModel() {
        // One connector input; two outputs, the listing table and the input connector forwarded
        // for downstream nodes.
        super(new PortType[]{ DropboxConnectorPortObject.TYPE },
                new PortType[]{ BufferedDataTable.TYPE, DropboxConnectorPortObject.TYPE });
    }

    @Override
    protected PortObject[] execute(final PortObject[] inObjects, final ExecutionContext exec) throws Exception {
        final DropboxConnectorPortObject connector = (DropboxConnectorPortObject) inObjects[0];
        // Getting the client may itself make API calls, since both spec classes look up the
        // account's root namespace on first use.
        final DbxClientV2 client = connector.getSpec().getClient();
        ListFolderResult result = client.files().listFolder(settingsModelPath.getStringValue());
        final MetadataMapper mapper = getMapper();

        final BufferedDataContainer container = exec.createDataContainer(mapper.getSpec());
        // Counts across all pages, so row keys stay unique: if the first page has 3 entries they
        // get indices 0 to 2, and the second page starts at 3.
        long rowIndex = 0;
        // Pagination loop: entries from each page are added before deciding whether to fetch the
        // next one, so an empty first page still produces an empty table.
        while (true) {
            for (final Metadata metadata : result.getEntries()) {
                container.addRowToTable(new DefaultRow(RowKey.createRowKey(rowIndex++), mapper.map(metadata)));
            }
            if (!result.getHasMore()) {
                break;
            }
            // The cursor from the previous result continues the same listing; the loop ends only
            // when a page reports no more entries.
            result = client.files().listFolderContinue(result.getCursor());
        }
        // The container must be closed before getTable can return the finished table.
        container.close();
        final BufferedDataTable outTable = container.getTable();
        return new PortObject[]{ outTable, connector };
    }

    @Override
    protected PortObjectSpec[] configure(final PortObjectSpec[] inSpecs) throws InvalidSettingsException {
        // Builds the output spec from the mapper alone, without contacting Dropbox, and forwards
        // the input spec unchanged as the connector output's spec.
        return new PortObjectSpec[]{ getMapper().getSpec(), inSpecs[0] };
    }

    /**
     * Nothing is kept between runs; the table is saved by the framework, so there are no internals
     * to load or save.
     */
    @Override
    protected void loadInternals(final File nodeInternDir, final ExecutionMonitor exec)
            throws IOException, CanceledExecutionException {
    }

    @Override
    protected void saveInternals(final File nodeInternDir, final ExecutionMonitor exec)
            throws IOException, CanceledExecutionException {
    }

    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        settingsModelPath.saveSettingsTo(settings);
        settingsModelAllProperties.saveSettingsTo(settings);
    }

    @Override
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        // Checks that both keys can be read before loadValidatedSettingsFrom applies them.
        settingsModelPath.validateSettings(settings);
        settingsModelAllProperties.validateSettings(settings);
    }

    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        settingsModelPath.loadSettingsFrom(settings);
        settingsModelAllProperties.loadSettingsFrom(settings);
    }

    @Override
    protected void reset() {
    }

    /**
     * Read at call time, so configure and execute both follow the current checkbox value: true
     * gives ALL, false gives DEFAULT.
     */
    private MetadataMapper getMapper() {
        final boolean all = settingsModelAllProperties.getBooleanValue();
        return all ? MetadataMapper.ALL : MetadataMapper.DEFAULT;
    }

}
