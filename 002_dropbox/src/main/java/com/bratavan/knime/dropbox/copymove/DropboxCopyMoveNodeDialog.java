/*
 * Builds the settings dialog for the deprecated copy/move node. A button group picks Copy or Move,
 * and two text fields hold the source and target paths; a string flow variable can override either
 * path. The dialog gets its settings models from the node model's factory methods, so both sides
 * read and write the same config keys. On save, the default save runs first and then both paths
 * are checked.
 */
package com.bratavan.knime.dropbox.copymove;

import com.bratavan.knime.dropbox.Utils;

import org.knime.core.node.FlowVariableModel;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.defaultnodesettings.DefaultNodeSettingsPane;
import org.knime.core.node.defaultnodesettings.DialogComponentButtonGroup;
import org.knime.core.node.defaultnodesettings.DialogComponentString;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.workflow.FlowVariable;

@Deprecated
class DropboxCopyMoveNodeDialog extends DefaultNodeSettingsPane {

	private final SettingsModelString settingsModelOperation = DropboxCopyMoveNodeModel.createSettingsModelOperation();

	private final SettingsModelString settingsModelFromPath = DropboxCopyMoveNodeModel.createSettingsModelFromPath();

	private final SettingsModelString settingsModelToPath = DropboxCopyMoveNodeModel.createSettingsModelToPath();

	DropboxCopyMoveNodeDialog() {

		// The OPERATIONS array serves as both the labels and the action commands, so the stored
		// value is exactly "Copy" or "Move". That is the string the model's execute switches on.
		this.addDialogComponent(new DialogComponentButtonGroup(
				this.settingsModelOperation, "Operation", false, DropboxCopyMoveNodeModel.OPERATIONS,
				DropboxCopyMoveNodeModel.OPERATIONS));

		// "fromPath" equals CFGKEY_FROM_PATH, which lets a flow variable of that name replace the
		// stored source path.
		final FlowVariableModel fvFromModel = this.createFlowVariableModel("fromPath", FlowVariable.Type.STRING);
		this.addDialogComponent(
				new DialogComponentString(this.settingsModelFromPath, "Source Path", false, 30, fvFromModel));

		final FlowVariableModel fvToModel = this.createFlowVariableModel("toPath", FlowVariable.Type.STRING);
		this.addDialogComponent(new DialogComponentString(this.settingsModelToPath, "Target Path", false, 30, fvToModel));

	}

	@Override
	public void saveAdditionalSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
		super.saveAdditionalSettingsTo(settings);

		// Both paths are checked only after the base save has run. An InvalidSettingsException
		// from either check propagates out of this method.
		Utils.validateDropboxPath(this.settingsModelFromPath.getStringValue());
		Utils.validateDropboxPath(this.settingsModelToPath.getStringValue());

	}

}
