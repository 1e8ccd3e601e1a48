/*
 * Defines the node dialog, which stores no value and shows a single button. Pressing it runs
 * OpenPreferencesActionHandler, which opens the workbench preference dialog on the BrataVan page,
 * where the user enters the credentials the model reads during execution.
 */
package com.bratavan.knime.nodes.auth.basic;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.knime.core.webui.node.dialog.defaultdialog.DefaultNodeSettings;
import org.knime.core.webui.node.dialog.defaultdialog.widget.Widget;
import org.knime.core.webui.node.dialog.defaultdialog.widget.button.ButtonWidget;
import org.knime.core.webui.node.dialog.defaultdialog.widget.button.CancelableActionHandler;
import org.knime.core.webui.node.dialog.defaultdialog.widget.handler.WidgetHandlerException;

/**
 * Settings for the node importing credentials from BrataVan Preferences.
 * 
 */
@SuppressWarnings("restriction")
class BasicFromPreferencesNodeSettings implements DefaultNodeSettings {

	static class OpenPreferencesActionHandler extends CancelableActionHandler<Void, BasicFromPreferencesNodeSettings> {
		
		private static String SPACING = "\u00A0\u00A0";

		@Override
		protected Void invoke(final BasicFromPreferencesNodeSettings settings, DefaultNodeSettingsContext context)
				throws WidgetHandlerException {
			// syncExec runs the block on the SWT UI thread, where shells and dialogs must be
			// created, and waits for it to finish before invoke returns.
			Display.getDefault().syncExec(() -> {
				final var shell = new Shell(Display.getDefault());
				// The same id is both the initial page and the only page shown, limiting the
				// dialog to the BrataVan preferences.
				final var id = "com.bratavan.knime.preferences";
				final var dialog = PreferencesUtil.createPreferenceDialogOn(shell, id, new String[] { id }, null);
				dialog.open();
				shell.dispose();
			});
			return null;
		}

		protected String getButtonText(States state) {
			return SPACING + "Open BrataVan Preferences" + SPACING; // Pad the label with non-breaking spaces
		}
	}

	/**
	 * The field has type Void, so it holds no data and exists only to place the button in the
	 * dialog; displayErrorMessage = false keeps handler errors from being shown beside it.
	 */
	@Widget(title = "Open BrataVan Preferences", description = "Click to open the BrataVan Preferences and set username and password.")
	@ButtonWidget(actionHandler = OpenPreferencesActionHandler.class, displayErrorMessage = false)
	Void openPreferences;
}
