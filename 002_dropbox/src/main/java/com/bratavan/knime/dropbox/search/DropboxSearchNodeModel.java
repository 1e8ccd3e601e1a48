/*
 * Searches a Dropbox folder for a query and writes one table row per match, paging through results
 * until the API reports no more. Path, query and an all-properties flag live in settings models
 * whose factories the dialog also calls, so the keys agree. getMapper picks the metadata column
 * set from the flag; both configure and execute call it, so the announced spec matches the rows
 * written as long as the flag is unchanged in between. The input connector supplies the client and
 * is passed on unchanged as the second output.
 */
package com.bratavan.knime.dropbox.search;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.SearchMatchV2;
import com.dropbox.core.v2.files.SearchOptions;
import com.dropbox.core.v2.files.SearchV2Result;
import com.bratavan.knime.dropbox.MetadataMapper;
import com.bratavan.knime.dropbox.port.DropboxConnectorPortObject;

import java.io.File;
import java.io.IOException;
import java.util.List;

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
 * This is the model implementation of DropboxSearch. Searching Files Dropbox
 * 
 */
class DropboxSearchNodeModel extends NodeModel {

    static final String CFGKEY_PATH = "path";
    static final String CFGKEY_QUERY = "query";
    /**
     * Private, unlike the other keys, because the dialog reaches this setting only through
     * createSettingsModelAllProperties.
     */
    private static final String CFGKEY_ALL_PROPERTIES = "allProperties";
   
    /**
     * Create Settings Model for the remote search path
     */
    static SettingsModelString createSettingsModelPath() {
        // The empty default path is handed to the search options as is; configure does not check
        // the path.
        return new SettingsModelString(CFGKEY_PATH, "");
    }
    
    /**
     * Create Settings Model for Search query
     */
    static SettingsModelString createSettingsModelQuery() {
        // Empty by default, so an unconfigured node fails configure with the missing-query
        // message.
        return new SettingsModelString(CFGKEY_QUERY, "");
    }
    
    /**
     * Create Settings Model for Boolean Property of returning all properties
     */
    static SettingsModelBoolean createSettingsModelAllProperties() {
    	return new SettingsModelBoolean(CFGKEY_ALL_PROPERTIES, false);
    }
    
    /** Folder of Remote Path to Search. */
    private final SettingsModelString settingsModelPath = createSettingsModelPath();
    /** Search Query*/
    private final SettingsModelString settingsModelQuery = createSettingsModelQuery();
    /** Return All Properties*/
    private final SettingsModelBoolean settingsModelAllProperties = createSettingsModelAllProperties();

    /**
     * Constructor for the node model.
     */
    protected DropboxSearchNodeModel() {
        // One connector input; the outputs are the result table at index 0 and the passed-through
        // connector at index 1.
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

		// perform search
		SearchV2Result result = client.files().searchV2Builder(settingsModelQuery.getStringValue())
				.withOptions(SearchOptions.newBuilder().withPath(this.settingsModelPath.getStringValue()).withMaxResults(1000L).build())
				.start();
		
		// return result
		MetadataMapper mapper = getMapper();
		// The container's spec comes from the same getMapper choice configure used, so its columns
		// match what configure announced.
		BufferedDataContainer container = exec.createDataContainer(mapper.getSpec());
		// The index is shared across pages so keys keep counting: with 1000 matches on page one
		// and 200 on page two, keys run from 0 to 1199 with no repeats.
		long rowIndex = 0L;
		boolean continueSearch = false;
		// A do-while because the first page, capped at 1000 matches by the builder above, is
		// already fetched; each pass writes its matches, then, if getHasMore is true, fetches the
		// next page with the previous result's cursor.
		do {
			List<SearchMatchV2> searchMatches = result.getMatches();
			for (SearchMatchV2 searchMatch : searchMatches) {
				// getMetadataValue unwraps the match's metadata for the mapper; a search with no
				// matches leaves the table empty but still valid.
				Metadata metadata = searchMatch.getMetadata().getMetadataValue();
				container.addRowToTable(new DefaultRow(RowKey.createRowKey(rowIndex++), mapper.map(metadata)));
			}
			continueSearch = result.getHasMore();
			if (continueSearch) {
				result = client.files().searchContinueV2(result.getCursor());
			}
		} while (continueSearch);
		// Closed only after every page is written, since getTable needs a closed container.
		container.close();
		BufferedDataTable outTable = container.getTable();
		return new PortObject[] {outTable, connector};
	}

    /**
     * {@inheritDoc}
     */
    @Override
    protected PortObjectSpec[] configure(final PortObjectSpec[] inSpecs) throws InvalidSettingsException {
        //check if query is not empty
    	String query = settingsModelQuery.getStringValue();
    	// Null and empty queries are both rejected before any API call can be made.
    	if (query == null || query.isEmpty()) {
    		throw new InvalidSettingsException("Missing query. Please configure the node.");
    	}
        // The spec depends only on the all-properties flag, so it is known without contacting
        // Dropbox.
        return new PortObjectSpec[] {getMapper().getSpec(), inSpecs[0]};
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
        // All three models are saved, validated and loaded with the same keys, so any new setting
        // must be added to all three methods.
        this.settingsModelPath.saveSettingsTo(settings);
        this.settingsModelQuery.saveSettingsTo(settings);
        this.settingsModelAllProperties.saveSettingsTo(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        this.settingsModelPath.validateSettings(settings);
        this.settingsModelQuery.validateSettings(settings);
        this.settingsModelAllProperties.validateSettings(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        this.settingsModelPath.loadSettingsFrom(settings);
        this.settingsModelQuery.loadSettingsFrom(settings);
        this.settingsModelAllProperties.loadSettingsFrom(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset() {
    }
    
 	/**
 	 * Reads the flag at call time: true selects MetadataMapper.ALL, false selects
 	 * MetadataMapper.DEFAULT, the mapper the rename node always uses.
 	 */
 	private MetadataMapper getMapper() {
 		boolean all = settingsModelAllProperties.getBooleanValue();
 		return all ? MetadataMapper.ALL : MetadataMapper.DEFAULT;
 	}
}
