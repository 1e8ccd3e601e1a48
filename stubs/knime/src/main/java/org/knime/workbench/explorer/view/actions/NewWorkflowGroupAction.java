package org.knime.workbench.explorer.view.actions;

import java.util.List;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.view.ExplorerView;

/** Stand-in for KNIME's NewWorkflowGroupAction: a new folder in the selected workflow group (or beside the item). */
public class NewWorkflowGroupAction extends ExplorerAction {

    public NewWorkflowGroupAction(final ExplorerView view) {
        super(view, "New Workflow Group...");
    }

    @Override
    void runOn(final List<AbstractExplorerFileStore> selection) throws Exception {
        if (selection.size() != 1) {
            return;
        }
        final AbstractExplorerFileStore selected = selection.get(0);
        final AbstractExplorerFileStore parent = selected.fetchInfo().isWorkflowGroup() ? selected : selected.getParent();
        final InputDialog dialog = new InputDialog(getView().getSite().getShell(), getText(),
            "Name of the new workflow group:", "NewWorkflowGroup", name -> name.isBlank() || name.contains("/")
                ? "Enter a name without '/'" : null);
        if (dialog.open() == Window.OK) {
            parent.getChild(dialog.getValue().trim()).mkdir(EFS.NONE, null);
        }
    }
}
