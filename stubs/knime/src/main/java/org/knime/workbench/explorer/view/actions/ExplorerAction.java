package org.knime.workbench.explorer.view.actions;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.view.ExplorerView;

/** Stand-in for KNIME's ExplorerAction: an action of the explorer's context menu on its selected items. */
abstract class ExplorerAction extends Action {

    private final ExplorerView view;

    ExplorerAction(final ExplorerView view, final String text) {
        super(text);
        this.view = view;
    }

    ExplorerView getView() {
        return view;
    }

    List<AbstractExplorerFileStore> getSelectedFiles() {
        return view.getSelectedStores();
    }

    @Override
    public void run() {
        try {
            runOn(getSelectedFiles());
        } catch (final Exception e) {
            NodeLogger.getLogger(getClass()).error(e.getMessage(), e);
            MessageDialog.openError(view.getSite().getShell(), getText(), String.valueOf(e.getMessage()));
        }
    }

    abstract void runOn(List<AbstractExplorerFileStore> selection) throws Exception;
}
