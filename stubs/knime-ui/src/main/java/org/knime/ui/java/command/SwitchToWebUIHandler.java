package org.knime.ui.java.command;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.knime.ui.java.browser.KnimeBrowserView;

/** Stand-in for the handler of the command org.knime.ui.java.command.switch: shows the modern UI. */
public final class SwitchToWebUIHandler extends AbstractHandler {

    @Override
    public Object execute(final ExecutionEvent event) {
        KnimeBrowserView.show();
        return null;
    }
}
