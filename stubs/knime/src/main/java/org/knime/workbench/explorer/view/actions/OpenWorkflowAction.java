package org.knime.workbench.explorer.view.actions;

import org.knime.core.node.workflow.WorkflowManager;
import org.knime.workbench.editor2.WorkflowEditor;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;

/**
 * Stand-in for KNIME's OpenWorkflowAction: loads the workflow of a store (a server's is downloaded first) and
 * shows it in the workflow editor.
 */
public final class OpenWorkflowAction {

    private OpenWorkflowAction() {}

    public static void openEditor(final AbstractExplorerFileStore store) throws Exception {
        WorkflowEditor.open(WorkflowManager.loadProject(store.resolveToLocalFile()));
    }
}
