/*
 * Provides the node dialog, which stores no setting and shows one button. Pressing the button runs
 * a handler that opens the platform preferences dialog filtered to the BrataVan page. There the
 * username and password read at execution time can be entered. The handler also supplies the
 * button label, padded with non-breaking spaces.
 */
package com.bratavan.knime.nodes.auth.basic;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.knime.core.webui.node.dialog.defaultdialog.internal.button.ButtonWidget;
import org.knime.core.webui.node.dialog.defaultdialog.internal.button.CancelableActionHandler;
import org.knime.core.webui.node.dialog.defaultdialog.widget.handler.WidgetHandlerException;
import org.knime.node.parameters.NodeParameters;
import org.knime.node.parameters.NodeParametersInput;
import org.knime.node.parameters.Widget;

@SuppressWarnings("restriction")
class BasicFromPreferencesNodeParameters implements NodeParameters {

    /**
     * The field is typed Void, so it holds no value and only serves to place the button in the
     * dialog.
     */
    @ButtonWidget( //
            actionHandler = OpenPreferencesActionHandler.class, //
            displayErrorMessage = false //
    )
    @Widget( //
            title = "Open BrataVan Preferences", //
            description = "Click to open the BrataVan Preferences and set username and password." //
    )
    Void openPreferences;

    static class OpenPreferencesActionHandler extends CancelableActionHandler<Void, BasicFromPreferencesNodeParameters> {

        /**
         * Prepended and appended to the label, adding two non-breaking spaces on each side of the
         * button text.
         */
        private static String SPACING = "\u00A0\u00A0"; // two nbsp

        @Override
        protected Void invoke(BasicFromPreferencesNodeParameters settings, NodeParametersInput context) //
                throws WidgetHandlerException {
            // syncExec runs the block on the SWT UI thread and waits for it, so invoke returns
            // only after the dialog code has finished.
            Display.getDefault().syncExec(() -> {
                // A temporary parent shell for the dialog, disposed once open returns.
                Shell shell = new Shell(Display.getDefault());
                // Passing the same page id as the only entry in the display filter shows just the
                // BrataVan page.
                PreferenceDialog dialog = PreferencesUtil //
                        .createPreferenceDialogOn(shell, "com.bratavan.knime.preferences",
                                new String[] { "com.bratavan.knime.preferences" }, null);
                dialog.open();
                shell.dispose();
            });
            // The result type is Void, so there is no value to return.
            return null;
        }

        @Override
        protected String getButtonText(CancelableActionHandler.States state) {
            return SPACING + "Open BrataVan Preferences" + SPACING;
        }
    }
}
