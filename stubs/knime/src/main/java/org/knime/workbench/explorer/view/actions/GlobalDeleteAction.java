package org.knime.workbench.explorer.view.actions;

import java.util.List;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.jface.dialogs.MessageDialog;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.view.ExplorerView;

/** Stand-in for KNIME's GlobalDeleteAction: deletes the selected items once the user confirms. */
public class GlobalDeleteAction extends ExplorerAction {

    public GlobalDeleteAction(final ExplorerView view) {
        super(view, "Delete...");
    }

    @Override
    void runOn(final List<AbstractExplorerFileStore> selection) throws Exception {
        if (!selection.isEmpty() && MessageDialog.openConfirm(getView().getSite().getShell(), "Delete",
            "Delete " + selection.stream().map(AbstractExplorerFileStore::getName).toList() + "?")) {
            for (final AbstractExplorerFileStore store : selection) {
                store.delete(EFS.NONE, null);
            }
        }
    }
}
