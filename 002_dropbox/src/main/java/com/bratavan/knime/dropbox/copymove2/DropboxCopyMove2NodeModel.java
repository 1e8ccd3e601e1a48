/*
 * Runs the copy/move node that relocates one Dropbox file or folder into a target folder. It takes
 * the last segment of the source path as the entry's name and appends it to the target folder. The
 * Operation constant resolved from the stored setting then performs copyV2 or moveV2 through the
 * connector's client. The output is a one-row metadata table plus the unchanged connector. The
 * operation setting stores enum constant names; the dialog's buttons, the default value and
 * getByName all use that form.
 */
package com.bratavan.knime.dropbox.copymove2;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DbxUserFilesRequests;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.RelocationResult;
import com.bratavan.knime.dropbox.MetadataMapper;
import com.bratavan.knime.dropbox.port.DropboxConnectorPortObject;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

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
import org.knime.core.node.util.ButtonGroupEnumInterface;

class DropboxCopyMove2NodeModel extends NodeModel {

	// Node Configuration Settings
	enum Operation implements ButtonGroupEnumInterface {

		/**
		 * Each constant overrides exec, so resolving an operation also selects the Dropbox call,
		 * with no switch on strings. The label is used only as button text.
		 */
		COPY("Copy") {
			@Override
			public RelocationResult exec(DbxUserFilesRequests files, String sourcePath, String targetPath)
					throws DbxException {
				return files.copyV2(sourcePath, targetPath);
			}
		},
		MOVE("Move") {
			@Override
			public RelocationResult exec(DbxUserFilesRequests files, String sourcePath, String targetPath)
					throws DbxException {
				return files.moveV2(sourcePath, targetPath);
			}
		},
		;

		private final String label;

		private Operation(String label) {
			this.label = label;
		}

		/**
		 * The lookup matches name(), not the label. "COPY" resolves, while "Copy" throws
		 * IllegalArgumentException and fails execution.
		 */
		static Operation getByName(String name) {
			return Arrays.stream(Operation.values()).filter(o -> o.name().equals(name)).findFirst()
					.orElseThrow(() -> new IllegalArgumentException("Unknown operation: " + name));
		}

		public abstract RelocationResult exec(DbxUserFilesRequests files, String sourcePath, String targetPath)
				throws DbxException;

		@Override
		public String getText() {
			return label;
		}

		@Override
		public String getActionCommand() {
			// Returning name() makes the button store the constant name, which is the form
			// getByName expects.
			return this.name();
		}

		@Override
		public String getToolTip() {
			return null;
		}

		/**
		 * Only COPY is marked as the default button.
		 */
		@Override
		public boolean isDefault() {
			if (this == COPY) {
				return true;
			}
			return false;
		}
	}

	static final String CFGKEY_OPERATION = "operation";

	static SettingsModelString createSettingsModelOperation() {
		// The enum does not override toString, so this yields "COPY", which is the same form the
		// buttons store.
		return new SettingsModelString(CFGKEY_OPERATION, Operation.COPY.toString());
	}

	static final String CFGKEY_FROM_PATH = "fromPath";

	static SettingsModelString createSettingsModelFromPath() {
		return new SettingsModelString(CFGKEY_FROM_PATH, "");
	}

	static final String CFGKEY_TO_DIRECTORY_PATH = "toDirectoryPath";

	static SettingsModelString createSettingsModelToDirectoryPath() {
		// The target folder starts out null, while the source path starts out empty.
		return new SettingsModelString(CFGKEY_TO_DIRECTORY_PATH, null);
	}

	private final SettingsModelString settingsModelOperation = DropboxCopyMove2NodeModel.createSettingsModelOperation();

	private final SettingsModelString settingsModelFromPath = DropboxCopyMove2NodeModel.createSettingsModelFromPath();

	private final SettingsModelString settingsModelToDirectoryPath = DropboxCopyMove2NodeModel.createSettingsModelToDirectoryPath();

	// Output Helper Classes
	private static final MetadataMapper MAPPER = MetadataMapper.DEFAULT;

	protected DropboxCopyMove2NodeModel() {

		super(new PortType[] { DropboxConnectorPortObject.TYPE },
				new PortType[] { BufferedDataTable.TYPE, DropboxConnectorPortObject.TYPE });

	}

	@Override
	protected PortObject[] execute(PortObject[] inObjects, final ExecutionContext exec)
			throws Exception {

		final DropboxConnectorPortObject connector = (DropboxConnectorPortObject) inObjects[0];
		// The client is taken from the connector's spec; no credentials are read here.
		final DbxClientV2 client = connector.getSpec().getClient();

		// The greedy regex removes everything up to and including the last slash. For example,
		// "/docs/report.pdf" becomes "report.pdf". A path with no slash is kept whole.
		final String currentName = this.settingsModelFromPath.getStringValue().replaceAll("^.*\\/", "");
		// The target path is the folder, a slash and the name. For example, "/archive" + "/" +
		// "report.pdf" gives "/archive/report.pdf", which is the full new path that copyV2 and
		// moveV2 expect.
		final String fullTargetPath = this.settingsModelToDirectoryPath.getStringValue() + "/" + currentName;

		// An unknown stored name throws IllegalArgumentException here, before any request is sent
		// to Dropbox.
		final Operation operation = Operation.getByName(this.settingsModelOperation.getStringValue());
		final RelocationResult result = operation.exec(client.files(),
				this.settingsModelFromPath.getStringValue(), fullTargetPath);
		// Of the result, only the metadata of the entry at its new location is kept.
		final Metadata metadata = result.getMetadata();

		// The table uses the spec that configure advertises and holds exactly one row, with the
		// key Row0. It must be closed before getTable is called.
		final BufferedDataContainer container = exec.createDataContainer(MAPPER.getSpec());
		container.addRowToTable(new DefaultRow(RowKey.createRowKey(0L), MAPPER.map(metadata)));
		container.close();
		final BufferedDataTable outTable = container.getTable();

		return new PortObject[] {outTable, connector};

	}

	@Override
	protected PortObjectSpec[] configure(PortObjectSpec[] inSpecs) throws InvalidSettingsException {

		// The output specs are known before execution: the mapper's table spec and the connector's
		// input spec, passed through unchanged.
		return new PortObjectSpec[] {MAPPER.getSpec(), inSpecs[0]};

	}

	/**
	 * All state lives in the settings models, so there is nothing to clear between runs.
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
		this.settingsModelToDirectoryPath.saveSettingsTo(settings);

	}

	@Override
	protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {

		// Each model checks only its own key. The operation name is resolved later, at execute.
		this.settingsModelOperation.validateSettings(settings);
		this.settingsModelFromPath.validateSettings(settings);
		this.settingsModelToDirectoryPath.validateSettings(settings);

	}

	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {

		// The framework calls this only after validateSettings has passed.
		this.settingsModelOperation.loadSettingsFrom(settings);
		this.settingsModelFromPath.loadSettingsFrom(settings);
		this.settingsModelToDirectoryPath.loadSettingsFrom(settings);

	}

}
