package org.knime.workbench.explorer.view.dnd;

import java.util.List;
import java.util.Objects;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.knime.workbench.explorer.filesystem.AbstractExplorerFileStore;
import org.knime.workbench.explorer.view.AbstractContentProvider;

/** Stand-in for KNIME's DragAndDropUtils: the explorer stores of a dragged selection. */
public final class DragAndDropUtils {

    private DragAndDropUtils() {}

    /** The store of a tree element: the element itself, or the root of a mount point; else null. */
    public static AbstractExplorerFileStore getFileStore(final Object element) {
        if (element instanceof AbstractContentProvider provider) {
            return provider.getFileStore("/");
        }
        return element instanceof AbstractExplorerFileStore store ? store : null;
    }

    public static List<AbstractExplorerFileStore> getExplorerFileStores(final IStructuredSelection selection) {
        return ((List<?>)selection.toList()).stream().map(DragAndDropUtils::getFileStore).filter(Objects::nonNull)
            .toList();
    }
}
