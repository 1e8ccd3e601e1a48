/*
 * Runs the deprecated copy/move node. It takes a Dropbox connector on its single input port and
 * sends copyV2 or moveV2 from the source path to the exact target path. It then returns a one-row
 * table describing the relocated entry, along with the unchanged connector. The three
 * SettingsModelString fields are the node's entire state. The framework writes them through
 * saveSettingsTo, checks incoming values with validateSettings, and then applies them with
 * loadValidatedSettingsFrom.
 */
package com.bratavan.knime.dropbox.copymove;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.RelocationResult;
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

@Deprecated
class DropboxCopyMoveNodeModel extends NodeModel {

	// Node Configuration Settings
	static final String[] OPERATIONS = new String[] { "Copy", "Move" };

	static final String CFGKEY_OPERATION = "operation";

	/**
	 * The default is OPERATIONS[0], "Copy", so a new node copies until the user changes it.
	 */
	static SettingsModelString createSettingsModelOperation() {
		return new SettingsModelString(CFGKEY_OPERATION, OPERATIONS[0]);
	}

	static final String CFGKEY_FROM_PATH = "fromPath";

	static SettingsModelString createSettingsModelFromPath() {
		return new SettingsModelString(CFGKEY_FROM_PATH, "");
	}

	static final String CFGKEY_TO_PATH = "toPath";

	static SettingsModelString createSettingsModelToPath() {
		// Unlike the source path, which starts empty, the target path starts out null.
		return new SettingsModelString(CFGKEY_TO_PATH, null);
	}

	/**
	 * Each model comes from the same factory the dialog uses, which keeps keys and defaults in
	 * step between the two.
	 */
	private final SettingsModelString settingsModelOperation = DropboxCopyMoveNodeModel.createSettingsModelOperation();

	private final SettingsModelString settingsModelFromPath = DropboxCopyMoveNodeModel.createSettingsModelFromPath();

	private final SettingsModelString settingsModelToPath = DropboxCopyMoveNodeModel.createSettingsModelToPath();

	// Output Helper Classes
	private static final MetadataMapper MAPPER = MetadataMapper.DEFAULT;

	protected DropboxCopyMoveNodeModel() {

		// The single input is the connector. The outputs are the result table at index 0 and the
		// same connector at index 1, so further Dropbox nodes can chain after this one.
		super(new PortType[] { DropboxConnectorPortObject.TYPE },
				new PortType[] { BufferedDataTable.TYPE, DropboxConnectorPortObject.TYPE });

	}

	@Override
	protected PortObject[] execute(PortObject[] inObjects, final ExecutionContext exec) throws Exception {

		DropboxConnectorPortObject connector = (DropboxConnectorPortObject) inObjects[0];
		// The client is taken from the connector's spec; this node reads no credentials itself.
		DbxClientV2 client = connector.getSpec().getClient();

		RelocationResult result = null;

		// The switch compares the stored string exactly and case-sensitively. Any value other than
		// "Copy" or "Move" fails execution before a request is sent.
		switch (this.settingsModelOperation.getStringValue()) {
		case "Copy":
			// The target is the full new path of the entry, not a folder. For example, moving
			// /a/b.txt needs /c/b.txt, not /c.
			result = client.files().copyV2(this.settingsModelFromPath.getStringValue(),
					this.settingsModelToPath.getStringValue());
			break;
		case "Move":
			result = client.files().moveV2(this.settingsModelFromPath.getStringValue(),
					this.settingsModelToPath.getStringValue());
			break;
		default:
			throw new InvalidSettingsException("operation is not valid");
		}

		Metadata metadata = result.getMetadata();

		// The table uses the same spec that configure advertises. It holds exactly one row, with
		// the key Row0.
		BufferedDataContainer container = exec.createDataContainer(MAPPER.getSpec());
		container.addRowToTable(new DefaultRow(RowKey.createRowKey(0l), MAPPER.map(metadata)));
		// The container must be closed before getTable can return the finished table.
		container.close();
		BufferedDataTable outTable = container.getTable();

		return new PortObject[] { outTable, connector };

	}

	@Override
	protected PortObjectSpec[] configure(PortObjectSpec[] inSpecs) throws InvalidSettingsException {

		// The connector's input spec is forwarded as the second output spec. No settings are
		// checked here.
		return new PortObjectSpec[] { MAPPER.getSpec(), inSpecs[0] };

	}

	/**
	 * All state lives in the settings models, which the framework manages, so there is nothing to
	 * clear between runs.
	 */
	@Override
	protected void reset() {
		/* nothing to do */
	}

	@Override
	protected void loadInternals(File nodeInternDir, ExecutionMonitor exec)
			throws IOException, CanceledExecutionException {
		/* nothing to do */
	}

	@Override
	protected void saveInternals(File nodeInternDir, ExecutionMonitor exec)
			throws IOException, CanceledExecutionException {
		/* nothing to do */
	}

	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {

		this.settingsModelOperation.saveSettingsTo(settings);
		this.settingsModelFromPath.saveSettingsTo(settings);
		this.settingsModelToPath.saveSettingsTo(settings);

	}

	@Override
	protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {

		// Each model checks only its own key. Path syntax is validated by the dialog, not by the
		// model.
		this.settingsModelOperation.validateSettings(settings);
		this.settingsModelFromPath.validateSettings(settings);
		this.settingsModelToPath.validateSettings(settings);

	}

	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {

		// The framework calls this only after validateSettings has passed, so these loads do not
		// repeat its checks.
		this.settingsModelOperation.loadSettingsFrom(settings);
		this.settingsModelFromPath.loadSettingsFrom(settings);
		this.settingsModelToPath.loadSettingsFrom(settings);

	}

}
