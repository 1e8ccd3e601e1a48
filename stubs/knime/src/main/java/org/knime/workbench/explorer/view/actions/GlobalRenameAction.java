package org.knime.workbench.explorer.view.actions;

import java.util.List;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.view.ExplorerView;

/** Stand-in for KNIME's GlobalRenameAction: moves the one selected item to a new name in its folder. */
public class GlobalRenameAction extends ExplorerAction {

    public GlobalRenameAction(final ExplorerView view) {
        super(view, "Rename...");
    }

    @Override
    void runOn(final List<AbstractExplorerFileStore> selection) throws Exception {
        if (selection.size() != 1 || selection.get(0).getParent() == null) {
            return;
        }
        final AbstractExplorerFileStore store = selection.get(0);
        final InputDialog dialog = new InputDialog(getView().getSite().getShell(), "Rename", "New name:",
            store.getName(), name -> name.isBlank() || name.contains("/") ? "Enter a name without '/'" : null);
        if (dialog.open() == Window.OK && !dialog.getValue().trim().equals(store.getName())) {
            store.move(store.getParent().getChild(dialog.getValue().trim()), EFS.NONE, null);
        }
    }
}
