/*
 * Builds the settings dialog for the copy/move node that moves an entry into a folder. An
 * enum-backed button group picks the operation. Two Dropbox path choosers select the source (file
 * or folder) and the target folder, and a string flow variable can override either one. When the
 * dialog opens, both choosers receive the connector spec from input port 0. On save, both paths
 * are validated after the default save.
 */
package com.bratavan.knime.dropbox.copymove2;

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
import org.knime.core.node.defaultnodesettings.DialogComponentButtonGroup;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.workflow.FlowVariable;

class DropboxCopyMove2NodeDialog extends DefaultNodeSettingsPane {

	private final SettingsModelString settingsModelOperation = DropboxCopyMove2NodeModel.createSettingsModelOperation();

	private final SettingsModelString settingsModelFromPath = DropboxCopyMove2NodeModel.createSettingsModelFromPath();

	private final SettingsModelString settingsModelToDirectoryPath = DropboxCopyMove2NodeModel.createSettingsModelToDirectoryPath();

	private final DialogComponentDbxPath fromPathChooser;

	private final DialogComponentDbxPath toDirectoryPathChooser;

	DropboxCopyMove2NodeDialog() {

		// Passing the enum constants makes each button's action command the constant name, COPY or
		// MOVE. That is the form Operation.getByName matches.
		this.addDialogComponent(new DialogComponentButtonGroup(
				this.settingsModelOperation, "Operation", false, DropboxCopyMove2NodeModel.Operation.values()));

		final FlowVariableModel fvFromModel = this.createFlowVariableModel("fromPath",
				FlowVariable.Type.STRING);
		// The source may be a file or a folder. The target chooser below is limited to FOLDER
		// because execute appends the source's last name segment to it.
		this.fromPathChooser = new DialogComponentDbxPath(this.settingsModelFromPath,
				"Source File/Folder Path", DropboxPicker.NodeType.FILE_OR_FOLDER, fvFromModel);
		this.addDialogComponent(this.fromPathChooser);

		// "toDirectoryPath" equals CFGKEY_TO_DIRECTORY_PATH, so a flow variable of that name
		// replaces the stored target folder.
		final FlowVariableModel fvToDirectoryModel = this.createFlowVariableModel("toDirectoryPath",
				FlowVariable.Type.STRING);
		this.toDirectoryPathChooser = new DialogComponentDbxPath(this.settingsModelToDirectoryPath,
				"Target Folder Path", DropboxPicker.NodeType.FOLDER, fvToDirectoryModel);
		this.addDialogComponent(this.toDirectoryPathChooser);

	}

	@Override
	public void saveAdditionalSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
		super.saveAdditionalSettingsTo(settings);

		// Both checks run after the base save. A failure in either one throws
		// InvalidSettingsException out of the save.
		Utils.validateDropboxPath(this.settingsModelFromPath.getStringValue());
		Utils.validateDropboxPath(this.settingsModelToDirectoryPath.getStringValue());

	}

	@Override
	public void loadAdditionalSettingsFrom(NodeSettingsRO settings, PortObjectSpec[] specs)
			throws NotConfigurableException {
		// The base load must run first so the registered components hold the saved values before
		// the choosers receive the spec.
		super.loadAdditionalSettingsFrom(settings, specs);

		// The cast relies on port 0 carrying a Dropbox connector spec, which matches the model's
		// single input port.
		AbstractDropboxConnectorPortObjectSpec spec = (AbstractDropboxConnectorPortObjectSpec) specs[0];

		// Both choosers receive the same connector spec.
		this.fromPathChooser.loadSettings(spec);
		this.toDirectoryPathChooser.loadSettings(spec);

	}

}
