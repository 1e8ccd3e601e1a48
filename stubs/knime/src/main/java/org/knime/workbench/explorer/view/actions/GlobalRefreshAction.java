package org.knime.workbench.explorer.view.actions;

import java.util.List;

import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.view.ExplorerView;

/** Stand-in for KNIME's GlobalRefreshAction: reads the selected items again. */
public class GlobalRefreshAction extends ExplorerAction {

    public GlobalRefreshAction(final ExplorerView view) {
        super(view, "Refresh");
    }

    @Override
    void runOn(final List<AbstractExplorerFileStore> selection) {
        selection.forEach(AbstractExplorerFileStore::refresh);
    }
}
